/*
 * Turns incoming Firebase data messages into local actions, and builds the outgoing messages that
 * other devices handle with the same dispatcher. Each received map is moved to BgThread's handler,
 * converted to a JSONObject and routed by the keys it carries: a toast, a remote command, a raw
 * device-plus-code pair, or a dataWrapper holding a Gson-serialized object whose class name picks
 * its handler. The send methods build a RemoteCommand or JsonObject addressed by topic and pass it
 * to ApiManager. sendResponseDataObjectPushNotification wraps an object in the form that
 * handleDataWrapper rebuilds. SettingsManager gates the work through its trial, toast, notify and
 * log-to-file settings, and DataManager holds the device and code records read and updated here.
 */
package us.renlavex.tasker.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceCodeCombo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.orhanobut.logger.FileLogger;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.ApiManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.DataWrapper;
import us.renlavex.tasker.models.RemoteCommand;
import us.renlavex.tasker.request.MyDataCallback;
import us.renlavex.tasker.service.RetrieveAndSendService;
import us.renlavex.tasker.thread.BgThread;
import us.renlavex.tasker.utils.DeviceUtil;
import us.renlavex.tasker.utils.MQTTUtils;
import us.renlavex.tasker.utils.ToastUtil;

public class RemoteMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // The receive date is stored before any checks, so it is updated even for messages later
        // dropped as empty, unparsable or arriving after trial expiry.
        SettingsManager.getInstance(getApplicationContext()).setReceivePushNotificationDate();

        // Parsing and dispatch run as a Runnable posted to BgThread's handler rather than inside
        // onMessageReceived, and the data map is read from remoteMessage inside that Runnable.
        BgThread.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> dataMap = remoteMessage.getData();
                handleOnPushReceive(getApplicationContext(), dataMap);
            }
        });
    }

    private void handleOnPushReceive(Context context, Map<String, String> dataMap) {
        // An absent or empty data map is ignored without logging.
        if (dataMap == null || dataMap.size() <= 0) {
            return;
        }
        JSONObject data = null;
        try {
            // JSONObject(Map) keeps the map's string values, so numeric fields such as toastType
            // arrive as strings and depend on getInt coercion later.
            data = new JSONObject(dataMap);
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
            Logger.e("Failed to convert HashMap to JSONObject in handleOnPushReceive");
        }

        if (data == null) {
            return;
        }

        // Once the trial has expired, every message type is dropped after a single toast, so no
        // handler below runs.
        boolean isExpired = SettingsManager.getInstance(context).isTrialExpired();
        if (isExpired) {
            String toastMessage = "Thanks for trying out " + context.getString(R.string.app_name) + ". It has now expired.";
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // The sender name is only logged. fromDeviceName is preferred and fromDevice is the
            // fallback, and any read error is ignored because dispatch does not depend on it.
            String fromDeviceName = null;
            if (data.has("fromDeviceName")) {
                fromDeviceName = data.getString("fromDeviceName");
            } else if (data.has("fromDevice")) {
                fromDeviceName = data.getString("fromDevice");
            }
            if (fromDeviceName != null) {
                Logger.d("Receiving push notification from device: " + fromDeviceName);
            }
        } catch (Exception e){
        }

        // Only the first matching branch runs, in this order, so a message with both toast keys
        // and a command key is treated as a toast. Handler return values are not used here.
        // Messages built by sendResponseDataObjectPushNotification carry none of the earlier keys,
        // so they fall to the dataWrapper branch.
        if (data.has("toast") && data.has("toastType")) {
            handleCustomToastMessage(context, data);
        } else if (data.has("command")) {
            handleRemoteCommand(context, data);
        } else if (data.has("codeInfo") && data.has("deviceInfo")) {
            handleDeviceAndCodeInfo(context, data);
        } else if (data.has("dataWrapper")) {
            handleDataWrapper(context, data);
        }
    }

    /**
     * Reads the device and the code as nested JSON strings, rebuilds them with Gson and passes
     * them to RetrieveAndSendService.send, returning its result. The requester is read from
     * requesterId, not from fromDevice.
     */
    private static boolean handleDeviceAndCodeInfo(Context context, JSONObject data) {
        String deviceInfoStr = null;
        String codeInfoStr = null;
        String fromDevice = null;

        try {
            if (data.has("deviceInfo")) {
                deviceInfoStr = data.getString("deviceInfo");
            } else {
                deviceInfoStr = null;
            }

            if (data.has("codeInfo")) {
                codeInfoStr = data.getString("codeInfo");
            } else {
                codeInfoStr = null;
            }

            if (data.has("requesterId")) {
                fromDevice = data.getString("requesterId");
            } else {
                fromDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both nested strings are required. requesterId may be absent, and is then passed on as
        // null.
        if ((deviceInfoStr == null) || (codeInfoStr == null)) {
            return false;
        }

        Gson gson = new Gson();
        DeviceInfo deviceInfo = null;
        CodeInfo codeInfo = null;
        try {
            deviceInfo = gson.fromJson(deviceInfoStr, DeviceInfo.class);
            codeInfo = gson.fromJson(codeInfoStr, CodeInfo.class);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // A parse error is caught and leaves the object null, so either failed parse ends here as
        // false.
        if (deviceInfo == null) {
            return false;
        }
        if (codeInfo == null) {
            return false;
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac + " • " + deviceInfo.getType() + " (" + deviceInfo.typecode + ")");
        Logger.d("CodeInfo: " + codeInfo.id + " • " + codeInfo.toString() + " • " + codeInfo.extraDebugString());

        return RetrieveAndSendService.send(context, deviceInfo, codeInfo, fromDevice);
    }

    /**
     * Shows a pushed message as a toast and/or a notification, according to the user's toast and
     * notify settings. With both settings off, the message is only logged or dropped, but the
     * method still returns true.
     */
    private static boolean handleCustomToastMessage(Context context, JSONObject data) {
        boolean toastEnabled = SettingsManager.getInstance(context).getToastSetting();
        boolean notifyEnabled = SettingsManager.getInstance(context).getNotifySetting();
        String toastMessage = null;
        int toastType = -1;
        try {
            if (data.has("toast")) {
                toastMessage = data.getString("toast");
            } else {
                toastMessage = null;
            }
            if (data.has("toastType")) {
                // getInt accepts the numeric string that comes from the data map, e.g. "1". A
                // non-numeric value throws, which leaves toastType at -1, so the message is
                // rejected below.
                toastType = data.getInt("toastType");
            } else {
                toastType = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Blank text or a negative or missing type is rejected; for example, "   " trims to length
        // 0.
        if ((toastMessage == null) || (toastMessage.trim().length() <= 0) || (toastType < 0)) {
            return false;
        }
        // Types 0 and 1 are shown as ordinary messages and also logged. Any other non-negative
        // type, such as 2, uses the error toast and the error notification and is not logged.
        switch (toastType) {
            case 0:
            case 1:
                if (toastEnabled) {
                    ToastUtil.showToastMessageWithSuperToast(context, toastMessage);
                }
                if (notifyEnabled) {
                    ToastUtil.showNotification(context, toastMessage);
                }
                Logger.d(toastMessage);
                break;
            default: // any other type is shown as an error
                if (toastEnabled) {
                    ToastUtil.showErrorMessageWithSuperToast(context, toastMessage, "Broadlink Tasker");
                }
                if (notifyEnabled) {
                    ToastUtil.showErrorNotification(context, toastMessage);
                }
        }
        return true;
    }

    /**
     * JSON-key variant of the remote command handler. It handles more commands than the
     * RemoteCommand overload below, and returns false for unknown names.
     */
    private static boolean handleRemoteCommand(Context context, JSONObject data) {
        String command = null;
        String parameter = null;
        String fromDevice = null;
        String toDevice = null;
        try {
            if (data.has("command")) {
                command = data.getString("command");
            } else {
                command = null;
            }
            if (data.has("parameter")) {
                parameter = data.getString("parameter");
            } else {
                parameter = null;
            }
            if (data.has("fromDevice")) {
                fromDevice = data.getString("fromDevice");
            } else {
                fromDevice = null;
            }
            if (data.has("toDevice")) {
                toDevice = data.getString("toDevice");
            } else {
                toDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((command == null) || (command.length() <= 0)) {
            return false;
        }

        // Command names are compared case-insensitively, so "retrieve_status" also matches.
        if (command.equalsIgnoreCase("EMPTY_COMMAND")) {
            Logger.i("OLD Did received REMOTE_COMMAND_EMPTY_COMMAND");
        } else if (command.equalsIgnoreCase("RETRIEVE_CODE_AND_SEND")) {
            // For RETRIEVE_CODE_AND_SEND, the parameter is a UUID passed to RetrieveAndSendService
            // as an intent extra. The fromDevice and toDevice extras are added only when present.
            String uuid = parameter;
            if ((uuid == null) || (uuid.length() <= 0)) {
                return false;
            }

            Intent intent = new Intent(context, RetrieveAndSendService.class);
            intent.putExtra("RetrieveAndSendServiceUUID", uuid);
            if (fromDevice != null) {
                intent.putExtra("RetrieveAndSendServiceUUIDFrom", fromDevice);
            }
            if (toDevice != null) {
                intent.putExtra("RetrieveAndSendServiceTo", toDevice);
            }
            context.startService(intent);
        } else if (command.equalsIgnoreCase("RETRIEVE_STATUS")) {
            Logger.i("Did received REMOTE_COMMAND_RETRIEVE_STATUS");
            // The whole data object is passed on, and handleRetrieveStatusCommand reads the keys
            // again. Its result is not checked, so this branch returns true even when no status is
            // sent.
            handleRetrieveStatusCommand(context, data);
        } else if (command.equalsIgnoreCase("OPEN_DEBUG_LOG_TO_FILE")) {
            Logger.i("Did received REMOTE_COMMAND_OPEN_DEBUG_LOG_TO_FILE");
            Toast.makeText(context, "Did received REMOTE_COMMAND_OPEN_DEBUG_LOG_TO_FILE", Toast.LENGTH_SHORT).show();

            // Switches the stored log-to-file setting on if it is off, then reads it again, so the
            // logger configuration below follows the stored value.
            boolean isLogToFile = SettingsManager.getInstance(context).getLogToFileSetting();
            if (!isLogToFile) {
                SettingsManager.getInstance(context).setLogToFile(true);
            }

            if (SettingsManager.getInstance(context).getLogToFileSetting()) {
                // File logging uses the folder name RMPlugin, the same name getLogPath appends,
                // with up to 102400 lines, full log level and one method line per entry.
                FileLogger fileLogger = new FileLogger.Builder()
                        .folderName("RMPlugin")
                        .maxLines(102400)
                        .build();

                Logger.init("RMPlugin")
                        .methodCount(1)
                        .logLevel(LogLevel.FULL)
                        .logAdapter(fileLogger);
            } else {
                // If the setting still reads false, logging is switched off entirely, with no
                // adapter.
                Logger.init("RMPlugin")
                        .hideThreadInfo()
                        .methodCount(0)
                        .logLevel(LogLevel.NONE)
                        .logAdapter(null);
            }

        } else if (command.equalsIgnoreCase("UPLOAD_LOG_TO_SERVER")) {
            // This command only logs and shows a toast, then reports success.
            Logger.i("Did received REMOTE_COMMAND_UPLOAD_LOG_TO_SERVER");
            Toast.makeText(context, "Did received REMOTE_COMMAND_UPLOAD_LOG_TO_SERVER", Toast.LENGTH_SHORT).show();

        } else if (command.equalsIgnoreCase("DELETE_ALL_LOG")) {
            Logger.i("Did received REMOTE_COMMAND_DELETE_ALL_LOG");
            Toast.makeText(context, "Did received REMOTE_COMMAND_DELETE_ALL_LOG", Toast.LENGTH_SHORT).show();

            // A missing or unlistable log folder gives null and an empty folder gives length 0;
            // both count as success.
            File[] logFiles = getLogFiles();
            if (logFiles == null || logFiles.length == 0 ) {
                return true;
            }

            Logger.d("Number of log files: " + logFiles.length);

            // Only direct entries of the folder are deleted. File.delete does not recurse, so a
            // non-empty subfolder stays.
            for (File file : logFiles) {
                Log.d("Files", "FileName:" + file.getName());
                file.delete();
                Log.d("Files", file.getName() + "deleted");
            }
        } else {
            return false;
        }
        return true;
    }

    private static String getLogPath() {
        // Builds the RMPlugin folder path under the external storage root; for example, root
        // /storage/emulated/0 gives /storage/emulated/0/RMPlugin.
        return Environment.getExternalStorageDirectory().toString() + "/RMPlugin";
    }

    /**
     * Returns the log folder's entries, or null when File.listFiles returns null, for example when
     * the folder does not exist or is not a directory.
     */
    private static File[] getLogFiles() {
        String logPath = getLogPath();
        if (logPath == null || logPath.trim().length() <= 0) {
            return null;
        }

        File directory = new File(logPath);
        return directory.listFiles();
    }

    /**
     * Rebuilds an object sent as a DataWrapper. The string under dataWrapper is parsed into a
     * DataWrapper, its fullClassName is resolved to a class, and its data field is parsed into
     * that class and routed by type. Each failing step returns false.
     */
    private static boolean handleDataWrapper(Context context, JSONObject data) {
        String dataWrapperStr = null;
        try {
            if (data.has("dataWrapper")) {
                dataWrapperStr = data.getString("dataWrapper");
            } else {
                dataWrapperStr = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dataWrapperStr == null) {
            return false;
        }

        Gson gson = new Gson();
        DataWrapper dataWrapper = null;
        try {
            dataWrapper = gson.fromJson(dataWrapperStr, DataWrapper.class);
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (dataWrapper == null) {
            return false;
        }

        if (dataWrapper.dataWrapper != null) {
            try {
                if (data.has("dataWrapper")) {
                    dataWrapperStr = data.getString("dataWrapper");
                } else {
                    dataWrapperStr = null;
                }
                dataWrapper = gson.fromJson(dataWrapperStr, DataWrapper.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (dataWrapper == null) {
            return false;
        }

        if (!dataWrapper.isValid()) {
            return false;
        }

        Class classTemplate = null;
        try {
            // Passing initialize=false loads the named class without running its static
            // initializers. An unknown name throws ClassNotFoundException, which ends here as
            // false.
            classTemplate = Class.forName(dataWrapper.fullClassName, false, RemoteMessagingService.class.getClassLoader());
        } catch (Exception e) {
            classTemplate = null;
            e.printStackTrace();
        }
        if (classTemplate == null) {
            return false;
        }
        // Only DeviceCodeCombo, RemoteCommand and DeviceInfo, or their subclasses, pass this check
        // before Gson builds an instance, so no other named class is instantiated from the
        // payload.
        if (!isHandledDataWrapperClass(classTemplate)) {
            return false;
        }

        Object classObj = null;
        try {
            // The data field holds the object's own JSON, stored as a string inside the wrapper by
            // getDataWrapperPayloadString, so it is parsed here with the resolved class.
            classObj = gson.fromJson(dataWrapper.data, classTemplate);
        } catch (Exception e) {
            classObj = null;
            e.printStackTrace();
        }
        if (classObj == null) {
            return false;
        }

        Logger.i("Generic push notification received length: " + data.length() + ", class: " + dataWrapper.fullClassName);

        // These instanceof checks mirror isHandledDataWrapperClass. A class matching several of
        // them goes to the first listed handler.
        if (classObj instanceof DeviceCodeCombo) {
            return handleDeviceAndCodeInfoComboInDataWrapper(context, (DeviceCodeCombo)classObj);
        }
        if (classObj instanceof RemoteCommand) {
            return handleRemoteCommand(context, (RemoteCommand)classObj);
        }
        if (classObj instanceof DeviceInfo) {
            return handleDeviceInfoInDataWrapper(context, (DeviceInfo)classObj);
        }

        return false;
    }

    /**
     * isAssignableFrom accepts the class itself or any subclass or implementation, e.g.
     * DeviceInfo.class or a class extending it.
     */
    private static boolean isHandledDataWrapperClass(Class<?> cls) {
        return DeviceCodeCombo.class.isAssignableFrom(cls)
                || RemoteCommand.class.isAssignableFrom(cls)
                || DeviceInfo.class.isAssignableFrom(cls);
    }

    /**
     * Requires id, codeInfo and deviceInfo to be set. fromDevice may be null and is passed through
     * to RetrieveAndSendService.send, whose result is returned.
     */
    private static boolean handleDeviceAndCodeInfoComboInDataWrapper(Context context, DeviceCodeCombo devicCodeCombo) {
        if ((devicCodeCombo.id == null) || (devicCodeCombo.codeInfo == null) || (devicCodeCombo.deviceInfo == null)) {
            return false;
        }

        return RetrieveAndSendService.send(context, devicCodeCombo.deviceInfo, devicCodeCombo.codeInfo, devicCodeCombo.fromDevice);
    }

    /**
     * RemoteCommand variant used for dataWrapper messages. It accepts only EMPTY_COMMAND and
     * RETRIEVE_CODE_AND_SEND, and returns false for any other name, including RETRIEVE_STATUS.
     */
    private static boolean handleRemoteCommand(Context context, RemoteCommand remoteCommand) {
        if (remoteCommand == null || remoteCommand.command == null || remoteCommand.command.length() <= 0) {
            return false;
        }

        if (remoteCommand.command.equalsIgnoreCase("EMPTY_COMMAND")) {
            Logger.e("Did received REMOTE_COMMAND_EMPTY_COMMAND");
        } else if (remoteCommand.command.equalsIgnoreCase("RETRIEVE_CODE_AND_SEND")) {
            String uuid = remoteCommand.parameter;
            if ((uuid == null) || (uuid.length() <= 0)) {
                return false;
            }

            Intent intent = new Intent(context, RetrieveAndSendService.class);
            intent.putExtra("RetrieveAndSendServiceUUID", uuid);
            if (remoteCommand.fromDevice != null) {
                intent.putExtra("RetrieveAndSendServiceUUIDFrom", remoteCommand.fromDevice);
            }
            // Unlike the JSON variant, this one also forwards the sender's device name as an
            // extra.
            if (remoteCommand.fromDeviceName != null) {
                intent.putExtra("RetrieveAndSendServiceUUIDFromDeviceName", remoteCommand.fromDeviceName);
            }
            if (remoteCommand.toDevice != null) {
                intent.putExtra("RetrieveAndSendServiceTo", remoteCommand.toDevice);
            }
            context.startService(intent);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Answers RETRIEVE_STATUS. The parameter is a device MAC looked up in DataManager, the
     * device's status is refreshed through BroadlinkAPI, and the DeviceInfo is sent back to
     * fromDevice wrapped as a DataWrapper. The command value is only checked to be non-empty.
     */
    private static boolean handleRetrieveStatusCommand(Context context, JSONObject data) {
        String command = null;
        String parameter = null;
        String fromDevice = null;
        try {
            if (data.has("command")) {
                command = data.getString("command");
            } else {
                command = null;
            }
            if (data.has("parameter")) {
                parameter = data.getString("parameter");
            } else {
                parameter = null;
            }
            if (data.has("fromDevice")) {
                fromDevice = data.getString("fromDevice");
            } else {
                fromDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((command == null) || (command.length() <= 0)) {
            return false;
        }

        if ((parameter == null) || (parameter.length() <= 0)) {
            return false;
        }

        String deviceMac = parameter;
        DeviceInfo deviceInfo = DataManager.getInstance().getDeviceInfoWithMac(deviceMac);
        if (deviceInfo == null) {
            return false;
        }

        // When updateDeviceStatus returns false, the method stops here and no reply is sent.
        boolean didSend = BroadlinkAPI.updateDeviceStatus(context, deviceInfo);
        if (!didSend) {
            return false;
        }

        // The reply's result is ignored. With no fromDevice the reply sends nothing, but this
        // method still returns true.
        sendResponseDataObjectPushNotification(context, fromDevice, deviceInfo);
        return true;
    }

    /**
     * Handles a DeviceInfo reply such as the one handleRetrieveStatusCommand sends. A record with
     * a non-empty MAC is stored in DataManager and posted on the default EventBus, where
     * DeviceInfo subscribers receive it.
     */
    private static boolean handleDeviceInfoInDataWrapper(Context context, DeviceInfo remoteDeviceInfo) {
        if ((remoteDeviceInfo == null) || (remoteDeviceInfo.mac == null) || (remoteDeviceInfo.mac.length() <= 0)) {
            return false;
        }
        DataManager.getInstance().addOrUpdateDeviceInfo(remoteDeviceInfo);
        EventBus.getDefault().post(remoteDeviceInfo);
        return true;
    }

    /**
     * Sends EMPTY_COMMAND from this device to itself on topic android_ plus its id; for example,
     * id abc gives android_abc. The callbacks do nothing, so the method returns true whether or
     * not the send succeeds.
     */
    public static boolean sendEmptyRemoteCommandToSelf(Context context) {
        String sourceDeviceId = DeviceUtil.deviceId(context);
        String sourceTopic = "android_" + sourceDeviceId;
        RemoteCommand remoteCommand = new RemoteCommand();
        remoteCommand.command = "EMPTY_COMMAND";
        remoteCommand.fromDevice = sourceDeviceId;
        remoteCommand.toDevice = sourceDeviceId;
        remoteCommand.topic = sourceTopic;

        ApiManager.sendRemoteMessage(context, remoteCommand, new MyDataCallback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject) {
            }

            @Override
            public void failure(Throwable throwable) {
            }
        });

        return true;
    }
    
    /**
     * Requests a device's status with RETRIEVE_STATUS, carrying the MAC as the parameter;
     * deviceInfo and its mac must be non-null. The topic is the MAC without colons, e.g.
     * AA:BB:CC:DD:EE:FF gives AABBCCDDEEFF. Returns true without waiting for the send.
     */
    public static boolean sendRetrieveDeviceStatusCommand(Context context, DeviceInfo deviceInfo) {
        String sourceDeviceId = DeviceUtil.deviceId(context);
        String sourceTopic = deviceInfo.mac.replace(":", "");
        RemoteCommand remoteCommand = new RemoteCommand();
        remoteCommand.command = "RETRIEVE_STATUS";
        remoteCommand.fromDevice = sourceDeviceId;
        remoteCommand.parameter = deviceInfo.mac;
        remoteCommand.topic = sourceTopic;

        ApiManager.sendRemoteMessage(context, remoteCommand, new MyDataCallback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject) {
            }

            @Override
            public void failure(Throwable throwable) {
            }
        });

        return true;
    }

    /**
     * Pushes a device and code pair through ApiManager.pushDeviceCodeCombo. It returns false only
     * for missing inputs or an empty code. Otherwise it returns true once the request is handed
     * off, and the server's answer is reported only through toasts, logs and MQTT.
     */
    public static boolean sendDeviceCodeComboToBridgeViaPushNotification(final Context context, DeviceInfo deviceInfo, CodeInfo codeInfo) {
        if ((context == null) || (deviceInfo == null) || (codeInfo == null)) {
            return false;
        }
        if ((deviceInfo.mac == null) || (codeInfo.code == null) || (codeInfo.code.length() <= 0)) {
            return false;
        }
        // For a code that is not an on/off code and has a non-blank id, the stored CodeInfo with
        // that id replaces the passed one when DataManager has it; otherwise the passed one is
        // sent.
        if (!codeInfo.checkOnOffCode() && (codeInfo.id != null) && (codeInfo.id.trim().length() > 0)) {
            CodeInfo fullCodeInfo = DataManager.getInstance().getCodeInfoWithId(codeInfo.id);
            if (fullCodeInfo != null) {
                codeInfo = fullCodeInfo;
            }
        }
        DeviceCodeCombo deviceCodeCombo = new DeviceCodeCombo(deviceInfo, codeInfo);
        ApiManager.pushDeviceCodeCombo(context, deviceCodeCombo, new MyDataCallback<JsonObject>() {
            @Override
            public void success(JsonObject model) {
                if (model != null) {
                    boolean ret = false;
                    // A missing success key counts as failure, and a missing message falls back to
                    // the method name; for example, {"success":true} logs
                    // sendDeviceCodeComboToBridgeViaPushNotification.
                    if (model.has("success")) {
                        ret = model.get("success").getAsBoolean();
                    }
                    String message = "sendDeviceCodeComboToBridgeViaPushNotification";
                    if (model.has("message")) {
                        message = model.get("message").getAsString();
                    }

                    if (!ret) {
                        ToastUtil.showErrorMessageWithSuperToast(context, message, "Broadlink Tasker");

                        MQTTUtils.publishMQTTErrorMessage(message);
                    } else {
                        Logger.i(message);

                        MQTTUtils.publishMQTTLogMessage(message);
                    }
                }
            }

            @Override
            public void failure(Throwable throwable) {
                // Transport failures are logged and published to MQTT as errors, but are not shown
                // as a toast.
                String errMsg = "pushDeviceCodeCombo Failed\n" + throwable.getMessage();
                Logger.e(errMsg);

                MQTTUtils.publishMQTTErrorMessage(errMsg);
            }
        });

        return true;
    }

    /**
     * Sends a toast back to toDevice using the toast and toastType keys that
     * handleCustomToastMessage reads, on topic android_ plus toDevice. A null or empty toDevice
     * sends nothing and returns false.
     */
    public static boolean sendResponseToastPushNotification(Context requester, String toDevice, String toastMessage, int toastType) {
        if ((toDevice == null) || (toDevice.length() <= 0)) {
            return false;
        }

        String fromDeviceId = DeviceUtil.deviceId(requester);
        String topic = "android_" + toDevice;

        // The sender name joins manufacturer and model with a space, e.g. M and X give "M X". With
        // no manufacturer, the name starts with a space.
        String fromDeviceName = "";
        if (Build.MANUFACTURER != null) {
            fromDeviceName += Build.MANUFACTURER;
        }
        if (Build.MODEL != null) {
            fromDeviceName += " " + Build.MODEL;
        }

        JsonObject data = new JsonObject();
        data.addProperty("toast", toastMessage);
        data.addProperty("toastType", toastType);
        data.addProperty("fromDevice", fromDeviceId);
        data.addProperty("fromDeviceName", fromDeviceName);
        data.addProperty("toDevice", toDevice);
        data.addProperty("topic", topic);

        ApiManager.sendRemoteMessage(requester, data, new MyDataCallback<JsonObject>() {
            @Override
            public void success(JsonObject model) {
            }

            @Override
            public void failure(Throwable throwable) {
            }
        });

        return true;
    }

    /**
     * Sends any object back to toDevice as a string under the dataWrapper key that
     * handleDataWrapper reads. A null object leaves out the dataWrapper key.
     */
    public static boolean sendResponseDataObjectPushNotification(Context requester, String toDevice, Object data) {
        if ((toDevice == null) || (toDevice.length() <= 0)) {
            return false;
        }

        String fromDeviceId = DeviceUtil.deviceId(requester);
        String topic = "android_" + toDevice;

        String fromDeviceName = "";
        if (Build.MANUFACTURER != null) {
            fromDeviceName += Build.MANUFACTURER;
        }
        if (Build.MODEL != null) {
            fromDeviceName += " " + Build.MODEL;
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("fromDevice", fromDeviceId);
        jsonObject.addProperty("fromDeviceName", fromDeviceName);
        jsonObject.addProperty("toDevice", toDevice);
        jsonObject.addProperty("topic", topic);
        String payloadString = getDataWrapperPayloadString(data);
        if (payloadString != null) {
            jsonObject.addProperty("dataWrapper", payloadString);
        }

        ApiManager.sendRemoteMessage(requester, jsonObject, new MyDataCallback<JsonObject>() {
            @Override
            public void success(JsonObject model) {
            }

            @Override
            public void failure(Throwable throwable) {
            }
        });

        return true;
    }

    /**
     * Serializes data with Gson, wraps that JSON together with data's runtime class, stamps the
     * wrapper's uuid with the current time in milliseconds and serializes the wrapper. The
     * object's JSON therefore ends up as a string inside the wrapper's JSON.
     */
    private static String getDataWrapperPayloadString(Object data) {
        if (data == null) {
            return null;
        }
        Gson gson = new Gson();
        String payloadString = gson.toJson(data);

        DataWrapper dataWrapper = new DataWrapper(data.getClass(), payloadString);
        dataWrapper.uuid = String.valueOf(System.currentTimeMillis());
        return gson.toJson(dataWrapper);
    }
}
