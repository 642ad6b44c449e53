/*
 * Wraps each server endpoint the app uses in a static method: it builds a parameter map, picks the
 * Gson response type and a relative URL, and hands them to the GET or POST helpers from
 * BaseRequest. Models are flattened into maps by a JSON round trip in convertModelToMap, after
 * which some methods add the device id or put Date values back. Results come back through
 * MyDataCallback; some wrappers log and then forward success or failure, while the others pass the
 * caller's callback straight through. Two responses also feed local state: server settings go into
 * CacheManager, and a posted Android device goes to DataManager, which may trigger a second post.
 */
package us.renlavex.tasker.managers;

import android.content.Context;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceCodeCombo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AndroidDevice;
import us.renlavex.tasker.models.CrawlingInfo;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.RemoteCategory;
import us.renlavex.tasker.models.RemoteCode;
import us.renlavex.tasker.models.ServerSetting;
import us.renlavex.tasker.request.BaseRequest;
import us.renlavex.tasker.request.MyDataCallback;
import us.renlavex.tasker.utils.DeviceUtil;

/**
 * Holds no state of its own; every method is static and calls the static GET and POST helpers it
 * gets from BaseRequest, so calls can be made in any order.
 */
public class ApiManager extends BaseRequest {

    /**
     * Asks the server whether this install's Firebase token is subscribed to the given topic and
     * returns the server's JSON object unchanged.
     */
    public static void isSubscribed(Context context, String topic, final MyDataCallback<JsonObject> myCallback) {

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String deviceToken = instanceId.getToken();
        // The token is null until Firebase has issued one. In that case, or with a null topic, the
        // method returns without sending anything and without ever calling the callback, so
        // callers must not wait on a reply.
        if (deviceToken == null || topic == null)
            return;

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("device_token", deviceToken);
        parameters.put("topic", topic);
        // The device id travels alongside the Firebase token, so the server gets both identifiers
        // for this install.
        parameters.put("deviceId", DeviceUtil.deviceId(context));

        // The anonymous TypeToken subclass keeps the full generic type at runtime, which Gson
        // needs to parse the reply; a plain class literal would lose parameters such as the
        // element type of a list.
        Type type = new TypeToken<JsonObject>() {
        }.getType();
        String url = "instance_id/is_subscribed";
        POST(context, url, parameters, type, null, new MyDataCallback<JsonObject>() {
            @Override
            public void success(JsonObject model) {
                // A reply that parses to null is still passed on through success(null) rather than
                // failure, so every callback of these wrappers must handle a null model.
                if (model == null) {
                    Logger.e("POST isSubscribed: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(model);
                } else {
                    Logger.i(model.toString());
                    if (myCallback != null)
                        myCallback.success(model);
                }
            }

            // Errors are only logged here; the Throwable reaches the caller unchanged, and nothing
            // is retried.
            @Override
            public void failure(Throwable error) {
                Logger.e("POST isSubscribed Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Fetches the devices subscribed to a topic. Unlike the other topic calls it needs no Firebase
     * token and does no null check, so a null topic is sent as a null map value.
     */
    public static void getSubscribedDevices(Context context, String topic, final MyDataCallback<ArrayList<AndroidDevice>> myCallback) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("deviceId", DeviceUtil.deviceId(context));
        parameters.put("topic", topic);

        Type type = new TypeToken<ArrayList<AndroidDevice>>() {
        }.getType();
        String url = "subscribed_devices";
        POST(context, url, parameters, type, null, new MyDataCallback<ArrayList<AndroidDevice>>() {
            @Override
            public void success(ArrayList<AndroidDevice> model) {
                if (model == null) {
                    Logger.e("POST getSubscribedDevices: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(model);
                } else {
                    if (myCallback != null)
                        myCallback.success(model);
                }
            }

            @Override
            public void failure(Throwable error) {
                Logger.e("POST getSubscribedTopics Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Lists the topics this install's token is subscribed to. Only a missing token stops the call,
     * in which case the callback is never invoked.
     */
    public static void getSubscribedTopics(Context context, final MyDataCallback<JsonArray> myCallback) {

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String deviceToken = instanceId.getToken();
        if (deviceToken == null)
            return;

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("device_token", deviceToken);
        parameters.put("deviceId", DeviceUtil.deviceId(context));

        Type type = new TypeToken<JsonArray>() {
        }.getType();
        String url = "instance_id/subscribed_topics";
        POST(context, url, parameters, type, null, new MyDataCallback<JsonArray>() {
            @Override
            public void success(JsonArray model) {
                if (model == null) {
                    Logger.e("POST getSubscribedTopics: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(model);
                } else {
                    Logger.i(model.toString());
                    if (myCallback != null)
                        myCallback.success(model);
                }
            }

            @Override
            public void failure(Throwable error) {
                Logger.e("POST getSubscribedTopics Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Subscribes this install's token to a topic. It returns silently, with no callback, when the
     * token or the topic is null, and otherwise forwards the server's JSON array.
     */
    public static void subscribeToTopic(Context context, String topic, final MyDataCallback<JsonArray> myCallback) {

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String deviceToken = instanceId.getToken();
        if (deviceToken == null || topic == null)
            return;

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("device_token", deviceToken);
        parameters.put("topic", topic);
        parameters.put("deviceId", DeviceUtil.deviceId(context));

        Type type = new TypeToken<JsonArray>() {
        }.getType();
        String url = "instance_id/subscribe";
        POST(context, url, parameters, type, null, new MyDataCallback<JsonArray>() {
            @Override
            public void success(JsonArray model) {
                if (model == null) {
                    Logger.e("POST subscribeToTopic: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(model);
                } else {
                    Logger.i(model.toString());
                    if (myCallback != null)
                        myCallback.success(model);
                }
            }

            @Override
            public void failure(Throwable error) {
                Logger.e("POST subscribeToTopic Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Reverses subscribeToTopic with the same parameters and the same null rules; the only
     * difference is the endpoint path.
     */
    public static void unsubscribeFromTopic(Context context, String topic, final MyDataCallback<JsonArray> myCallback) {

        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String deviceToken = instanceId.getToken();
        if (deviceToken == null || topic == null)
            return;

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("device_token", deviceToken);
        parameters.put("topic", topic);
        parameters.put("deviceId", DeviceUtil.deviceId(context));

        Type type = new TypeToken<JsonArray>() {
        }.getType();
        String url = "instance_id/unsubscribe";
        POST(context, url, parameters, type, null, new MyDataCallback<JsonArray>() {
            @Override
            public void success(JsonArray model) {
                if (model == null) {
                    Logger.e("POST unsubscribeFromTopic: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(model);
                } else {
                    Logger.i(model.toString());
                    if (myCallback != null)
                        myCallback.success(model);
                }
            }

            @Override
            public void failure(Throwable error) {
                Logger.e("POST unsubscribeFromTopic Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Posts a DeviceInfo with the device id and its status timestamps turned into Date values. It
     * is package-private, so only classes in this package can call it.
     */
    static void postDeviceInfo(Context context, DeviceInfo myModel, final MyDataCallback<DeviceInfo> myCallback) {

        Map<String, Object> parameters = convertModelToMap(myModel);
        // convertModelToMap returns null for a null model or a failed conversion. The call is then
        // dropped with no callback, rather than sending an empty body.
        if (parameters == null)
            return;

        // Added after the conversion, so it replaces any deviceId key the model itself produced.
        parameters.put("deviceId", DeviceUtil.deviceId(context));
        // The timestamps are whole seconds, and Date wants milliseconds: 60 becomes new
        // Date(60000). Multiplying by the long 1000L avoids int overflow past about 2,147,483
        // seconds. A zero or negative value skips the put, and the key keeps whatever the JSON
        // round trip produced.
        if (myModel.statusTimestamp > 0)
            parameters.put("statusTimestamp", new Date(myModel.statusTimestamp * 1000L));

        if (myModel.ccLightOnOffStatusTimestamp > 0)
            parameters.put("ccLightOnOffStatusTimestamp", new Date(myModel.ccLightOnOffStatusTimestamp * 1000L));
        if (myModel.temperatureTimestamp > 0)
            parameters.put("temperatureTimestamp", new Date(myModel.temperatureTimestamp * 1000L));

        if (myModel.onOffStatusTimestamp > 0)
            parameters.put("onOffStatusTimestamp", new Date(myModel.onOffStatusTimestamp * 1000L));
        if (myModel.currentPowerTimestamp > 0)
            parameters.put("currentPowerTimestamp", new Date(myModel.currentPowerTimestamp * 1000L));

        Type type = new TypeToken<DeviceInfo>() {
        }.getType();
        String url = "deviceinfos";
        POST(context, url, parameters, type, null, new MyDataCallback<DeviceInfo>() {
            @Override
            public void success(DeviceInfo model) {
                if (model == null) {
                    Logger.e("POST DeviceInfo: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(model);
                } else {
                    if (myCallback != null)
                        myCallback.success(model);
                }
            }

            @Override
            public void failure(Throwable error) {
                Logger.e("POST DeviceInfo Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Sends a DeviceCodeCombo as its JSON fields and returns the server's JSON object; a null
     * parsed reply reaches the caller as success(null).
     */
    public static void pushDeviceCodeCombo(Context context, DeviceCodeCombo myModel, final MyDataCallback<JsonObject> myCallback) {

        Map<String, Object> parameters = convertModelToMap(myModel);
        if (parameters == null)
            return;

        Type type = new TypeToken<JsonObject>() {
        }.getType();
        String url = "push_device_code_combo";
        POST(context, url, parameters, type, null, new MyDataCallback<JsonObject>() {
            @Override
            public void success(JsonObject model) {
                if (model == null) {
                    Logger.e("POST push_device_code_combo: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(null);
                } else {
                    Logger.i(model.toString());
                    if (myCallback != null)
                        myCallback.success(model);
                }
            }

            @Override
            public void failure(Throwable error) {
                Logger.e("POST push_device_code_combo Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Accepts any model object; whatever fields Gson serializes become the request body for the
     * remote_command endpoint.
     */
    public static void sendRemoteMessage(Context context, Object myModel, final MyDataCallback<JsonObject> myCallback) {

        Map<String, Object> parameters = convertModelToMap(myModel);
        if (parameters == null)
            return;

        Type type = new TypeToken<JsonObject>() {
        }.getType();
        String url = "remote_command";
        POST(context, url, parameters, type, null, new MyDataCallback<JsonObject>() {
            @Override
            public void success(JsonObject model) {
                if (model == null) {
                    Logger.e("POST remote_command: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(model);
                } else {
                    Logger.i(model.toString());
                    if (myCallback != null)
                        myCallback.success(model);
                }
            }

            @Override
            public void failure(Throwable error) {
                Logger.e("POST remote_command Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Fetches a single DeviceCodeCombo by uuid with a GET that carries no query parameters.
     */
    public static void getDeviceComboCode(Context context, String uuid, final MyDataCallback<DeviceCodeCombo> myCallback) {

        Type type = new TypeToken<DeviceCodeCombo>() {
        }.getType();
        // The uuid is joined into the path as is, so a null uuid becomes the literal text null and
        // no escaping is applied.
        String url = "remote_command/" + uuid;
        GET(context, url, null, type, null, new MyDataCallback<DeviceCodeCombo>() {
            @Override
            public void success(DeviceCodeCombo model) {
                if (model == null) {
                    Logger.e("GET getDeviceComboCode: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(model);
                } else {
                    Logger.i(model.toString());
                    if (myCallback != null)
                        myCallback.success(model);
                }
            }

            @Override
            public void failure(Throwable error) {
                Logger.e("GET getDeviceComboCode Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Downloads all server settings and stores each one in CacheManager under its setting name
     * before handing the list to the caller.
     */
    public static void getSystemSettings(Context context, final MyDataCallback<List<ServerSetting>> myCallback) {

        Type type = new TypeToken<List<ServerSetting>>() {
        }.getType();
        String url = "settings";
        GET(context, url, null, type, null, new MyDataCallback<List<ServerSetting>>() {
            @Override
            public void success(List<ServerSetting> models) {
                if (models == null) {
                    Logger.e("GET SystemSettings: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(models);
                } else {
                    Logger.v("Received " + models.size() + " SystemSettings");
                    // Settings are saved in list order. Entries with a null name are skipped,
                    // because the name is the cache key, while a null value is still saved.
                    for (ServerSetting model : models) {
                        if (model.setting_name != null)
                            CacheManager.saveStringCacheData(model.setting_name, model.setting_value);
                    }
                    // The callback runs only after every save, so code inside it can already read
                    // the new values from the cache.
                    if (myCallback != null)
                        myCallback.success(models);
                }
            }

            @Override
            public void failure(Throwable error) {
                Logger.e("GET SystemSettings Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Posts this install's AndroidDevice record, then lets DataManager decide from the server's
     * copy whether a second post is needed.
     */
    static void postAndroidDevice(final Context context, final AndroidDevice myModel, final MyDataCallback<AndroidDevice> myCallback) {

        Map<String, Object> parameters = convertModelToMap(myModel);
        if (parameters == null)
            return;

        // The Gson round trip turns each Date field into a formatted string. These lines put a
        // Date back under the same key for each non-null field, and a null field stays absent from
        // the map.
        if (myModel.last_accessed != null)
            parameters.put("last_accessed", new Date(myModel.last_accessed.getTime()));
        if (myModel.install_date != null)
            parameters.put("install_date", new Date(myModel.install_date.getTime()));
        if (myModel.trial_to_full != null)
            parameters.put("trial_to_full", new Date(myModel.trial_to_full.getTime()));
        if (myModel.last_imported != null)
            parameters.put("last_imported", new Date(myModel.last_imported.getTime()));
        if (myModel.last_modified != null)
            parameters.put("last_modified", new Date(myModel.last_modified.getTime()));
        if (myModel.first_install != null)
            parameters.put("first_install", new Date(myModel.first_install.getTime()));

        Type type = new TypeToken<AndroidDevice>() {
        }.getType();
        String url = "androiddevices";
        POST(context, url, parameters, type, null, new MyDataCallback<AndroidDevice>() {
            @Override
            public void success(AndroidDevice model) {
                if (model == null) {
                    Logger.e("POST AndroidDevice: Null. Check data types.");
                    if (myCallback != null)
                        myCallback.success(model);
                } else {
                    Logger.v("Received AndroidDevice with ID " + model._id);
                    // handleAndroidDevice receives the server's model before the caller does; its
                    // boolean result alone decides whether the record is sent again.
                    boolean shouldReupdate = DataManager.handleAndroidDevice(model);
                    if (shouldReupdate) {
                        Logger.v("Re-Update AndroidDevice with ID " + model._id);
                        // The re-post sends the server's model with no callback. Its own success
                        // handler can re-post again, so the chain stops only when
                        // handleAndroidDevice returns false.
                        postAndroidDevice(context, model, null);
                    }
                    // The caller is told of success at once and does not wait for any re-post it
                    // triggered.
                    if (myCallback != null)
                        myCallback.success(model);
                }
            }

            @Override
            public void failure(Throwable error) {
                Logger.e("POST AndroidDevice Failed:" + error.toString());
                if (myCallback != null)
                    myCallback.failure(error);
            }
        });
    }

    /**
     * Posts one Macro. The caller's callback goes to POST unchanged, with no logging or null
     * handling here.
     */
    static void postMacro(Context context, Macro model, final MyDataCallback<Macro> myCallback) {

        Map<String, Object> parameters = convertModelToMap(model);
        if (parameters == null)
            return;

        Type type = new TypeToken<Macro>() {
        }.getType();
        String url = "macros";
        POST(context, url, parameters, type, null, myCallback);
    }

    /**
     * Bulk upload: the whole list is sent under a single array key, and the reply is read as a
     * generic JSON object instead of Macro models.
     */
    static void postMacros(Context context, ArrayList<Macro> models, MyDataCallback<JsonObject> myCallback) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        // The list goes into the map as is and is not passed through convertModelToMap, so its
        // elements stay model objects rather than maps.
        parameters.put("array", models);

        Type type = new TypeToken<JsonObject>() {
        }.getType();
        String url = "macros";
        POST(context, url, parameters, type, null, myCallback);
    }

    /**
     * Fetches the macros stored for this device, identified only by the deviceId parameter.
     */
    static void getMacros(Context context, MyDataCallback<ArrayList<Macro>> myCallback) {

        Type type = new TypeToken<ArrayList<Macro>>() {
        }.getType();
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceId", DeviceUtil.deviceId(context));
        String url = "macros/device";
        GET(context, url, params, type, null, myCallback);
    }

    /**
     * Posts one CodeInfo the same way postMacro posts a Macro, dropping the call silently if the
     * conversion yields null.
     */
    static void postCodeInfo(Context context, CodeInfo model, MyDataCallback<CodeInfo> myCallback) {

        Map<String, Object> parameters = convertModelToMap(model);
        if (parameters == null)
            return;

        Type type = new TypeToken<CodeInfo>() {
        }.getType();
        String url = "codeinfos";
        POST(context, url, parameters, type, null, myCallback);
    }

    /**
     * Uploads many CodeInfo records at once under the array key; the reply is a generic JSON
     * object.
     */
    static void postCodeInfos(Context context, ArrayList<CodeInfo> models, MyDataCallback<JsonObject> myCallback) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("array", models);

        Type type = new TypeToken<JsonObject>() {
        }.getType();
        String url = "codeinfos";
        POST(context, url, parameters, type, null, myCallback);
    }

    /**
     * Fetches this device's CodeInfo records, keyed by the deviceId parameter.
     */
    static void getCodeInfos(Context context, MyDataCallback<ArrayList<CodeInfo>> myCallback) {

        Type type = new TypeToken<ArrayList<CodeInfo>>() {
        }.getType();
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceId", DeviceUtil.deviceId(context));
        String url = "codeinfos/device";
        GET(context, url, params, type, null, myCallback);
    }

    /**
     * Posts one AlexaDevice; a null conversion result drops the call with no callback.
     */
    static void postAlexaDevice(Context context, AlexaDevice model, MyDataCallback<AlexaDevice> myCallback) {

        Map<String, Object> parameters = convertModelToMap(model);
        if (parameters == null)
            return;

        Type type = new TypeToken<AlexaDevice>() {
        }.getType();
        String url = "alexadevices";
        POST(context, url, parameters, type, null, myCallback);
    }

    /**
     * Uploads many AlexaDevice records at once under the array key.
     */
    static void postAlexaDevices(Context context, ArrayList<AlexaDevice> models, MyDataCallback<JsonObject> myCallback) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("array", models);

        Type type = new TypeToken<JsonObject>() {
        }.getType();
        String url = "alexadevices";
        POST(context, url, parameters, type, null, myCallback);
    }

    /**
     * Fetches this device's AlexaDevice records, keyed by the deviceId parameter.
     */
    static void getAlexaDevices(Context context, MyDataCallback<ArrayList<AlexaDevice>> myCallback) {

        Type type = new TypeToken<ArrayList<AlexaDevice>>() {
        }.getType();
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceId", DeviceUtil.deviceId(context));
        String url = "alexadevices/device";
        GET(context, url, params, type, null, myCallback);
    }

    /**
     * Fetches every RemoteCategory with no parameters; the result does not depend on which device
     * asks.
     */
    public static void getAllCategories(Context context,
                                        MyDataCallback<ArrayList<RemoteCategory>> myCallback) {
        Type type = new TypeToken<ArrayList<RemoteCategory>>() {
        }.getType();
        String url = "remotecategories";
        GET(context, url, null, type, null, myCallback);
    }

    /**
     * Fetches every RemoteCode with no parameters.
     */
    public static void getAllCommand(Context context, MyDataCallback<ArrayList<RemoteCode>> myCallback) {
        Type type = new TypeToken<ArrayList<RemoteCode>>() {
        }.getType();
        String url = "remotecommands";
        GET(context, url, null, type, null, myCallback);
    }

    /**
     * Fetches one CrawlingInfo object with no parameters.
     */
    public static void getCrawlingInfo(Context mContext, MyDataCallback<CrawlingInfo> callback) {
        Type type = new TypeToken<CrawlingInfo>() {
        }.getType();
        String url = "crawlinginfo/one";
        GET(mContext, url, null, type, null, callback);
    }

    /**
     * Serializes the model to JSON and parses that back as a map, so each serialized field becomes
     * a key. Nested objects come back as maps, numbers as Double, and Date fields as strings. A
     * null model serializes to the JSON text null, which parses back to a null map, so callers
     * treat null as nothing to send.
     */
    private static Map<String, Object> convertModelToMap(Object model) {
        // Convert model to a map by way of its JSON form
        Gson gson = new Gson();
        Map<String, Object> map = null;
        try {
            String jsonString = gson.toJson(model);
            Type tempType = new TypeToken<Map<String, Object>>() {
            }.getType();
            map = gson.fromJson(jsonString, tempType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

}
