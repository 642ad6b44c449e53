/*
 * Keeps the app's persistent settings in one private SharedPreferences file, and also reads values
 * cached from the server through CacheManager. A lazily created shared instance holds the Context
 * and two cached strings, the device id and the derived file name; every typed get/set/remove
 * helper near the end opens that file and rewrites the caller's key with the device id before
 * touching it. Public accessors cover toggles, network ports and credentials, widget and shortcut
 * payloads stored as Gson JSON, Alexa bookkeeping and login sessions. The trial logic combines the
 * stored install date, the subscription flag and the installer package to decide expiry and build
 * the status text.
 */
package us.renlavex.tasker.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.util.Date;

import us.renlavex.tasker.R;
import us.renlavex.tasker.utils.DeviceUtil;

public class SettingsManager {

    /**
     * Shared instance returned by getInstance; created on the first call and kept for the life of
     * the process.
     */
    private static SettingsManager instance = null;

    /**
     * Only the Context passed on the first call is kept; the Context argument of every later call
     * is ignored because the instance already exists.
     */
    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context);
        }
        return instance;
    }

    /**
     * Only stores the Context; the device id and file name are resolved lazily on the first read
     * or write.
     */
    protected SettingsManager(Context context) {
        mContext = context;
    }

    /**
     * Seed text that getSettingMainKeyName repeats and mixes with the device id to name the
     * preferences file.
     */
    private static final String SETTINGS_KEY_NAME = "SETTINGS_KEY_NAME";
    /**
     * Cached preferences file name; once set it is returned as is, so the file name stays fixed
     * for the rest of the process.
     */
    private String mSettingKeyName;
    /**
     * Device id from DeviceUtil, fetched once by whichever key builder runs first and then reused
     * by both builders.
     */
    private String mAndroidId;
    private Context mContext;

    /**
     * Logical setting names given to the private helpers; the stored key is derived from them, so
     * changing any of these strings makes values already saved under the old name unreachable.
     */
    private static final String SETTINGS_TOAST = "SETTINGS_TOAST";
    private static final String SETTINGS_STAY_AWAKE = "SETTINGS_STAY_AWAKE";
    private static final String SETTINGS_SHOW_NOTIFICATION = "SETTINGS_SHOW_NOTIFICATION";
    private static final String SETTINGS_LOG_TO_FILE = "SETTINGS_LOG_TO_FILE";
    private static final String SETTINGS_INSTALL_DATE = "SETTINGS_INSTALL_DATE";
    private static final String SETTINGS_LAST_RECEIVED_PUSH_NOTIFICATION = "SETTINGS_LAST_RECEIVED_PUSH_NOTIFICATION";
    private static final String SETTINGS_SHOWN_FULL_UI = "SETTINGS_SHOWN_FULL_UI";
    private static final String SETTINGS_LAST_DATA_IMPORT_DATE = "SETTINGS_LAST_DATA_IMPORT_DATE";
    private static final String SETTINGS_TEMPERATURE_UNIT_F = "SETTINGS_TEMPERATURE_UNIT_F";
    private static final String SETTINGS_LAST_BROADLINK_IMPORT = "SETTINGS_LAST_BROADLINK_IMPORT";
    private static final String SETTING_APP_SUBSCRIPTION = "SETTING_APP_SUBSCRIPTION";
    private static final String SETTING_WEB_SERVER_PORT = "SETTING_WEB_SERVER_PORT";
    private static final String SETTING_WEB_SERVER_AUTO_START = "SETTING_WEB_SERVER_AUTO_START";
    private static final String SETTING_ALEXA_AUTO_START = "SETTING_ALEXA_AUTO_START";
    private static final String SETTING_WEB_SERVER_KEEP_ALIVE = "SETTING_WEB_SERVER_KEEP_ALIVE";
    private static final String SETTING_ALEXA_KEEP_ALIVE = "SETTING_ALEXA_KEEP_ALIVE";
    private static final String SETTING_MQTT_KEEP_ALIVE = "SETTING_MQTT_KEEP_ALIVE";
    private static final String SETTING_LAST_KNOWN_ALEXA_WEBSERVER_ADDRESS = "SETTING_LAST_KNOWN_ALEXA_WEBSERVER_ADDRESS";
    private static final String SETTING_LAST_KNOWN_ALEXA_ADDRESS = "SETTING_LAST_KNOWN_ALEXA_ADDRESS";
    private static final String SETTING_NUM_ALEXA_WEBSERVER_RUNNING = "SETTING_ALEXA_NUM_WEBSERVER_RUNNING";
    private static final String SETTING_ALEXA_DISCOVERY_STEP = "SETTING_ALEXA_DISCOVERY_STEP";
    private static final String SETTING_3G_BRIDGE_ENABLED_PER_DEVICE = "SETTING_3G_BRIDGE_ENABLED_PER_DEVICE";
    private static final String SETTING_ENABLE_LOGIN = "SETTING_ENABLE_LOGIN";
    private static final String SETTING_WEB_SERVER_USERNAME = "SETTING_WEB_SERVER_USERNAME";
    private static final String SETTING_WEB_SERVER_PASSWORD = "SETTING_WEB_SERVER_PASSWORD";
    private static final String SETTING_LOGIN_SESSION = "SETTING_LOGIN_SESSION";
    private static final String SETTING_MQTT_ENABLE = "SETTING_MQTT_ENABLE";
    private static final String SETTING_MQTT_AUTOSTART = "SETTING_MQTT_AUTOSTART";
    private static final String SETTING_MQTT_ENABLE_LOGIN = "SETTING_MQTT_ENABLE_LOGIN";
    private static final String SETTING_MQTT_USERNAME = "SETTING_MQTT_USERNAME";
    private static final String SETTING_MQTT_PASSWORD = "SETTING_MQTT_PASSWORD";
    private static final String SETTING_MQTT_BROKERIP = "SETTING_MQTT_BROKERIP";
    private static final String SETTING_MQTT_PORT = "SETTING_MQTT_PORT";
    private static final String SETTING_GOOGLE_NOW_COMMAND_ENABLE = "SETTING_GOOGLE_NOW_COMMAND_ENABLE";
    private static final String SETTING_GOOGLE_NOW_AUTOSTART = "SETTING_GOOGLE_NOW_AUTOSTART";
    private static final String SETTING_NETWORK_INTERFACE_IP = "SETTING_NETWORK_INTERFACE_IP";
    private static final String QS_TITLE_INIT = "QS_TITLE_INIT";

    /**
     * Public names of server-provided settings; they are looked up in CacheManager's string cache,
     * not in the preferences file.
     */
    public static final String SETTING_SERVER_SHOW_ALEXA_OLD_WIZARD = "SETTING_SERVER_SHOW_ALEXA_OLD_WIZARD";
    public static final String SETTING_SERVER_SHOW_ALEXA_NEW_WIZARD = "SETTING_SERVER_SHOW_ALEXA_NEW_WIZARD";
    public static final String SETTING_SERVER_ALEXA_TUTORIAL_YOUTUBE_ID = "SETTING_SERVER_ALEXA_TUTORIAL_YOUTUBE_ID";
    public static final String SETTING_SERVER_WATCH_DOG_INTERVAL_SECONDS = "SETTING_SERVER_WATCH_DOG_INTERVAL_SECONDS";

    /**
     * Stays false unless the server cache holds a value other than "0".
     */
    public static boolean getShowAlexaOldWizard() {
        return getServerSettingBoolean(SETTING_SERVER_SHOW_ALEXA_OLD_WIZARD, false);
    }

    /**
     * Defaults to true when the server cache has no entry for this setting.
     */
    public static boolean getShowAlexaNewWizard() {
        return getServerSettingBoolean(SETTING_SERVER_SHOW_ALEXA_NEW_WIZARD, true);
    }

    /**
     * Returns null when the server has not supplied a tutorial id.
     */
    public static String getAlexaTutorialYouTubeID() {
        return getServerSettingString(SETTING_SERVER_ALEXA_TUTORIAL_YOUTUBE_ID, null);
    }

    /**
     * Falls back to 60 seconds when the cached value is missing or cannot be parsed as an int.
     */
    public static int getWatchDogIntervalSeconds() {
        return getServerSettingInt(SETTING_SERVER_WATCH_DOG_INTERVAL_SECONDS, 60);
    }

    /**
     * Returns the cached server string unchanged, or def when CacheManager has no entry for
     * settingName.
     */
    public static String getServerSettingString(String settingName, String def) {
        String str = CacheManager.getStringCacheData(settingName);
        if (str != null) return str;
        return def;
    }

    /**
     * Only the exact string "0" maps to false; any other cached text, including "false", reads as
     * true, and a missing entry gives def.
     */
    public static boolean getServerSettingBoolean(String settingName, boolean def) {
        String str = CacheManager.getStringCacheData(settingName);
        if (str != null) {
            if (str.equalsIgnoreCase("0")) return false;
            return true;
        }
        return def;
    }

    /**
     * A cached value such as "60s" makes parseInt throw; the stack trace is printed and def is
     * returned instead of the exception reaching the caller.
     */
    public static int getServerSettingInt(String settingName, int def) {
        String str = CacheManager.getStringCacheData(settingName);
        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return def;
    }


    /**
     * Same rules as getServerSettingInt: a missing or unparsable cached string yields def.
     */
    public static float getServerSettingFloat(String settingName, float def) {
        String str = CacheManager.getStringCacheData(settingName);
        if (str != null) {
            try {
                return Float.parseFloat(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return def;
    }

    /**
     * Trial length in seconds: 60 * 60 * 24 * 7 = 604800. It is compared against elapsed seconds,
     * not milliseconds.
     */
    private static final long trialPeriod = 60 * 60 * 24 * 7; //one week trial period (24h a day)

    /**
     * Derives the preferences file name used by every helper: seed plus device id written three
     * times in a row, then reversed as a whole. The result is cached in mSettingKeyName.
     */
    private String getSettingMainKeyName() {
        if (mSettingKeyName != null) return mSettingKeyName;

        if (mAndroidId == null) {
            mAndroidId = DeviceUtil.deviceId(mContext);
        }
        StringBuilder sb = new StringBuilder(SETTINGS_KEY_NAME);
        sb.append(mAndroidId);
        sb.append(SETTINGS_KEY_NAME);
        sb.append(mAndroidId);
        sb.append(SETTINGS_KEY_NAME);
        sb.append(mAndroidId);

        // Reversal applies to the whole string, so with seed "ab" and id "12" the text
        // "ab12ab12ab12" becomes "21ba21ba21ba".
        sb.reverse();
        mSettingKeyName = sb.toString();
        return mSettingKeyName;
    }

    /**
     * Turns a logical name into the stored key by appending the device id and reversing, e.g. name
     * "K" with id "x9" gives "9xK". Every helper applies this, so callers that pass an already
     * wrapped name get a key wrapped twice.
     */
    private String getSettingNormalKey(String keyName) {
        if (mAndroidId == null) {
            mAndroidId = DeviceUtil.deviceId(mContext);
        }
        StringBuilder sb = new StringBuilder(keyName);
        sb.append(mAndroidId);

        sb.reverse();
        return sb.toString();
    }


    /**
     * Prefixes a fixed release string before wrapping; editing that literal moves the key and
     * leaves earlier stored values unreachable.
     */
    private String getSettingPerVersionKey(String keyName) {
        String ret = "2.3.2" + "_" + keyName;
        return getSettingNormalKey(ret);
    }

    /**
     * Reads the same key with defaults 0 and 1: the two results match only when a value is
     * actually stored, so this reports whether the key exists rather than comparing data.
     */
    public boolean hasBroadlinkDataLastModified() {
        return (getLong(getSettingPerVersionKey(SETTINGS_LAST_BROADLINK_IMPORT), 0) == getLong(getSettingPerVersionKey(SETTINGS_LAST_BROADLINK_IMPORT), 1));
    }

    public boolean getToastSetting() {
        return getBool(SETTINGS_TOAST, true);
    }

    public boolean getStayAwakeSetting() {
        return getBool(SETTINGS_STAY_AWAKE, true);
    }

    public boolean getNotifySetting() {
        return getBool(SETTINGS_SHOW_NOTIFICATION, false);
    }

    public boolean getLogToFileSetting() {
        return getBool(SETTINGS_LOG_TO_FILE, false);
    }

    /**
     * A missing key reads as 0 and any value of 0 or below is returned as null, meaning no install
     * date has been recorded yet.
     */
    public Date getInstallDate() {
        long installDate = getLong(SETTINGS_INSTALL_DATE, 0);
        if (installDate <= 0) return null;
        return new Date(installDate);
    }

    /**
     * Same rule as getInstallDate: values of 0 or below give null.
     */
    public Date getLastDataImportDate() {
        long lastDataImport = getLong(SETTINGS_LAST_DATA_IMPORT_DATE, 0);
        if (lastDataImport <= 0) return null;

        return new Date(lastDataImport);
    }

    /**
     * Presence check using the two-defaults trick; the key is wrapped here and again inside
     * getLong, matching the double wrapping in setReceivePushNotificationDate.
     */
    public boolean didReceivePushNotification() {
        return (getLong(getSettingNormalKey(SETTINGS_LAST_RECEIVED_PUSH_NOTIFICATION), 0) == getLong(getSettingNormalKey(SETTINGS_LAST_RECEIVED_PUSH_NOTIFICATION), 1));
    }

    public long getBroadlinkDataLastModified() {
        return getLong(getSettingPerVersionKey(SETTINGS_LAST_BROADLINK_IMPORT), 0);
    }

    /**
     * Wrapped twice, once here and once in getBool, the same as setShownFullUI, so both address
     * one stored key.
     */
    public boolean getShownFullUI() {
        return getBool(getSettingNormalKey(SETTINGS_SHOWN_FULL_UI), false);
    }

    public void setTemperatureUnitFahrenheit(boolean value) {
        setBool(SETTINGS_TEMPERATURE_UNIT_F, value);
    }

    public boolean isTemperatureFahrenheit() {
        return getBool(SETTINGS_TEMPERATURE_UNIT_F, false);
    }

    public boolean setToastSetting(boolean value) {
        return setBool(SETTINGS_TOAST, value);
    }

    public boolean setStayAwakeSetting(boolean value) {
        return setBool(SETTINGS_STAY_AWAKE, value);
    }

    public boolean setNotifySetting(boolean value) {
        return setBool(SETTINGS_SHOW_NOTIFICATION, value);
    }

    public boolean setLogToFile(boolean value) {
        return setBool(SETTINGS_LOG_TO_FILE, value);
    }

    /**
     * A null value stores the current time. Because setInstallDate(Date) also accepts null, a bare
     * null argument needs a cast to pick an overload. Always returns true, whatever the commit
     * result.
     */
    public boolean setInstallDate(Long value) {
        if (value == null) value = new Date().getTime();

        setLong(SETTINGS_INSTALL_DATE, value);
        return true;
    }

    /**
     * Same as the Long overload: null means now, and the commit result is not reported.
     */
    public boolean setInstallDate(Date value) {
        if (value == null) value = new Date();

        setLong(SETTINGS_INSTALL_DATE, value.getTime());
        return true;
    }

    /**
     * Records the current time in milliseconds; didReceivePushNotification only checks whether
     * this key exists and never reads the value.
     */
    public boolean setReceivePushNotificationDate() {
        return setLong(getSettingNormalKey(SETTINGS_LAST_RECEIVED_PUSH_NOTIFICATION), new Date().getTime());
    }


    /**
     * Uses the release-prefixed key, so it pairs with getBroadlinkDataLastModified and
     * hasBroadlinkDataLastModified.
     */
    public boolean setBroadlinkLastModifiedSetting(long value) {
        return setLong(getSettingPerVersionKey(SETTINGS_LAST_BROADLINK_IMPORT), value);
    }

    /**
     * Stamps the current time, which getLastDataImportDate later returns as a Date. Always returns
     * true.
     */
    public boolean updateLastDataImport() {
        setLong(SETTINGS_LAST_DATA_IMPORT_DATE, new Date().getTime());
        return true;

    }

    public boolean setShownFullUI(boolean value) {
        return setBool(getSettingNormalKey(SETTINGS_SHOWN_FULL_UI), value);
    }

    /**
     * A null DeviceInfo, null MAC or blank MAC does nothing. Otherwise the flag is stored under a
     * key made from the setting name and the MAC, one entry per device.
     */
    public void set3GBridgeEnabledForDevice(DeviceInfo info, boolean value) {
        if (info != null && info.mac != null && info.mac.trim().length() > 0) {
            String key = SETTING_3G_BRIDGE_ENABLED_PER_DEVICE + "_" + info.mac;
            setBool(key, value);
        }
    }

    /**
     * Returns false both for a device with no usable MAC and for one that was never set, so
     * callers cannot tell those cases apart.
     */
    public boolean get3GBridgeEnabledForDevice(DeviceInfo info) {
        if (info != null && info.mac != null && info.mac.trim().length() > 0) {
            String key = SETTING_3G_BRIDGE_ENABLED_PER_DEVICE + "_" + info.mac;
            return getBool(key, false);
        }

        return false;
    }

    /**
     * Stored as a plain int; getNumberOfAlexaWebServersRunning returns -1 until a value is
     * written.
     */
    public void setNumberOfAlexaWebServersRunning(int value) {
        setInt(SETTING_NUM_ALEXA_WEBSERVER_RUNNING, value);
    }

    public int getNumberOfAlexaWebServersRunning() {
        return getInt(SETTING_NUM_ALEXA_WEBSERVER_RUNNING, -1);
    }

    public void setLastKnownAlexaWebServerAddress(String value) {
        setString(SETTING_LAST_KNOWN_ALEXA_WEBSERVER_ADDRESS, value);
    }

    public String getLastKnownAlexaWebServerAddress() {
        return getString(SETTING_LAST_KNOWN_ALEXA_WEBSERVER_ADDRESS, null);
    }

    public void setLastKnownAlexaAddress(String value) {
        setString(SETTING_LAST_KNOWN_ALEXA_ADDRESS, value);
    }

    public String getLastKnownAlexaAddress() {
        return getString(SETTING_LAST_KNOWN_ALEXA_ADDRESS, null);
    }

    /**
     * One flag per device, keyed by appending the MAC; a null MAC produces the key ending in
     * "_null".
     */
    public void setAlexaStepResult(String deviceMac, boolean step1) {
        setBool(SETTING_ALEXA_DISCOVERY_STEP + "_" + deviceMac, step1);
    }

    public boolean getAlexaStepResult(String deviceMac) {
        return getBool(SETTING_ALEXA_DISCOVERY_STEP + "_" + deviceMac, false);
    }

    /**
     * True only when both device-info and code-info JSON are found for this widget id; an id of 0
     * is always reported as false.
     */
    public boolean hasWidgetSetting(long appWidgetId) {
        boolean ret = false;
        if (appWidgetId != 0) {

            String widgetPrefix = String.valueOf(appWidgetId) + "_";

            String result1 = getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_DEVICE_INFO"), null);
            String result2 = getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_CODE_INFO"), null);

            // The fallback reads the name wrapped only once, the form written straight into the
            // file, while getString adds a second wrap. This checks both places a widget entry can
            // live.
            SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
            if ((pref != null && result1 == null) || result1.trim().length() <= 0)
                result1 = pref.getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_DEVICE_INFO"), null);

            if ((pref != null && result2 == null) || result2.trim().length() <= 0)
                result2 = pref.getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_CODE_INFO"), null);

            // Needs both strings to be present; a widget with only a title or icon saved is still
            // reported as not configured.
            if (result1 != null && result2 != null) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Serializes the device and code objects with Gson under keys built from the widget id plus a
     * fixed suffix. A null deviceInfo or codeInfo leaves any earlier stored JSON for that part
     * unchanged. The same id + "_" prefix is used for shortcuts, so a widget and a shortcut with
     * equal ids share entries.
     */
    public boolean saveWidgetSetting(long appWidgetId, String iconResourceName, String widgetText, DeviceInfo deviceInfo, CodeInfo codeInfo) {
        String widgetPrefix = String.valueOf(appWidgetId) + "_";

        Gson gson = new Gson();


        if (deviceInfo != null) {
            DeviceInfo innerDeviceInfo = deviceInfo.clone();  //work on a new object to avoid messing the main list

            // Status and firmware are cleared on the copy, so getWidgetDeviceInfo returns a
            // DeviceInfo whose status and firmware fields come back empty.
            innerDeviceInfo.status = null;
            innerDeviceInfo.firmware = null;

            String deviceInfoStr = gson.toJson(innerDeviceInfo);
            if (deviceInfoStr != null) {
                setString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_DEVICE_INFO"), deviceInfoStr);
            }
        }
        if (codeInfo != null) {
            String codeInfoStr = gson.toJson(codeInfo);
            if (codeInfoStr != null) {
                setString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_CODE_INFO"), codeInfoStr);
            }
        }

        // Title and icon are written on every save, unlike the device and code parts, which are
        // written only when non-null.
        setString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_WIDGET_TITLE"), widgetText);
        setString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_WIDGET_ICON"), iconResourceName);


        Logger.d("Settings for widget " + appWidgetId + " saved.");
        // Returns true even if a commit failed, because the results of setString are not checked.
        return true;
    }

    /**
     * Tries the double-wrapped key first, then the single-wrapped key in the same file; null or
     * blank text counts as missing and triggers the fallback.
     */
    public String getWidgetIcon(long appWidgetId) {
        String widgetPrefix = String.valueOf(appWidgetId) + "_";
        String result = getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_WIDGET_ICON"), null);

        if (result == null || result.trim().length() <= 0) {
            SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
            if (pref == null) return null;

            result = pref.getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_WIDGET_ICON"), null);
        }

        return result;
    }

    /**
     * Same two-step lookup as getWidgetIcon, using the title key.
     */
    public String getWidgetTitle(long appWidgetId) {
        String widgetPrefix = String.valueOf(appWidgetId) + "_";
        String result = getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_WIDGET_TITLE"), null);

        if (result == null || result.trim().length() <= 0) {
            SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
            if (pref == null) return null;

            result = pref.getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_WIDGET_TITLE"), null);
        }

        return result;
    }

    /**
     * Returns null when neither key form holds non-blank JSON; otherwise Gson rebuilds a
     * DeviceInfo whose status and firmware are unset, as saved.
     */
    public DeviceInfo getWidgetDeviceInfo(long appWidgetId) {
        DeviceInfo ret = null;

        String widgetPrefix = String.valueOf(appWidgetId) + "_";
        String deviceInfoStr = getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_DEVICE_INFO"), null);

        if (deviceInfoStr == null || deviceInfoStr.trim().length() <= 0) {


            SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
            if (pref == null) return null;

            deviceInfoStr = pref.getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_DEVICE_INFO"), null);
        }

        // Blank text is never handed to Gson, so an empty stored value yields null instead of a
        // parse attempt.
        if (deviceInfoStr != null && deviceInfoStr.trim().length() > 0) {
            Gson gson = new Gson();
            ret = gson.fromJson(deviceInfoStr, DeviceInfo.class);
        }

        return ret;
    }


    /**
     * Same lookup and parse flow as getWidgetDeviceInfo, producing a CodeInfo.
     */
    public CodeInfo getWidgetCodeInfo(long appWidgetId) {
        CodeInfo ret = null;

        String widgetPrefix = String.valueOf(appWidgetId) + "_";
        String codeInfoStr = getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_CODE_INFO"), null);
        if (codeInfoStr == null || codeInfoStr.trim().length() <= 0) {


            SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
            if (pref == null) return null;

            codeInfoStr = pref.getString(getSettingNormalKey(widgetPrefix + "us.renlavex.tasker.extra.STRING_CODE_INFO"), null);
        }

        if (codeInfoStr != null && codeInfoStr.trim().length() > 0) {
            Gson gson = new Gson();
            ret = gson.fromJson(codeInfoStr, CodeInfo.class);
        }

        return ret;
    }

    //shortcut methods
    public boolean hasShortcutSetting(long shortcutId) {
        // Shortcut ids must be positive here, whereas the widget check rejects only 0; negative
        // ids are reported as having no setting.
        boolean ret = false;
        if (shortcutId > 0) {

            String shortcutPrefix = String.valueOf(shortcutId) + "_";

            String result1 = getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_DEVICE_INFO"), null);
            String result2 = getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_CODE_INFO"), null);

            SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
            if ((pref != null && result1 == null) || result1.trim().length() <= 0)
                result1 = pref.getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_DEVICE_INFO"), null);

            if ((pref != null && result2 == null) || result2.trim().length() <= 0)
                result2 = pref.getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_CODE_INFO"), null);

            if (result1 != null && result2 != null) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * An id of 0 or less is replaced with the current time in milliseconds, and the id actually
     * used is returned so the caller can look the shortcut up later. Only device and code JSON are
     * written; no title or icon is stored here.
     */
    public long saveShortcutSetting(long appShortcutId, DeviceInfo deviceInfo, CodeInfo codeInfo) {
        if (appShortcutId <= 0) appShortcutId = System.currentTimeMillis();

        String shortcutPrefix = String.valueOf(appShortcutId) + "_";

        Gson gson = new Gson();


        if (deviceInfo != null) {
            DeviceInfo innerDeviceInfo = deviceInfo.clone();  //work on a new object to avoid messing the main list

            innerDeviceInfo.status = null;
            innerDeviceInfo.firmware = null;

            String deviceInfoStr = gson.toJson(innerDeviceInfo);
            if (deviceInfoStr != null) {
                setString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_DEVICE_INFO"), deviceInfoStr);
            }
        }
        if (codeInfo != null) {
            String codeInfoStr = gson.toJson(codeInfo);
            if (codeInfoStr != null) {
                setString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_CODE_INFO"), codeInfoStr);
            }
        }


        Logger.d("Settings for shortcut " + appShortcutId + " saved.");
        return appShortcutId;
    }

    /**
     * Reads the widget icon key under the shortcut prefix, so it finds a value only if something
     * was saved under the same id through the widget path.
     */
    public String getShortcutIcon(long appShortcutId) {
        String shortcutPrefix = String.valueOf(appShortcutId) + "_";
        String result = getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_WIDGET_ICON"), null);

        if (result == null || result.trim().length() <= 0) {
            SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
            if (pref == null) return null;

            result = pref.getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_WIDGET_ICON"), null);
        }

        return result;
    }

    /**
     * Like getShortcutIcon, this reads the widget title key under the shortcut id prefix.
     */
    public String getShortcutTitle(long appShortcutId) {
        String shortcutPrefix = String.valueOf(appShortcutId) + "_";
        String result = getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_WIDGET_TITLE"), null);

        if (result == null || result.trim().length() <= 0) {
            SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
            if (pref == null) return null;

            result = pref.getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_WIDGET_TITLE"), null);
        }

        return result;
    }

    /**
     * Same key lookup, fallback and Gson parse as getWidgetDeviceInfo, keyed by shortcut id.
     */
    public DeviceInfo getShortcutDeviceInfo(long appShortcutId) {
        DeviceInfo ret = null;

        String shortcutPrefix = String.valueOf(appShortcutId) + "_";
        String deviceInfoStr = getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_DEVICE_INFO"), null);

        if (deviceInfoStr == null || deviceInfoStr.trim().length() <= 0) {


            SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
            if (pref == null) return null;

            deviceInfoStr = pref.getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_DEVICE_INFO"), null);
        }

        if (deviceInfoStr != null && deviceInfoStr.trim().length() > 0) {
            Gson gson = new Gson();
            ret = gson.fromJson(deviceInfoStr, DeviceInfo.class);
        }

        return ret;
    }


    /**
     * Same flow as getWidgetCodeInfo, keyed by shortcut id.
     */
    public CodeInfo getShortcutCodeInfo(long appShortcutId) {
        CodeInfo ret = null;

        String shortcutPrefix = String.valueOf(appShortcutId) + "_";
        String codeInfoStr = getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_CODE_INFO"), null);
        if (codeInfoStr == null || codeInfoStr.trim().length() <= 0) {


            SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
            if (pref == null) return null;

            codeInfoStr = pref.getString(getSettingNormalKey(shortcutPrefix + "us.renlavex.tasker.extra.STRING_CODE_INFO"), null);
        }

        if (codeInfoStr != null && codeInfoStr.trim().length() > 0) {
            Gson gson = new Gson();
            ret = gson.fromJson(codeInfoStr, CodeInfo.class);
        }

        return ret;
    }


    /**
     * Returns false only if the package name string contains "trial".
     */
    public boolean checkIsFullVersionPackage() {
        boolean ret = true;

        final String pkg = "us.renlavex.tasker";
        if (pkg.contains("trial")) ret = false;

        return ret;
    }

    /**
     * Asks PackageManager which installer installed this package. Returns true only for one of the
     * listed installer package names, or any name starting with "com.amazon"; a null installer or
     * any other installer gives false.
     */
    public boolean checkIsGenuineInstall() {
        boolean ret = false;

        String installer = mContext.getPackageManager().getInstallerPackageName("us.renlavex.tasker");
        if (installer == null) {
            ret = false;

        } else if (installer.equalsIgnoreCase("com.android.vending") || installer.equalsIgnoreCase("com.google.play")) { //Google Play Store
            ret = true;

        } else if (installer.equalsIgnoreCase("com.google.android.feedback")) {
            ret = true;

        } else if (installer.startsWith("com.amazon")) { //Amazon Store
            ret = true;

        } else if (installer.equalsIgnoreCase("com.sec.android.app.samsungapps")) { //Samsung Galaxy Store
            ret = true;

        }

        return ret;
    }

    /**
     * Both checks must pass; a full-version package installed from an unlisted source still counts
     * as a trial.
     */
    public boolean checkIsFullVersionInstalled() {
        return (checkIsFullVersionPackage() && checkIsGenuineInstall());
    }

    public void setSubscriptionActive(boolean value) {
        setBool(SETTING_APP_SUBSCRIPTION, value);
    }

    /**
     * Reads the local flag set by setSubscriptionActive; false until something sets it.
     */
    public boolean getSubscriptionStatus() {
        return getBool(SETTING_APP_SUBSCRIPTION, false);
    }


    /**
     * Checks in order: an active subscription, then a genuine full install, then the trial clock.
     * The first two return false without reading the install date.
     */
    public boolean isTrialExpired() {
        boolean ret = true;
        boolean subscriptionActive = getSubscriptionStatus();
        if (subscriptionActive) return false;

        boolean isFull = checkIsFullVersionInstalled();
        if (isFull) return false;

        {

            Date installDate = getInstallDate();
            // The first call with no recorded date starts the trial by saving now, so this check
            // has the side effect of writing the install date.
            if (installDate == null) {
                setInstallDate(new Date());
                ret = false;
            } else {
                Date now = new Date();
                // Elapsed time in whole seconds, truncated: 1500 ms counts as 1 second.
                long seconds = (now.getTime() - installDate.getTime()) / 1000;

                // Strictly greater: exactly 604800 elapsed seconds is not yet expired.
                if (seconds > trialPeriod) ret = true;
                else ret = false;
            }

        }

        return ret;
    }


    /**
     * Builds the user-facing status text. Unlike isTrialExpired it does not consult the
     * subscription flag, and it never writes an install date.
     */
    public String getExpiryRemainingString() {
        String ret = null;

        boolean isFull = checkIsFullVersionInstalled();
        if (isFull) {
            ret = mContext.getString(R.string.using_full_version);
        } else {
            Date installDate = getInstallDate();
            if (installDate == null) {
                // With no install date the full trial length is shown: 604800 / 60 / 60 / 24 = 7,
                // giving "... 7 days".
                ret = mContext.getString(R.string.using_trial_version) + " " + trialPeriod / 60 / 60 / 24 + " days";
            } else {
                Date now = new Date();
                long seconds = (now.getTime() - installDate.getTime()) / 1000;

                if (seconds > trialPeriod) {
                    ret = mContext.getString(R.string.using_trial_version_expired);
                } else {
                    seconds = trialPeriod - seconds;
                    // Both values round up. With 90000 s left, days = ceil(1.04) = 2 and hours =
                    // ceil(25) = 25, so the text is "2 days". With 3600 s left, hours = 1, giving
                    // "1 hour".
                    long days = (long) Math.ceil(1.0 * seconds / (60.0 * 60 * 24));
                    long hours = (long) Math.ceil(1.0 * seconds / (60.0 * 60));

                    // Exactly 86400 s left gives hours = 24, so the text shows "24 hours" rather
                    // than "1 day".
                    if (hours <= 24) { //less than a day
                        String hourString = String.valueOf(hours) + " hour";
                        if (hours > 1) hourString += "s";

                        ret = mContext.getString(R.string.using_trial_version) + " " + hourString;
                    } else {
                        String dayString = String.valueOf(days) + " day";
                        if (days > 1) dayString += "s";

                        ret = mContext.getString(R.string.using_trial_version) + " " + dayString;
                    }
                }
            }
        }
        return ret;
    }


    public void setWebServerPort(int value) {
        setInt(SETTING_WEB_SERVER_PORT, value);
    }

    /**
     * Defaults to port 9876 until setWebServerPort stores a value.
     */
    public int getWebServerPort() {
        return getInt(SETTING_WEB_SERVER_PORT, 9876);
    }

    public void setWebServerAutoStart(boolean value) {
        setBool(SETTING_WEB_SERVER_AUTO_START, value);
    }

    public boolean getWebServerAutoStart() {
        return getBool(SETTING_WEB_SERVER_AUTO_START, false);
    }


    public void setAlexaAutoStart(boolean value) {
        setBool(SETTING_ALEXA_AUTO_START, value);
    }

    public boolean getAlexaAutoStart() {
        return getBool(SETTING_ALEXA_AUTO_START, false);
    }


    public void setEnableKeepAlive(boolean value) {
        setBool(SETTING_WEB_SERVER_KEEP_ALIVE, value);
    }

    public void setEnableAlexaKeepAlive(boolean value) {
        setBool(SETTING_ALEXA_KEEP_ALIVE, value);
    }

    public void setEnableKeepAliveMqtt(boolean value) {
        setBool(SETTING_MQTT_KEEP_ALIVE, value);
    }

    public boolean isKeepAliveEnabled() {
        return getBool(SETTING_WEB_SERVER_KEEP_ALIVE, false);
    }

    public boolean isKeepAliveAlexaEnabled() {
        return getBool(SETTING_ALEXA_KEEP_ALIVE, false);
    }

    public boolean isKeepAliveMqttEnabled() {
        return getBool(SETTING_MQTT_KEEP_ALIVE, false);
    }

    public void setQSTileInit(boolean value) {
        setBool(QS_TITLE_INIT, value);
    }

    public boolean isQSTileInit() {
        return getBool(QS_TITLE_INIT, false);
    }

    /**
     * The caller picks the raw key; it goes into the same file and key scheme as every other
     * setting, so it must not reuse another setting's name.
     */
    public void setQSTileState(String key, boolean value) {
        setBool(key, value);
    }

    public boolean getQSTileState(String key) {
        return getBool(key, false);
    }

    /**
     * Stores a two-way mapping: MAC to port as an int, and port to MAC as a string.
     * getUnusedPortForAlexaDevice reads the second half.
     */
    private void setAlexaPortForMac(String mac, int port) {
        setInt("alexa_port_" + mac, port);
        setString("alexa_port_" + port, mac);
    }

    /**
     * Walks ports upward from initialBasePort and returns the first one with no MAC recorded by
     * setAlexaPortForMac. Returns 0 if all 30000 candidates are taken. The macAddr argument does
     * not affect the result.
     */
    private int getUnusedPortForAlexaDevice(int initialBasePort, String macAddr) {
        for (int i = initialBasePort; i < initialBasePort + 30000; ++i) {
            String portOwner = getString("alexa_port_" + i, null);
            if (portOwner == null) return i;
        }

        return 0;
    }

    public void setEnableHttpBridgeAuthentication(boolean value) {
        setBool(SETTING_ENABLE_LOGIN, value);
    }

    public boolean isEnableHttpBridgeAuthenticationEnabled() {
        return getBool(SETTING_ENABLE_LOGIN, false);
    }

    public void setUsername(String value) {
        setString(SETTING_WEB_SERVER_USERNAME, value);
    }

    /**
     * Falls back to a built-in default username when none has been stored.
     */
    public String getUsername() {
        return getString(SETTING_WEB_SERVER_USERNAME, "root");
    }


    public void setPassword(String value) {
        setString(SETTING_WEB_SERVER_PASSWORD, value);
    }

    /**
     * Falls back to a built-in default password when none has been stored.
     */
    public String getPassword() {
        return getString(SETTING_WEB_SERVER_PASSWORD, "alpine");
    }


    /**
     * Each cookie value gets its own entry whose key is the setting name plus the cookie, holding
     * the time supplied by the caller.
     */
    public void setLoginSession(String loginSessionCookie, long loginSessionTime) {
        setLong(SETTING_LOGIN_SESSION + loginSessionCookie, loginSessionTime);
    }

    /**
     * Returns -1 for a cookie that was never stored or has been cleared.
     */
    public long getLoginSession(String loginSessionCookie) {
        return getLong(SETTING_LOGIN_SESSION + loginSessionCookie, -1);
    }

    /**
     * Removes only that cookie's entry; other sessions stay stored.
     */
    public void clearLoginSession(String loginSessionCookie) {
        removeLong(SETTING_LOGIN_SESSION + loginSessionCookie);
    }


    public void setMQTTEnable(boolean value) {
        setBool(SETTING_MQTT_ENABLE, value);
    }

    public boolean isMQTTEnabled() {
        return getBool(SETTING_MQTT_ENABLE, false);
    }

    public void setMQTTAutostart(boolean value) {
        setBool(SETTING_MQTT_AUTOSTART, value);
    }

    public boolean isMQTTAutostart() {
        return getBool(SETTING_MQTT_AUTOSTART, false);
    }

    public void setMQTTEnableAuthentication(boolean value) {
        setBool(SETTING_MQTT_ENABLE_LOGIN, value);
    }

    public boolean isMQTTAuthenticationEnabled() {
        return getBool(SETTING_MQTT_ENABLE_LOGIN, false);
    }

    public void setMQTTUsername(String value) {
        setString(SETTING_MQTT_USERNAME, value);
    }

    public String getMQTTUsername() {
        return getString(SETTING_MQTT_USERNAME, "");
    }


    public void setMQTTPassword(String value) {
        setString(SETTING_MQTT_PASSWORD, value);
    }

    public String getMQTTPassword() {
        return getString(SETTING_MQTT_PASSWORD, "");
    }


    public void setMQTTBrokerIP(String value) {
        setString(SETTING_MQTT_BROKERIP, value);
    }

    public String getMQTTBrokerIP() {
        return getString(SETTING_MQTT_BROKERIP, "192.168.1.100");
    }

    public void setMQTTPort(int value) {
        setInt(SETTING_MQTT_PORT, value);
    }

    /**
     * Defaults to 1883, the standard MQTT port, until setMQTTPort stores a value.
     */
    public int getMQTTPort() {
        return getInt(SETTING_MQTT_PORT, 1883);
    }



    public void setGoogleNowCommandEnable(boolean value) {
        setBool(SETTING_GOOGLE_NOW_COMMAND_ENABLE, value);
    }

    public boolean isGoogleNowCommandEnabled() {
        return getBool(SETTING_GOOGLE_NOW_COMMAND_ENABLE, false);
    }

    public void setGoogleNowAutoStart(boolean value) {
        setBool(SETTING_GOOGLE_NOW_AUTOSTART, value);
    }

    public boolean isGoogleNowAutoStart() {
        return getBool(SETTING_GOOGLE_NOW_AUTOSTART, false);
    }

    /**
     * Null means no interface IP has been chosen; clearDefaultNetworkIP returns the setting to
     * that state.
     */
    public String getDefaultNetworkIP() {
        return getString(SETTING_NETWORK_INTERFACE_IP, null);
    }

    public void setDefaultNetworkIP(String value) {
        setString(SETTING_NETWORK_INTERFACE_IP, value);
    }

    public void clearDefaultNetworkIP() {
        removeString(SETTING_NETWORK_INTERFACE_IP);
    }

    /**
     * Every write helper follows this pattern: open the private file named by
     * getSettingMainKeyName, wrap the key, and commit synchronously. The return value is commit's
     * success flag, or false if no preferences or editor were obtained.
     */
    private boolean setInt(String key, int value) {
        boolean ret = false;
        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor;
            editor = pref.edit();
            if (editor != null) {
                editor.putInt(getSettingNormalKey(key), value);
                ret = editor.commit();
            }
        }

        return ret;
    }

    /**
     * Public, so callers can read any int by its logical name; the name is wrapped here, so a
     * caller must not wrap it beforehand.
     */
    public int getInt(String key, int defaultValue) {
        int ret = defaultValue;

        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            ret = pref.getInt(getSettingNormalKey(key), defaultValue);
        }


        return ret;
    }


    private boolean setLong(String key, long value) {
        boolean ret = false;
        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor;
            editor = pref.edit();
            if (editor != null) {
                editor.putLong(getSettingNormalKey(key), value);
                ret = editor.commit();
            }
        }

        return ret;
    }

    /**
     * Takes an int default that widens to long; the presence checks rely on calling this with
     * defaults 0 and 1 for the same key.
     */
    private long getLong(String key, int defaultValue) {
        long ret = defaultValue;

        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref == null) return defaultValue;

        ret = pref.getLong(getSettingNormalKey(key), defaultValue);
        return ret;
    }


    /**
     * Deletes the wrapped key, so later getLong calls return their default; removeString does the
     * same, since remove ignores the value type.
     */
    private boolean removeLong(String key) {
        boolean ret = false;
        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor;
            editor = pref.edit();
            if (editor != null) {
                editor.remove(getSettingNormalKey(key));
                ret = editor.commit();
            }
        }

        return ret;
    }

    /**
     * Values are stored as given with no trimming, so a blank string is saved and the widget
     * readers then treat it as missing.
     */
    private boolean setString(String key, String value) {
        boolean ret = false;
        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor;
            editor = pref.edit();
            if (editor != null) {
                editor.putString(getSettingNormalKey(key), value);
                ret = editor.commit();
            }
        }

        return ret;
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    private String getString(String key, String defaultValue) {
        String ret = defaultValue;

        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            ret = pref.getString(getSettingNormalKey(key), defaultValue);
        }

        return ret;
    }

    private boolean removeString(String key) {
        boolean ret = false;
        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor;
            editor = pref.edit();
            if (editor != null) {
                editor.remove(getSettingNormalKey(key));
                ret = editor.commit();
            }
        }

        return ret;
    }


    /**
     * Float write using the same file and key wrapping as the other helpers.
     */
    private boolean setFloat(String key, float value) {
        boolean ret = false;
        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor;
            editor = pref.edit();
            if (editor != null) {
                editor.putFloat(getSettingNormalKey(key), value);
                ret = editor.commit();
            }
        }

        return ret;
    }

    /**
     * Returns defaultValue when the key is absent or the preferences cannot be opened.
     */
    private float getFloat(String key, float defaultValue) {
        float ret = defaultValue;

        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            ret = pref.getFloat(getSettingNormalKey(key), defaultValue);
        }

        return ret;
    }

    /**
     * Boolean write; like the others it returns commit's result, which most public setters
     * discard.
     */
    private boolean setBool(String key, boolean value) {
        boolean ret = false;
        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor;
            editor = pref.edit();
            if (editor != null) {
                editor.putBoolean(getSettingNormalKey(key), value);
                ret = editor.commit();
            }
        }

        return ret;
    }

    /**
     * Returns defaultValue when the key is absent, which is how every toggle gets its default from
     * the caller.
     */
    private boolean getBool(String key, boolean defaultValue) {
        boolean ret = defaultValue;

        SharedPreferences pref = mContext.getSharedPreferences(getSettingMainKeyName(), mContext.MODE_PRIVATE);
        if (pref != null) {
            ret = pref.getBoolean(getSettingNormalKey(key), defaultValue);
        }

        return ret;
    }


}
