/*
 * A lazily created singleton over six repositories plus CacheManager, through which the app reads
 * and writes its stored data. Device lookups scan every stored row and compare MACs, and device
 * writes merge into the stored object before saving it. Macro and Alexa device writes go first to
 * the repository and then to the cache; reads walk the rows and swap in the cached object where
 * one exists. Getters build a new list on every call. Tasker tasks are queried from a content
 * provider on each call. The device report gathers facts about this phone and posts them through
 * ApiManager.
 */
package us.renlavex.tasker.managers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import us.renlavex.tasker.db.AlexaDeviceRepository;
import us.renlavex.tasker.db.CodeInfoRepository;
import us.renlavex.tasker.db.DeviceInfoRepository;
import us.renlavex.tasker.db.MacroRepository;
import us.renlavex.tasker.db.RemoteCategoryRepository;
import us.renlavex.tasker.db.RemoteCodeRepository;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AndroidDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.RemoteCategory;
import us.renlavex.tasker.models.RemoteCode;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.utils.DeviceUtil;

/**
 * The one store of devices, codes, macros, Alexa devices, widgets, shortcuts, the code catalogue
 * and Tasker tasks. Rows live in the database; macros and Alexa devices also keep their full
 * objects in CacheManager, because their commands are no columns. Members are synchronized, as UI,
 * worker, receiver and server threads call them. List getters never return null. MACs compare
 * ignoring case.
 */
public class DataManager {

    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls create only one.
     */
    private static DataManager instance;

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager(PluginApplication.getAppContext());
        }
        return instance;
    }

    private final DeviceInfoRepository deviceRepository;
    private final CodeInfoRepository codeRepository;
    private final MacroRepository macroRepository;
    private final AlexaDeviceRepository alexaDeviceRepository;
    private final RemoteCategoryRepository remoteCategoryRepository;
    private final RemoteCodeRepository remoteCodeRepository;
    private final Context mContext;
    private String mCurrentBSSID;

    private DataManager(Context context) {
        mContext = context;
        deviceRepository = DeviceInfoRepository.getInstance(context);
        codeRepository = CodeInfoRepository.getInstance(context);
        macroRepository = MacroRepository.getInstance(context);
        alexaDeviceRepository = AlexaDeviceRepository.getInstance(context);
        remoteCategoryRepository = RemoteCategoryRepository.getInstance(context);
        remoteCodeRepository = RemoteCodeRepository.getInstance(context);
    }

    /*
     * Devices
     */

    public synchronized void addOrUpdateDeviceInfo(DeviceInfo deviceInfo) {
        // A null bssid leaves any stored bssid unchanged.
        addOrUpdateDeviceInfo(deviceInfo, null);
    }

    /**
     * A stored device is updated from the incoming one, else a clone is stored; the caller's object
     * is never changed. Sensor entries are stored as their device (displayTypecode).
     */
    public synchronized void addOrUpdateDeviceInfo(DeviceInfo deviceInfo, String bssid) {
        // Entries without a mac are ignored, because the mac is the row key used by
        // removeDeviceInfo.
        if (deviceInfo == null || deviceInfo.mac == null) return;
        DeviceInfo stored = getDeviceInfoWithMac(deviceInfo.mac);
        if (stored != null) {
            // The stored object is changed in place and then saved over its row.
            stored.update(deviceInfo);
        } else {
            stored = deviceInfo.clone();
        }
        // Applied after the merge, so whatever typecode came in, the saved row holds
        // displayTypecode's value.
        stored.typecode = stored.displayTypecode();
        if (bssid != null) stored.bssid = bssid;
        deviceRepository.createOrUpdate(stored);
    }

    public synchronized void updateCurrentBSSID(String bssid) {
        mCurrentBSSID = bssid;
    }

    public synchronized DeviceInfo getDeviceInfoWithMac(String mac) {
        if (mac == null) return null;
        // A full scan of every row on each call, with the MAC compared ignoring case; the first
        // match wins.
        for (DeviceInfo deviceInfo : deviceRepository.getAll()) {
            if (mac.equalsIgnoreCase(deviceInfo.mac)) return deviceInfo;
        }
        return null;
    }

    /**
     * Returns the stored object found by the argument's mac, which may be a different object from
     * the argument.
     */
    public synchronized DeviceInfo getNewerCachedDeviceInfo(DeviceInfo deviceInfo) {
        return (deviceInfo == null) ? null : getDeviceInfoWithMac(deviceInfo.mac);
    }

    public synchronized void removeDeviceInfo(DeviceInfo deviceInfo) {
        DeviceInfo stored = getNewerCachedDeviceInfo(deviceInfo);
        // Deletes by the stored mac, so the id matches the row even when the argument's mac
        // differs in case.
        if (stored != null) deviceRepository.deleteById(stored.mac);
    }

    public synchronized ArrayList<DeviceInfo> getDeviceArrayList() {
        return new ArrayList<>(deviceRepository.getAll());
    }

    /**
     * In Tasker mode each device that has a reading also appears as a sensor entry: a clone whose
     * typecode is the reading's code.
     */
    public synchronized ArrayList<DeviceInfo> getSupportedDeviceArrayList(boolean isTaskerMode) {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (DeviceInfo deviceInfo : deviceRepository.getAll()) {
            // Unsupported devices are skipped entirely, so they also get no sensor entry.
            if (!deviceInfo.checkSupported(isTaskerMode)) continue;
            list.add(deviceInfo);
            if (!isTaskerMode) continue;
            // Checked before the reading checks, so an MP1 device only ever gets the 0xFFB5 entry.
            if (deviceInfo.checkMP1Device()) {
                DeviceInfo sensor = deviceInfo.clone();
                sensor.typecode = 0xFFB5;
                list.add(sensor);
            } else if (deviceInfo.checkCanGetTemperature() || deviceInfo.checkCanGetCurrentPower()
                    || deviceInfo.checkCanGetOnOffStatus()) {
                DeviceInfo sensor = deviceInfo.clone();
                // Example: a device with typecode 10 gets a sensor entry with typecode 80010.
                sensor.typecode = deviceInfo.typecode + 80000;
                list.add(sensor);
            }
        }
        return list;
    }

    /**
     * Filters only on checkCanSendCodeDevice, so it ignores checkSupported.
     */
    public synchronized ArrayList<DeviceInfo> getSendCodeDeviceArrayList() {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (DeviceInfo deviceInfo : deviceRepository.getAll()) {
            if (deviceInfo.checkCanSendCodeDevice()) list.add(deviceInfo);
        }
        return list;
    }

    public synchronized int getNumberOfDevices() {
        // Counts every row, unlike getSupportedDeviceArrayList, which filters.
        return deviceRepository.totalSize();
    }

    public synchronized DeviceInfo getFirstDevices() {
        // Uses the non-Tasker list, so the result is never a sensor clone; null when no device is
        // supported.
        ArrayList<DeviceInfo> list = getSupportedDeviceArrayList(false);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * These getters return the first match in repository order, or null when none matches.
     */
    public synchronized DeviceInfo getFirstNoneOnOffDevices() {
        for (DeviceInfo deviceInfo : deviceRepository.getAll()) {
            if (!deviceInfo.checkOnOffDevice()) return deviceInfo;
        }
        return null;
    }

    public synchronized DeviceInfo getFirstOnOffDevices() {
        for (DeviceInfo deviceInfo : deviceRepository.getAll()) {
            if (deviceInfo.checkOnOffDevice()) return deviceInfo;
        }
        return null;
    }

    public synchronized DeviceInfo getFirstA1Device() {
        for (DeviceInfo deviceInfo : deviceRepository.getAll()) {
            if (deviceInfo.checkA1Device()) return deviceInfo;
        }
        return null;
    }

    public synchronized DeviceInfo getFirstS1Device() {
        for (DeviceInfo deviceInfo : deviceRepository.getAll()) {
            if (deviceInfo.checkS1Device()) return deviceInfo;
        }
        return null;
    }

    /**
     * Merges each device into the stored ones, so probed addresses, keys and renames are kept.
     */
    public synchronized void setDeviceListFromBroadlinkData(ArrayList<DeviceInfo> list) {
        // Goes through addOrUpdateDeviceInfo with no bssid, so stored bssids stay as they are.
        if (list == null) return;
        for (DeviceInfo deviceInfo : list) {
            addOrUpdateDeviceInfo(deviceInfo);
        }
    }

    /*
     * Codes
     */

    public synchronized void setCodeInfoListFromBroadlinkData(ArrayList<CodeInfo> list) {
        // Each code is written on its own; codes missing from the list are not removed.
        if (list == null) return;
        for (CodeInfo codeInfo : list) {
            addOrUpdateCodeInfo(codeInfo);
        }
    }

    public synchronized CodeInfo getCodeInfoWithId(String id) {
        // A direct id lookup, so unlike the name lookup it can return deleted and child codes.
        return codeRepository.getById(id);
    }

    public synchronized CodeInfo getCodeInfoWithName(String name) {
        if (name == null) return null;
        // Searches only top-level codes that are not deleted, ignoring case; when names repeat,
        // the first one wins.
        for (CodeInfo codeInfo : getCodeInfoArrayList()) {
            if (name.equalsIgnoreCase(codeInfo.name)) return codeInfo;
        }
        return null;
    }

    /**
     * Top-level codes (no parent) that are not deleted.
     */
    public synchronized ArrayList<CodeInfo> getCodeInfoArrayList() {
        ArrayList<CodeInfo> list = new ArrayList<>();
        for (CodeInfo codeInfo : codeRepository.getAll()) {
            if (codeInfo.parent_id == null && !codeInfo.deleted) list.add(codeInfo);
        }
        return list;
    }

    public synchronized void addOrUpdateCodeInfo(CodeInfo codeInfo) {
        if (codeInfo != null) codeRepository.createOrUpdate(codeInfo);
    }

    public synchronized void removeCodeInfo(CodeInfo codeInfo) {
        if (codeInfo != null) codeRepository.deleteById(codeInfo.id);
    }

    /**
     * Counts only top-level codes that are not deleted, not every row.
     */
    public synchronized int getNumberOfCodeInfos() {
        return getCodeInfoArrayList().size();
    }

    public synchronized CodeInfo getFirstCodeInfo() {
        ArrayList<CodeInfo> list = getCodeInfoArrayList();
        return list.isEmpty() ? null : list.get(0);
    }

    /*
     * Macros: the row is the index, the cache holds the full object with its commands.
     */

    public synchronized Macro getMacroByUUID(String uuid) {
        if (uuid == null) return null;
        // The cache copy wins; the row fallback carries no commands.
        Macro macro = CacheManager.getMacroWithUUID(uuid);
        return (macro != null) ? macro : macroRepository.getById(uuid);
    }

    public synchronized ArrayList<Macro> getMacroList(boolean includeDeleted) {
        ArrayList<Macro> list = new ArrayList<>();
        for (Macro row : macroRepository.getAll()) {
            // Deleted rows are skipped unless includeDeleted is set. The list follows row order,
            // so a macro that is cached but has no row is not listed.
            if (row.deleted && !includeDeleted) continue;
            Macro macro = CacheManager.getMacroWithUUID(row.uuid);
            list.add((macro != null) ? macro : row);
        }
        return list;
    }

    public synchronized void addOrUpdateMacro(Macro macro) {
        if (macro == null) return;
        // Both stores are written so that getMacroList finds the row and then returns the cached
        // object with its commands.
        macroRepository.createOrUpdate(macro);
        CacheManager.saveMacro(macro);
    }

    public synchronized void removeMacro(Macro macro) {
        if (macro == null) return;
        // Removing from both stores keeps getMacroByUUID from finding a cached copy of a deleted
        // row.
        macroRepository.deleteById(macro.uuid);
        CacheManager.removeMacroWithUUID(macro.uuid);
    }

    /*
     * Alexa devices: the row is the index, the cache holds the full object (on/off device and code).
     */

    public synchronized AlexaDevice getAlexaDeviceByUUID(String uuid) {
        if (uuid == null) return null;
        // Same order as macros: the cache copy first, else the row.
        AlexaDevice alexaDevice = CacheManager.getAlexaDeviceWithUUID(uuid);
        return (alexaDevice != null) ? alexaDevice : alexaDeviceRepository.getById(uuid);
    }

    public synchronized ArrayList<AlexaDevice> getAlexaDeviceArrayList(boolean includeDeleted) {
        ArrayList<AlexaDevice> list = new ArrayList<>();
        for (AlexaDevice row : alexaDeviceRepository.getAll()) {
            if (row.deleted && !includeDeleted) continue;
            AlexaDevice alexaDevice = CacheManager.getAlexaDeviceWithUUID(row.uuid);
            list.add((alexaDevice != null) ? alexaDevice : row);
        }
        return list;
    }

    public synchronized void addOrUpdateAlexaDevice(AlexaDevice alexaDevice) {
        if (alexaDevice == null) return;
        // Written to both stores, like macros, so that list reads find the row and return the
        // cached full object.
        alexaDeviceRepository.createOrUpdate(alexaDevice);
        CacheManager.saveAlexaDevice(alexaDevice);
    }

    public synchronized void removeAlexaDevice(AlexaDevice alexaDevice) {
        if (alexaDevice == null) return;
        alexaDeviceRepository.deleteById(alexaDevice.uuid);
        CacheManager.removeAlexaDeviceWithUUID(alexaDevice.uuid);
    }

    /*
     * Tasker tasks: read from Tasker's provider each time, nothing is kept.
     */

    public synchronized ArrayList<TaskerTask> getTaskerTaskArrayList() {
        // Goes through the static form with the application context, so Tasker task reads and
        // lookups share one query path.
        return getTaskerTaskArrayList(PluginApplication.getAppContext());
    }

    /**
     * Empty when Tasker is absent or refuses the query.
     */
    public static ArrayList<TaskerTask> getTaskerTaskArrayList(Context context) {
        ArrayList<TaskerTask> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Every row's "name" becomes both the uuid and original_name. Any exception ends the
            // loop and returns the tasks read so far.
            cursor = context.getContentResolver().query(Uri.parse("content://net.dinglisch.android.tasker/tasks"),
                    null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                TaskerTask task = new TaskerTask();
                task.uuid = cursor.getString(cursor.getColumnIndex("name"));
                task.original_name = task.uuid;
                task.project_name = cursor.getString(cursor.getColumnIndex("project_name"));
                list.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on both normal and failed reads.
            if (cursor != null) cursor.close();
        }
        return list;
    }

    public synchronized TaskerTask getTaskerTaskByUUID(String uuid) {
        if (uuid == null) return null;
        // Each lookup runs a new provider query; the match is exact and case-sensitive.
        for (TaskerTask task : getTaskerTaskArrayList()) {
            if (uuid.equals(task.uuid)) return task;
        }
        return null;
    }

    /*
     * Widgets and shortcuts (CacheManager)
     */

    public synchronized Widget getWidgetByWidgetID(int widgetId) {
        return CacheManager.getWidgetWithWidgetID(widgetId);
    }

    public synchronized Widget getShortcutByShortcutID(long shortcutId) {
        return CacheManager.getShortcutWithShortcutID(shortcutId);
    }

    public synchronized void addOrUpdateShortcut(Widget widget) {
        // A null widget is ignored.
        if (widget != null) CacheManager.saveShortcut(widget);
    }

    /*
     * Code catalogue
     */

    public synchronized ArrayList<RemoteCategory> getRemoteCategoryList() {
        return new ArrayList<>(remoteCategoryRepository.getAll());
    }

    public synchronized ArrayList<RemoteCode> getRemoteCodeList() {
        return new ArrayList<>(remoteCodeRepository.getAll());
    }

    public synchronized void addOrUpdateRemoteCode(ArrayList<RemoteCode> models) {
        // Null lists are ignored; nothing is removed that the list does not name.
        if (models != null) remoteCodeRepository.createOrUpdate(models);
    }

    public synchronized void addOrUpdateRemoteCategory(ArrayList<RemoteCategory> models) {
        if (models != null) remoteCategoryRepository.createOrUpdate(models);
    }

    /*
     * This Android device
     */

    /**
     * Keeps the country of the locale and of the mobile network for the device report.
     */
    public synchronized void updateDeviceCountry() {
        try {
            JSONObject location = new JSONObject();
            location.put("country", Locale.getDefault().getCountry());
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Without a telephony service only the locale country is kept.
            if (telephonyManager != null) {
                location.put("network_country", telephonyManager.getNetworkCountryIso());
            }
            // Read back by updateAndroidDeviceToServerOnly, which copies it into the report.
            CacheManager.saveLocationObject(location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts this device's facts to the server; the request runs asynchronously.
     */
    public static void updateAndroidDeviceToServerOnly(Context context) {
        // Static and unsynchronized; it reads only the context, the system and CacheManager.
        AndroidDevice model = new AndroidDevice();
        model.deviceId = DeviceUtil.deviceId(context);
        model.device_token = FirebaseInstanceId.getInstance().getToken();
        model.model = Build.MODEL;
        model.manufacturer = Build.MANUFACTURER;
        model.os_version = Build.VERSION.RELEASE;
        model.lang = Locale.getDefault().toString();
        model.install_date = SettingsManager.getInstance(context).getInstallDate();
        // A failure here leaves the version and Wi-Fi fields that were not yet filled unset, but
        // the report is still posted.
        try {
            model.app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            model.ssid = wifiInfo.getSSID();
            model.bssid = wifiInfo.getBSSID();
            int ip = wifiInfo.getIpAddress();
            model.ipaddress = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a saved location object the report is posted without a location.
        JSONObject location = CacheManager.getLocationObject();
        if (location != null) {
            model.location = new HashMap<>();
            for (Iterator<String> keys = location.keys(); keys.hasNext(); ) {
                String key = keys.next();
                model.location.put(key, location.opt(key));
            }
        }
        // Posted with a null callback.
        ApiManager.postAndroidDevice(context, model, null);
    }

    /**
     * Keeps the server's copy. Never asks for a re-post; the server's "subscribed" is not applied.
     */
    static boolean handleAndroidDevice(AndroidDevice model) {
        CacheManager.saveAndroidDevice(model);
        // Always false, so the caller is never asked to post again.
        return false;
    }
}
