/*
 * Android service that runs an AlexaServer in the background. Each start command hands
 * performActualStart to a new thread. That method starts the server if it has not started yet. On
 * success it starts the web servers, and startServer shows an ongoing notification and a
 * keep-alive watchdog. On failure it stops the service. performActualStart and onDestroy share the
 * destroyed flag and the server under the instance lock, and a Firebase Analytics user property
 * records whether the bridge is running.
 */
package us.renlavex.tasker.upnp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.logger.Logger;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.MainActivity;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.service.MyBaseService;

public class AlexaService extends MyBaseService {
    public static final String LOG_TAG = "AlexaService";
    private AlexaServer alexaServer;
    /**
     * Set by onDestroy, so a start thread still waiting on the lock returns without starting
     * anything.
     */
    private boolean destroyed = false;
    /**
     * The same id is passed to notify and to cancel, so each show replaces one notification and
     * clear removes it.
     */
    private int mNotificationId = 24617;
    /**
     * Built once with this service as context and reused, so each showNotification call overwrites
     * its settings.
     */
    private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);
    /**
     * Stays null until showNotification runs, so clearNotification does nothing before a
     * notification has been shown.
     */
    private NotificationManager mNotificationManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Keeps server startup off the thread that delivers onStartCommand; threads from repeated
        // commands run one at a time because performActualStart holds the lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                performActualStart();
            }
        }).start();

        //We want this service to continue running until it is explicitly
        //stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        // Holds the lock of performActualStart: a start under way ends first, and none begins after.
        destroyed = true;
        if (alexaServer != null) {
            alexaServer.stop();
        }
        alexaServer = null;
        // Resets the property to false on teardown, pairing with the true value set once the
        // server runs.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if(mFirebaseAnalytics!=null) {
            mFirebaseAnalytics.setUserProperty("alexa_bridge_running", String.valueOf(false));
        }
        clearNotification();
        mNotificationManager = null;
    }

    private synchronized void performActualStart() {
        if (destroyed) return;
        // On a repeated start command the server is already started, so startup is skipped and
        // only the web servers are started again.
        final boolean wasStarted = alexaServer != null && alexaServer.wasStarted();
        if (!wasStarted) {
            startServer();
        }

        final boolean isRunning = alexaServer != null && alexaServer.wasStarted();
        // startServer may have cleared the server or left it unstarted; the service then removes
        // its notification and stops itself.
        if (!isRunning) {
            clearNotification();
            stopSelf();
        } else {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            if(mFirebaseAnalytics!=null) {
                mFirebaseAnalytics.setUserProperty("alexa_bridge_running", String.valueOf(true));
            }
            //Try to start the web servers, since the echo server is supposedly running
            alexaServer.startWebServers(false);
        }
    }

    private void startServer() {
        final Context ctx = PluginApplication.getAppContext();
        alexaServer = new AlexaServer();
        try {
            alexaServer.start();
        } catch (Exception e) {
            e.printStackTrace();
            alexaServer = null;
        }
        if (alexaServer == null || !alexaServer.wasStarted()) {
            final String err = "Failed to start " + ctx.getString(R.string.amazon_echo_server);
            Logger.t(AlexaService.LOG_TAG).d(err);
            // The notification and keep-alive watchdog are set up only when the server reports it
            // started.
            stopSelf();
        } else {
            showNotification();
            startKeepAliveWatchDog();
        }
    }

    /**
     * Clear any existing notification
     */
    synchronized void clearNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(mNotificationId);
        }
    }

    /**
     * Build and show the proper notification for the current service state
     */
    synchronized void showNotification() {
        // Request code and flags are both 0, and tapping the notification opens MainActivity.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                this
                , 0
                , new Intent(this, MainActivity.class).setFlags(
                        // clears the activities above an existing instance
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                // reuses the instance already at the top
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                , 0
        );
        final String appName = PluginApplication.getApplicationName();
        final String httpBridgeString = getString(R.string.amazon_echo_server);
        // With app name "A" and server string "B", this gives "A • B", which is used as both the
        // title and the ticker.
        final String title = appName + " " + "\u2022" + " " + httpBridgeString;

        // set large image
        final Bitmap largeIcon = BitmapFactory
                .decodeResource(getResources(), R.drawable.ic_locale_plugin);

        mNotificationBuilder
                        .setSmallIcon(R.drawable.ic_locale_plugin_white)
                        .setLargeIcon(largeIcon)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(title)
                        // show the title when the notification appears in the ticker
                        .setTicker(title)
                        .setWhen(System.currentTimeMillis())
                        // the intent to execute when tapping on the notification
                        .setContentIntent(contentIntent)
                                // keeps the notification permanent and non removable
                        .setOngoing(true)
        ;
        // Kept in the field so that clearNotification can later cancel this notification id.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(
                mNotificationId
                , mNotificationBuilder.build()
        );
    }
}
