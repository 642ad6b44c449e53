/*
 * Runs a local HTTP server as a sticky service and advertises it on the LAN over DNS-SD.
 * onStartCommand starts the server only when none is running, then checks again and stops the
 * service if it is still not up. startWebServer reads the port from settings and starts the
 * server. On success it registers DNS-SD, shows a toast and an ongoing notification, and starts
 * the keep-alive watchdog. onDestroy stops the server and the DNS-SD registration, clears the
 * notification, and records in Firebase Analytics that the bridge is no longer running.
 */
package us.renlavex.tasker.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.facebook.stetho.common.LogUtil;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDRegistration;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.RegisterListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.logger.Logger;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.MainActivity;
import us.renlavex.tasker.managers.RMWebServer;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.utils.DeviceUtil;

public class WebServerService extends MyBaseService {

    public static final int DEFAULT_WEB_SERVER_PORT = 9876;

    /**
     * Action set on the notification's Stop intent, so MainActivity can tell that tap apart from a
     * plain tap on the content.
     */
    public static final String SERVICE_CLOSE_ACTION = "close_api_service";

    private RMWebServer webServer;
    /**
     * mDnssd holds the DNS-SD binding and mDnssdService holds the registration it returned.
     * onDestroy stops the registration and drops both.
     */
    private DNSSD mDnssd;
    private DNSSDService mDnssdService;

    private NotificationManager mNotificationManager;
    /**
     * One ID is used for both notify and cancel, so showNotification replaces, and
     * clearNotification removes, the same notification.
     */
    private int mNotificationId = 24619;

    /**
     * Built with this service as its context when the service is constructed, and reused by every
     * showNotification call.
     */
    private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);

    public WebServerService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        boolean isRunning;
        // If an existing server reports wasStarted, a repeated start leaves it alone instead of
        // binding the port again.
        if (null != webServer && webServer.wasStarted()) {
            isRunning = true;
        } else {
            isRunning = false;
        }

        if (isRunning) {
            Logger.d(this.getClass().getSimpleName() + " is running");
        } else {
            startWebServer();
        }

        int returnValue = START_STICKY;
        // Checked again after the start attempt. A failed start leaves webServer null or not
        // started, so the service clears its notification, stops, and returns START_NOT_STICKY so
        // it is not recreated.
        if (null != webServer && webServer.wasStarted()) {
            isRunning = true;
        } else {
            isRunning = false;
        }

        if (!isRunning) {
            returnValue = START_NOT_STICKY;

            clearNotification();
            stopSelf();
        } else {
            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            if (mFirebaseAnalytics != null) {
                // This analytics user property is true while the server runs, and onDestroy sets
                // it back to false.
                mFirebaseAnalytics.setUserProperty("http_bridge_running", String.valueOf(true));
            }
        }


        return returnValue;
    }

    @Override
    public void onDestroy() {
        if (null != webServer) {
            // The server is stopped before the DNS-SD registration is withdrawn.
            webServer.stop();
        }
        if (mDnssdService != null) {
            mDnssdService.stop();
            mDnssdService = null;
        }
        mDnssd = null;

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setUserProperty("http_bridge_running", String.valueOf(false));
        }
        clearNotification();
        mNotificationManager = null;
    }

    private void startWebServer() {
        Context context = PluginApplication.getAppContext();
        // The port comes from settings, and the same value is used for the server, the DNS-SD
        // record and the failure toast.
        final int url_port = SettingsManager.getInstance(context).getWebServerPort();

        mDnssd = null;
        webServer = new RMWebServer(url_port);

        try {
            // Any exception thrown by start is printed and leaves webServer null, so the check
            // below treats it as a failed start.
            webServer.start();
        } catch (Exception e) {
            e.printStackTrace();
            webServer = null;
        }

        if (webServer == null || !webServer.wasStarted()) {
            final String message = "Failed to start HTTP Server on port " + url_port;
            Toast.makeText(PluginApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
            stopSelf();
        } else {
            String ipAddress = webServer.getServerIp(context);
            // A null IP is read as no network: a toast is shown and the service stops, skipping
            // DNS-SD, the notification and the watchdog.
            if (ipAddress == null) {
                Toast.makeText(PluginApplication.getAppContext(), "Network not found to start HTTP Server", Toast.LENGTH_LONG).show();
                stopSelf();
            } else {
                // DNS-SD is registered before the toast. A failure there is caught inside
                // startBonjour and does not stop the HTTP server.
                startBonjour(context, url_port);

                // The server URL fills the %s, and the string resource supplies the name at the
                // front.
                final String message = String.format(context.getString(R.string.api_server) + " started.\nVisit %s for details", webServer.getServerUrl(this));
                Toast.makeText(PluginApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                showNotification();
                // The watchdog starts only on this success path, after the notification is shown.
                startKeepAliveWatchDog();
            }
        }
    }

    private void startBonjour(Context context, int url_port) {
        try {
            // The device UUID is the advertised instance name. The record uses service type
            // _rmplugin-http._tcp on the server's port, so clients on the LAN can find the address
            // and port.
            final String uuid = DeviceUtil.getDeviceUUID(context);

            mDnssd = new DNSSDBindable(context);
            // The listener only logs success or the error code. An asynchronous failure leaves
            // mDnssdService set, and the server keeps running.
            mDnssdService = mDnssd.register(uuid, "_rmplugin-http._tcp", url_port, new RegisterListener() {
                @Override
                public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain) {
                    LogUtil.d("TAG", "DNS-SD Registered successfully ");
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    LogUtil.e("TAG", "DNS-SD Error " + errorCode);
                }
            });
        } catch (Exception e) {
            // A failure while binding or registering is printed and mDnssd is cleared. HTTP keeps
            // serving, just without discovery.
            e.printStackTrace();
            mDnssd = null;
        }
    }

    private void clearNotification() {
        // mNotificationManager is only assigned in showNotification, so before the first
        // notification this call does nothing.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(mNotificationId);
        }
    }

    private void showNotification() {

        Intent notificationIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both PendingIntents use request code 0 and the same activity. Their intents differ in
        // action, so Android keeps them as two separate PendingIntents instead of reusing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent cancelIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction(SERVICE_CLOSE_ACTION);
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(this, 0, cancelIntent, 0);

        final String appName = PluginApplication.getApplicationName();
        final String httpBridgeString = getString(R.string.api_server);

        // Joins the app name and the server label with a bullet. For example, app name A and label
        // B give the title "A • B".
        final String title = appName + " \u2022 " + httpBridgeString;
        final String subtitle = String.format("Visit %s for details", webServer.getServerUrl(this.getApplicationContext()));

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_locale_plugin);

        // Ongoing means the notification cannot be swiped away while the server runs. onDestroy
        // and failed starts remove it by its ID instead.
        mNotificationBuilder.setSmallIcon(R.drawable.ic_locale_plugin_white)
                .setLargeIcon(largeIcon)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(subtitle)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_close, getString(R.string.stop), cancelPendingIntent)
                .setOngoing(true);

        // The manager is fetched here and kept so clearNotification can later cancel the
        // notification by the same ID.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
    }
}
