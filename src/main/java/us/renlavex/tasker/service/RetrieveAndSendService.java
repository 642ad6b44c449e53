/*
 * Carries out one remote request, identified by a UUID, to send an infrared/RF code through a
 * Broadlink device on the LAN. onStartCommand reads the UUID, an optional requester ID and an
 * optional target device ID from the intent. implementation drops requests aimed at another device
 * and fetches the DeviceCodeCombo for the UUID from the server. handleDeviceCodeCombo then calls
 * send on a background thread and stops the service. send chooses the SDK variant, refreshes
 * cached address data, adds the device to the SDK (retrying through the probe list when needed),
 * and sends the code. It reports each outcome by toast or notification, by push to the requester,
 * over MQTT, and with a device-status push.
 */
package us.renlavex.tasker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceCodeCombo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.orhanobut.logger.Logger;
import com.stealthcopter.networktools.ARPInfo;

import java.util.ArrayList;

import us.renlavex.tasker.firebase.RemoteMessagingService;
import us.renlavex.tasker.managers.ApiManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.request.MyDataCallback;
import us.renlavex.tasker.thread.BgThread;
import us.renlavex.tasker.utils.DeviceUtil;
import us.renlavex.tasker.utils.MQTTUtils;
import us.renlavex.tasker.utils.StringUtils;
import us.renlavex.tasker.utils.ToastUtil;

public class RetrieveAndSendService extends Service {
    private static final String LOG_TAG = "RetrieveAndSendService";
    /**
     * Key of the required string extra holding the request UUID. A start without this extra stops
     * at once.
     */
    public static final String RetrieveAndSendServiceUUID = "RetrieveAndSendServiceUUID";
    /**
     * Key of the optional extra with the requester's ID, which receives the result push
     * notifications.
     */
    public static final String RetrieveAndSendServiceFrom = "RetrieveAndSendServiceUUIDFrom";
    public static final String RetrieveAndSendServiceFromDeviceName = "RetrieveAndSendServiceUUIDFromDeviceName";
    /**
     * Key of the optional extra naming the target device ID. When it is absent, any device that
     * receives the request handles it.
     */
    public static final String RetrieveAndSendServiceTo = "RetrieveAndSendServiceTo";
    /**
     * These fields hold the values from the most recent start only. Each start overwrites them and
     * onDestroy clears them.
     */
    private String mUUID = null;
    private String mFrom = null;
    private String mTo = null;


    public RetrieveAndSendService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.t(LOG_TAG).d(getClass().getSimpleName() + " onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.t(LOG_TAG).d(getClass().getSimpleName() + " onStart");
        // The base call is made, but its return value is ignored; the sticky mode is chosen below
        // instead.
        super.onStartCommand(intent, flags, startId);

        // A null intent reaches this method when the system restarts a sticky service with no
        // pending start. That case is rejected here, so such a restart stops at once.
        if (intent == null) {
            Logger.t(LOG_TAG).e(" started & stopped (intent is null)");
            stopSelf();
        } else if (!intent.hasExtra(RetrieveAndSendServiceUUID)) {
            Logger.t(LOG_TAG).e(" started & stopped (intent has no extra RetrieveAndSendServiceUUID)");
            stopSelf();
        } else {
            mUUID = intent.getStringExtra(RetrieveAndSendServiceUUID);
            if (mUUID == null) {
                Logger.t(LOG_TAG).e("Started & stopped (mUUID is invalid)");
                stopSelf();
            } else {
                mFrom = intent.hasExtra(RetrieveAndSendServiceFrom) ? intent.getStringExtra(RetrieveAndSendServiceFrom) : null;
                mTo = intent.hasExtra(RetrieveAndSendServiceTo) ? intent.getStringExtra(RetrieveAndSendServiceTo) : null;
                implementation();
                // Only accepted requests return START_STICKY; every rejected start returns
                // START_NOT_STICKY below.
                return START_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mUUID = null;
        mFrom = null;
        mTo = null;
    }

    private void implementation() {
        // Also rejects a whitespace-only UUID, which onStartCommand let through because it checks
        // only for null.
        if (mUUID == null || mUUID.trim().length() <= 0) {
            stopSelf();
        } else {
            final Context context = PluginApplication.getAppContext();
            final String deviceId = DeviceUtil.deviceId(context);

            // The target ID is compared with this device's ID ignoring case. A mismatch stops the
            // service without contacting the server.
            if (mTo != null && !mTo.equalsIgnoreCase(deviceId)) {
                stopSelf();
            } else {
                // A later start or onDestroy overwrites the fields, so the callback keeps this request's UUID and requester
                final String uuid = mUUID;
                final String from = mFrom;
                Logger.t(LOG_TAG).d("Retrieving data from server with UUID " + mUUID);
                // Asynchronous fetch; exactly one of success or failure continues the request, and
                // each of them ends in handleDeviceCodeCombo.
                ApiManager.getDeviceComboCode(context, mUUID, new MyDataCallback<DeviceCodeCombo>() {
                    @Override
                    public void success(final DeviceCodeCombo deviceCodeCombo) {
                        // The LAN send blocks, so it runs on BgThread, not on the callback thread.
                        BgThread.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                handleDeviceCodeCombo(deviceCodeCombo, uuid, from);
                            }
                        });
                    }

                    @Override
                    public void failure(Throwable t) {
                        Logger.e("GET getDeviceComboCode :" + t.toString(), "Failed");
                        // Runs directly on the callback thread rather than on BgThread, because
                        // the null path does no LAN work.
                        handleDeviceCodeCombo(null, uuid, from);
                    }
                });
            }
        }
    }


    /**
     * A null combo sends an error to the requester. Otherwise the code is sent and the result
     * reported inside send. The service stops itself in both cases, whether or not the send
     * succeeded.
     */
    private void handleDeviceCodeCombo(final DeviceCodeCombo deviceCodeCombo, final String uuid, final String from) {
        if (deviceCodeCombo == null) {
            String message = "Failed to retrieve DeviceCodeCombo with UUID " + uuid;
            Logger.t(LOG_TAG).e(message);
            showToastInMainThread(message, false);
            // Across this file, type 2 marks failure pushes and type 1 marks success pushes.
            sendResponseToastPushNotification(from, message, 2);
            stopSelf();
        } else {
            Context context = PluginApplication.getAppContext();
            send(context, deviceCodeCombo.deviceInfo, deviceCodeCombo.codeInfo, from);
            Logger.t(LOG_TAG).d(LOG_TAG, "RetrieveAndSendService " + uuid + " has finished.");
            stopSelf();
        }
    }


    /**
     * Posts to the main looper because toasts and notifications are shown from the UI thread. The
     * runnable is posted only when toasts are on, the message is an error, or notifications are
     * off. As a result, a success message with toasts off and notifications on is dropped
     * entirely.
     */
    private static void showToastInMainThread(final String message, final boolean isSuccess) {
        final Context finalContext = PluginApplication.getAppContext();

        final boolean settingsToast = SettingsManager.getInstance(finalContext).getToastSetting();
        final boolean wearNotify = SettingsManager.getInstance(finalContext).getNotifySetting();

        if (settingsToast || !isSuccess || !wearNotify) {
            Handler mainHandler = new Handler(finalContext.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isSuccess) {
                        if (settingsToast) {
                            ToastUtil.showToastMessageWithSuperToast(finalContext, message);
                        }

                        if (wearNotify) {
                            ToastUtil.showNotification(finalContext, message);
                        }
                    } else {
                        if (settingsToast) {
                            ToastUtil.showErrorMessageWithSuperToast(finalContext, message, LOG_TAG);
                        }

                        if (wearNotify) {
                            ToastUtil.showErrorNotification(finalContext, message);
                        }
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Returns whatever RemoteMessagingService reports for the push to senderId.
     */
    private static boolean sendResponseToastPushNotification(final String senderId, final String message, final int type) {
        Context context = PluginApplication.getAppContext();
        return RemoteMessagingService.sendResponseToastPushNotification(context, senderId, message, type);
    }


    /**
     * Blocks on SDK calls and, for some old devices, on up to four one-second sleeps, so it must
     * run off the main thread. It returns true only when the code was sent, and every exit also
     * pushes a device-status update to the requester.
     */
    public static boolean send(Context context, DeviceInfo deviceInfo, CodeInfo codeInfo, String senderIdToNotify) {
        final boolean settingsToast = SettingsManager.getInstance(context).getToastSetting();
        String manufacturer = "";
        // When Build.MANUFACTURER is blank, the messages read just "Bridge device" with no prefix.
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.trim().length() > 0) {
            manufacturer = Build.MANUFACTURER + " ";
        }
        String message;

        boolean isConnectedWifiOrLan = DeviceUtil.isConnectedWifiOrLan(context);
        // With no Wi-Fi or LAN connection, the code is never sent, and the request is reported as
        // a failure right away.
        if (!isConnectedWifiOrLan) {
            message = "WiFi/LAN is not enabled on " + manufacturer + "Bridge device";
            if (settingsToast) {
                showToastInMainThread(message, false);
            }
            sendResponseToastPushNotification(senderIdToNotify, message, 2);
            MQTTUtils.publishMQTTErrorMessage(message);
            updateAndSendDeviceStatusToRequester(context, deviceInfo, senderIdToNotify);
            return false;
        }

        deviceInfo.getType();
        boolean isNewDevice = deviceInfo.checkNewDevice();
        boolean isFullSDKDevice = deviceInfo.checkFullSDKDevice();

        // A new device is replaced by a newer cached copy only if that copy has both a LAN address
        // and a key. Only the local variable changes, so everything after this point uses the
        // cached object.
        if (isNewDevice) {
            // Try finding cached deviceInfo
            DeviceInfo latestDeviceInfo = DataManager.getInstance().getNewerCachedDeviceInfo(deviceInfo);
            if (latestDeviceInfo != null && latestDeviceInfo.lanaddr != null && latestDeviceInfo.key != null) {
                deviceInfo = latestDeviceInfo;
            }
        }

        // If the device is an MP1 and we have its physical and ip addresses, confirm the ip address is still correct
        // If not update the ip address
        if (deviceInfo.checkMP1Device() && StringUtils.isNotNull(deviceInfo.mac) && deviceInfo.lanaddr != null) {
            String ipAddressWithPort = deviceInfo.lanaddr;
            // A lanaddr of the form host:port keeps its port, and only the host part is compared
            // with the ARP lookup and replaced. An address without a colon is used whole.
            String ipAddressWithoutPort = ipAddressWithPort.contains(":") ? ipAddressWithPort.split(":")[0] : ipAddressWithPort;
            String ipFromUtility = ARPInfo.getIPAddressFromMAC(deviceInfo.mac);
            if (ipFromUtility != null && !ipFromUtility.equalsIgnoreCase(ipAddressWithoutPort)) {
                deviceInfo.lanaddr = deviceInfo.lanaddr.replace(ipAddressWithoutPort, ipFromUtility);
            }
        }

        // Chooses the SDK variant for this device; initialization and adding happen on that
        // instance.
        BroadlinkAPI broadlinkAPI = BroadlinkAPI.getSDKForDevice(context, deviceInfo);

        boolean success = BaseBroadcastReceiver.initBroadlinkSDK(context, broadlinkAPI);
        if (!success) {
            message = "Unable to initialize Broadlink SDK on " + manufacturer + "Bridge device";
            sendResponseToastPushNotification(senderIdToNotify, message, 2);
            showToastInMainThread(message, false);
            MQTTUtils.publishMQTTErrorMessage(message);
            updateAndSendDeviceStatusToRequester(context, deviceInfo, senderIdToNotify);
            return false;
        }

        // Recorded before adding, because the retry loop below runs only for old devices that were
        // not already in the SDK.
        final boolean deviceAddedBefore = broadlinkAPI.isDeviceAdded(deviceInfo);

        boolean deviceAdded = BaseBroadcastReceiver.addManageDeviceInfo(context, broadlinkAPI, deviceInfo);
        // Only old devices (neither full SDK nor new) fail here at once. New devices get the
        // probe-list retry below, and full SDK devices fall through to the general check after it.
        if (!isFullSDKDevice && !deviceAdded && !isNewDevice) {
            message = "Unable to manage Broadlink device " + deviceInfo.name + " from " + manufacturer + "Bridge device";
            sendResponseToastPushNotification(senderIdToNotify, message, 2);
            showToastInMainThread(message, false);
            MQTTUtils.publishMQTTErrorMessage(message);
            updateAndSendDeviceStatusToRequester(context, deviceInfo, senderIdToNotify);
            return false;
        }

        if (!deviceAdded && isNewDevice) {
            Logger.t(LOG_TAG).e("Failed to add device to SDK (isNewDevice == true), try probe list");
            // Every probed device is cached, not just the target. A device whose MAC matches,
            // ignoring case, updates deviceInfo and retries the add. If several match, the last
            // attempt decides deviceAdded.
            ArrayList<DeviceInfo> probeDeviceInfoArrayList = broadlinkAPI.getProbeList();
            if (probeDeviceInfoArrayList != null && probeDeviceInfoArrayList.size() > 0) {
                for (DeviceInfo tempDeviceInfo : probeDeviceInfoArrayList) {
                    DataManager.getInstance().addOrUpdateDeviceInfo(tempDeviceInfo);

                    if (tempDeviceInfo.mac != null && tempDeviceInfo.mac.equalsIgnoreCase(deviceInfo.mac)) {
                        Logger.t(LOG_TAG).e("Found device after probe, retry adding device to SDK");
                        deviceInfo.update(tempDeviceInfo);
                        deviceAdded = BaseBroadcastReceiver.addManageDeviceInfo(context, broadlinkAPI, deviceInfo);
                    }
                }
            }
        }


        if (!deviceAdded) {
            message = "Unable to manage Broadlink device " + deviceInfo.name + " from " + manufacturer + "Bridge device";
            if (settingsToast) {
                showToastInMainThread(message, false);
            }
            Logger.t(LOG_TAG).e(message);
            sendResponseToastPushNotification(senderIdToNotify, message, 2);
            MQTTUtils.publishMQTTErrorMessage(message);
            updateAndSendDeviceStatusToRequester(context, deviceInfo, senderIdToNotify);
            return false;
        }

        // The code text is used only in the log and result messages; codeInfo itself is what gets
        // sent.
        String code = codeInfo.toString();

        // Send code locally
        boolean sendSuccess = false;
        String successMessage = "Code \"" + code + "\" successfully sent from " + manufacturer + "Bridge device";

        // Returns null on success and an error message otherwise.
        String errorMessage = BaseBroadcastReceiver.sendCodeLocally(context, broadlinkAPI, deviceInfo, codeInfo, null);
        if (errorMessage == null) {
            message = successMessage;
            sendResponseToastPushNotification(senderIdToNotify, message, 1);
            MQTTUtils.publishMQTTLogMessage(message);
            updateAndSendDeviceStatusToRequester(context, deviceInfo, senderIdToNotify);
            return true;
        } else {
            // Retries only old devices that were added during this call. Each retry sleeps one
            // second first, giving up to five attempts in total and about four seconds of extra
            // blocking. An interrupted sleep is ignored.
            if (!isNewDevice && !deviceAddedBefore) {
                for (int i = 0; i < 4; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    Logger.t(LOG_TAG).w("Old device failed to send command, trying again after delay (index " + i + ")");
                    errorMessage = BaseBroadcastReceiver.sendCodeLocally(context, broadlinkAPI, deviceInfo, codeInfo, null);
                    if (errorMessage == null) {
                        message = successMessage;
                        sendResponseToastPushNotification(senderIdToNotify, message, 1);
                        MQTTUtils.publishMQTTLogMessage(message);
                        updateAndSendDeviceStatusToRequester(context, deviceInfo, senderIdToNotify);
                        return true;
                    }
                }
            }

            message = "Unable to send code " + code + " from " + manufacturer + "Bridge device to " + deviceInfo.name + ".";
            // Error detail is appended on a new line unless it is just "fail" (trimmed, any case).
            // For example, "timeout" yields the base message, then a line with "timeout".
            if (!errorMessage.trim().equalsIgnoreCase("fail")) {
                message += "\n" + errorMessage;
            }
            sendSuccess = false;

            if (settingsToast) {
                showToastInMainThread(message, false);
            }
            Logger.t(LOG_TAG).e(message);
            sendResponseToastPushNotification(senderIdToNotify, message, 2);
            MQTTUtils.publishMQTTErrorMessage(message);
            updateAndSendDeviceStatusToRequester(context, deviceInfo, senderIdToNotify);
            return sendSuccess;
        }
    }


    /**
     * Refreshes the device status through the SDK. Only if that succeeds is the updated device
     * object pushed to the requester; a null device pushes nothing and returns false.
     */
    private static boolean updateAndSendDeviceStatusToRequester(final Context context, final DeviceInfo deviceInfo, final String senderIdToNotify) {
        boolean success = false;
        if (deviceInfo != null) {
            success = BroadlinkAPI.updateDeviceStatus(context, deviceInfo);
            if (success) {
                RemoteMessagingService.sendResponseDataObjectPushNotification(context, senderIdToNotify, deviceInfo);
            }
        }
        return success;
    }


}
