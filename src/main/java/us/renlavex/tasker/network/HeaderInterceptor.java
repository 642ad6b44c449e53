/*
 * OkHttp interceptor that copies a fixed set of headers onto every outgoing request before passing
 * it down the chain. Entries whose value is null are left out.
 */
package us.renlavex.tasker.network;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds fixed headers to every request. Null values are skipped, because OkHttp rejects them.
 */
public class HeaderInterceptor implements Interceptor {

    /**
     * The map is kept as given, not copied, so later changes to it reach the requests that follow.
     */
    private HashMap<String, String> headers;

    public HeaderInterceptor(HashMap<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getValue() != null) {
                // header() replaces any value the request already has under this name instead of
                // adding a second one.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return chain.proceed(builder.build());
    }
}
