/*
 * Runs one saved shortcut. Each start carries a shortcut ID, and the service looks up the device
 * and code for it, adjusts the device address, sends the code once on a background thread, then
 * stops itself. onStartCommand checks the ID and builds a fresh HandlerThread. implementation
 * resolves the data and posts a single Runnable, which quits its own looper and calls stopSelf
 * once the send returns. mShortcutId, mHandler and mCurrentRunnable are shared between these steps
 * and onDestroy, which drops any send still queued.
 */
package us.renlavex.tasker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.example.broadlinksdkdemo.DeviceInfo;
import com.orhanobut.logger.Logger;
import com.stealthcopter.networktools.ARPInfo;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.utils.StringUtils;

public class ShortcutService extends Service {

    /**
     * Simple class name, used as the prefix on the error logs and as the tag of the finish log.
     */
    private final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * ID of the shortcut for the current start. 0 means none, and any value at or below 0 is
     * rejected. The posted Runnable reads this field when it runs, not a copy of it.
     */
    private long mShortcutId = 0;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * The send posted for the latest start, kept so onDestroy can remove it if it has not begun
     * yet.
     */
    private Runnable mCurrentRunnable;

    public ShortcutService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.d(this.getClass().getSimpleName() + " onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(this.getClass().getSimpleName() + " onStart");
        super.onStartCommand(intent, flags, startId);

        // Only a start that reaches the send keeps START_STICKY. Each rejected start below stops
        // the service and returns START_NOT_STICKY, so the system does not recreate it for that
        // start after it is killed.
        int returnValue = START_STICKY;
        if (intent == null) {
            Logger.e(LOG_TAG + " started & stopped (intent is null)");
            stopSelf();
            returnValue = START_NOT_STICKY;
        } else if (!intent.hasExtra("us.renlavex.tasker.extra.LONG_SHORTCUT_ID")) {
            Logger.e(LOG_TAG + " started & stopped (intent has no extra SHORTCUT_ID)");
            stopSelf();
            returnValue = START_NOT_STICKY;
        } else {

            // A missing value falls back to 0, which the next check rejects along with negative
            // IDs. For example, an extra of 42 passes, while 0 or -1 stops the service.
            mShortcutId = intent.getLongExtra("us.renlavex.tasker.extra.LONG_SHORTCUT_ID", 0);
            if (mShortcutId <= 0) {
                Logger.e(LOG_TAG + " started & stopped (Shortcut ID is invalid)");
                stopSelf();
                returnValue = START_NOT_STICKY;
            } else {

                // Every valid start makes a new thread. The send runs on its looper, off the main
                // thread, and the thread ends after it.
                mHandlerThread = new HandlerThread("ShortcutServiceHandlerThread");
                mHandlerThread.start();
                mHandler = new Handler(mHandlerThread.getLooper());

                implementation();
            }
        }

        return returnValue;
    }

    @Override
    public void onDestroy() {

        // Removing the queued Runnable first means a send that has not started yet never runs
        // after the service is gone. removeCallbacks does not interrupt a send that is already
        // running.
        if (mHandler != null && mCurrentRunnable != null) {
            mHandler.removeCallbacks(mCurrentRunnable);
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
        mCurrentRunnable = null;
        mHandler = null;
        mHandlerThread = null;
    }

    private void implementation() {

        // Repeats the ID check because this method reads the field, not the intent.
        if (mShortcutId <= 0) {
            stopSelf();
        } else {

            final Context context = PluginApplication.getAppContext();
            final boolean settingsToast = SettingsManager.getInstance(context).getToastSetting();
            // Both settings are read once here. settingsToast is captured by the Runnable and
            // passed to send for both of its toast arguments.
            final boolean expired = SettingsManager.getInstance(context).isTrialExpired();

            // An expired trial shows its notice and stops before any shortcut lookup, whatever the
            // toast setting says.
            if (expired) {
                String message = "Thanks for trying out " + context.getString(R.string.app_name) + ". It has now expired.";
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                stopSelf();
            } else {

                boolean hasSettings = true;
                // The in-memory list is tried first. Only when it has no entry are the saved
                // settings consulted and a Widget rebuilt from them.
                Widget dataModel = DataManager.getInstance().getShortcutByShortcutID(mShortcutId);
                if (dataModel == null) {
                    hasSettings = SettingsManager.getInstance(this).hasShortcutSetting(mShortcutId);

                    if (hasSettings) {
                        //rebuild what we need from the saved shortcut settings
                        dataModel = new Widget();
                        dataModel.deviceInfo = SettingsManager.getInstance(context).getShortcutDeviceInfo(mShortcutId);
                        dataModel.codeInfo = SettingsManager.getInstance(context).getShortcutCodeInfo(mShortcutId);
                    }
                }

                // Reached only when neither source knows the ID. hasSettings stays true whenever
                // the in-memory lookup succeeds, and a true value after a failed lookup means the
                // model was rebuilt.
                if (dataModel == null && !hasSettings) {
                    final String message = context.getString(R.string.invalid_shortcut_data);

                    if (settingsToast) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }

                    Logger.e(message);
                    stopSelf();
                } else {

                    // A rebuilt model can still lack either part, because the saved device or code
                    // info may be null. Such a shortcut stops quietly, without a toast or an error
                    // log.
                    if (dataModel == null || dataModel.deviceInfo == null || dataModel.codeInfo == null) {
                        //device or code info is missing, nothing to send
                        stopSelf();
                    } else {

                        // For a device flagged as new, a newer cached copy replaces it only if
                        // that copy has both a LAN address and a key, so the send never switches
                        // to an entry missing either one.
                        final boolean isNewDevice = dataModel.deviceInfo.checkNewDevice();
                        if (isNewDevice) {
                            final DeviceInfo cachedDeviceInfo = DataManager.getInstance().getNewerCachedDeviceInfo(dataModel.deviceInfo);
                            if (cachedDeviceInfo != null && cachedDeviceInfo.lanaddr != null && cachedDeviceInfo.key != null) {
                                dataModel.deviceInfo = cachedDeviceInfo;
                            }
                        }
                        if (dataModel.deviceInfo.checkMP1Device() && StringUtils.isNotNull(dataModel.deviceInfo.mac) && dataModel.deviceInfo.lanaddr != null) {
                            String ipAddress = dataModel.deviceInfo.lanaddr;
                            if (ipAddress.contains(":")) {
                                ipAddress = ipAddress.split(":")[0];
                            }
                            final String realIpAddress = ARPInfo.getIPAddressFromMAC(dataModel.deviceInfo.mac);
                            if (realIpAddress != null && !realIpAddress.equalsIgnoreCase(ipAddress)) {
                                dataModel.deviceInfo.lanaddr = dataModel.deviceInfo.lanaddr.replace(ipAddress, realIpAddress);
                            }
                        }

                        Logger.d("DeviceInfo: " + dataModel.deviceInfo.mac);
                        Logger.d("CodeInfo: " + dataModel.codeInfo.id);

                        // The anonymous Runnable needs an effectively final reference, and
                        // dataModel is reassigned above.
                        final Widget finalDataModel = dataModel;
                        mCurrentRunnable = new Runnable() {
                            @Override
                            public void run() {

                                // Runs on the HandlerThread's looper because it is posted to
                                // mHandler, so the network send stays off the main thread that
                                // called onStartCommand.
                                BaseBroadcastReceiver.send(context, finalDataModel.deviceInfo, finalDataModel.codeInfo, settingsToast, settingsToast, true);

                                Logger.d(LOG_TAG, "Shortcut ID " + mShortcutId + " has finished.");
                                // myLooper here is the HandlerThread's looper. Quitting lets this
                                // callback finish before the thread exits, and stopSelf then runs
                                // from that background thread.
                                Looper.myLooper().quit();

                                ShortcutService.this.stopSelf();
                            }
                        };
                        // post returns at once, so onStartCommand returns START_STICKY while the
                        // send is still pending.
                        mHandler.post(mCurrentRunnable);
                    }
                }
            }
        }
    }
}
