/*
 * Receives either the parsed model of a successful call or a status code with error text.
 */
package us.renlavex.tasker.firebase;

public interface RestCallback<T> {
    void onSuccess(T model);
    void onFailure(int statusCode, String response);
}
