/*
 * Sends stored infrared or radio codes to Broadlink devices, and gives broadcast receivers shared
 * helpers for analytics, user feedback and launching Tasker tasks. The main entry is send: it
 * checks its inputs and the network, swaps in newer cached device and code data, starts the
 * Broadlink SDK, and registers the device through addManageDeviceInfo. It then sends through
 * sendCodeLocally, retrying for some devices, and falls back to sendToBridge, which hands the
 * device and code to a push notification for a bridge device. Failures are logged, published over
 * MQTT and shown through showToastInMainThread, which obeys the user's toast and notification
 * settings. Other helpers read the current Wi-Fi SSID or BSSID and start a Tasker task, passing a
 * Hue light state as local variables.
 */
package us.renlavex.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.firebase.RemoteMessagingService;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.hue.DeviceState;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.utils.DeviceUtil;
import us.renlavex.tasker.utils.MQTTUtils;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * Subclasses must call super.onReceive before createFirebaseAnalyticsEvents, because only
 * onReceive sets the analytics instance.
 */
public class BaseBroadcastReceiver extends BroadcastReceiver {
    /**
     * Stays null until onReceive runs; createFirebaseAnalyticsEvents does nothing while it is
     * null.
     */
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onReceive(final Context context, Intent intent)  {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Logs an event with no parameters after turning every space into an underscore, so "Send
     * Code" is logged as "Send_Code". A null, empty or all-blank name logs nothing.
     */
    public void createFirebaseAnalyticsEvents(String eventName) {
        if (mFirebaseAnalytics != null && eventName != null && eventName.trim().length() > 0) {
            String tempEventName;
            if(eventName.contains(" ")){
                tempEventName = eventName.replace(" ", "_");
            } else {
                tempEventName = eventName;
            }
            mFirebaseAnalytics.logEvent(tempEventName, null);
        }
    }

    /**
     * Returns only what the SDK's network initialisation reports; send stops with an error toast
     * and MQTT message when this returns false.
     */
    public static boolean initBroadlinkSDK(Context context, BroadlinkAPI broadlinkAPI) {
        boolean result = false;

        result = broadlinkAPI.broadlinkInitNetwork();

        return result;
    }

    /**
     * Returns true when the device was already in the SDK or addDevice reported no error, and
     * false otherwise. A failure is shown to the user only when the device info also lacks a LAN
     * address or key.
     */
    public static boolean addManageDeviceInfo(Context context, BroadlinkAPI broadlinkAPI, DeviceInfo deviceInfo) {
        boolean result = true;

        // A device already known to the SDK skips both the add and the settling delay.
        boolean isDeviceAdded = broadlinkAPI.isDeviceAdded(deviceInfo);
        if(isDeviceAdded) {
            Logger.d("Device is already added");
        } else {
            // The SDK reports success as a null string and failure as any error text.
            String errorMessage = broadlinkAPI.addDevice(deviceInfo);

            boolean isResultSuccess;
            if (errorMessage == null) {
                isResultSuccess = true;
            } else {
                isResultSuccess = false;
            }

            boolean isDeviceInfoValid;
            if(deviceInfo.lanaddr != null
                    && deviceInfo.key != null) {
                isDeviceInfoValid = true;
            } else {
                isDeviceInfoValid = false;
            }

            // Even if this failed, the device might be added to the SDK anyway
            if(!isResultSuccess && !isDeviceInfoValid) {
                String errorMsg = "Unable to manage Broadlink device " + deviceInfo.name  + " from RM Plugin.";
                // errorMessage is non-null here because the add failed; the generic "fail" text is
                // left off the user message and any other text is appended on a new line.
                if(!errorMessage.equalsIgnoreCase("fail")) {
                    errorMsg = errorMsg + "\n" + errorMessage;
                }
                Logger.e(errorMsg);
                showToastInMainThread(context, errorMsg, false);
                result = false;
            } else {
                // short delay, to allow time for old device to be added in SDK
                if(!deviceInfo.checkNewDevice()
                        && !deviceInfo.checkFullSDKDevice()) {
                    Logger.d("Resting after add old device to SDK");
                    // Seven 100 ms sleeps wait about 0.7 s in all; an interrupt ends the wait
                    // early instead of skipping the return.
                    for (int i = 0; i < 7; i++) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                // A failed add with a LAN address and key still ends here, so it returns false
                // with no toast. For example, addDevice returns "fail" and both fields are set:
                // the delay may run, and the result is false.
                result = isResultSuccess;
            }
        }

        return result;
    }

    /**
     * Reads both settings on the caller's thread, then posts the work to the main looper, so it
     * can be called from the worker thread that send runs on.
     */
    private static void showToastInMainThread(final Context context, final String message, final boolean isSuccess) {

        final boolean settingsToastSetting = SettingsManager.getInstance(context).getToastSetting();
        final boolean wearNotifyMessage = SettingsManager.getInstance(context).getNotifySetting();
        // A failure message is always posted, but inside the runnable the two settings alone
        // decide whether a toast or notification appears.
        if(settingsToastSetting
                || !isSuccess
                || wearNotifyMessage) {
            // The handler is bound to the main looper, so the runnable runs on the UI thread
            // whatever thread called this method.
            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // This code is executed on main thread (UI Thread).
                    if(isSuccess) {
                        if(settingsToastSetting) {
                            ToastUtil.showToastMessageWithSuperToast(context, message);
                        }
                        if (wearNotifyMessage) {
                            ToastUtil.showNotification(context, message);
                        }
                    } else {
                        if(settingsToastSetting) {
                            ToastUtil.showErrorMessageWithSuperToast(context, message, "BaseBroadcastReceiver");
                        }
                        if (wearNotifyMessage) {
                            ToastUtil.showErrorNotification(context, message);
                        }
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Returns null when the code was sent and the SDK's error text when it was not; an empty error
     * string also counts as success. This method never shows the error itself; send decides what
     * to do with it.
     */
    public static String sendCodeLocally(Context context, BroadlinkAPI broadlinkAPI, DeviceInfo deviceInfo, CodeInfo codeInfo, String successMessage) {
        String result = null;

        // send the command
        String errorMessage = broadlinkAPI.sendCode(deviceInfo, codeInfo);
        if(errorMessage != null && errorMessage.length() > 0) {
            result = errorMessage;
        } else {
            // A null or blank success message means the caller asked for no success feedback, so
            // nothing is logged, shown or published.
            if(successMessage != null
                    && successMessage.trim().length() > 0) {
                Logger.d(successMessage);
                showToastInMainThread(context, successMessage, true);
                MQTTUtils.publishMQTTLogMessage(successMessage);
            }
        }

        return result;
    }

    /**
     * Publishes and logs the optional message first, then hands the device and code to the
     * push-notification path that reaches the bridge. No result comes back, so the caller cannot
     * tell whether the bridge received it.
     */
    public static void sendToBridge(Context context, DeviceInfo deviceInfo, CodeInfo codeInfo, String successMessage) {
        if(successMessage != null
                && successMessage.length() > 0) {
            MQTTUtils.publishMQTTLogMessage(successMessage);
            Logger.d(successMessage);
        }

        RemoteMessagingService.sendDeviceCodeComboToBridgeViaPushNotification(context, deviceInfo, codeInfo);
    }

    /**
     * Returns nothing. Each outcome is reported through the log, MQTT and, if the flags allow, a
     * toast or notification. Without Wi-Fi or LAN only the bridge path can run. Otherwise the code
     * is sent locally, and the bridge is used when local sending fails and useLocalBridge is true.
     */
    public static void send(Context context, DeviceInfo deviceInfo, CodeInfo codeInfo, boolean showSuccessToast, boolean showErrorToast, boolean useLocalBridge) {
        // check inputs
        if(codeInfo == null) {
            String errorMsg = "CodeInfo is empty in BaseBroadcastReceiver.send()";
            Logger.e(errorMsg);
            if (showErrorToast) {
                showToastInMainThread(context, errorMsg, false);
            }
            MQTTUtils.publishMQTTErrorMessage(errorMsg);
        } else if(deviceInfo == null) {
            String errorMsg = "DeviceInfo is empty in BaseBroadcastReceiver.send()";
            Logger.e(errorMsg);
            if (showErrorToast) {
                showToastInMainThread(context, errorMsg, false);
            }
            MQTTUtils.publishMQTTErrorMessage(errorMsg);
        } else {
            // Check if main thread
            boolean isMainThread;
            Thread thread = Thread.currentThread();
            // Compares the current thread with the main looper's thread to detect the UI thread.
            if (thread == Looper.getMainLooper().getThread()) {
                isMainThread = true;
            } else {
                isMainThread = false;
            }

            // This only reports the problem; the send still goes ahead on the main thread
            // afterwards.
            if (isMainThread) {
                String errorMsg = "send() should not be running on main thread";
                Logger.e(errorMsg);
                if (showErrorToast) {
                    showToastInMainThread(context, errorMsg, false);
                }
                MQTTUtils.publishMQTTErrorMessage(errorMsg);
            }



            boolean isConnectedToLanOrWifi = DeviceUtil.isConnectedWifiOrLan(context);

            // Without Wi-Fi or LAN the SDK is never started, so the bridge is the only route.
            if (! isConnectedToLanOrWifi) {
                if (useLocalBridge) {
                    String successMessage = null;
                    if (showSuccessToast) {
                        successMessage = "Sending code to RM bridge device from RM Plugin.";
                    }
                    sendToBridge(context, deviceInfo, codeInfo, successMessage);
                } else {
                    String errorMsg = "WiFi or LAN is not connected";
                    Logger.e(errorMsg);
                    if (showErrorToast) {
                        // will show error message
                        showToastInMainThread(context, errorMsg, false);
                    }
                    MQTTUtils.publishMQTTErrorMessage(errorMsg);
                }
            } else {

                deviceInfo.getType();
                // These two flags, taken from the caller's device info, decide later whether to
                // give up, probe again or retry.
                boolean isNewDevice = deviceInfo.checkNewDevice();
                boolean isFullSDKDevice = deviceInfo.checkFullSDKDevice();

                if (isNewDevice) {
                    // use the cached device info if it has a LAN address and key
                    DeviceInfo updateDeviceInfo = DataManager.getInstance().getNewerCachedDeviceInfo(deviceInfo);
                    if (updateDeviceInfo != null
                            && updateDeviceInfo.lanaddr != null
                            && updateDeviceInfo.key != null) {
                        // From here on, the cached object is the one that gets registered, updated
                        // and sent to.
                        deviceInfo = updateDeviceInfo;
                    }
                }

                // Saved before the code may be replaced, so the caller's repeat count wins. For
                // example, input repeat 3 with a cached code of repeat 1 sends with repeat 3.
                int originalCodeRepeatCount = codeInfo.repeat;
                // look up the full code by id, unless it is an on/off code
                if (!codeInfo.checkOnOffCode()
                        && codeInfo.id != null
                        && codeInfo.id.trim().length() > 0) {
                    // find code in model list
                    CodeInfo fullCodeInfo = DataManager.getInstance().getCodeInfoWithId(codeInfo.id);
                    if (fullCodeInfo != null) {
                        codeInfo = fullCodeInfo;
                    }
                }
                // repeat setting should come from primary input
                codeInfo.repeat = originalCodeRepeatCount;

                // init broadlink SDK
                BroadlinkAPI broadlinkAPI = BroadlinkAPI.getSDKForDevice(context, deviceInfo);
                boolean initResult = initBroadlinkSDK(context, broadlinkAPI);
                if (!initResult) {
                    String errorMsg = "Unable to initialize Broadlink SDK";
                    Logger.e(errorMsg);
                    if (showErrorToast) {
                        showToastInMainThread(context, errorMsg, false);
                    }
                    MQTTUtils.publishMQTTErrorMessage(errorMsg);
                } else {
                    // remember whether the device was already added before this call
                    boolean wasDeviceAdded = broadlinkAPI.isDeviceAdded(deviceInfo);
                    // Registration must come after SDK initialisation; a false result here decides
                    // which of the branches below runs.
                    boolean isCurrentDeviceAdded = addManageDeviceInfo(context, broadlinkAPI, deviceInfo);

                    // An old device, neither new nor full-SDK, that could not be added ends the
                    // call here, and nothing goes to the bridge even when useLocalBridge is true.
                    if ((!isCurrentDeviceAdded && (!isFullSDKDevice && !isNewDevice))) {
                        // give up

                    } else {

                        // check if device needs to be added again
                        if (!isCurrentDeviceAdded && isNewDevice) {
                            Logger.e("Failed to add device to SDK (isNewDevice == true), try to obtain device again with probe list");
                            // TODO: THIS CODE IS A BIT INEFFICIENT, ESPECIALLY IF THERE IS MORE THAN ONE NEW DEVICE
                            // It probes and updates device info for ALL new devices while some might not be the ones trying to send code for.

                            // Do discovery to get device info
                            ArrayList<DeviceInfo> newProbeDeviceInfoArrayList = broadlinkAPI.getProbeList();
                            // add any new devices found
                            if (newProbeDeviceInfoArrayList != null
                                    && newProbeDeviceInfoArrayList.size() > 0) {
                                // update existing devices, or add new device if not found
                                for (DeviceInfo deviceInfoIn : newProbeDeviceInfoArrayList) {
                                    // Every probed device is stored, whether or not it is the one
                                    // being sent to.
                                    DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfoIn);
                                    // Devices are matched by MAC address, ignoring case; a probed
                                    // device with no MAC is stored but never matched.
                                    if (deviceInfoIn.mac != null &&
                                            deviceInfoIn.mac.equalsIgnoreCase(deviceInfo.mac)) {
                                        Logger.i("Found device after probe, retry adding device to SDK");

                                        // Copies the probed details into the device being sent to,
                                        // so the retried add and the later send use the fresh LAN
                                        // data.
                                        deviceInfo.update(deviceInfoIn);
                                        isCurrentDeviceAdded = addManageDeviceInfo(context, broadlinkAPI, deviceInfo);
                                        // save changes if added
                                        if (isCurrentDeviceAdded) {
                                            DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfoIn);
                                        }
                                    }
                                }
                            }
                        }

                        // Reached when the device is not registered: with the bridge disallowed
                        // this is a final error, and with it allowed the bridge branch below
                        // handles it.
                        if (!isCurrentDeviceAdded && !useLocalBridge) {
                            String errorMessage = "Unable to manage device \"" + deviceInfo.name + "\" locally";
                            Logger.e(errorMessage);
                            if (showErrorToast) {
                                showToastInMainThread(context, errorMessage, false);
                            }
                            MQTTUtils.publishMQTTErrorMessage(errorMessage);
                        } else {

                            if (isCurrentDeviceAdded) {
                                // send the command locally
                                String successMessage = null;
                                String errorMessage = null;

                                // The description of the code is built even when the flag is off,
                                // because only successMessage is passed on to sendCodeLocally.
                                String baseSuccessMessage = "Code \"" + codeInfo.toString() + "\" successfully sent";
                                if (showSuccessToast) {
                                    successMessage = baseSuccessMessage;
                                }
                                errorMessage = sendCodeLocally(context, broadlinkAPI, deviceInfo, codeInfo, successMessage);

                                // A local success ends the whole call, so the bridge fallback
                                // below never runs.
                                if (errorMessage == null) {
                                    return;
                                }

                                // if it failed, try some more times
                                if (!isNewDevice && !wasDeviceAdded) {
                                    // retry delay for old devices
                                    final int maxRetryDelay = 4;
                                    // Four retries, each after a one-second wait, give at most
                                    // five local attempts over about four seconds before falling
                                    // back.
                                    for (int i = 0; i < maxRetryDelay; i++) {
                                        // sleep for 1 second
                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception e) {
                                            // ignore and retry
                                        }
                                        Logger.w("Old device failed to send command, trying again after delay (index " + i + ")");

                                        errorMessage = sendCodeLocally(context, broadlinkAPI, deviceInfo, codeInfo, successMessage);
                                        if (errorMessage == null) {
                                            return;
                                        }
                                    }
                                }
                            }

                            // not sent locally, fall back to the bridge if allowed
                            if (useLocalBridge) {
                                String successMessage = null;
                                if (showSuccessToast) {
                                    successMessage = "Sending code to RM bridge device from RM Plugin.";
                                }
                                // Runs after every local attempt failed, or when the device could
                                // not be registered but the bridge is allowed.
                                sendToBridge(context, deviceInfo, codeInfo, successMessage);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns the SSID of the connected Wi-Fi network, or null when Wi-Fi is down or no usable
     * name is available.
     */
    public static String getCurrentSSID(Context context) {
        String currentSSID = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo (ConnectivityManager.TYPE_WIFI);
        if(networkInfo.isConnected()){
            WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo ();
            if(connectionInfo != null
                && connectionInfo.getSSID() != null
                && connectionInfo.getSSID().length() > 0){
                currentSSID = connectionInfo.getSSID();

                // Android returns an SSID that decodes as UTF-8 wrapped in double quotes, so the
                // quotes are removed: "\"Home\"" becomes Home.
                if (currentSSID != null
                    && currentSSID.startsWith("\"")
                    && currentSSID.endsWith("\"")) {

                    currentSSID = currentSSID.substring(1, currentSSID.length()-1);
                }
            }
        }

        // Turns a blank result into null; an SSID made only of two quote marks is cut to an empty
        // string and so returns null.
        if (currentSSID != null
            && currentSSID.trim().length() <= 0) {
            currentSSID = null;
        }

        return currentSSID;
    }

    /**
     * Same steps as getCurrentSSID, but for the access point's BSSID, with no quote stripping.
     */
    public static String getCurrentBSSID(Context context) {
        String currentBSSID = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo (ConnectivityManager.TYPE_WIFI);
        if(networkInfo.isConnected()){
            WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo ();
            if(connectionInfo != null
                && connectionInfo.getBSSID() != null
                && connectionInfo.getBSSID().length() > 0){
                currentBSSID = connectionInfo.getBSSID();
            }
        }

        if (currentBSSID != null
            && currentBSSID.trim().length() <= 0) {
            currentBSSID = null;
        }

        return currentBSSID;
    }

    /**
     * Uses the application context rather than the receiver's. It returns true once the Tasker
     * intent has been broadcast, which does not mean the task has finished or even started.
     */
    protected boolean executeTaskerTask(String taskerTaskUUID, DeviceState deviceState) {
        boolean wasSuccess = false;

        Context context = PluginApplication.getAppContext();

        // check that Tasker is available
        String testTaskerInstalledString = TaskerIntent.testStatusString(context);
        // A non-null status string describes why Tasker cannot take the request; null means it
        // can.
        if(testTaskerInstalledString != null) {
            Logger.e(testTaskerInstalledString);
            showToastInMainThread(context, testTaskerInstalledString, false);
            MQTTUtils.publishMQTTErrorMessage(testTaskerInstalledString);
        } else {

            TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);
            if(taskerTask == null) {
                // The task is looked up first so that an unknown UUID is reported, rather than
                // broadcast to Tasker.
                String errorMessage = context.getString(R.string.invalid_tasker_task, taskerTaskUUID);
                Logger.e(errorMessage);
                showToastInMainThread(context, errorMessage, false);
                MQTTUtils.publishMQTTErrorMessage(errorMessage);
            } else {
                // The intent names the task by the same UUID that was just checked against the
                // stored tasks.
                TaskerIntent taskerIntent = new TaskerIntent(taskerTaskUUID);
                // set the "requester" tag
                taskerIntent.addLocalVariable("%requester", "RM Plugin");
                // Without a light state only %requester is set, so the task must not rely on the
                // light variables.
                if(deviceState != null) {
                    taskerIntent.addLocalVariable("%on", String.valueOf(deviceState.isOn()));
                    taskerIntent.addLocalVariable("%bri", String.valueOf(deviceState.getBri()));
                    // A Hue brightness runs up to 254, the full brightness this bridge reports
                    taskerIntent.addLocalVariable("%bri_normalized", String.valueOf(deviceState.getBri() / 254f));
                    // Scales brightness by 254 and rounds; a brightness of 127 gives 50 here and
                    // 0.5 as %bri_normalized.
                    taskerIntent.addLocalVariable("%bri_percent", String.valueOf(Math.round(deviceState.getBri() * 100 / 254f)));
                    taskerIntent.addLocalVariable("%hue", String.valueOf(deviceState.getHue()));
                    taskerIntent.addLocalVariable("%sat", String.valueOf(deviceState.getSat()));
                    taskerIntent.addLocalVariable("%ct", String.valueOf(deviceState.getCt()));
                    // null checks for the strings
                    if (deviceState.getEffect() != null) {
                        taskerIntent.addLocalVariable("%effect", deviceState.getEffect());
                    }
                    if (deviceState.getAlert() != null) {
                        taskerIntent.addLocalVariable("%alert", deviceState.getAlert());
                    }
                    if (deviceState.getColormode() != null) {
                        taskerIntent.addLocalVariable("%colormode", deviceState.getColormode());
                    }
                }

                // The broadcast is sent without waiting for any reply, so wasSuccess only shows
                // that the intent was dispatched.
                context.sendBroadcast(taskerIntent);

                wasSuccess = true;
            }
        }

        return wasSuccess;
    }
}
