/*
 * Adapts Retrofit's Callback to RestCallback, so callers receive either the parsed body or a
 * status code with error text.
 */
package us.renlavex.tasker.firebase;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitCallback<T> implements Callback<T> {
    private RestCallback<T> callback;

    public RetrofitCallback(RestCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // With no RestCallback set, or with no response, nothing is reported.
        if (this.callback == null || response == null) {
            return;
        }

        // isSuccessful covers codes 200 to 299. Any other code, e.g. 404, goes to onFailure with
        // the error body's text.
        if (response.isSuccessful()) {
            this.callback.onSuccess(response.body());
        } else {
            int statusCode = response.code();
            String errorResponse = "Unknown error in RetrofitCallback";
            if (response.errorBody() != null) {
                errorResponse = getErrorMessage(response.errorBody());
            }
            this.callback.onFailure(statusCode, errorResponse);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if ((this.callback != null) && (t != null)) {
            // Status 0 marks a call that got no HTTP response, for example a network error. A null
            // Throwable reports nothing.
            this.callback.onFailure(0, t.getMessage());
        }
    }

    private String getErrorMessage(ResponseBody body) {
        String errorMessage = "No errors provided";
        try {
            // string() reads the whole error body; if reading fails, the default text is kept.
            errorMessage = body.string();
        } catch (Exception e) {
        }
        return errorMessage;
    }
}
