/*
 * Handles Tasker plugin fire broadcasts. It checks the incoming bundle, rebuilds the selected
 * DeviceInfo and CodeInfo from JSON, and runs the device work on a new background thread while the
 * broadcast is answered as pending. Sensor-type devices go through handleSensorDevice, which
 * registers the device with the SDK and then calls the matching read handlers. Other devices send
 * a stored code through handleNonSensorDevices. Handlers report through a Bundle of Tasker
 * variables, with failures under %errmsg, and through the shared mResultCode field. The thread
 * then adds duration, timeout and success variables and calls signalFinish with the final result
 * code.
 */
package us.renlavex.tasker.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;

import com.example.broadlinksdkdemo.A1Status;
import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.example.broadlinksdkdemo.MP1Status;
import com.example.broadlinksdkdemo.S1Sensor;
import com.example.broadlinksdkdemo.S1Status;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Locale;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.plugin.BundleScrubber;
import us.renlavex.tasker.plugin.PluginBundleManager;
import us.renlavex.tasker.plugin.TaskerPlugin;
import us.renlavex.tasker.utils.ToastUtil;

public final class FireReceiver extends BaseBroadcastReceiver {
    /**
     * Wall-clock time set in onReceive just before the worker thread starts; both the timeout
     * checks and the reported %rmplugin_duration measure from it.
     */
    private long mStartTimeMilli;
    /**
     * Timeout hint from Tasker in milliseconds; an action counts as successful only when its
     * elapsed time is strictly below this value.
     */
    private int mTimeout;
    /**
     * Result reported to Tasker. It is reset to RESULT_CODE_FAILED before work starts and is
     * switched to RESULT_CODE_OK only by the timeout checks in handleSensorDevice and
     * handleNonSensorDevices; the read handlers set it back to FAILED on error.
     */
    private int mResultCode;
    /**
     * Context and Intent of the latest broadcast, kept so the worker thread can pass them to
     * signalFinish.
     */
    private Context mContext;
    private Intent mIntent;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        mContext = context;
        mIntent = intent;
        // Any other action is only logged and ignored, with no result code set.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            Logger.e(String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction()));
            return;
        }

        BundleScrubber.scrub(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(bundle);

        // With an invalid bundle nothing further happens.
        if (PluginBundleManager.isBundleValid(bundle)) {
            // Once the trial has expired only a toast is shown; no device work runs and no pending
            // result is set.
            boolean expired = SettingsManager.getInstance(context).isTrialExpired();

            if (expired) {
                Toast.makeText(context, "Thanks for trying out Tasker RM Plugin. It has now expired.", Toast.LENGTH_LONG).show();
            } else {
                final boolean settingsToast = SettingsManager.getInstance(context).getToastSetting();
                final String selectedDeviceInfoJson = bundle.getString("us.renlavex.tasker.extra.STRING_DEVICE_INFO");
                final String selectedCodeInfoJson = bundle.getString("us.renlavex.tasker.extra.STRING_CODE_INFO");

                Gson gson = new Gson();
                // Either JSON may be absent from the bundle: a null DeviceInfo skips all the work
                // below, while a null CodeInfo is handled later in handleNonSensorDevices.
                DeviceInfo deviceInfo = gson.fromJson(selectedDeviceInfoJson, DeviceInfo.class);
                final CodeInfo codeInfo = gson.fromJson(selectedCodeInfoJson, CodeInfo.class);

                if (deviceInfo != null){
                    // Sensor mode is decided from the bundle's device before any cached
                    // replacement, so swapping in the cached copy does not change which path runs.
                    final boolean isSensor = deviceInfo.checkSensorDevice();

                    boolean isNewDevice = deviceInfo.checkNewDevice();

                    if (isNewDevice){
                        // For newer devices a cached entry replaces the bundle's copy only when it
                        // has both a LAN address and a key; otherwise the bundle's data is used as
                        // it is.
                        DeviceInfo cachedDeviceInfo = DataManager.getInstance().getNewerCachedDeviceInfo(deviceInfo);
                        if (cachedDeviceInfo != null && cachedDeviceInfo.lanaddr != null && cachedDeviceInfo.key != null){
                            deviceInfo = cachedDeviceInfo;
                        }
                    }

                    final String typeString = deviceInfo.getType();
                    // typecode is overwritten with its display form before logging and before the
                    // handlers see the device.
                    deviceInfo.typecode = deviceInfo.displayTypecode();

                    Logger.d("RM Plugin FireReceiver activated.");
                    Logger.d("Sensor mode: " + isSensor);
                    Logger.json(selectedDeviceInfoJson);
                    Logger.d("DeviceInfo: " + deviceInfo.mac + " • " + typeString + " (" + deviceInfo.displayTypecode() + ")");

                    // The start time is taken here, before the thread starts, so the measured
                    // duration includes thread startup as well as the device call.
                    mStartTimeMilli = System.currentTimeMillis();

                    mTimeout = TaskerPlugin.Setting.getHintTimeoutMS(intent.getExtras());
                    // Starts as failed so that any path that never reaches a passing timeout check
                    // reports failure.
                    mResultCode = TaskerPlugin.Setting.RESULT_CODE_FAILED;

                    Logger.d("Timeout: " + String.valueOf(mTimeout) + "ms");

                    // deviceInfo may be reassigned above, so it is copied to a final local for the
                    // anonymous Runnable to capture.
                    final DeviceInfo finalDeviceInfo = deviceInfo;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bundle tempVars;
                            if (isSensor){
                                tempVars = handleSensorDevice(context, intent, finalDeviceInfo, settingsToast);
                            } else {
                                tempVars = handleNonSensorDevices(context, intent, finalDeviceInfo, codeInfo, settingsToast);
                            }

                            Bundle finalVars = new Bundle();

                            // Each value is turned into a string with String.valueOf, so a null
                            // value becomes the text "null". A null or empty result leaves only
                            // the three status variables added below.
                            if (tempVars != null && tempVars.size() > 0){
                                for (String key: tempVars.keySet()){
                                    finalVars.putString(key, String.valueOf(tempVars.get(key)));
                                }
                            }

                            // Example: a start at 1000 ms and an end at 13500 ms give 12500 ms,
                            // reported as "12.5".
                            long durationMilli = System.currentTimeMillis() - mStartTimeMilli;
                            float durationSeconds = durationMilli/1000f;
                            Logger.d("FireReceiver action completed after " + durationSeconds + " seconds");

                            finalVars.putString("%rmplugin_duration", String.valueOf(durationSeconds));
                            finalVars.putString("%timeout", String.valueOf(mTimeout));
                            // Success is taken from mResultCode, not from %errmsg; the variable is
                            // "1" only for RESULT_CODE_OK.
                            boolean success = (mResultCode == TaskerPlugin.Setting.RESULT_CODE_OK);
                            finalVars.putString("%rmplugin_success", success ? "1" : "0");
                            // The same variables are attached to the broadcast's result extras as
                            // well as passed to signalFinish below.
                            TaskerPlugin.addVariableBundle(getResultExtras(true), finalVars);
                            Logger.d(finalVars.toString());

                            // signalFinish delivers the final result code and variables for the
                            // broadcast that was answered as pending.
                            TaskerPlugin.Setting.signalFinish(mContext, mIntent, mResultCode, finalVars);
                        }
                    }).start();
                    // The result is reported later through signalFinish, so tell Tasker it is still pending.
                    setResultCode(TaskerPlugin.Setting.RESULT_CODE_PENDING);
                }
            }
        }
    }

    /**
     * Registers the device with the SDK, retrying through a probe scan for newer devices, then
     * reads sensor values through the matching handlers and returns their variables or an %errmsg.
     */
    private Bundle handleSensorDevice(final Context context, final Intent intent, final DeviceInfo deviceInfo, final boolean settingsToast){
        Logger.d("handleSensorDevice");
        // Resets the shared result so a value from an earlier run is not carried into this one.
        mResultCode = TaskerPlugin.Setting.RESULT_CODE_FAILED;
        deviceInfo.typecode = deviceInfo.displayTypecode();

        Bundle vars = new Bundle();
        boolean isNewDevice = deviceInfo.checkNewDevice();
        boolean isFullSDKDevice = deviceInfo.checkFullSDKDevice();
        // The SDK instance is chosen per device, and initBroadlinkSDK must succeed before any add
        // or query.
        BroadlinkAPI broadlinkAPI = BroadlinkAPI.getSDKForDevice(context, deviceInfo);
        boolean success = initBroadlinkSDK(context, broadlinkAPI);
        if (!success){
            // Failed to init SDK
            Logger.e("Failed to initialize device");
            vars.putString("%errmsg", "Failed to initialize device");
        } else {
            boolean isDeviceAdded = broadlinkAPI.isDeviceAdded(deviceInfo);
            if (!isDeviceAdded && isNewDevice){
            }

            boolean deviceAdded = addManageDeviceInfo(context, broadlinkAPI, deviceInfo);
            // Only an older device that is not a full-SDK device stops here on a failed add;
            // full-SDK and newer devices continue even with deviceAdded false.
            if (!isFullSDKDevice && !deviceAdded && !isNewDevice){
                Logger.e("Failed to add old device");
                vars.putString("%errmsg", "Failed to add old device");
            } else {
                // Else, go on and keep trying
                if (!deviceAdded && isNewDevice){
                    Logger.e("Failed to add device to SDK (isNewDevice == true), try to obtain device again with probe list");
                    // A failed add of a newer device triggers a probe scan. Every result is
                    // stored, and a result whose MAC matches ignoring case is merged into
                    // deviceInfo before the add is retried.
                    ArrayList<DeviceInfo> probeDeviceInfoArrayList = broadlinkAPI.getProbeList();
                    if (probeDeviceInfoArrayList != null && probeDeviceInfoArrayList.size() > 0 ){
                        for (DeviceInfo tempDeviceInfo: probeDeviceInfoArrayList){
                            // Add all devices to db,
                            // even if not the one we are looking for, for the sake of comprehensiveness
                            DataManager.getInstance().addOrUpdateDeviceInfo(tempDeviceInfo);

                            if (tempDeviceInfo.mac != null && tempDeviceInfo.mac.equalsIgnoreCase(deviceInfo.mac)){
                                // Found device
                                Logger.e("Found device after probe, retry adding device to SDK");
                                deviceInfo.update(tempDeviceInfo);
                                deviceAdded = addManageDeviceInfo(context, broadlinkAPI, deviceInfo);
                                if (deviceAdded){
                                    // After a successful retry the probed entry is stored a second
                                    // time.
                                    DataManager.getInstance().addOrUpdateDeviceInfo(tempDeviceInfo);
                                }
                            }
                        }
                    }
                }

                // deviceAdded is still false here when the probe found no matching MAC or the
                // retried add also failed.
                if (!deviceAdded){
                    Logger.e("Failed to add device (2)");
                    vars.putString("%errmsg", "Failed to add device (2)");
                } else {
                    Bundle tempVars = new Bundle();
                    // The capability checks run in order and each match replaces tempVars, so when
                    // several match only the last handler's variables are kept. For example, a
                    // device that passes both the temperature and on/off checks returns only
                    // %on_off_status.
                    boolean mp1 = deviceInfo.checkMP1Device();
                    if (mp1) {
                        tempVars = handleMP1(context, intent, deviceInfo, broadlinkAPI, settingsToast);
                    }

                    boolean a1 = deviceInfo.checkA1Device();
                    if (a1){
                        // Handle A1
                        tempVars = handleA1(context, intent, deviceInfo, broadlinkAPI, settingsToast);
                    }

                    if (deviceInfo.checkS1Device()){
                        tempVars = handleS1(context, intent, deviceInfo, broadlinkAPI, settingsToast);
                    }

                    boolean cangetTemperature = deviceInfo.checkCanGetTemperature();
                    if (cangetTemperature){
                        // Get the temperature result from RM
                        tempVars = handleRMTemperature(context, intent, deviceInfo, broadlinkAPI, settingsToast);
                    }

                    boolean canGetCurrentPower = deviceInfo.checkCanGetCurrentPower();
                    if (canGetCurrentPower){
                        // Get the current power
                        tempVars = handleSP2Power(context, intent, deviceInfo, broadlinkAPI, settingsToast);
                    }

                    boolean canGetOnOffStatus = deviceInfo.checkCanGetOnOffStatus();
                    if (canGetOnOffStatus){
                        tempVars = handleOnOffStatus(context, intent, deviceInfo, broadlinkAPI, settingsToast);
                    }

                    // tempVars starts as the empty Bundle above, so if no check matches the code
                    // falls to the copy branch with nothing to copy and can still report success.
                    if (tempVars == null){
                        Logger.e("Did not add any variables to Bundle");
                        vars.putString("%errmsg", "Did not add any variables to Bundle");
                    } else if (tempVars.containsKey("%errmsg")){
                        // If there is an error, there's no need to do the rest of this
                        // The handler has shown the main error; its message goes to %errmsg
                        vars.putString("%errmsg", tempVars.getString("%errmsg"));
                    } else {
                        // Copy the values from one bundle to another as strings
                        for (String key : tempVars.keySet()){
                            vars.putString(key, String.valueOf(tempVars.get(key)));
                        }

                        long durationMilli = System.currentTimeMillis() - mStartTimeMilli;
                        float durationSeconds = durationMilli/1000f;
                        // Example: with a 30000 ms timeout, 12500 ms elapsed reports OK. At 31200
                        // ms the warning instead shows "32.0" seconds taken and "30.0" seconds
                        // allowed, since Math.ceil keeps a double.
                        if (mTimeout > durationMilli){
                            mResultCode = TaskerPlugin.Setting.RESULT_CODE_OK;
                        } else {
                            String durationSecondsStringValue = String.valueOf(Math.ceil(durationSeconds));
                            String timeoutSecondsStringValue = String.valueOf(Math.ceil(mTimeout/1000f));
                            String warningString = context.getString(R.string.tasker_timeout_first_time_not_enough, durationSecondsStringValue, timeoutSecondsStringValue);
                            // The timeout warning is shown, logged and returned as %errmsg, and
                            // mResultCode stays FAILED.
                            ToastUtil.showErrorMessageWithSuperToast(context, warningString, "Broadlink Tasker");
                            Logger.e(warningString);
                            vars.putString("%errmsg", warningString);
                        }
                    }
                }
            }
        }

        // The returned bundle holds either the handler's variables or an %errmsg; the result code
        // travels separately in mResultCode.
        return vars;
    }

    /**
     * Sends the stored code to the device and judges success only by elapsed time against the
     * timeout; no result from send is read here.
     */
    private Bundle handleNonSensorDevices(final Context context, final Intent intent, final DeviceInfo deviceInfo, final CodeInfo codeInfo, final boolean settingsToast){
        Logger.d("handleNonSensorDevices");

        Bundle vars = new Bundle();
        // A null CodeInfo leaves mResultCode at the FAILED value set in onReceive.
        if (codeInfo == null){
            Logger.e("CodeInfo is null");
            vars.putString("%errmsg", "CodeInfo is null");
        } else {
            Logger.d("CodeInfo: " + codeInfo.id + " • " + codeInfo.toString() + " • " + codeInfo.extraDebugString());

            boolean isNewDevice = deviceInfo.checkNewDevice();
            deviceInfo.checkFullSDKDevice();

            BroadlinkAPI broadlinkAPI = BroadlinkAPI.getSDKForDevice(context, deviceInfo);
            boolean isDeviceAdded = broadlinkAPI.isDeviceAdded(deviceInfo);
            boolean newDeviceFirstTime = false;
            // A newer device not yet registered with the SDK is marked first-time, which only
            // changes which warning is chosen below when time runs out.
            if (!isDeviceAdded && isNewDevice){
                newDeviceFirstTime = true;
            }

            send(context, deviceInfo, codeInfo, settingsToast, settingsToast, true);

            long durationMilli = System.currentTimeMillis() - mStartTimeMilli;
            float durationSeconds = durationMilli/1000f;

            // Succeed only if the action finished within the timeout given by Tasker
            if (mTimeout > durationMilli){
                mResultCode = TaskerPlugin.Setting.RESULT_CODE_OK;
            } else {
                String durationSecondsStringValue = String.valueOf(Math.ceil(durationSeconds));
                String warningString;
                if (newDeviceFirstTime){
                    // The first-time warning also states the timeout in seconds, rounded up; the
                    // other warning gives only the elapsed time.
                    warningString = context.getString(R.string.tasker_timeout_first_time_not_enough, durationSecondsStringValue, String.valueOf(Math.ceil(mTimeout/1000f)));
                } else {
                    warningString = context.getString(R.string.tasker_timeout_not_enough, durationSecondsStringValue);
                }
                ToastUtil.showErrorMessageWithSuperToast(context, warningString, "Broadlink Tasker");
                Logger.e(warningString);
                vars.putString("%errmsg", warningString);
            }
        }
        return vars;
    }


    /**
     * Reads the RM temperature, where -999f marks a failed read. On success it also stores
     * Fahrenheit as C × 1.8 + 32, so 25.0 gives "77.0".
     */
    private Bundle handleRMTemperature(final Context context, final Intent intent, final DeviceInfo deviceInfo, final BroadlinkAPI broadlinkAPI, final boolean settingsToast){
        Logger.d("handleRMTemperature");
        Bundle vars = new Bundle();
        final float temperature = broadlinkAPI.getTemperature(deviceInfo);
        // The failure message uses the outside-network string only when both the phone's and the
        // device's BSSID are known and differ ignoring case; any missing value falls back to the
        // plain failure string.
        if (temperature == -999f){
            mResultCode = TaskerPlugin.Setting.RESULT_CODE_FAILED;
            // RM could be asleep or otherwise incapable, and the device was unable to respond
            // Warn the user of this, and suggest that they manually check to see if the device is alive
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // getConnectionInfo may give null, which the check below sends to the plain failure
            // message.
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String myBSSID = info.getBSSID();
                if (myBSSID != null && deviceInfo.bssid != null){
                    if (!myBSSID.equalsIgnoreCase(deviceInfo.bssid)){
                        // Outside of local Wifi
                        ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.rm_tasker_failed_outside), "Broadlink Tasker");
                        vars.putString("%errmsg", context.getString(R.string.rm_tasker_failed_outside));
                    } else {
                        // On local wifi
                        ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.rm_tasker_failed), "Broadlink Tasker");
                        vars.putString("%errmsg", context.getString(R.string.rm_tasker_failed));
                    }
                } else {
                    ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.rm_tasker_failed), "Broadlink Tasker");
                    vars.putString("%errmsg", context.getString(R.string.rm_tasker_failed));
                }
            } else {
                ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.rm_tasker_failed), "Broadlink Tasker");
                vars.putString("%errmsg", context.getString(R.string.rm_tasker_failed));
            }

        } else {
            // Refresh successful and can retrieve the temperature
            vars.putString("%rm_temperature", ""+String.valueOf(temperature));
            // convert to Fahrenheit
            vars.putString("%rm_temperature_f", ""+String.valueOf((temperature * 1.8f) + 32f));
        }
        return vars;
    }

    /**
     * Reads the on/off state, where -1 marks a failed read; any other integer is stored unchanged
     * in %on_off_status.
     */
    private Bundle handleOnOffStatus(final Context context, final Intent intent, final DeviceInfo deviceInfo, final BroadlinkAPI broadlinkAPI, final boolean settingsToast){
        Logger.d("handleOnOffStatus");
        Bundle vars = new Bundle();
        final int currentStatus = broadlinkAPI.getStatus(deviceInfo);
        // Uses the same BSSID-based choice of message as handleRMTemperature, with the SP strings.
        if (currentStatus == -1){
            mResultCode = TaskerPlugin.Setting.RESULT_CODE_FAILED;
            // Device could be asleep or otherwise incapable, and the device was unable to respond
            // Warn the user of this, and suggest that they manually check to see if the device is alive
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String myBSSID = info.getBSSID();
                if (myBSSID != null && deviceInfo.bssid != null){
                    if (!myBSSID.equalsIgnoreCase(deviceInfo.bssid)){
                        // Outside of local Wifi
                        ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.sp_tasker_failed_outside), "Broadlink Tasker");
                        vars.putString("%errmsg", context.getString(R.string.sp_tasker_failed_outside));
                    } else {
                        // On local wifi
                        ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.sp_tasker_failed), "Broadlink Tasker");
                        vars.putString("%errmsg", context.getString(R.string.sp_tasker_failed));
                    }
                } else {
                    ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.sp_tasker_failed), "Broadlink Tasker");
                    vars.putString("%errmsg", context.getString(R.string.sp_tasker_failed));
                }
            } else {
                ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.sp_tasker_failed), "Broadlink Tasker");
                vars.putString("%errmsg", context.getString(R.string.sp_tasker_failed));
            }

        } else {
            vars.putString("%on_off_status", ""+String.valueOf(currentStatus));
        }
        return vars;
    }

    /**
     * Reads the current power. Only a negative value counts as failure, so a reading of 0 is still
     * reported in %current_power.
     */
    private Bundle handleSP2Power(final Context context, final Intent intent, final DeviceInfo deviceInfo, final BroadlinkAPI broadlinkAPI, final boolean settingsToast){
        Logger.d("handleSP2Power");
        Bundle vars = new Bundle();
        final float currentPower = broadlinkAPI.getCurrentPower(deviceInfo);
        if (currentPower < 0){
            // Uses the same BSSID-based choice of message as handleRMTemperature, with the SP2
            // strings.
            mResultCode = TaskerPlugin.Setting.RESULT_CODE_FAILED;
            // Device could be asleep or otherwise incapable, and the device was unable to respond
            // Warn the user of this, and suggest that they manually check to see if the device is alive
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String myBSSID = info.getBSSID();
                if (myBSSID != null && deviceInfo.bssid != null){
                    if (!myBSSID.equalsIgnoreCase(deviceInfo.bssid)){
                        // Outside of local Wifi
                        ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.sp2_tasker_failed_outside), "Broadlink Tasker");
                        vars.putString("%errmsg", context.getString(R.string.sp2_tasker_failed_outside));
                    } else {
                        // On local wifi
                        ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.sp2_tasker_failed), "Broadlink Tasker");
                        vars.putString("%errmsg", context.getString(R.string.sp2_tasker_failed));
                    }
                } else {
                    ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.sp2_tasker_failed), "Broadlink Tasker");
                    vars.putString("%errmsg", context.getString(R.string.sp2_tasker_failed));
                }
            } else {
                ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.sp2_tasker_failed), "Broadlink Tasker");
                vars.putString("%errmsg", context.getString(R.string.sp2_tasker_failed));
            }
        } else {
            // Refresh successful and can retrieve new current power
            vars.putString("%current_power", ""+String.valueOf(currentPower));
        }
        return vars;
    }

    /**
     * Refreshes the A1 readings, where null means failure, with the same BSSID-based choice of
     * message. On success it stores six variables.
     */
    private Bundle handleA1(final Context context, final Intent intent, final DeviceInfo deviceInfo, final BroadlinkAPI broadlinkAPI, final boolean settingsToast){
        Logger.d("handleA1");
        Bundle vars = new Bundle();
        final A1Status a1Status = broadlinkAPI.A1Refresh(deviceInfo);
        if (a1Status == null){
            mResultCode = TaskerPlugin.Setting.RESULT_CODE_FAILED;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String myBSSID = info.getBSSID();
                if (myBSSID != null && deviceInfo.bssid != null){
                    if (!myBSSID.equalsIgnoreCase(deviceInfo.bssid)){
                        // Outside of local Wifi
                        ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.a1_tasker_failed_outside), "Broadlink Tasker");
                        vars.putString("%errmsg", context.getString(R.string.a1_tasker_failed_outside));
                    } else {
                        // On local wifi
                        ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.a1_tasker_failed), "Broadlink Tasker");
                        vars.putString("%errmsg", context.getString(R.string.a1_tasker_failed));
                    }
                } else {
                    ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.a1_tasker_failed), "Broadlink Tasker");
                    vars.putString("%errmsg", context.getString(R.string.a1_tasker_failed));
                }
            } else {
                ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.a1_tasker_failed), "Broadlink Tasker");
                vars.putString("%errmsg", context.getString(R.string.a1_tasker_failed));
            }
        } else {
            vars.putString("%a1temperature", ""+String.valueOf(a1Status.temperature));
            // Fahrenheit from the Celsius reading, for example 20.0 gives "68.0".
            vars.putString("%a1temperature_f", ""+String.valueOf(a1Status.temperature*1.8f+32f));
            vars.putString("%a1light", ""+String.valueOf(a1Status.light));
            vars.putString("%a1air", ""+String.valueOf(a1Status.air));
            vars.putString("%a1noise", ""+String.valueOf(a1Status.noisy));
            vars.putString("%a1humidity", ""+String.valueOf(a1Status.humidity));
        }
        return vars;
    }

    /**
     * Refreshes the S1 sensors. A null status is a failure reported with the A1 failure string and
     * no BSSID check.
     */
    private Bundle handleS1(final Context context, final Intent intent, final DeviceInfo deviceInfo, final BroadlinkAPI broadlinkAPI, final boolean settingsToast){
        Logger.d("handleS1");
        Bundle vars = new Bundle();
        final S1Status s1Status = broadlinkAPI.S1CRefresh(deviceInfo);
        if (s1Status == null){
            mResultCode = TaskerPlugin.Setting.RESULT_CODE_FAILED;
            ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.a1_tasker_failed), "Broadlink Tasker");
            vars.putString("%errmsg", context.getString(R.string.a1_tasker_failed));
        } else {
            // Door sensors have productid 0x31, motion sensors 0x21
            for (S1Sensor sensor : s1Status.sensors){
                // If several sensors share a product id, each later one overwrites the variable,
                // so only the last listed state remains; sensors with any other id add nothing.
                if (sensor.productid == 0x31){
                    vars.putString("%s1door", String.valueOf(sensor.state));
                } else if (sensor.productid == 0x21){
                    vars.putString("%s1motion", String.valueOf(sensor.state));
                }
            }
        }
        return vars;
    }

    /**
     * Refreshes the four MP1 outlets, where null means failure, with the same BSSID-based choice
     * of message using the MP1 strings.
     */
    private Bundle handleMP1(final Context context, final Intent intent, final DeviceInfo deviceInfo, final BroadlinkAPI broadlinkAPI, final boolean settingsToast){
        Logger.d("handleA1");
        Bundle vars = new Bundle();
        final MP1Status mp1Status = broadlinkAPI.MP1Refresh(deviceInfo);
        if (mp1Status == null){
            mResultCode = TaskerPlugin.Setting.RESULT_CODE_FAILED;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String myBSSID = info.getBSSID();
                if (myBSSID != null && deviceInfo.bssid != null){
                    if (!myBSSID.equalsIgnoreCase(deviceInfo.bssid)){
                        // Outside of local Wifi
                        ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.mp1_tasker_failed_outside), "Broadlink Tasker");
                        vars.putString("%errmsg", context.getString(R.string.mp1_tasker_failed_outside));
                    } else {
                        // On local wifi
                        ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.mp1_tasker_failed), "Broadlink Tasker");
                        vars.putString("%errmsg", context.getString(R.string.mp1_tasker_failed));
                    }
                } else {
                    ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.mp1_tasker_failed), "Broadlink Tasker");
                    vars.putString("%errmsg", context.getString(R.string.mp1_tasker_failed));
                }
            } else {
                ToastUtil.showErrorMessageWithSuperToast(context, context.getString(R.string.mp1_tasker_failed), "Broadlink Tasker");
                vars.putString("%errmsg", context.getString(R.string.mp1_tasker_failed));
            }
        } else {
            vars.putString("%on_off_status_s1", ""+String.valueOf(mp1Status.s1on));
            vars.putString("%on_off_status_s2", ""+String.valueOf(mp1Status.s2on));
            vars.putString("%on_off_status_s3", ""+String.valueOf(mp1Status.s3on));
            vars.putString("%on_off_status_s4", ""+String.valueOf(mp1Status.s4on));
            // The all-on and all-off flags come from MP1Status's own checks and are stored in
            // their string form.
            vars.putString("%mp1_all_on", ""+String.valueOf(mp1Status.checkAllOn()));
            vars.putString("%mp1_all_off", ""+String.valueOf(mp1Status.checkAllOff()));
        }
        return vars;
    }
}
