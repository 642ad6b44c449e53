/*
 * Runs the MQTT client as a started service: each start hands the connect work to a new thread,
 * and the connect result decides whether the service keeps running. performActualStart registers
 * this service as the MQTTUtils connect listener and connects only if it is not already connected;
 * onConnectResult then re-reads the connection state. When connected, it records an analytics user
 * property, shows an ongoing notification and starts the keep-alive watchdog; otherwise it
 * disconnects, clears the notification and stops itself. onDestroy detaches the listener,
 * disconnects and resets the property.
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

import com.google.firebase.analytics.FirebaseAnalytics;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.MainActivity;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.utils.MQTTUtils;

public class MQTTService extends MyBaseService implements MQTTUtils.MqttConnectListener {
  public static final String LOG_TAG = "MQTT_Service";

  public int i = 0;

  private NotificationManager mNotificationManager;
  private int mNotificationId = 24359;
  /**
   * One builder is reused for every showNotification call, and the fixed id makes each later
   * notify replace the shown notification instead of adding another.
   */
  private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);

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

    // Connecting runs off the main thread, on which onStartCommand is called.
    new Thread(new Runnable() {
      @Override
      public void run() {
        performActualStart();
      }
    }).start();

    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // The listener is cleared before disconnecting, so this destroyed service is no longer the
    // MQTTUtils callback target.
    MQTTUtils.setMQTTConnectListener(null);
    MQTTUtils.disconnectFromMQTTBroker();

    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    if (mFirebaseAnalytics != null) {
      mFirebaseAnalytics.setUserProperty("mqtt_client_running", String.valueOf(false));
    }

    clearNotification();
    mNotificationManager = null;
  }

  private void performActualStart() {
    MQTTUtils.setMQTTConnectListener(this);

    Context context = PluginApplication.getAppContext();
    if (!MQTTUtils.isConnected()) {
      MQTTUtils.connectToMQTTBroker(context, true);
    }
  }

  @Override
  public void onConnectResult(boolean value) {
    updateStatusOnCallback();
  }

  private void updateStatusOnCallback() {
    // Reads the live state rather than the callback's value, so only an actual connection keeps
    // the service alive.
    boolean isConnected = MQTTUtils.isConnected();
    if (!isConnected) {
      // disconnect
      MQTTUtils.disconnectFromMQTTBroker();

      // clear notification
      clearNotification();

      // stop the service
      stopSelf();
    } else {
      // store
      FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
      if (mFirebaseAnalytics != null) {
        mFirebaseAnalytics.setUserProperty("mqtt_client_running", String.valueOf(true));
      }

      // show notification
      showNotification();

      // start watch dog
      startKeepAliveWatchDog();
    }
  }

  /**
   * Synchronized with showNotification because results arrive off the main thread; it does nothing
   * until showNotification has fetched the manager.
   */
  synchronized void clearNotification() {
    if (mNotificationManager != null) {
      mNotificationManager.cancel(mNotificationId);
    }
  }

  synchronized void showNotification() {
    // Tapping opens MainActivity, reusing an instance already on top instead of stacking a new
    // one.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

    String appName = PluginApplication.getApplicationName();
    String serviceNameString = getString(R.string.mqtt_client);
    String title = appName + " \u2022 " + serviceNameString;

    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_locale_plugin);
    mNotificationBuilder.setSmallIcon(R.drawable.ic_locale_plugin_white)
        .setLargeIcon(largeIcon)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentTitle(title)
        .setTicker(title)
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pendingIntent)
        .setOngoing(true);

    mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
  }
}
