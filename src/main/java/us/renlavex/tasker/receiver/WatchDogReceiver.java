/*
 * Alarm-driven watchdog that, on each broadcast, starts whichever of the web server, Alexa and
 * MQTT services the settings keep alive, holding a shared wake lock while any of them is enabled
 * and pushing this device's state to the server. If none is enabled it releases the wake lock and
 * cancels the scheduled alarm by rebuilding the matching PendingIntent. The wake lock lives in
 * static fields so it persists across the short-lived receiver instances Android creates for each
 * broadcast.
 */
package us.renlavex.tasker.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.orhanobut.logger.Logger;

import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.service.MQTTService;
import us.renlavex.tasker.service.WebServerService;
import us.renlavex.tasker.upnp.AlexaService;

public class WatchDogReceiver extends WakefulBroadcastReceiver {
    private static final String LOG_TAG = "WatchDogReceiver";
    /**
     * Must match the request code used when the alarm was scheduled, or cancelWatchDog would not
     * find the same PendingIntent to cancel.
     */
    public static final int REQUEST_CODE = 12635;

    private static PowerManager.WakeLock wakeLock;
    /**
     * Records which wake-lock type is held so a change in the stay-awake setting can be detected
     * on a later broadcast.
     */
    private static boolean isUsingDimWakeLock = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays true only when no keep-alive option is enabled, in which case the watchdog shuts
        // itself down.
        boolean discontinue = true;

        // Keep Alive Service
        boolean keepAliveService = SettingsManager.getInstance(context).isKeepAliveEnabled();
        if (keepAliveService) {
            context.startService(new Intent(context, WebServerService.class));
            discontinue = false;
            // With several options enabled, acquireWakeLock and updateAndroidDevice run once per
            // option; the lock is rebuilt at most on the first call, but the device update runs
            // each time.
            acquireWakeLock(context);
            updateAndroidDevice(context);
        }

        // Keep Alive Alexa
        boolean keepAliveAlexa = SettingsManager.getInstance(context).isKeepAliveAlexaEnabled();
        if (keepAliveAlexa) {
            context.startService(new Intent(context, AlexaService.class));
            discontinue = false;
            acquireWakeLock(context);
            updateAndroidDevice(context);
        }

        // Keep Alive MQTT
        boolean keepAliveMQTT = SettingsManager.getInstance(context).isKeepAliveMqttEnabled();
        if (keepAliveMQTT) {
            context.startService(new Intent(context, MQTTService.class));
            discontinue = false;
            acquireWakeLock(context);
            updateAndroidDevice(context);
        }

        if (discontinue) {
            cancelWatchDog(context);
        }
        // Ends the support library's wakeful hold for this intent, if one was taken; it runs on
        // every path, including after cancelling.
        completeWakefulIntent(intent);
    }

    private void acquireWakeLock(Context context) {
        boolean stayAwakeSetting = SettingsManager.getInstance(context).getStayAwakeSetting();

        // Rebuilt only when there is no lock or the setting changed: holding a partial lock while
        // stay-awake is now true releases it and acquires a screen-dim lock, while an unchanged
        // setting does nothing.
        if (wakeLock == null || isUsingDimWakeLock != stayAwakeSetting) {
            // Release old wake lock first
            if (wakeLock != null) {
                wakeLock.release();
                Logger.t(LOG_TAG).d((isUsingDimWakeLock) ? ": Dim Wake lock is released" : ": Partial Wake lock is released");
            }
            wakeLock = null;

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                    (stayAwakeSetting) ? PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.PARTIAL_WAKE_LOCK,
                    LOG_TAG);
            if (!wakeLock.isHeld()) {
                // A new lock is not yet held, so this acquire runs on each rebuild; it has no
                // timeout and lasts until released here or in cancelWatchDog.
                wakeLock.acquire();
            }
            isUsingDimWakeLock = stayAwakeSetting;
            Logger.t(LOG_TAG).d((stayAwakeSetting) ? ": Dim Wake lock acquired" : ": Partial Wake lock acquired");
        }
    }

    private void cancelWatchDog(Context context) {
        Logger.t(LOG_TAG).d("Stopping WatchDogReceiver");
        // Release wake lock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        // Stop scheduled alarm
        Intent tempIntent = new Intent(context, WatchDogReceiver.class);
        // Same component, request code and flags 0 make this equal to the scheduled PendingIntent,
        // so cancel removes that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                REQUEST_CODE, tempIntent, 0);
        AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    private void updateAndroidDevice(Context context) {
        DataManager.updateAndroidDeviceToServerOnly(context);
    }
}
