/*
 * Builds an OkHttp client that adds a HeaderInterceptor holding a device_id entry and allows 300
 * seconds each for connecting and reading.
 */
package us.renlavex.tasker.network;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DeviceIdHttpClient {

    public static OkHttpClient getClient(String deviceId)
    {

        HashMap<String,String> headers=new HashMap<String,String>();

        headers.put("device_id",deviceId);
        // Each call builds a separate client with its own builder and settings, so callers that
        // send repeatedly can keep the returned client.
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.addInterceptor(new HeaderInterceptor(headers));
        httpBuilder.readTimeout(300, TimeUnit.SECONDS);
        httpBuilder.connectTimeout(300, TimeUnit.SECONDS);

        return httpBuilder.build();
    }
}
