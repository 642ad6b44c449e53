/*
 * Drives a quick settings tile whose configuration is a cached QSTile record, found by matching
 * its uuid to the running service's class name. The platform callbacks pass that name and the
 * current Tile to overloads that look up the record. Adding the tile draws it inactive, and
 * listening redraws it from a stored on/off flag. A tap runs the actions for the opposite state
 * and then flips the flag. An action can be a remote device code, a macro run by MacroService, or
 * a task broadcast, and feedback goes through a main-thread toast or notification helper governed
 * by user settings.
 */
package us.renlavex.tasker.service.qstileservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import io.filepicker.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Locale;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.BaseActivity;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.models.hue.DeviceState;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.utils.MQTTUtils;
import us.renlavex.tasker.utils.ToastUtil;

@SuppressLint("Override")
@TargetApi(Build.VERSION_CODES.N)
public class BaseQuickSettingsService extends TileService {

    private static final String PREFERENCES_KEY = "com.google.android_quick_settings";
    private static final String SERVICE_STATUS_FLAG = "serviceStatus";
    /**
     * Scratch values for updateTile, kept between calls on the same service instance; initTile
     * uses locals of the same names instead.
     */
    Icon newIcon;
    String newLabel;
    int newState;

    /**
     * Fully qualified name of the concrete subclass. It is the key for the stored on/off flag, the
     * uuid looked up in the cached tile list, and the class name checked for being enabled, so a
     * cached tile must carry that name as its uuid.
     */
    public String QUICKSERVICENAME = this.getClass().getName();

    @Override
    public void onCreate() {
        Log.d("QS", "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("QS", "onCreate");
        return super.onStartCommand( intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("QS", "onBind");
        return super.onBind(intent);
    }

    @Override
    public void onTileAdded() {
        // Called when the tile is added to the Quick Settings.
        Log.d("QS", "Tile added");
        onTileAdded(QUICKSERVICENAME, getQsTile());

    }

    @Override
    public void onStartListening() {
        // Called when the tile should update it's state.
        Log.d("QS", "Start listening");

        onStartListening(QUICKSERVICENAME, getQsTile());
    }

    @Override
    public void onClick() {
        Log.d("QS", "Tile tapped");

        onClick(QUICKSERVICENAME, getQsTile());
        // Called when the user taps the tile.

    }

    @Override
    public void onStopListening() {
        // Called when the tile should stop updating its state.
        Log.d("QS", "Stop Listening");
    }

    @Override
    public void onTileRemoved() {
        // Called when the tile is removed from the Quick Settings.
        Log.d("QS", "Tile removed");
    }

    // update quick tile state and image
    public void updateTile(String key, Tile tile, QSTile qsTile, boolean changeState ) {
            // With changeState the stored flag is toggled and the new value used, as after a tap;
            // otherwise it is only read. Example: stored false and changeState true gives isActive
            // true, a label of the name plus the on text, and state ACTIVE.
            boolean isActive;
            if (changeState) {
                isActive = getAndSetServiceStatus( key );
            } else {
                isActive = getServiceStatus( key );
            }
            // Enabled here means the service component was explicitly enabled in the package
            // manager; a disabled tile gets the unavailable state whatever the flag says.
            boolean isEnabled = getTileStatus( key );

            if (!isEnabled) {
                newLabel = String.format(Locale.US, "%s %s", qsTile.name, getString(R.string.txt_disabled));
                newState = Tile.STATE_UNAVAILABLE;
            }

            if (isEnabled) {
                if (isActive) {
                    newLabel = String.format(Locale.US, "%s %s", qsTile.name, getString(R.string.tile_state_on));
                    newIcon = createIcon(qsTile.iconId);
                    newState = Tile.STATE_ACTIVE;
                } else {
                    newLabel = String.format(Locale.US, "%s %s", qsTile.name, getString(R.string.tile_state_off));
                    newIcon = createIcon(qsTile.iconId);
                    newState = Tile.STATE_INACTIVE;
                }
            }

            // A null icon, from a missing or unreadable iconId, falls back to the launcher
            // drawable.
            if (newIcon == null) {
                newIcon = Icon.createWithResource(getApplicationContext(), R.drawable.ic_launcher);
            }

            tile.setLabel(newLabel);
            tile.setIcon(newIcon);
            tile.setState(newState);
            // updateTile pushes the label, icon and state set above to the system UI; without it
            // the changes are not shown.
            tile.updateTile();

    }

    // init quick menu tile
    public void initTile(Tile tile, QSTile qsTile) {
        int newState;
        Icon newIcon = null;
        String newLabel = null;

        // The label is the tile name followed by the empty_string resource, and the state is
        // always inactive here whatever the stored flag holds; the flag is only read later by
        // updateTile.
        newLabel = String.format(Locale.US, "%s %s", qsTile.name, getString(R.string.empty_string));
        newIcon = createIcon(qsTile.iconId);
        newState = Tile.STATE_INACTIVE;

        if (newIcon == null) {
            newIcon = Icon.createWithResource(getApplicationContext(), R.drawable.ic_launcher);
        }

        tile.setLabel(newLabel);
        tile.setIcon(newIcon);
        tile.setState(newState);
        tile.updateTile();
    }


    public boolean getServiceStatus(String key) {
        return SettingsManager.getInstance(getBaseContext()).getQSTileState(key);
    }

    public boolean getAndSetServiceStatus(String key) {
        // Reads the flag, stores its negation and returns the new value, so two calls in a row
        // return opposite results.
        boolean isActive =  SettingsManager.getInstance(getBaseContext()).getQSTileState(key);

        if (!isActive) {
            isActive = true;
        } else {
            isActive = false;
        }

        SettingsManager.getInstance(getBaseContext()).setQSTileState(key, isActive);
        return isActive;
    }
    public boolean getTileStatus(String componentString) {

        Class<?> classObject = null;
        try {
            // The key is treated as a class name; if no such class loads, the trace is printed and
            // the method reports disabled.
            classObject = Class.forName(componentString);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        boolean enabled = false;
        if(classObject != null) {
            ComponentName componentName = new ComponentName(getBaseContext(), classObject);
            int stateCode = getBaseContext().getPackageManager().getComponentEnabledSetting(componentName);
            // Only an explicit ENABLED setting counts; the DEFAULT state, which a component has
            // until something sets it, yields false.
            if (stateCode == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                enabled = true;
            }
        }

        return enabled;
    }

    public Icon createIcon(String resourceName) {
        Icon icon = null;
        try {
            if (resourceName == null) return icon;
            // Absolute paths and file URIs are decoded to a downsampled bitmap; any other name
            // must match a field of R.mipmap.
            if (resourceName.startsWith("/") || resourceName.startsWith("file://")) {
                Bitmap resizedBitmap = BitmapUtils.decodeSampledBitmapFromFile(resourceName);
                icon = Icon.createWithBitmap(resizedBitmap);
                return icon;
            }
            // Reflection reads the static resource id of that field, hence the null receiver. An
            // unknown name throws, the catch prints it, and null is returned so the caller can
            // fall back.
            int iconResourceId = R.mipmap.class.getDeclaredField(resourceName).getInt(null);
            icon = Icon.createWithResource(getBaseContext(), iconResourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return icon;
    }


    // get command mode, send command to RM
    public void executeCommand(boolean isOn, QSTile qsTile) {

        // Each of the three action kinds is chosen independently for the requested side, so one
        // side can run a device code, a macro and a task together, started in that order. A device
        // code also needs both its device and code info set.
        boolean isSingleDevice;
        if(isOn) {
            isSingleDevice = (qsTile.onDeviceInfo != null && qsTile.onCodeInfo != null);
        } else {
            isSingleDevice = (qsTile.offDeviceInfo != null && qsTile.offCodeInfo != null);
        }

        boolean isMacro;
        if(isOn) {
            isMacro = qsTile.onMacroUUID != null;
        } else {
            isMacro = qsTile.offMacroUUID != null;
        }

        boolean hasTaskerTask;
        if(isOn) {
            hasTaskerTask = qsTile.onTaskerTaskUUID != null;
        } else {
            hasTaskerTask = qsTile.offTaskerTaskUUID != null;
        }

        if (isSingleDevice) {
            if (isOn) {
               executeCode(qsTile.onDeviceInfo, qsTile.onCodeInfo);
            }
            if (!isOn) {
                executeCode(qsTile.offDeviceInfo, qsTile.offCodeInfo);
            }
        }

        if (isMacro) {
            if (isOn) {
                executeMacro(qsTile.onMacroUUID);
            }
            if (!isOn) {
                executeMacro(qsTile.offMacroUUID);
            }
        }

        if (hasTaskerTask) {
            if (isOn) {
                executeTaskerTask(qsTile.onTaskerTaskUUID);
            }
            if (!isOn) {
                executeTaskerTask(qsTile.offTaskerTaskUUID);
            }
        }

    }

    // send command to Remote Manager
    protected void executeCode(final DeviceInfo deviceInfo, final CodeInfo codeInfo) {
        // Missing device or code info ends with an error toast, and nothing is sent.
        if (deviceInfo == null) {
            showToastInMainThread(getBaseContext(), getString(R.string.validation_please_select_device), false);
            return;
        } else if (codeInfo == null) {
            showToastInMainThread(getBaseContext(), getString(R.string.validation_please_select_valid_code), false);
            return;
        }

        // Sent on a new thread so the caller isn't blocked while the command executes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //trigger to remote manager to execute the code.
                BaseBroadcastReceiver.send(getBaseContext(), deviceInfo, codeInfo, true, true,  false);
            }
        }).start();
    }


    protected void executeMacro(String macroUUID) {
        Macro model = DataManager.getInstance().getMacroByUUID(macroUUID);
        // An unknown uuid gives an error toast; otherwise a success message is shown and
        // MacroService is started with the uuid and this class's simple name.
        if (model == null) {
            showToastInMainThread(getBaseContext(), getString(R.string.validation_please_select_valid_macro), false);
        } else {

            String message = getString(R.string.executing_scene, model.name);

            showToastInMainThread(getBaseContext(), message, true);

            Intent service = new Intent(this, MacroService.class);
            service.putExtra("MacroServiceUUID", macroUUID);
            service.putExtra("MacroServiceExecutedBy", this.getClass().getSimpleName());
            startService(service);
        }
    }

    // send tasker task
    protected void executeTaskerTask(String taskerTaskUUID) {
        // This checks the uuid and shows a starting message, then delegates; the static overload
        // repeats the lookup and does its own checks and reporting.
        TaskerTask model = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);
        if (model == null) {
            showToastInMainThread(getBaseContext(), getString(R.string.validation_please_select_valid_tasker_task), false);
        } else {
            String message = getString(R.string.executing_tasker_task, taskerTaskUUID);
            showToastInMainThread(getBaseContext(), message, true);
            executeTaskerTask(taskerTaskUUID, null);
        }
    }

    public boolean executeTaskerTask(String taskerTaskUuid, DeviceState deviceState) {
        // Passes no activity, so the static overload is reached with this uuid and state.
        return executeTaskerTask(null, taskerTaskUuid, deviceState);
    }

    public static boolean executeTaskerTask(BaseActivity activity, String taskerTaskUUID, DeviceState deviceState) {
        boolean success = false;
        // Works from the application context, so it can run without a service instance.
        Context context = PluginApplication.getAppContext();

        String statusString = TaskerIntent.testStatusString(context);
        String toastMessage;
        // A non-null status string from TaskerIntent means the task cannot be sent. It is logged,
        // shown as an error and published as an MQTT error, and false is returned.
        if (statusString != null) {
            toastMessage = statusString;
            Logger.e(toastMessage);

            showToastInMainThread(context, toastMessage, false);
            MQTTUtils.publishMQTTErrorMessage(toastMessage);
        } else {

            TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);
            if (taskerTask == null) {
                toastMessage = context.getString(R.string.invalid_tasker_task, taskerTaskUUID);
                Logger.e(toastMessage);

                showToastInMainThread(context, toastMessage, false);
                MQTTUtils.publishMQTTErrorMessage(toastMessage);
            } else {

                TaskerIntent taskerIntent = new TaskerIntent(taskerTaskUUID);
                taskerIntent.addLocalVariable("%requester", "RM Plugin");
                // Device values are added as local variables only when a state is given; the tile
                // path passes null, so only %requester is set there.
                if (deviceState != null) {
                    taskerIntent.addLocalVariable("%on", String.valueOf(deviceState.isOn()));

                    taskerIntent.addLocalVariable("%bri", String.valueOf(deviceState.getBri()));
                    // A Hue brightness runs up to 254, the full brightness this bridge reports
                    taskerIntent.addLocalVariable("%bri_normalized", String.valueOf(deviceState.getBri() / 254f));
                    // Example: a brightness of 127 gives %bri_normalized 0.5 and %bri_percent 50;
                    // a brightness of 200 gives 20000 / 254 = 78.74, rounded to 79.
                    taskerIntent.addLocalVariable("%bri_percent", String.valueOf(Math.round(deviceState.getBri() * 100 / 254f)));

                    taskerIntent.addLocalVariable("%hue", String.valueOf(deviceState.getHue()));
                    taskerIntent.addLocalVariable("%sat", String.valueOf(deviceState.getSat()));
                    taskerIntent.addLocalVariable("%ct", String.valueOf(deviceState.getCt()));

                    // These text fields are added only when non-null.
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

                toastMessage = "Tasker task '" + taskerTaskUUID + "' is triggered";
                MQTTUtils.publishMQTTLogMessage(toastMessage);
                // Success means the broadcast was sent; it says nothing about whether the task
                // then ran.
                context.sendBroadcast(taskerIntent);
                success = true;
            }
        }
        return success;
    }

    // get current tile data by uuid
    public QSTile getQSTileByUUID(String serviceKey) {
        QSTile  matchingTile = null;
        // The list is read from the cache under a fixed key and deserialized as a list of QSTile
        // through the Gson type token.
        ArrayList<QSTile> qsTileList = CacheManager.getListCacheData( "QS_TILE_LIST_KEY",
                new TypeToken<ArrayList<QSTile>>() {}.getType());

        // There is no break, so if uuids repeat, the last match wins. If no tile matches, or no
        // list is cached, the result is null.
        if (qsTileList == null) return matchingTile;
        for(QSTile qsTile : qsTileList) {
            if (qsTile.uuid.equals(serviceKey)) {
                matchingTile = qsTile;
            }
        }

        return matchingTile;
    }



    // Without a cached entry for this tile there is nothing to show or run, so the tile is left as is.
    public void onStartListening(String serviceKey, Tile tile) {
        QSTile qsTile = getQSTileByUUID( serviceKey);
        if (qsTile == null) return;
        updateTile(serviceKey, tile, qsTile, false);
    }


    public void onTileAdded(String serviceKey, Tile tile) {
        // An unknown key leaves a newly added tile unchanged; otherwise it is drawn inactive with
        // its configured icon.
        QSTile qsTile = getQSTileByUUID( serviceKey);
        if (qsTile == null) return;
        initTile(tile, qsTile);
    }


    public void onClick(String serviceKey, Tile tile) {
        // The flag is read before the lookup, and the actions for its opposite run first; then
        // updateTile flips the stored flag to match. Example: a stored false runs the on actions,
        // then stores true and shows the tile active.
        boolean isOnState = getServiceStatus(serviceKey);
        QSTile qsTile = getQSTileByUUID( serviceKey);
        if (qsTile == null) return;
        executeCommand( !isOnState, qsTile);
        updateTile(serviceKey, tile, qsTile,  true);
    }

    private static void showToastInMainThread(final Context context, final String message, final boolean isSuccess) {

        // Both preferences are read on the calling thread and captured for the posted runnable.
        boolean settingsToast = SettingsManager.getInstance(context).getToastSetting();
        boolean wearNotify = SettingsManager.getInstance(context).getNotifySetting();
        // Only a success message with toasts and notifications both off returns here. An error
        // message is always posted, and the runnable then shows nothing if both settings are off.
        if (!settingsToast && isSuccess && !wearNotify) {
            return; //all false
        }

        // Get a handler that can be used to post to the main thread
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                // Success and error messages use separate toast and notification helpers. Each
                // setting gates its own output, so both can appear for one message.
                if (isSuccess) {
                    if (settingsToast) {
                        ToastUtil.showToastMessageWithSuperToast(context, message);
                    }
                    if (wearNotify) {
                        ToastUtil.showNotification(context, message);
                    }
                } else {
                    if (settingsToast) {
                        ToastUtil.showErrorMessageWithSuperToast(context, message, "QuickSettingTile");
                    }
                    if (wearNotify) {
                        ToastUtil.showErrorNotification(context, message);
                    }
                }

            }
        };
        mainHandler.post(myRunnable);
    }
}
