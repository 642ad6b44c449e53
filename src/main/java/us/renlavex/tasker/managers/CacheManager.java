/*
 * Caches app data as Gson JSON strings in one private SharedPreferences file. Object and list
 * saves also store a companion millisecond timestamp under the key plus a suffix. The expiring
 * getters compare that timestamp with the current time to decide whether to return the value, and
 * removal clears both entries. Typed helpers build keys from a fixed prefix plus a model id and
 * pass them to the generic object methods. The non-expiring readers return null for a null key, a
 * missing preferences file, an absent or empty entry, or a parse failure.
 */
package us.renlavex.tasker.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AndroidDevice;
import us.renlavex.tasker.models.CrawlingInfo;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.models.RemoteCategory;
import us.renlavex.tasker.models.Widget;
import us.renlavex.tasker.plugin.PluginApplication;

/**
 * Manager for local caching data
 *
 */
public class CacheManager {

    /**
     * Name of the single preferences file that holds every cached entry and timestamp.
     */
    private static final String SHARED_PREF_CACHE_DATA = "SHARED_PREF_CACHE_DATA";
    /**
     * Appended to a data key to form its timestamp key, so "macro_42" has its save time stored
     * under "macro_42_created_at".
     */
    private static final String KEY_CREATED_TIMESTAMP = "_created_at";

    /**
     * Get shared preferences.
     *
     * @return the shared preferences
     */
    public static SharedPreferences getSharedPreferences() {
        Context ctx = PluginApplication.getAppContext();
        // Yields null until the application context is available, which is why most callers below
        // check the result before using it.
        return (ctx == null)?null:ctx.getSharedPreferences(SHARED_PREF_CACHE_DATA, Context.MODE_PRIVATE);
    }

    public static void saveListCacheData(String key, ArrayList list) {
        // Lists go through the object path, so they get a timestamp and work with the expiring
        // list reader.
        saveObjectCacheData(key, list);
    }

    public static void removeListCacheData(String key) {
        // Goes through the object path so the timestamp entry is deleted along with the JSON.
        removeObjectCacheData(key);
    }

    /**
     * Returns the cached list only if it was saved less than expiry_minutes ago; zero or negative
     * expiry skips the age check entirely. Example: saved 90 seconds ago with expiry 2 gives 90 <
     * 120, so it is returned; at 120 seconds or more, null is returned.
     */
    public static <T> ArrayList<T> getListCacheData(String key, Type type, int expiry_minutes) {
        ArrayList<T> list = null;
        if (key != null) {
            if (expiry_minutes <= 0) {
                list = getListCacheData(key, type);
            } else {
                long createdTimestamp = getSharedPreferences().getLong(key + KEY_CREATED_TIMESTAMP, 0);
                // A missing timestamp reads as 0, as for entries written by saveStringCacheData,
                // so such entries are never treated as fresh when an expiry is given.
                if (createdTimestamp > 0) {
                    // Integer division truncates to whole seconds, so 119999 ms counts as 119
                    // seconds.
                    long secondDelta = (System.currentTimeMillis() - createdTimestamp) / 1000;

                    if (secondDelta < (expiry_minutes * 60)) {
                        list = getListCacheData(key, type);
                    }
                }
            }
        }
        return list;
    }

    /**
     * The Type must describe the full parameterized list, for example one built with a Gson
     * TypeToken, so that elements are deserialized as T.
     */
    public static <T> ArrayList<T> getListCacheData(String key, Type type) {
        ArrayList<T> list = null;
        if (key != null) {
            SharedPreferences settings = getSharedPreferences();
            if (settings != null) {
                String jsonString = settings.getString(key, null);
                if (jsonString != null && jsonString.length() > 0) {
                    Gson gson = new Gson();
                    try {
                        // Any parse failure is swallowed and the method returns null, so callers
                        // cannot tell corrupt data from absent data.
                        list = gson.fromJson(jsonString, type);
                    } catch (Exception e) {
                        String err = e.getMessage();
                    }
                }
            }
        }
        return list;
    }

    /**
     * Same lookup as the plain list reader but for a string-keyed map; there is no expiring
     * variant, and the timestamp is never consulted.
     */
    public static <T> HashMap<String, T> getHashMapCacheData(String key, Type type) {
        HashMap<String, T> map = null;
        if (key != null) {
            SharedPreferences settings = getSharedPreferences();
            if (settings != null) {
                String jsonString = settings.getString(key, null);
                if (jsonString != null && jsonString.length() > 0) {
                    Gson gson = new Gson();
                    try {
                        map = gson.fromJson(jsonString, type);
                    } catch (Exception e) {
                        String err = e.getMessage();
                    }
                }
            }
        }
        return map;
    }

    /**
     * Stores the raw string with no timestamp, so the expiring getters never return this entry.
     */
    public static void saveStringCacheData(String key, String data) {
        if (key != null && data != null) {
            SharedPreferences settings = getSharedPreferences();
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putString(key, data);
                    // commit writes synchronously and blocks until the file is persisted.
                    editor.commit();
                }
            }
        }
    }

    public static String getStringCacheData(String key) {
        String string = null;
        if (key != null) {
            SharedPreferences settings = getSharedPreferences();
            if (settings != null) {
                string = settings.getString(key, null);
            }
        }
        return string;
    }

    /**
     * Serializes with Gson and puts the JSON and the current time in one editor, so both are
     * committed together. Saving again under the same key overwrites both, which restarts the
     * expiry clock. A null key or object writes nothing.
     */
    public static void saveObjectCacheData(String key, Object object) {
        if (key != null && object != null) {
            SharedPreferences settings = getSharedPreferences();
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    Gson mJson = new Gson();

                    String jsonString = null;
                    try {
                        jsonString = mJson.toJson(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If serialization threw, nothing is committed. An empty JSON string commits
                    // an editor with no changes, leaving any earlier value and timestamp in place.
                    if (jsonString != null) {
                        if (jsonString.length() > 0) {
                            editor.putString(key, jsonString);
                            editor.putLong(key + KEY_CREATED_TIMESTAMP, System.currentTimeMillis());
                        }
                        editor.commit();
                    }
                }
            }
        }
    }

    public static void removeObjectCacheData(String key) {
        if (key != null) {
            SharedPreferences settings = getSharedPreferences();
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.remove(key);
                    editor.remove(key + KEY_CREATED_TIMESTAMP);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Object counterpart of the expiring list reader, with the same freshness rule and the same
     * handling of non-positive expiry.
     */
    public static <T> T getObjectCacheData(String key, Class<T> type, int expiry_minutes) {
        // Initialize T obj to null
        T obj = null;
        if (key != null) {
            if (expiry_minutes <= 0) {
                obj = getObjectCacheData(key, type);
            } else {
                long createdTimestamp = getSharedPreferences().getLong(key + KEY_CREATED_TIMESTAMP, 0);
                if (createdTimestamp > 0) {
                    long secondDelta = (System.currentTimeMillis() - createdTimestamp) / 1000;
                    if (secondDelta < (expiry_minutes * 60)) {
                        obj = getObjectCacheData(key, type);
                    }
                }
            }
        }
        return obj;
    }

    /**
     * Takes a Class rather than a Type, so it suits non-generic models.
     */
    public static <T> T getObjectCacheData(String key, Class<T> type) {
        // Initialize T obj to null
        T obj = null;
        if (key != null) {
            SharedPreferences settings = getSharedPreferences();
            if (settings != null) {
                String jsonString = settings.getString(key, null);
                if (jsonString != null && jsonString.length() > 0) {
                    Gson gson = new Gson();
                    Object object = null;
                    try {
                        object = gson.fromJson(jsonString, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (object != null) {
                        // The cast confirms the deserialized value is a T before it is returned.
                        obj = type.cast(object);
                    }
                }
            }
        }
        return obj;
    }

    public static AlexaDevice getAlexaDeviceWithUUID(String uuid) {
        // Java string concatenation turns a null uuid into the text "null", so such a lookup
        // simply finds no entry.
        String key = "alexa_device_" + uuid;
        return CacheManager.getObjectCacheData(key, AlexaDevice.class);
    }

    public static void saveAlexaDevice(AlexaDevice model) {
        // Built with the same prefix and uuid format as the getter, so a saved device is found
        // again by its uuid.
        String key = "alexa_device_" + model.uuid;
        CacheManager.saveObjectCacheData(key, model);
    }

    public static void removeAlexaDeviceWithUUID(String uuid) {
        String key = "alexa_device_" + uuid;
        CacheManager.removeObjectCacheData(key);
    }

    public static QSTile getQSTileWithUUID(String uuid) {
        // Quick-settings tiles share the generic object store under their own prefix.
        String key = "qs_tile_" + uuid;
        return CacheManager.getObjectCacheData(key, QSTile.class);
    }

    public static void saveQSTile(QSTile model) {
        // Saving replaces any tile already stored under the same uuid.
        String key = "qs_tile_" + model.uuid;
        CacheManager.saveObjectCacheData(key, model);
    }

    public static Macro getMacroWithUUID(String uuid) {
        // Macros are looked up by uuid under the "macro_" prefix.
        String key = "macro_" + uuid;
        return CacheManager.getObjectCacheData(key, Macro.class);
    }

    public static void saveMacro(Macro model) {
        String key = "macro_" + model.uuid;
        CacheManager.saveObjectCacheData(key, model);
    }

    public static void removeMacroWithUUID(String uuid) {
        String key = "macro_" + uuid;
        // Removal also clears the timestamp, so a later expiring read sees nothing.
        CacheManager.removeObjectCacheData(key);
    }

    public static RemoteCategory getRemoteCategoryWithID(String id) {
        // Remote categories are keyed by their id, which the save method reads from the _id field.
        String key = "remote_category_" + id;
        return CacheManager.getObjectCacheData(key, RemoteCategory.class);
    }

    public static void saveRemoteCategory(RemoteCategory model) {
        // Uses _id rather than uuid, so callers of the getter and remover must pass that same
        // value.
        String key = "remote_category_" + model._id;
        CacheManager.saveObjectCacheData(key, model);
    }

    public static void removeRemoteCategoryWithID(String id) {
        String key = "remote_category_" + id;
        CacheManager.removeObjectCacheData(key);
    }

    public static Widget getWidgetWithWidgetID(long widgetId) {
        // The long id is concatenated in decimal, matching the key the save method builds from
        // appWidgetId.
        String key = "widget_" + widgetId;
        return CacheManager.getObjectCacheData(key, Widget.class);
    }

    public static void saveWidget(Widget model) {
        // Uses appWidgetId so a widget saved here is found by getWidgetWithWidgetID with the same
        // number.
        String key = "widget_" + model.appWidgetId;
        CacheManager.saveObjectCacheData(key, model);
    }

    /*
     * AndroidDevice
     * */

    public static void saveAndroidDevice(AndroidDevice model){
        // A single fixed key means only one AndroidDevice is cached, and each save replaces it.
        CacheManager.saveObjectCacheData("androiddevice",model);
    }

    public static AndroidDevice getAndroidDevice(){
        return CacheManager.getObjectCacheData("androiddevice",AndroidDevice.class);
    }

    public static void removeWidgetWithWidgetID(long widgetId) {
        String key = "widget_" + widgetId;
        // Uses the same "widget_" prefix as the save method, so both the widget data and its
        // timestamp are removed.
        CacheManager.removeObjectCacheData(key);
    }

    public static Widget getShortcutWithShortcutID(long shortcutId) {
        // Shortcuts reuse the Widget model but a separate "shortcut_" prefix, so a widget and a
        // shortcut with the same id do not overwrite each other.
        String key = "shortcut_" + shortcutId;
        return CacheManager.getObjectCacheData(key, Widget.class);
    }

    public static void saveShortcut(Widget model) {
        // The shortcut id is taken from appWidgetId, the same field widgets use.
        String key = "shortcut_" + model.appWidgetId;
        CacheManager.saveObjectCacheData(key, model);
    }

    public static void removeShortcutWithShortcutID(long shortcutId) {
        String key = "shortcut_" + shortcutId;
        CacheManager.removeObjectCacheData(key);
    }

    public static JSONObject getLocationObject() {
        // Stored under one fixed key, so there is only ever one cached location.
        return CacheManager.getObjectCacheData("device_location", JSONObject.class);
    }

    public static void saveLocationObject(JSONObject model) {
        // Each save replaces the previous location and resets its timestamp.
        CacheManager.saveObjectCacheData("device_location", model);
    }

    public static CrawlingInfo getDiscreetCodeVersionObject() {
        // One fixed key holds the single cached CrawlingInfo record.
        return CacheManager.getObjectCacheData("discreet_code_crawl_info", CrawlingInfo.class);
    }

    public static void saveDiscreetCodeVersionObject(CrawlingInfo model) {
        // Saving overwrites the previous record under the same key.
        CacheManager.saveObjectCacheData("discreet_code_crawl_info", model);
    }
}
