/*
 * Sends GET and POST calls to the cloud API through Retrofit and turns JSON replies into typed
 * models for a MyDataCallback. Each call builds a new client: the per-device OkHttp client, plus
 * an optional header interceptor, plus the base URL read from the server settings at that moment.
 * The call is enqueued asynchronously. Replies pass through RetrofitCallback to a RestCallback
 * that parses the body with Gson and reports success or failure. That happens on the main thread
 * because Retrofit is given MAIN_THREAD as its callback executor.
 */
package us.renlavex.tasker.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;
import us.renlavex.tasker.R;
import us.renlavex.tasker.firebase.RestCallback;
import us.renlavex.tasker.firebase.RetrofitCallback;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.network.DeviceIdHttpClient;
import us.renlavex.tasker.network.HeaderInterceptor;
import us.renlavex.tasker.utils.DeviceUtil;

/**
 * HTTP layer of the cloud calls. The base URL is the server setting "API_BASE_URL". Requests run
 * asynchronously and the callbacks arrive on the main thread.
 */
public class BaseRequest {

    private interface CloudService {
        @GET
        Call<ResponseBody> get(@Url String url, @QueryMap Map<String, Object> params);

        @POST
        Call<ResponseBody> post(@Url String url, @Body RequestBody body);
    }

    /**
     * Handed to Retrofit as its callback executor, so every response callback is posted to the
     * main looper.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    protected static <T> void GET(Context context, String relativeUrl, Map<String, Object> params, Type responseType,
                                  Map<String, String> headers, MyDataCallback<T> callback) {
        // Retrofit rejects null query values: a parameter without a value is left out.
        Map<String, Object> query = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Only entries with a value are copied, so the caller's map is never changed.
                if (entry.getValue() != null) query.put(entry.getKey(), entry.getValue());
            }
        }
        // enqueue returns at once; the result arrives later through the callback.
        service(context, headers).get(relativeUrl, query)
                .enqueue(new RetrofitCallback<>(restCallback(responseType, callback)));
    }

    protected static <T> void POST(Context context, String relativeUrl, Map<String, Object> params, Type responseType,
                                   Map<String, String> headers, MyDataCallback<T> callback) {
        // The whole parameter map becomes one JSON object body, null values included as Gson
        // writes them.
        String json = new Gson().toJson(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        service(context, headers).post(relativeUrl, body)
                .enqueue(new RetrofitCallback<>(restCallback(responseType, callback)));
    }

    private static CloudService service(Context context, Map<String, String> headers) {
        // Every request goes through the client for this device's id.
        OkHttpClient client = DeviceIdHttpClient.getClient(DeviceUtil.deviceId(context));
        if (headers != null) {
            // newBuilder derives a separate client, so the shared device client never gains the
            // interceptor. The map is copied, so later changes by the caller don't affect this
            // request.
            client = client.newBuilder().addInterceptor(new HeaderInterceptor(new HashMap<>(headers))).build();
        }
        // Read on every call, so a changed server setting applies to the next request. The string
        // resource is the fallback.
        String baseUrl = SettingsManager.getServerSettingString("API_BASE_URL", context.getString(R.string.api_base_url));
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(MAIN_THREAD)
                .build()
                .create(CloudService.class);
    }

    private static <T> RestCallback<ResponseBody> restCallback(final Type responseType, final MyDataCallback<T> callback) {
        return new RestCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                // Without a callback the reply is ignored.
                if (callback == null) return;
                T model;
                try {
                    // A null body is treated as empty text.
                    String text = (body == null) ? "" : body.string();
                    // An empty or blank reply gives a null model, which still counts as success.
                    // Errors while reading or parsing go to failure instead.
                    model = text.trim().isEmpty() ? null : new Gson().<T>fromJson(text, responseType);
                } catch (Exception e) {
                    callback.failure(e);
                    return;
                }
                // Called outside the try block, so an exception thrown by the callback's own
                // success handler is not reported back to it as a failure.
                callback.success(model);
            }

            @Override
            public void onFailure(int statusCode, String response) {
                if (callback != null) {
                    // For example, status 404 with text "x" gives the message "HTTP 404: x".
                    callback.failure(new Exception("HTTP " + statusCode + ": " + response));
                }
            }
        };
    }
}
