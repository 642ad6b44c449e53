/*
 * Callback that receives either a typed result on success or the Throwable of a failure.
 */
package us.renlavex.tasker.request;

public interface MyDataCallback<T> {
  public void success(T data);
  public void failure(Throwable throwable);
}
