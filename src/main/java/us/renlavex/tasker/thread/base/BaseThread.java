/*
 * Wraps one background-priority HandlerThread and a Handler bound to its looper, so callers can
 * post work to a named worker thread. start, stop and getHandler all synchronize on the instance,
 * and getHandler restarts the thread whenever it is missing or interrupted.
 */
package us.renlavex.tasker.thread.base;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class BaseThread {
    private String TAG;
    private HandlerThread handlerThread;
    private Handler handler;

    public synchronized void start(String TAG) {
        this.TAG = TAG;
        // Quits any earlier thread first, so calling start again never leaves an old looper
        // running.
        stop();
        handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        if (handlerThread != null) {
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    public synchronized void stop() {
        if (handlerThread != null) {
            // quitSafely, available from API 18, still runs messages that are already due, while
            // quit drops all pending ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
        handler = null;
    }

    public synchronized Handler getHandler() {
        if (handlerThread == null || handler == null || handlerThread.isInterrupted()) {
            // Reuses the last tag, or falls back to the class's simple name, such as "BgThread",
            // when start was never called.
            start(TAG != null ? TAG : getClass().getSimpleName());
        }
        return handler;
    }
}
