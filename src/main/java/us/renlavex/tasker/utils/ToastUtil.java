/*
 * Shows toasts and notifications from any thread by running the work on the main looper. The error
 * toast also logs the message. Each notification takes the next number from a shared counter as
 * its id.
 */
package us.renlavex.tasker.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import us.renlavex.tasker.R;

/**
 * Toasts and notifications from any thread (they are posted to the main looper). The callers
 * apply the toast and notification settings themselves.
 */
public class ToastUtil {

    /**
     * Each notification takes this value and then increments it, so a new notification never
     * replaces an earlier one from this process. The increment only runs inside main-thread
     * runnables, so the counter is only ever touched from one thread.
     */
    private static int notificationId = 1000;

    public static void showToastMessageWithSuperToast(final Context context, final String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** An error toast; the message is also logged with the tag. */
    public static void showErrorMessageWithSuperToast(Context context, String message, String tag) {
        // A null tag logs without a tag. String.valueOf gives the logger the text "null" when the
        // message is null.
        if (tag == null) {
            Logger.e(String.valueOf(message));
        } else {
            Logger.t(tag).e(String.valueOf(message));
        }
        showToastMessageWithSuperToast(context, message);
    }

    public static void showNotification(Context context, String message) {
        notify(context, message, NotificationCompat.CATEGORY_STATUS);
    }

    public static void showErrorNotification(Context context, String message) {
        notify(context, message, NotificationCompat.CATEGORY_ERROR);
    }

    private static void notify(final Context context, final String message, final String category) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The id is post-incremented: the first notification gets 1000 and the next gets
                // 1001. Auto-cancel removes a notification once it is tapped.
                manager.notify(notificationId++, new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_locale_plugin_white)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setCategory(category)
                        .setAutoCancel(true)
                        .build());
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns. From any other
        // thread it is posted, and the caller returns before the toast or notification appears.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
