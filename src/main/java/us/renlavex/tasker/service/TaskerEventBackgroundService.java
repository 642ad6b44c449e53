/*
 * Keeps a background poll running once the service is started with an intent. It holds a partial
 * wake lock and a java.util.Timer that fires at once and then every mInterval seconds. Each tick
 * reads the current Wi-Fi BSSID and SSID and stamps them onto each probed device from every
 * initialized API singleton. It then stores those devices in DataManager and broadcasts a query
 * request to the plugin host. The wake lock, timer and handler thread are set up from
 * onStartCommand and torn down together in onDestroy.
 */
package us.renlavex.tasker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.example.broadlinksdkdemo.BroadlinkAPIFull;
import com.example.broadlinksdkdemo.BroadlinkAPINew;
import com.example.broadlinksdkdemo.BroadlinkAPIOld;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import us.renlavex.tasker.activities.TaskerEventActivity;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.plugin.TaskerPlugin;
import us.renlavex.tasker.utils.NetworkUtils;

public final class TaskerEventBackgroundService extends Service {

    private static final String LOG_TAG = "TaskerEventBackgroundService";

    /**
     * Period between ticks, in seconds. startTimer multiplies it by 1000, so 30 gives a period of
     * 30000 ms.
     */
    private long mInterval = 30; //seconds

    /**
     * Created once by startTimer and shared with the Timer thread, which clears it only if onTimer
     * returns false. onDestroy cancels it.
     */
    private Timer mTimer;

    /**
     * Built on first use and reused for every broadcast after that.
     */
    private Intent taskerRequestQueryIntent;

    private PowerManager.WakeLock wakeLock;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Runnable mCurrentRunnable;

    public TaskerEventBackgroundService() {
        // constructor needed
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

        Logger.t(LOG_TAG).d("TaskerEventBackgroundService onStartCommand");

        // A null intent, as Android delivers on a sticky restart with no pending start, sets
        // nothing up but still returns START_STICKY.
        if (null != intent) {

            // A repeated start replaces the thread of the one before, which ends here
            if (mHandlerThread != null) {
                // Quitting the old thread first keeps one handler thread per service, since
                // mHandler is replaced just below.
                mHandlerThread.quit();
            }
            mHandlerThread = new HandlerThread("TaskerEventBackgroundServiceThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());

            final Context context = PluginApplication.getAppContext();

            // Acquired before the timer starts so the CPU keeps running ticks while the screen is
            // off. Repeated starts reuse the lock already held.
            acquireWakeLock(context);

            implementation();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.t(LOG_TAG).d("TaskerEventBackgroundService onDestroy");

        // acquireWakeLock takes the lock only when the field is null, so its single acquire pairs
        // with this one release.
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;

        // cancel stops further ticks. A tick already running still finishes on the Timer thread.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;

        if (mHandler != null && mCurrentRunnable != null) {
            mHandler.removeCallbacks(mCurrentRunnable);
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
        mCurrentRunnable = null;
        mHandler = null;
        mHandlerThread = null;

        super.onDestroy();
    }

    private void implementation() {

        startTimer();
    }

    private void startTimer() {

        // The null check stops repeated starts from scheduling a second timer, and the existing
        // one keeps its schedule.
        if (mTimer == null) {
            mTimer = new Timer();
            // A delay of 0 runs the first tick at once on the Timer's own thread, and later ticks
            // follow every mInterval * 1000 ms.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final boolean shouldRepeat = onTimer();

                    // onTimer returns true on its only return, so the timer repeats until
                    // onDestroy cancels it. A false here would cancel it and let a later
                    // startTimer build a new one.
                    if (!shouldRepeat) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }

            }, 0, mInterval * 1000);
        }
    }

    private boolean onTimer() {
        // Both values may be null. The BSSID is handed to DataManager as it is, but a null value
        // is never copied onto a device.
        final String currentBSSID = NetworkUtils.getCurrentBSSID(null);
        final String currentSSID = NetworkUtils.getCurrentSSID(null);
        DataManager.getInstance().updateCurrentBSSID(currentBSSID);

        // The same block runs for each of the three API singletons, but only for those already
        // initialized. Each probed device gets the current network names and is added or updated
        // together with the current BSSID.
        if (BroadlinkAPINew.getInstance(this).isInitialized()) {
            ArrayList<DeviceInfo> probeDeviceInfoArrayList = BroadlinkAPINew.getInstance(this).getProbeList();
            if (probeDeviceInfoArrayList != null && probeDeviceInfoArrayList.size() > 0) {
                for (DeviceInfo deviceInfo : probeDeviceInfoArrayList) {
                    if (currentBSSID != null) {
                        deviceInfo.bssid = currentBSSID;
                    }
                    if (currentSSID != null) {
                        deviceInfo.ssid = currentSSID;
                    }
                    DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo, currentBSSID);
                }
            }
        }

        if (BroadlinkAPIOld.getInstance(this).isInitialized()) {
            ArrayList<DeviceInfo> probeDeviceInfoArrayList = BroadlinkAPIOld.getInstance(this).getProbeList();
            if (probeDeviceInfoArrayList != null && probeDeviceInfoArrayList.size() > 0) {
                for (DeviceInfo deviceInfo : probeDeviceInfoArrayList) {
                    if (currentBSSID != null) {
                        deviceInfo.bssid = currentBSSID;
                    }
                    if (currentSSID != null) {
                        deviceInfo.ssid = currentSSID;
                    }
                    DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo, currentBSSID);
                }
            }
        }

        if (BroadlinkAPIFull.getInstance(this).isInitialized()) {
            ArrayList<DeviceInfo> probeDeviceInfoArrayList = BroadlinkAPIFull.getInstance(this).getProbeList();
            if (probeDeviceInfoArrayList != null && probeDeviceInfoArrayList.size() > 0) {
                for (DeviceInfo deviceInfo : probeDeviceInfoArrayList) {
                    if (currentBSSID != null) {
                        deviceInfo.bssid = currentBSSID;
                    }
                    if (currentSSID != null) {
                        deviceInfo.ssid = currentSSID;
                    }
                    DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo, currentBSSID);
                }
            }
        }

        // The broadcast goes out on every tick, even when no API is initialized or no device was
        // probed.
        final Context context = PluginApplication.getAppContext();
        triggerTaskerEventPlugin(context);

        return true;
    }

    private void acquireWakeLock(final Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running but lets the screen turn off. LOG_TAG serves as
            // the lock's tag.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            wakeLock.acquire();

            Logger.d(LOG_TAG + ": Wake lock acquired");
        }
    }

    private void triggerTaskerEventPlugin(final Context context) {

        if (taskerRequestQueryIntent == null) {
            // The activity extra names TaskerEventActivity as the condition this query request is
            // aimed at.
            taskerRequestQueryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
            taskerRequestQueryIntent.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", TaskerEventActivity.class.getName());
        }

        // The pass-through ID returned here is only logged, and then the same intent is broadcast.
        final int id = TaskerPlugin.Event.addPassThroughMessageID(taskerRequestQueryIntent);

        Logger.t(LOG_TAG).d("triggerTaskerEventPlugin ID: " + id);

        context.sendBroadcast(taskerRequestQueryIntent);
    }
}
