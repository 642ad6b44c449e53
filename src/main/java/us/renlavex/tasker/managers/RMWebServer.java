/*
 * Runs the plugin's embedded HTTP bridge on NanoHTTPD. serve checks a cookie-backed login session,
 * then sends each URI to an HTML help page built from an asset template, to a JSON handler, or to
 * a raw asset file. JSON handlers all work the same way: they take the request's parameter map,
 * add "status" and "msg" keys as they go, and serialize it with Gson, so a failure still reaches
 * the client as HTTP 200 with status "failed". Device handlers resolve a DeviceInfo through
 * prepareDeviceInfo, then call a static helper that gets a ready BroadlinkAPI from
 * prepareBroadlinkAPI before it talks to the device.
 */
package us.renlavex.tasker.managers;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;

import com.example.broadlinksdkdemo.A1Status;
import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.BroadlinkAPIFull;
import com.example.broadlinksdkdemo.BroadlinkAPINew;
import com.example.broadlinksdkdemo.BroadlinkAPIOld;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.example.broadlinksdkdemo.MP1Status;
import com.example.broadlinksdkdemo.S1Status;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.orhanobut.logger.Logger;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.service.WebServerService;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.CodeFormatUtils;
import us.renlavex.tasker.utils.NetworkUtils;
import us.renlavex.tasker.utils.StringUtils;

/**
 * HTTP server whose single serve method dispatches every request; all stored data comes from the
 * DataManager singleton and all settings and login sessions from SettingsManager.
 */
public class RMWebServer extends NanoHTTPD {
    /**
     * Content type of every JSON reply built by the one-argument newFixedLengthResponse overload.
     */
    public static final String MIME_JSON = "application/json";
    /**
     * Name of the cookie that carries the per-browser session id; the value in the cookie is a
     * random UUID string, and SettingsManager stores the login time under that id.
     */
    private static final String SESSION_IDENTIFIER_COOKIE = "jo2016q81dmaynuw032uzl0x2";
    /**
     * Sliding login window in milliseconds: 15 * 60 * 1000 = 900000, so a session stays valid for
     * 15 minutes after its last authorized request.
     */
    private static final long LOGIN_SESSION_TIME_PRODUCTION = 15 * 60 * 1000;

    /**
     * One Gson instance shared by all handlers; serve is synchronized, so only one request uses it
     * at a time.
     */
    private Gson mGson;

    /**
     * The port is handed to NanoHTTPD unchanged; getServerUrl later reads it back through
     * getListeningPort.
     */
    public RMWebServer(int port) {
        super(port);

        mGson = new Gson();
    }

    /**
     * Wraps a JSON body in a 200 response and allows any origin, so pages served from elsewhere
     * can call the bridge; handlers report failure in the body, never through this status code.
     */
    public static Response newFixedLengthResponse(String msg) {
        Response response = newFixedLengthResponse(Status.OK, MIME_JSON, msg);
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

    /**
     * Handles one request at a time because the method is synchronized, so a slow device call
     * delays every other client. First it makes sure the session cookie exists and checks the
     * login. Pages are served only with a valid login, list endpoints are served even after the
     * trial expires, and every other action needs both a valid login and a trial that has not
     * expired.
     */
    @Override
    public synchronized Response serve(IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        String uri = session.getUri();
        CookieHandler cookieHandler = session.getCookies();
        // A missing or empty cookie gets a fresh UUID, so every caller has a session id before
        // isLoginSessionValid runs.
        String sessionId = cookieHandler.read(SESSION_IDENTIFIER_COOKIE);
        if (sessionId == null || sessionId.length() <= 0) {
            sessionId = UUID.randomUUID().toString();
        }
        // The cookie is written back on every response with an expiry argument of 1, which renews
        // it each time the client returns.
        cookieHandler.set(SESSION_IDENTIFIER_COOKIE, sessionId, 1);
        Response response = null;
        // The pages show the device, code, macro and Alexa device lists, so they need a login too.
        boolean isLoginSessionValid = isLoginSessionValid(session, sessionId);

        // URI matching is case-insensitive throughout; "/", "/help", "/index" and "/index.html"
        // all render the same help.html template.
        if (isLoginSessionValid && (uri.equalsIgnoreCase("/") || uri.equalsIgnoreCase("/help"))) {
            response = newFixedLengthResponse(Status.OK, MIME_HTML, handleHtmlFiles(session, "help.html"));
        } else if (isLoginSessionValid && (uri.equalsIgnoreCase("/index.html") || uri.equalsIgnoreCase("/index"))) {
            response = newFixedLengthResponse(Status.OK, MIME_HTML, handleHtmlFiles(session, "help.html"));
        } else if (isLoginSessionValid && (uri.equalsIgnoreCase("/test_code.html") || uri.equalsIgnoreCase("/test_code"))) {
            response = newFixedLengthResponse(Status.OK, MIME_HTML, handleHtmlFiles(session, "test_code.html"));
        } else {
            // A failed login clears any stored session for this id, so a stale window cannot be
            // reused after a wrong password.
            if (!isLoginSessionValid) {
                SettingsManager.getInstance(context).clearLoginSession(sessionId);
                String unauthorizedResponse = "";
                String guideString = "Basic realm=\"RM Plugin\"";
                // The 401 status together with the WWW-Authenticate Basic challenge makes a
                // browser ask for username and password and retry with an Authorization header.
                response = newFixedLengthResponse(Status.UNAUTHORIZED, MIME_HTML, unauthorizedResponse);
                response.addHeader("WWW-Authenticate", guideString);
            } else {
                // Handlers later read this same map back through session.getParms(), so the
                // timestamp and uri added here appear in every JSON reply they build.
                Map<String, String> params = session.getParms();
                params.put("timestamp", String.valueOf(System.currentTimeMillis()));
                params.put("uri", uri);

                // Quick analysis of actions that can be done
                if (uri.equalsIgnoreCase("/devices") ||
                        uri.equalsIgnoreCase("/deviceList")) {
                    response = newFixedLengthResponse(handleDevicesListCommand(session));
                } else if (uri.equalsIgnoreCase("/codes") ||
                        uri.equalsIgnoreCase("/codeList")) {
                    response = newFixedLengthResponse(handleCodesListCommand(session));
                } else if (uri.equalsIgnoreCase("/alexaDevices") ||
                        uri.equalsIgnoreCase("/alexaDeviceList")) {
                    response = newFixedLengthResponse(handleAlexaDevicesListCommand(session));
                } else if (uri.equalsIgnoreCase("/macros") ||
                        uri.equalsIgnoreCase("/macroList")) {
                    response = newFixedLengthResponse(handleMacrosListCommand(session));
                } else {
                    // The trial check sits below the list endpoints on purpose: an expired install
                    // can still list devices, codes, Alexa devices and macros, but every action
                    // gets 403 with the expiry message.
                    boolean expired = SettingsManager.getInstance(context).isTrialExpired();
                    if (expired) {
                        String message = "Thanks for trying out " + context.getString(R.string.app_name) + ". It has now expired.";
                        params.put("msg", message);
                        params.put("status", "failed");
                        response = newFixedLengthResponse(Status.FORBIDDEN, MIME_JSON, mGson.toJson(params));
                    } else {
                        if (uri.equalsIgnoreCase("/stopServer") ||
                                uri.equalsIgnoreCase("/stop")) {
                            response = newFixedLengthResponse(handleStopServerCommand(session));
                        } else if (uri.equalsIgnoreCase("/startAlexa")) {
                            response = newFixedLengthResponse(handleStartAlexaCommand(session));
                        } else if (uri.equalsIgnoreCase("/restartAlexa")) {
                            response = newFixedLengthResponse(handleRestartAlexaCommand(session));
                        } else if (uri.equalsIgnoreCase("/stopAlexa")) {
                            response = newFixedLengthResponse(handleStopAlexaCommand(session));
                        } else if (uri.equalsIgnoreCase("/send")) {
                            response = newFixedLengthResponse(handleSendCommand(session));
                        } else if (uri.equalsIgnoreCase("/send_code_string")) {
                            response = newFixedLengthResponse(handleSendCodeStringCommand(session));
                        } else if (uri.equalsIgnoreCase("/execute")) {
                            response = newFixedLengthResponse(handleExecuteCommand(session));
                        } else if (uri.equalsIgnoreCase("/study")) {
                            response = newFixedLengthResponse(handleStudyCommand(session));
                        } else if (uri.equalsIgnoreCase("/get_code")) {
                            response = newFixedLengthResponse(handleGetCodeCommand(session));
                        } else if (uri.equalsIgnoreCase("/temperature")) {
                            response = newFixedLengthResponse(handleTemperatureCommand(session));
                        } else if (uri.equalsIgnoreCase("/status")) {
                            response = newFixedLengthResponse(handleStatusCommand(session));
                        } else if (uri.equalsIgnoreCase("/contros_status")) {
                            response = newFixedLengthResponse(handleControsStatusCommand(session));
                        } else if (uri.equalsIgnoreCase("/contros_light")) {
                            response = newFixedLengthResponse(handleControsLightCommand(session));
                        } else if (uri.equalsIgnoreCase("/a1_status")) {
                            response = newFixedLengthResponse(handleA1StatusCommand(session));
                        } else if (uri.equalsIgnoreCase("/s1_status")) {
                            response = newFixedLengthResponse(handleS1StatusCommand(session));
                        } else if (uri.equalsIgnoreCase("/s1_cancel")) {
                            response = newFixedLengthResponse(handleS1CancelCommand(session));
                        } else if (uri.equalsIgnoreCase("/mp1_status")) {
                            response = newFixedLengthResponse(handleMP1StatusCommand(session));
                        } else if (uri.equalsIgnoreCase("/mp1_control")) {
                            response = newFixedLengthResponse(handleMP1ControlCommand(session));
                        } else if (uri.equalsIgnoreCase("/current_power")) {
                            response = newFixedLengthResponse(handleCurrentPowerCommand(session));
                        } else if (uri.equalsIgnoreCase("/24h_power")) {
                            // "/24h_power" goes to the same handler as "/current_power", which
                            // returns both the current and the 24-hour reading in one reply.
                            response = newFixedLengthResponse(handleCurrentPowerCommand(session));
                        } else if (uri.equalsIgnoreCase("/delete")) {
                            response = newFixedLengthResponse(handleDeleteCommand(session));
                        } else if (uri.equalsIgnoreCase("/rename")) {
                            response = newFixedLengthResponse(handleRenameCommand(session));
                        } else if (uri.equalsIgnoreCase("/tasker")) {
                            response = newFixedLengthResponse(handleTaskerCommand(session));
                        } else {
                            // Handle all files relating to the help page
                            response = handleFileCommand(session);
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Takes an Authorization header value of the form "Basic <base64>", strips the scheme word and
     * decodes the rest.
     */
    private String[] getAuth(String auth) {
        String base64Credentials = auth.substring("Basic".length()).trim();
        byte[] credDecoded = Base64.decode(base64Credentials, Base64.DEFAULT);
        // The decoded text is split with a limit of 2, so "name:pa:ss" gives ["name", "pa:ss"] and
        // a password may contain colons; text with no colon gives a one-element array, which
        // validateAuth rejects.
        String credentials = new String(credDecoded, Charset.forName("UTF-8"));
        // credentials = username:password
        return credentials.split(":", 2);
    }

    /**
     * Returns true only when the header starts with "Basic" (case-sensitive) and both decoded
     * parts exactly equal the username and password stored in SettingsManager.
     */
    private boolean validateAuth(String authorization) {
        boolean isValid = false;
        if ((authorization != null) && authorization.startsWith("Basic")) {
            String[] auth = getAuth(authorization);
            if (auth.length == 2) {
                Context context = PluginApplication.getAppContext();
                String cachedUsername = SettingsManager.getInstance(context).getUsername();
                String cachedPassword = SettingsManager.getInstance(context).getPassword();
                // Uses plain String.equals, so stored credentials that are null never match.
                if (auth[0].equals(cachedUsername) && auth[1].equals(cachedPassword)) {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    /**
     * Decides the login for one request and keeps the stored session in step. When bridge
     * authentication is off, every request passes and no session is recorded. An Authorization
     * header is judged on its credentials alone. Without one, the session passes if it was last
     * seen within LOGIN_SESSION_TIME_PRODUCTION. Each success refreshes the last-seen time, so the
     * window slides.
     */
    private boolean isLoginSessionValid(final IHTTPSession session, String sessionId) {
        Context context = PluginApplication.getAppContext();
        boolean isLoginEnabled = SettingsManager.getInstance(context).isEnableHttpBridgeAuthenticationEnabled();
        if (!isLoginEnabled) {
            return true;
        }

        // Check for username and password
        boolean isSessionStillValid = false;
        // serve always passes a non-empty id, so this branch is only a guard for other callers.
        if (sessionId == null || sessionId.trim().length() <= 0) {
            isSessionStillValid = false;
        } else {
            // NanoHTTPD stores header names in lower case, which is why the lookup uses
            // "authorization".
            String authorization = session.getHeaders().get("authorization");
            if (authorization != null && authorization.trim().length() > 0) {
                // A header with wrong credentials fails even when the session is still inside its
                // window, and the session is cleared.
                isSessionStillValid = validateAuth(authorization);
                if (isSessionStillValid) {
                    SettingsManager.getInstance(context).setLoginSession(sessionId, System.currentTimeMillis());
                } else {
                    SettingsManager.getInstance(context).clearLoginSession(sessionId);
                }
            } else {
                // Trace: last seen 10 minutes ago gives 600000 ≤ 900000, so the session is valid
                // and its time is reset to now; last seen 16 minutes ago gives 960000 > 900000, so
                // it fails and is cleared.
                long loginSessionLastSeen = SettingsManager.getInstance(context).getLoginSession(sessionId);
                if ((System.currentTimeMillis() - loginSessionLastSeen) <= (LOGIN_SESSION_TIME_PRODUCTION)) {
                    isSessionStillValid = true;
                } else {
                    isSessionStillValid = false;
                }
                if (isSessionStillValid) {
                    SettingsManager.getInstance(context).setLoginSession(sessionId, System.currentTimeMillis());
                } else {
                    SettingsManager.getInstance(context).clearLoginSession(sessionId);
                }
            }
        }

        return isSessionStillValid;
    }

    /**
     * With no deviceMac it returns a JSON array of every supported device; with one it returns
     * that device alone or the params map carrying an error msg. Each entry comes from
     * cleanHashMapForDisplayWeb with a base URL taken from the request.
     */
    private String handleDevicesListCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        Map<String, String> params = session.getParms();
        String result = null;

        String serverUrl = getServerUrlOrRequestUrl(context, session);
        // A blank deviceMac (only spaces) is treated like a missing one and lists every device.
        String deviceMac = params.get("deviceMac");
        if (deviceMac == null || deviceMac.trim().length() <= 0) {
            // The false argument is passed through to DataManager unchanged; the returned list is
            // turned into display maps one by one.
            ArrayList<DeviceInfo> array = DataManager.getInstance().getSupportedDeviceArrayList(false);
            ArrayList<Object> hashMapsArray = new ArrayList<Object>();
            for (DeviceInfo model : array) {
                HashMap<String, Object> hashMap = model.cleanHashMapForDisplayWeb(serverUrl);
                hashMapsArray.add(hashMap);
            }
            result = mGson.toJson(hashMapsArray);
        } else {
            String mac = session.getParms().get("deviceMac");
            mac = mac.trim();
            // Normalizing lets "AABBCCDDEEFF" find the device stored as "aa:bb:cc:dd:ee:ff".
            mac = normalizedMac(mac);
            DeviceInfo deviceInfo = DataManager.getInstance().getDeviceInfoWithMac(mac);
            if (deviceInfo == null) {
                // The error message repeats the MAC exactly as the client sent it, not the
                // normalized form.
                params.put("msg", "Unable to find device with MAC Address " + deviceMac);
                result = mGson.toJson(params);
            } else {
                HashMap<String, Object> deviceInfoHashMap = deviceInfo.cleanHashMapForDisplayWeb(serverUrl);
                result = mGson.toJson(deviceInfoHashMap);
            }
        }

        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * Looks up by codeId first, then by codeName, and lists every code when neither parameter is
     * present; an empty but present codeId still takes the lookup branch.
     */
    private String handleCodesListCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        Map<String, String> params = session.getParms();
        String result = null;

        String serverUrl = getServerUrlOrRequestUrl(context, session);
        if (session.getParms().get("codeId") != null) {
            String codeId = session.getParms().get("codeId");
            codeId = codeId.trim();
            CodeInfo codeInfo = DataManager.getInstance().getCodeInfoWithId(codeId);
            if (codeInfo == null) {
                params.put("msg", "Unable to find code with codeId " + codeId);
                result = mGson.toJson(params);
            } else {
                HashMap<String, Object> codeInfoHashMap = codeInfo.cleanHashMapForDisplayWeb(serverUrl);
                result = mGson.toJson(codeInfoHashMap);
            }
        } else if (session.getParms().get("codeName") != null) {
            // Name lookup is used only when no codeId parameter exists at all; the name is trimmed
            // before it is matched.
            String codeName = session.getParms().get("codeName");
            codeName = codeName.trim();
            CodeInfo codeInfo = DataManager.getInstance().getCodeInfoWithName(codeName);
            if (codeInfo == null) {
                params.put("msg", "Unable to find code with name " + codeName);
                result = mGson.toJson(params);
            } else {
                HashMap<String, Object> codeInfoHashMap = codeInfo.cleanHashMapForDisplayWeb(serverUrl);
                result = mGson.toJson(codeInfoHashMap);
            }
        } else {
            // The full list is built from getCodeInfoArrayList, the same source the help page uses
            // for its code table.
            ArrayList<CodeInfo> array = DataManager.getInstance().getCodeInfoArrayList();
            ArrayList<Object> hashMapsArray = new ArrayList<Object>();
            for (CodeInfo model : array) {
                HashMap<String, Object> hashMap = model.cleanHashMapForDisplayWeb(serverUrl);
                hashMapsArray.add(hashMap);
            }
            result = mGson.toJson(hashMapsArray);
        }

        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * Returns one Alexa device by alexaDeviceId, or all of them as display maps.
     */
    private String handleAlexaDevicesListCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        Map<String, String> params = session.getParms();
        String result = null;

        String serverUrl = getServerUrlOrRequestUrl(context, session);
        if (session.getParms().get("alexaDeviceId") != null) {
            String alexaDeviceId = session.getParms().get("alexaDeviceId");
            alexaDeviceId = alexaDeviceId.trim();
            AlexaDevice alexaDevice = DataManager.getInstance().getAlexaDeviceByUUID(alexaDeviceId);
            if (alexaDevice == null) {
                params.put("msg", "Unable to find Alexa Device with alexaDeviceId " + alexaDeviceId);
                result = mGson.toJson(params);
            } else {
                HashMap<String, Object> alexaDeviceHashMap = alexaDevice.cleanHashMapForDisplayWeb(serverUrl);
                result = mGson.toJson(alexaDeviceHashMap);
            }
        } else {
            // The list from getAlexaDeviceArrayList(false) is used only for its uuids; each entry
            // is fetched again by uuid before it is turned into a display map.
            ArrayList<AlexaDevice> array = DataManager.getInstance().getAlexaDeviceArrayList(false);
            ArrayList<Object> hashMapsArray = new ArrayList<Object>();
            for (AlexaDevice model : array) {
                AlexaDevice fullModel = DataManager.getInstance().getAlexaDeviceByUUID(model.uuid);
                HashMap<String, Object> hashMap = fullModel.cleanHashMapForDisplayWeb(serverUrl);
                hashMapsArray.add(hashMap);
            }
            result = mGson.toJson(hashMapsArray);
        }

        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * Returns one macro by macroId, or every macro from getMacroList(false), each converted with
     * cleanHashMapForDisplayWeb.
     */
    private String handleMacrosListCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        Map<String, String> params = session.getParms();
        String result = null;

        String serverUrl = getServerUrlOrRequestUrl(context, session);
        if (session.getParms().get("macroId") != null) {
            String macroId = session.getParms().get("macroId");
            macroId = macroId.trim();
            Macro macro = DataManager.getInstance().getMacroByUUID(macroId);
            if (macro == null) {
                params.put("msg", "Unable to find macro with macroId " + macroId);
                result = mGson.toJson(params);
            } else {
                HashMap<String, Object> codeInfoHashMap = macro.cleanHashMapForDisplayWeb(serverUrl);
                result = mGson.toJson(codeInfoHashMap);
            }
        } else {
            ArrayList<Macro> array = DataManager.getInstance().getMacroList(false);
            ArrayList<Object> hashMapsArray = new ArrayList<Object>();
            for (Macro model : array) {
                HashMap<String, Object> hashMap = model.cleanHashMapForDisplayWeb(serverUrl);
                hashMapsArray.add(hashMap);
            }
            result = mGson.toJson(hashMapsArray);
        }

        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * Turns keep-alive off before stopping WebServerService, so the service is not brought back on
     * its own; the reply is built before the server actually shuts down.
     */
    private String handleStopServerCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        // This order matters: keep-alive has to be false by the time the service stops.
        SettingsManager.getInstance(context).setEnableKeepAlive(false);
        Intent intent = new Intent(context, WebServerService.class);
        context.stopService(intent);
        Map<String, String> params = session.getParms();
        params.put("status", "ok");
        return mGson.toJson(params);
    }

    /**
     * Asks the platform to start AlexaService and replies "ok" at once; the reply does not confirm
     * the service is running.
     */
    private String handleStartAlexaCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        Intent intent = new Intent(context, AlexaService.class);
        context.startService(intent);
        Map<String, String> params = session.getParms();
        params.put("status", "ok");
        return mGson.toJson(params);
    }

    /**
     * Stop then start on the same intent restarts AlexaService without changing the Alexa
     * keep-alive setting.
     */
    private String handleRestartAlexaCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        Intent intent = new Intent(context, AlexaService.class);
        context.stopService(intent);
        context.startService(intent);
        Map<String, String> params = session.getParms();
        params.put("status", "ok");
        return mGson.toJson(params);
    }

    /**
     * Turns the Alexa keep-alive off first so that AlexaService stays stopped.
     */
    private String handleStopAlexaCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        SettingsManager.getInstance(context).setEnableAlexaKeepAlive(false);
        Intent intent = new Intent(context, AlexaService.class);
        context.stopService(intent);
        Map<String, String> params = session.getParms();
        params.put("status", "ok");
        return mGson.toJson(params);
    }

    /**
     * Deletes exactly one item, checked in this order: codeId, deviceMac, alexaDeviceId, macroId.
     * Only the first parameter present is used. The reply is the deleted object serialized whole.
     * With none of them, nothing is deleted and the code list is returned.
     */
    private String handleDeleteCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        Map<String, String> params = session.getParms();
        String result = null;

        if (session.getParms().get("codeId") != null) {
            String codeId = session.getParms().get("codeId");
            codeId = codeId.trim();
            CodeInfo codeInfo = DataManager.getInstance().getCodeInfoWithId(codeId);
            if (codeInfo == null) {
                params.put("msg", "Unable to find code with codeId " + codeId);
                result = mGson.toJson(params);
            } else {
                DataManager.getInstance().removeCodeInfo(codeInfo);
                result = mGson.toJson(codeInfo);
            }
        } else if (session.getParms().get("deviceMac") != null) {
            String deviceMac = session.getParms().get("deviceMac");
            // The MAC is normalized here but not checked for blankness; an empty deviceMac simply
            // finds no device.
            deviceMac = normalizedMac(deviceMac);
            DeviceInfo deviceInfo = DataManager.getInstance().getDeviceInfoWithMac(deviceMac);
            if (deviceInfo == null) {
                params.put("msg", "Unable to find device with MAC Address " + deviceMac);
                result = mGson.toJson(params);
            } else {
                DataManager.getInstance().removeDeviceInfo(deviceInfo);
                result = mGson.toJson(deviceInfo);
            }
        } else if (session.getParms().get("alexaDeviceId") != null) {
            String alexaDeviceId = session.getParms().get("alexaDeviceId");
            alexaDeviceId = alexaDeviceId.trim();
            AlexaDevice alexaDevice = DataManager.getInstance().getAlexaDeviceByUUID(alexaDeviceId);
            if (alexaDevice == null) {
                params.put("msg", "Unable to find Alexa device with alexaDeviceId " + alexaDeviceId);
                result = mGson.toJson(params);
            } else {
                DataManager.getInstance().removeAlexaDevice(alexaDevice);
                result = mGson.toJson(alexaDevice);
            }
        } else if (session.getParms().get("macroId") != null) {
            String macroId = session.getParms().get("macroId");
            macroId = macroId.trim();
            Macro macro = DataManager.getInstance().getMacroByUUID(macroId);
            if (macro == null) {
                params.put("msg", "Unable to find macro with macroId " + macroId);
                result = mGson.toJson(params);
            } else {
                DataManager.getInstance().removeMacro(macro);
                result = mGson.toJson(macro);
            }
        } else {
            // Reached when no identifying parameter is given; the reply is the raw CodeInfo list,
            // not the display maps used by /codes.
            ArrayList<CodeInfo> array = DataManager.getInstance().getCodeInfoArrayList();
            result = mGson.toJson(array);
        }

        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * Renames a code (codeId) or a device (deviceMac); codeId wins when both are given. The new
     * name is taken from the first non-blank of name, newName, value, newValue.
     */
    private String handleRenameCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        Map<String, String> params = session.getParms();
        String result = null;
        // Trace: name="" and newName="TV" give "TV", because a blank name falls through to the
        // next key; the chosen value is stored untrimmed.
        String newName = params.get("name");
        if (newName == null || newName.trim().length() <= 0) {
            newName = params.get("newName");
        }
        if (newName == null || newName.trim().length() <= 0) {
            newName = params.get("value");
        }
        if (newName == null || newName.trim().length() <= 0) {
            newName = params.get("newValue");
        }
        // Only when all four keys are missing or blank does the request fail with "Missing name
        // parameter".
        if (newName == null || newName.trim().length() <= 0) {
            params.put("msg", "Missing name parameter");
            result = mGson.toJson(params);
        } else {
            if (session.getParms().get("codeId") != null) {
                String codeId = session.getParms().get("codeId");
                codeId = codeId.trim();
                CodeInfo codeInfo = DataManager.getInstance().getCodeInfoWithId(codeId);
                if (codeInfo == null) {
                    params.put("msg", "Unable to find code with codeId " + codeId);
                    result = mGson.toJson(params);
                } else {
                    // renamed is set to true together with the new name, and addOrUpdateCodeInfo
                    // then saves the changed object.
                    codeInfo.name = newName;
                    codeInfo.renamed = true;
                    DataManager.getInstance().addOrUpdateCodeInfo(codeInfo);
                    result = mGson.toJson(codeInfo);
                }
            } else if (session.getParms().get("deviceMac") != null) {
                String deviceMac = session.getParms().get("deviceMac");
                deviceMac = normalizedMac(deviceMac);
                DeviceInfo deviceInfo = DataManager.getInstance().getDeviceInfoWithMac(deviceMac);
                if (deviceInfo == null) {
                    params.put("msg", "Unable to find device with MAC Address " + deviceMac);
                    result = mGson.toJson(params);
                } else {
                    deviceInfo.name = newName;
                    deviceInfo.renamed = true;
                    DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
                    result = mGson.toJson(deviceInfo);
                }
            } else {
                // With a name but no codeId or deviceMac, nothing is renamed and the code list is
                // returned.
                ArrayList<CodeInfo> array = DataManager.getInstance().getCodeInfoArrayList();
                result = mGson.toJson(array);
            }
        }

        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * Reports why TaskerIntent cannot be used, lists the saved tasks, or runs one task given by
     * name. When Tasker is missing the reply carries the store link. A non-null testStatusString
     * means integration is not ready, and that text becomes msg. Only a null status allows listing
     * or running.
     */
    private String handleTaskerCommand(final IHTTPSession session) {
        Context context = PluginApplication.getAppContext();
        Map<String, String> params = session.getParms();
        String result = null;

        boolean isTaskerInstalled = TaskerIntent.taskerInstalled(context);
        if (!isTaskerInstalled) {
            params.put("msg", "Tasker app is not installed");
            params.put("tasker_url", "https://play.google.com/store/apps/details?id=net.dinglisch.android.taskerm");
            result = mGson.toJson(params);
        } else {
            // The Status value is read only to spot NoPermission, which adds an extra
            // install-order note to the reply.
            TaskerIntent.Status taskerIntegrationStatus = TaskerIntent.testStatus(context);
            String taskerIntegrationStatusString = TaskerIntent.testStatusString(context);
            boolean taskerPermissionError = false;
            if (taskerIntegrationStatus != null && taskerIntegrationStatus.equals(TaskerIntent.Status.NoPermission)) {
                taskerPermissionError = true;
            }

            if (taskerIntegrationStatusString != null) {
                params.put("msg", taskerIntegrationStatusString);
                if (taskerPermissionError) {
                    params.put("note", context.getString(R.string.tasker_app_install_after_rm_plugin_instruction));
                }
                result = mGson.toJson(params);
            } else {
                // A missing or blank name lists the saved tasks instead of running one.
                String taskName = params.get("name");
                if (taskName == null || taskName.trim().length() <= 0) {
                    // No taskId provided, just send back all saved tasks
                    String serverUrl = getServerUrlOrRequestUrl(context, session);
                    ArrayList<TaskerTask> array = DataManager.getInstance().getTaskerTaskArrayList();
                    ArrayList<Object> hashMapsArray = new ArrayList<Object>();
                    for (TaskerTask model : array) {
                        HashMap<String, Object> hashMap = model.cleanHashMapForDisplayWeb(serverUrl);
                        hashMapsArray.add(hashMap);
                    }
                    result = mGson.toJson(hashMapsArray);
                } else {
                    params.put("task_name", taskName);

                    // The name parameter is used as the lookup key for getTaskerTaskByUUID and
                    // then as the task to broadcast.
                    TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(taskName);
                    if (taskerTask == null) {
                        params.put("msg", "Unable to find Tasker task with name: " + taskName);
                        result = mGson.toJson(params);
                    } else {
                        // The boolean result is not checked: "ok" means the task was found and the
                        // broadcast was attempted, not that the task ran.
                        executeTaskerTask(taskName);
                        params.put("status", "ok");
                        result = mGson.toJson(params);
                    }
                }
            }
        }

        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    /**
     * Returns false without sending anything when TaskerIntent reports a problem; otherwise it
     * broadcasts the task intent and returns true.
     */
    private boolean executeTaskerTask(final String taskerTaskUUID) {
        Context context = PluginApplication.getAppContext();
        boolean executed = false;

        // Integration is checked again here even though handleTaskerCommand has just checked it,
        // so the method also holds up on its own.
        String statusString = TaskerIntent.testStatusString(context);
        if (statusString != null) {
            executed = false;
        } else {
            TaskerIntent intent = new TaskerIntent(taskerTaskUUID);
            // The %requester local variable tells the Tasker task who started it.
            intent.addLocalVariable("%requester", "RM Plugin");

            context.sendBroadcast(intent);
            executed = true;
        }

        return executed;
    }

    /** The MAC in lower case, with colons put in when it came as 12 hex digits. */
    private static String normalizedMac(String mac) {
        // Trace: " AABBCCDDEEFF " becomes "aabbccddeeff" (12 characters, no colon), is split into
        // two-character pieces and joined to "aa:bb:cc:dd:ee:ff". "AA-BB-CC-DD-EE-FF" has 17
        // characters and is only lower-cased.
        mac = mac.trim().toLowerCase();
        if (!mac.contains(":") && mac.length() == 12) {
            mac = TextUtils.join(":", StringUtils.splitByNumber(mac, 2));
        }
        return mac;
    }

    /**
     * Returns the stored DeviceInfo for the deviceMac parameter, or null with msg set in the
     * shared params map. Callers set status "failed" beforehand so they can return params as they
     * are. Body fields are merged into the query parameters first, so a POST form works like a
     * query string.
     */
    private DeviceInfo prepareDeviceInfo(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Map<String, String> bodyParams = new HashMap<String, String>();
        try {
            // parseBody throws for requests without a usable body; that is ignored and the query
            // parameters alone are used.
            session.parseBody(bodyParams);
            for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                // A body field overwrites a query parameter of the same name.
                params.put(key, value);
            }
        } catch (Exception e) {
            // Nothing - we don't mind, not everything can pass body params
        }

        DeviceInfo deviceInfo = null;
        String mac = params.get("deviceMac");
        if (mac == null || mac.trim().length() <= 0) {
            params.put("msg", "Missing deviceMac parameter");
        } else {
            // Normalization lets clients send the MAC with or without colons and in any case.
            mac = normalizedMac(mac);
            deviceInfo = DataManager.getInstance().getDeviceInfoWithMac(mac);
            if (deviceInfo == null) {
                params.put("msg", "Device " + mac + " does not exist");
            }
        }

        return deviceInfo;
    }

    /**
     * Sends one stored or on/off code to a device. On/off devices build a CodeInfo from on, off or
     * codeId flags. Other devices need codeId or codeName of a stored code. An optional repeat
     * count is then applied, and send fills status and msg from the result.
     */
    private String handleSendCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        CodeInfo codeInfo = null;
        Context context = PluginApplication.getAppContext();
        // Status starts as "failed" so that every early return below reports failure; only send
        // sets it to "ok".
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }

        if (deviceInfo.checkOnOffDevice()) {
            String on = params.get("on");
            String off = params.get("off");
            String codeId = params.get("codeId");
            // At least one flag must be present, but an unrecognized value is allowed through and
            // simply means off.
            if (on == null && off == null && codeId == null) {
                params.put("msg", "Please provide one of these parameters: on=true/false OR off=true/false OR codeId=0/1");
                return mGson.toJson(params);
            }

            // Trace: on=true, on=on, off=false or codeId=1 each give isOn true; off=true, on=no or
            // codeId=0 leave it false.
            boolean isOn = false;
            if (on != null && on.trim().equalsIgnoreCase("true")) {
                isOn = true;
            }
            if (on != null && on.trim().equalsIgnoreCase("on")) {
                isOn = true;
            }
            if (off != null && off.trim().equalsIgnoreCase("false")) {
                isOn = true;
            }
            if (codeId != null && codeId.trim().equalsIgnoreCase("1")) {
                isOn = true;
            }

            codeInfo = new CodeInfo(isOn);
        } else {
            String codeId = params.get("codeId");
            String codeName = params.get("codeName");

            // Passes when either codeId or codeName is non-blank.
            boolean valid = false;
            if (codeId == null || codeId.trim().length() <= 0) {
                if (codeName == null || codeName.trim().length() <= 0) {
                    valid = false;
                } else {
                    valid = true;
                }
            } else {
                valid = true;
            }

            if (!valid) {
                params.put("msg", "Missing codeId or codeName parameter");
                return mGson.toJson(params);
            } else {
                // The codeId lookup uses the untrimmed value, unlike the /codes endpoint, which
                // trims it first.
                if (codeId != null && codeId.trim().length() > 0) {
                    codeInfo = DataManager.getInstance().getCodeInfoWithId(codeId);
                    if (codeInfo == null) {
                        params.put("msg", "codeId " + codeId + " does not exist");
                    }
                }
                // When both are given the name lookup runs last and its result wins, including a
                // null that turns the request into an error.
                if (codeName != null && codeName.trim().length() > 0) {
                    codeInfo = DataManager.getInstance().getCodeInfoWithName(codeName);
                    if (codeInfo == null) {
                        params.put("msg", "codeName " + codeName + " does not exist");
                    }
                }
                if (codeInfo == null) {
                    return mGson.toJson(params);
                }
            }
        }

        // Check if it's a repeat call
        String repeatRaw = params.get("repeat");
        // Trace: repeat=3 sets codeInfo.repeat to 3; "0" or "-2" are ignored; "abc" throws
        // NumberFormatException, which is swallowed so the code's own repeat value stays.
        if (repeatRaw != null && repeatRaw.trim().length() > 0) {
            try {
                // For stored codes this changes the CodeInfo object returned by DataManager before
                // sending.
                int repeat = Integer.parseInt(repeatRaw);
                if (repeat > 0) {
                    codeInfo.repeat = repeat;
                }
            } catch (Exception e) {
                // Nothing - will just use original info for code send
            }
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        Logger.d("CodeInfo: " + codeInfo.id);
        // The result is not used here, because send has already written status and msg into
        // params.
        send(context, deviceInfo, codeInfo, params);

        return mGson.toJson(params);
    }

    /**
     * Sends a raw code string without storing it. The string must start with "2600" (used as is)
     * or "0000" (converted by CodeFormatUtils); anything else ends up empty and is rejected. The
     * reply includes the final code and its analysis.
     */
    private String handleSendCodeStringCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        // Checked before codeString, so a device that cannot send codes is rejected even when the
        // string is valid.
        if (!deviceInfo.checkCanSendCodeDevice()) {
            params.put("msg", "Device " + deviceInfo.name + " does not support this command");
            return mGson.toJson(params);
        }

        String codeString = params.get("codeString");
        boolean valid = false;
        if (codeString != null && codeString.trim().length() > 0) {
            valid = true;
        }
        if (!valid) {
            params.put("msg", "Invalid codeString parameter");
            return mGson.toJson(params);
        }
        codeString = codeString.trim();

        String broadlinkCodeString = "";

        // Both prefix checks run; a string cannot start with both, so at most one of them applies.
        if (codeString.startsWith("2600")) {
            broadlinkCodeString = codeString;
        }
        if (codeString.startsWith("0000")) {
            broadlinkCodeString = CodeFormatUtils.convertCodePronto2Broadlink(codeString);
        }

        // Requires at least 10 characters and the "2600" prefix, which also catches a conversion
        // that did not produce such a string.
        if (broadlinkCodeString != null && broadlinkCodeString.length() >= 10 && broadlinkCodeString.startsWith("2600")) {
            // Anything after the last "0d05" is cut off, keeping the marker itself: if it is found
            // at index 20, the first 24 characters remain. A match at index 7 or lower leaves the
            // string unchanged.
            int lastIndexOf = broadlinkCodeString.lastIndexOf("0d05");
            if (lastIndexOf > 7) {
                broadlinkCodeString = broadlinkCodeString.substring(0, lastIndexOf + 4);
            }

            // The CodeInfo is built only for this send and is never passed to DataManager.
            CodeInfo codeInfo = new CodeInfo("test pronto code", broadlinkCodeString, deviceInfo.mac);
            params.put("code", broadlinkCodeString);
            // Code and analysis are added before sending, so they are in the reply whether or not
            // the send succeeds.
            params.put("analysis", codeInfo.analyzedInfoString());

            // Check if it's a repeat call
            String repeatRaw = params.get("repeat");
            if (repeatRaw != null && repeatRaw.trim().length() > 0) {
                try {
                    int repeat = Integer.parseInt(repeatRaw);
                    if (repeat > 0) {
                        codeInfo.repeat = repeat;
                    }
                } catch (Exception e) {
                    // Nothing - will just use original info for code send
                }
            }

            Logger.d("DeviceInfo: " + deviceInfo.mac);
            Logger.d("CodeInfo: " + codeInfo.id);
            send(context, deviceInfo, codeInfo, params);

        } else {
            // Reached for an unknown prefix, a too-short string, or a conversion that did not give
            // a "2600" string; status stays "failed".
            params.put("msg", "Invalid code string");
        }

        return mGson.toJson(params);
    }

    /**
     * Starts MacroService for a stored macro; "ok" means the start was requested, not that the
     * macro finished.
     */
    private String handleExecuteCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        String macroId = params.get("macroId");
        if (macroId == null || macroId.trim().length() <= 0) {
            params.put("msg", "Missing macroId");
            return mGson.toJson(params);
        } else {
            // The macro is only looked up to check that it exists; MacroService receives the id,
            // not the object.
            Macro macro = DataManager.getInstance().getMacroByUUID(macroId);
            if (macro == null) {
                params.put("msg", "Macro not found");
                return mGson.toJson(params);
            } else {
                // The extras name the macro and the class that started it, the simple name of this
                // server class.
                Intent intent = new Intent(context, MacroService.class);
                intent.putExtra("MacroServiceUUID", macroId);
                intent.putExtra("MacroServiceExecutedBy", this.getClass().getSimpleName());
                context.startService(intent);
                params.put("status", "ok");
            }
        }

        return mGson.toJson(params);
    }

    /**
     * Puts a code-capable device into learning mode; the reply's learnt_code_url tells the client
     * to fetch the learnt code from /get_code.
     */
    private String handleStudyCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        // Devices that cannot send codes are rejected before prepareBroadlinkAPI runs, so no SDK
        // setup happens for them.
        boolean canSendCode = deviceInfo.checkCanSendCodeDevice();
        if (!canSendCode) {
            params.put("msg", "Device " + deviceInfo.mac + " does not support this command");
            return mGson.toJson(params);
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        // study writes status, msg and the follow-up URL into params, so the return value can be
        // ignored here.
        study(context, session, deviceInfo, params);

        return mGson.toJson(params);
    }

    /**
     * Fetches the code the device last learnt and saves it under the required name parameter; call
     * it after /study and after a remote button has been pressed.
     */
    private String handleGetCodeCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        boolean canSendCode = deviceInfo.checkCanSendCodeDevice();
        if (!canSendCode) {
            params.put("msg", "Device " + deviceInfo.mac + " does not support this command");
            return mGson.toJson(params);
        }

        // The name becomes the stored code's name, so it is checked before the device is
        // contacted.
        String codeName = params.get("name");
        if (codeName == null || codeName.trim().length() <= 0) {
            params.put("msg", "Missing name parameter");
            return mGson.toJson(params);
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        Logger.d("Code Name: " + codeName);
        // Null means failure with msg already set in params; otherwise the map holds the raw code
        // and the saved CodeInfo.
        HashMap<String, Object> newParams = get_code(context, deviceInfo, codeName, params);

        if (newParams == null) {
            return mGson.toJson(params);
        } else {
            return mGson.toJson(newParams);
        }
    }

    /**
     * Reads the device's temperature in both scales; on/off devices are turned away first with a
     * message saying they have no sensor.
     */
    private String handleTemperatureCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        if (deviceInfo.checkOnOffDevice()) {
            params.put("msg", "Device " + deviceInfo.name + " does not have temperature sensor");
            return mGson.toJson(params);
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        // A null result means prepareBroadlinkAPI or the reading failed, and params carries the
        // reason.
        HashMap<String, Object> newParams = temperature(context, deviceInfo, params);

        if (newParams == null) {
            return mGson.toJson(params);
        } else {
            return mGson.toJson(newParams);
        }
    }

    /**
     * Reads a device's on/off state; no device type is checked here, so any stored device is
     * tried.
     */
    private String handleStatusCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        // Returns on_off_status as the integer from getStatus, or null when that is -1.
        HashMap<String, Object> newParams = status(context, deviceInfo, params);

        if (newParams == null) {
            return mGson.toJson(params);
        } else {
            return mGson.toJson(newParams);
        }
    }

    /**
     * Reads the status object of the device type this endpoint accepts and flattens it into the
     * JSON reply.
     */
    private String handleA1StatusCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        // The typecode check happens before prepareBroadlinkAPI, so a wrong device type is
        // rejected without setting up the SDK.
        if (deviceInfo.typecode != 0x2714) {
            params.put("msg", "Device " + deviceInfo.mac + " is not a A1 device");
            return mGson.toJson(params);
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        // Null also comes back when the prepared API is not a BroadlinkAPINew; params then keeps
        // status "failed".
        HashMap<String, Object> newParams = a1_status(context, deviceInfo, params);

        if (newParams == null) {
            return mGson.toJson(params);
        } else {
            return mGson.toJson(newParams);
        }
    }

    /**
     * Same flow as the A1 handler, for the device type this endpoint accepts, returning its
     * flattened status object.
     */
    private String handleS1StatusCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        if (deviceInfo.typecode != 0x2722) {
            params.put("msg", "Device " + deviceInfo.mac + " is not a S1 device");
            return mGson.toJson(params);
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        HashMap<String, Object> newParams = s1_status(context, deviceInfo, params);

        if (newParams == null) {
            return mGson.toJson(params);
        } else {
            return mGson.toJson(newParams);
        }
    }

    /**
     * Sends the cancel call to a device that passes the same typecode check as /s1_status.
     */
    private String handleS1CancelCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        if (deviceInfo.typecode != 0x2722) {
            params.put("msg", "Device " + deviceInfo.mac + " is not a S1 device");
            return mGson.toJson(params);
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        // On success the reply is the request parameters with status "ok"; on failure msg holds
        // the error text from S1CCancel.
        HashMap<String, Object> newParams = s1_cancel(context, deviceInfo, params);

        if (newParams == null) {
            return mGson.toJson(params);
        } else {
            return mGson.toJson(newParams);
        }
    }

    /**
     * Returns the flattened status of a device whose typecode matches either accepted value.
     */
    private String handleMP1StatusCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        if (deviceInfo.typecode != 0xFFB5 && deviceInfo.typecode != 0x4EB5) {
            params.put("msg", "Device " + deviceInfo.mac + " is not a MP1 device");
            return mGson.toJson(params);
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        HashMap<String, Object> newParams = mp1_status(context, deviceInfo, params);

        if (newParams == null) {
            return mGson.toJson(params);
        } else {
            return mGson.toJson(newParams);
        }
    }

    /**
     * Switches the outlets given as s1 to s4 and replies with the fresh status read afterwards;
     * outlets left out stay as they are.
     */
    private String handleMP1ControlCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        if (deviceInfo.typecode != 0xFFB5 && deviceInfo.typecode != 0x4EB5) {
            params.put("msg", "Device " + deviceInfo.mac + " is not a MP1 device");
            return mGson.toJson(params);
        }

        // Boxed Booleans are used so null can mean "not given", as opposed to false meaning switch
        // off.
        Boolean s1 = null;
        Boolean s2 = null;
        Boolean s3 = null;
        Boolean s4 = null;
        if (params.get("s1") != null) {
            // Trace: s1=1 or s1=ON give true; s1=0, s1=off or s1=yes give false; a missing s1
            // stays null.
            s1 = (params.get("s1").equalsIgnoreCase("1")) || (params.get("s1").equalsIgnoreCase("on"));
        }
        if (params.get("s2") != null) {
            s2 = (params.get("s2").equalsIgnoreCase("1")) || (params.get("s2").equalsIgnoreCase("on"));
        }
        if (params.get("s3") != null) {
            s3 = (params.get("s3").equalsIgnoreCase("1")) || (params.get("s3").equalsIgnoreCase("on"));
        }
        if (params.get("s4") != null) {
            s4 = (params.get("s4").equalsIgnoreCase("1")) || (params.get("s4").equalsIgnoreCase("on"));
        }
        // mp1_control later accepts this CodeInfo only if checkMP1Code passes.
        CodeInfo codeInfo = new CodeInfo(s1, s2, s3, s4);

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        // On success mp1_control returns the result of mp1_status, so the reply shows the outlet
        // states after the change.
        HashMap<String, Object> newParams = mp1_control(context, deviceInfo, codeInfo, params);

        if (newParams == null) {
            return mGson.toJson(params);
        } else {
            return mGson.toJson(newParams);
        }
    }

    /**
     * Returns the status map the device itself reports, merged with the request parameters.
     */
    private String handleControsStatusCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        if (deviceInfo.typecode != 0x2733) {
            params.put("msg", "Device " + deviceInfo.mac + " is not a Contros device");
            return mGson.toJson(params);
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        HashMap<String, Object> newParams = contros_status(context, deviceInfo, params);

        if (newParams == null) {
            return mGson.toJson(params);
        } else {
            return mGson.toJson(newParams);
        }
    }

    /**
     * Switches the night light, then reads the status again so the reply reflects the new state.
     */
    private String handleControsLightCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        if (deviceInfo.typecode != 0x2733) {
            params.put("msg", "Device " + deviceInfo.mac + " is not a Contros device");
            return mGson.toJson(params);
        }

        String on = params.get("on");
        String off = params.get("off");
        String codeId = params.get("codeId");
        if (on == null && off == null && codeId == null) {
            params.put("msg", "Please provide one of these parameters: on=true/false OR off=true/false OR codeId=0/1");
            return mGson.toJson(params);
        }

        // The rules differ from /send: on=true, off=false, or any codeId other than "0" mean on,
        // so codeId=2 switches on while on=on does not.
        boolean isOn = false;
        if (on != null && on.trim().equalsIgnoreCase("true")) {
            isOn = true;
        }
        if (off != null && off.trim().equalsIgnoreCase("false")) {
            isOn = true;
        }
        if (codeId != null && !codeId.trim().equalsIgnoreCase("0")) {
            isOn = true;
        }

        Logger.d("DeviceInfo: " + deviceInfo.mac);
        // A null here means the light call failed and params holds msg and raw; the status is read
        // only after a success.
        HashMap<String, Object> newParams = contros_light(context, deviceInfo, isOn, params);
        if (newParams == null) {
            return mGson.toJson(params);
        }
        // This second call runs prepareBroadlinkAPI again, adding another round of SDK setup for
        // the same device.
        newParams = contros_status(context, deviceInfo, params);
        if (newParams == null) {
            return mGson.toJson(params);
        } else {
            return mGson.toJson(newParams);
        }
    }

    /**
     * Returns current_power and 24hour_power in one reply; it serves both the /current_power and
     * /24h_power URIs.
     */
    private String handleCurrentPowerCommand(final IHTTPSession session) {
        Map<String, String> params = session.getParms();
        Context context = PluginApplication.getAppContext();
        params.put("status", "failed");

        DeviceInfo deviceInfo = prepareDeviceInfo(session);
        if (deviceInfo == null) {
            return mGson.toJson(params);
        }
        // Devices without power readings are rejected before any SDK work starts.
        if (!deviceInfo.checkSp2PowerReadingDevice()) {
            params.put("msg", "Device " + deviceInfo.name + " does not support this command");
            return mGson.toJson(params);
        }

        // Called directly here rather than through a static helper, so the trial check and SDK
        // setup happen inline.
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        if (broadlinkAPI == null) {
            return mGson.toJson(params);
        }
        // A null result means the device did not answer with readings.
        JsonObject readings = broadlinkAPI.getCurrentPowerCombo(deviceInfo);
        if (readings == null) {
            params.put("msg", "Failed to get energy reading from " + deviceInfo.name);
            return mGson.toJson(params);
        }

        // Request parameters are copied first so the reading keys and status added below take
        // precedence.
        HashMap<String, Object> newParams = new HashMap<String, Object>();
        newParams.putAll(params);
        try {
            // JsonObject.get returns null for a missing key, so an absent reading is stored as
            // null rather than throwing.
            newParams.put("current_power", readings.get("current_power"));
            newParams.put("24hour_power", readings.get("24hour_power"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        newParams.put("status", "ok");

        return mGson.toJson(newParams);
    }

    /**
     * Reads a text asset line by line with the platform default charset and ends every line with
     * "\n", so even a file without a final newline gets one. Returns null on any error.
     */
    private static String readTextFileFromAsset(AssetManager assetManager, String pathFile) {
        String str = null;
        InputStream is = null;
        BufferedReader reader = null;
        StringBuilder buf = null;
        try {
            is = assetManager.open(pathFile);
            reader = new BufferedReader(new InputStreamReader(is));
            buf = new StringBuilder();
            str = reader.readLine();
            while (str != null) {
                // Line endings are normalized to "\n" whatever the asset used.
                buf.append(str).append("\n");
                str = reader.readLine();
            }
            reader.close();
            is.close();
            return buf.toString();
        } catch (FileNotFoundException e) {
            Logger.d("readTextFileFromAsset() File not found: " + e.getMessage());
        } catch (Exception e) {
            Logger.d("readTextFileFromAsset() Error: " + e.getMessage());
        }

        // Reached only after an exception; handleHtmlFiles treats null the same as an empty
        // template.
        return null;
    }

    /**
     * Loads an HTML template from assets and replaces its placeholder tokens with the version,
     * server URL, JSON lists, example MACs and code/device table rows. An empty or unreadable
     * template gives an error text, not a page. The list handlers it calls read the page's own
     * query parameters, so for example ?codeId=x narrows CODES_JSON to that one code.
     */
    private String handleHtmlFiles(final IHTTPSession session, final String filename) {
        Context context = PluginApplication.getAppContext();
        String htmlTemplate = "";
        String result = "";

        try {
            // readTextFileFromAsset catches its own exceptions and returns null, which the
            // blankness check below handles.
            htmlTemplate = readTextFileFromAsset(context.getAssets(), filename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (htmlTemplate == null || htmlTemplate.trim().length() <= 0) {
            result = "Error: Failed to load HTML template. Please email support@vendor.example about this error";
        } else {
            String versionNumber = "2.3.2";
            String versionCode = String.valueOf(232);

            String firstMAC = "aa:bb:cc:dd:ee:ff";
            // Each example MAC starts as a placeholder and is replaced by the first matching
            // stored device when one exists.
            DeviceInfo firstDevice = DataManager.getInstance().getFirstNoneOnOffDevices();
            if (firstDevice != null && firstDevice.mac != null) {
                firstMAC = firstDevice.mac;
            }
            // Trace: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff", the colon-free form that
            // normalizedMac also accepts.
            String firstMAC2 = firstMAC.replace(":", "");

            String macOnOff = "aa:bb:cc:dd:ee:ff";
            firstDevice = DataManager.getInstance().getFirstOnOffDevices();
            if (firstDevice != null && firstDevice.mac != null) {
                macOnOff = firstDevice.mac;
            }

            String macA1 = "aa:bb:cc:dd:ee:ff";
            firstDevice = DataManager.getInstance().getFirstA1Device();
            if (firstDevice != null && firstDevice.mac != null) {
                macA1 = firstDevice.mac;
            }

            String macS1 = "aa:bb:cc:dd:ee:ff";
            firstDevice = DataManager.getInstance().getFirstS1Device();
            if (firstDevice != null && firstDevice.mac != null) {
                macS1 = firstDevice.mac;
            }

            String firstCodeId = "123";
            CodeInfo firstCodeInfo = DataManager.getInstance().getFirstCodeInfo();
            if (firstCodeInfo != null && firstCodeInfo.id != null) {
                firstCodeId = firstCodeInfo.id;
            }

            String exampleQueries = "";

            String body = "";
            // Built from the same session, so the page's JSON matches what /devices, /codes,
            // /alexaDevices and /macros would return for those parameters.
            String devicesJson = handleDevicesListCommand(session);
            String codesJson = handleCodesListCommand(session);
            String alexaDevicesJson = handleAlexaDevicesListCommand(session);
            String macrosJson = handleMacrosListCommand(session);

            // Replaces the content marker with an empty body; the remaining tokens are filled in
            // below.
            String contentHtml = htmlTemplate.replace("THIS_IS_WHERE_THE_CONTENT_OF_THE_POST_WILL_BE_INJECTED_IN", body);

            // Prefers the device's own LAN address and port; the request's host is used only when
            // no local IP is found.
            String ipAddressWithPort = getServerUrl(context);
            if (ipAddressWithPort == null) {
                ipAddressWithPort = getServerUrlOrRequestUrl(context, session);
            }

            // For code list and device list
            String codeListHtml = "";
            String deviceListHtml = "";
            // Values written into cells and attributes go through htmlText, so names and ids
            // cannot break the markup; extraDebugString is inserted as it is.
            ArrayList<CodeInfo> codeInfoArrayList = DataManager.getInstance().getCodeInfoArrayList();
            if (codeInfoArrayList != null) {
                for (CodeInfo model : codeInfoArrayList) {
                    codeListHtml += "<tr>";
                    codeListHtml += "    <td>" + htmlText(model.id) + "</td>";
                    codeListHtml += "    <td>" + htmlText(model.toString()) + "</td>";
                    codeListHtml += "    <td>" + model.extraDebugString() + "</td>";
                    codeListHtml += "    <td>";
                    // The mac attribute is left as the MAC_ADDRESS token, which becomes the first
                    // device's MAC once the table rows are in the page and MAC_ADDRESS is
                    // replaced.
                    codeListHtml += "        <button class=\"btn btn-info rm_send_code\" mac=\"MAC_ADDRESS\" codeid=\"" + htmlText(model.id) + "\"><i class=\"fa fa-circle\"></i> Send</button>";
                    codeListHtml += "        <button class=\"btn btn-danger btn_delete_code\" codeid=\"" + htmlText(model.id) + "\"><i class=\"fa fa-close\"></i> Delete</button>";
                    codeListHtml += "    </td>";
                    codeListHtml += "</tr>";
                }
            }

            // The device table uses the same supported-device list as /devices, with the type and
            // numeric typecode shown together.
            ArrayList<DeviceInfo> deviceInfoArrayList = DataManager.getInstance().getSupportedDeviceArrayList(false);
            if (deviceInfoArrayList != null) {
                for (DeviceInfo model : deviceInfoArrayList) {
                    deviceListHtml += "<tr>";
                    deviceListHtml += "    <td>" + htmlText(model.mac) + "</td>";
                    deviceListHtml += "    <td>" + htmlText(model.name) + "</td>";
                    deviceListHtml += "    <td>" + htmlText(model.getType()) + " (" + model.typecode + ")" + "</td>";
                    deviceListHtml += "    <td>" + htmlText(model.lanaddr) + "</td>";
                    deviceListHtml += "    <td>";
                    deviceListHtml += "        <button class=\"btn btn-danger btn_delete_device\" mac=\"" + htmlText(model.mac) + "\"><i class=\"fa fa-close\"></i> Delete</button>";
                    deviceListHtml += "    </td>";
                    deviceListHtml += "</tr>";
                }
            }
            // The tables must go in before MAC_ADDRESS is replaced, or their Send buttons would
            // keep the raw token.
            contentHtml = contentHtml.replace("CODE_LIST_HTML", codeListHtml);
            contentHtml = contentHtml.replace("DEVICE_LIST_HTML", deviceListHtml);

            contentHtml = contentHtml.replace("VERSION_NUMBER", versionNumber);
            contentHtml = contentHtml.replace("VERSION_CODE", versionCode);
            contentHtml = contentHtml.replace("IP_ADDRESS_WITH_PORT", ipAddressWithPort);
            // Order matters because replace works on substrings: ALEXA_DEVICES_JSON has to go
            // before DEVICES_JSON, which it contains.
            contentHtml = contentHtml.replace("ALEXA_DEVICES_JSON", alexaDevicesJson);
            contentHtml = contentHtml.replace("DEVICES_JSON", devicesJson);
            contentHtml = contentHtml.replace("CODES_JSON", codesJson);
            contentHtml = contentHtml.replace("MACROS_JSON", macrosJson);
            contentHtml = contentHtml.replace("EXAMPLE_SEND_QUERIES", exampleQueries);
            // The longer MAC tokens are replaced first because MAC_ADDRESS is a prefix of each;
            // replacing it first would leave "aa:bb:cc:dd:ee:ff_A1" and the like.
            contentHtml = contentHtml.replace("MAC_ADDRESS_A1", macA1);
            contentHtml = contentHtml.replace("MAC_ADDRESS_S1", macS1);
            contentHtml = contentHtml.replace("MAC_ADDRESS_ONOFF", macOnOff);
            contentHtml = contentHtml.replace("MAC_ADDRESS_2", firstMAC2);
            contentHtml = contentHtml.replace("MAC_ADDRESS", firstMAC);
            contentHtml = contentHtml.replace("FIRST_CODE_ID", firstCodeId);

            contentHtml = contentHtml.replace("tel://", "tel:");
            contentHtml = contentHtml.replace("mailto://", "mailto:");

            result = contentHtml;
            return result;
        }

        return result;
    }

    /**
     * String.valueOf turns null into "null" before HTML encoding, so a missing field shows as that
     * text and never throws.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Serves any other URI as an asset file, streamed with a content type chosen from its
     * extension; an unknown extension is sent as text/plain.
     */
    private Response handleFileCommand(final IHTTPSession session) {
        // The leading "/" is removed because asset paths are relative, so "/css/a.css" opens
        // "css/a.css".
        String path = session.getUri().substring(1);
        String mime = "text/plain";

        // endsWith(".woff") does not match "x.woff2", so the order of these checks does not change
        // the result.
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            mime = "image/jpeg";
        } else if (path.endsWith(".png")) {
            mime = "image/png";
        } else if (path.endsWith(".ico")) {
            mime = "image/x-icon";
        } else if (path.endsWith(".css")) {
            mime = "text/css";
        } else if (path.endsWith(".js")) {
            mime = "application/javascript";
        } else if (path.endsWith(".json")) {
            mime = "application/json";
        } else if (path.endsWith(".xml")) {
            mime = "application/xml";
        } else if (path.endsWith(".ttf")) {
            mime = "application/x-font-ttf";
        } else if (path.endsWith(".otf")) {
            mime = "application/x-font-otf";
        } else if (path.endsWith(".woff")) {
            mime = "application/font-woff";
        } else if (path.endsWith(".woff2")) {
            mime = "application/font-woff2";
        } else if (path.endsWith(".eot")) {
            mime = "application/vnd.ms-fontobject";
        } else if (path.endsWith(".svg")) {
            mime = "image/svg+xml";
        } else if (path.endsWith(".html")) {
            mime = MIME_HTML;
        } else {
            mime = "text/plain";
        }

        Response response = null;
        try {
            Context context = PluginApplication.getAppContext();
            // The stream goes to newChunkedResponse, which reads it while sending, so it is not
            // closed here.
            InputStream is = context.getAssets().open(path);
            response = newChunkedResponse(Status.OK, mime, is);
            response.addHeader("Access-Control-Allow-Origin", "*");
        } catch (FileNotFoundException e) {
            String statusString = "404 - File not found\n<br/><br/>\n" + e.getMessage();
            response = newFixedLengthResponse(Status.NOT_FOUND, mime, statusString);
        } catch (Exception e) {
            String statusString = "500 - Internal server error\n<br/><br/>\n" + e.getMessage();
            response = newFixedLengthResponse(Status.INTERNAL_ERROR, mime, statusString);
        }

        return response;
    }

    /**
     * Builds the base URL placed into display maps and links, preferring the Host header the
     * client used, so links work through whatever address reached the server. It falls back to the
     * request-url header and finally to getServerUrl.
     */
    private String getServerUrlOrRequestUrl(final Context context, final IHTTPSession session) {
        String serverUrl = getServerUrl(context);

        Map<String, String> headers = session.getHeaders();
        // Header names are lower case in NanoHTTPD, so "host" matches whatever case the client
        // sent.
        String hostString = headers.get("host");
        if (hostString != null && hostString.trim().length() > 0) {
            serverUrl = "http://" + hostString;
        } else {
            // Used only when there is no Host header; a malformed value is logged and the
            // getServerUrl result is kept.
            String requestUrl = headers.get("request url");
            if (requestUrl != null && requestUrl.trim().length() > 0) {
                URL url;
                try {
                    url = new URL(requestUrl);
                    String path = url.getFile().substring(0, url.getFile().lastIndexOf('/'));
                    serverUrl = url.getProtocol() + "://" + url.getHost() + path;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        return serverUrl;
    }

    /**
     * The context argument is not used; the address comes from NetworkUtils alone.
     */
    public String getServerIp(Context context) {
        return NetworkUtils.getLocalIpAddressByMultipleLogics();
    }

    /**
     * Returns null when no local IP can be found, which lets handleHtmlFiles fall back to the
     * request's host.
     */
    public String getServerUrl(Context context) {
        String serverIP = NetworkUtils.getLocalIpAddressByMultipleLogics();
        if (serverIP == null) {
            return null;
        } else {
            return ("http://" + serverIP + ":" + getListeningPort());
        }
    }

    /**
     * Returns a BroadlinkAPI that has been set up and that already manages the device, or null
     * with msg written into params. It stops first if the trial has expired. A device that fails
     * to register is retried after a probe, but only when it is a full-SDK or a new device. Every
     * device helper below calls this before talking to hardware.
     */
    public static BroadlinkAPI prepareBroadlinkAPI(final Context context, final DeviceInfo deviceInfo, Map<String, String> params) {
        // The trial is checked here as well as in serve, so the public static helpers are gated
        // even when called from elsewhere.
        boolean expired = SettingsManager.getInstance(context).isTrialExpired();
        if (expired) {
            String message = "Thanks for trying out " + context.getString(R.string.app_name) + ". It has now expired.";
            params.put("msg", message);
            return null;
        }

        BroadlinkAPI broadlinkAPI = null;
        // Both flags are read before the SDK is chosen, from the DeviceInfo as stored.
        boolean isNewDevice = deviceInfo.checkNewDevice();
        boolean isFullSDKDevice = deviceInfo.checkFullSDKDevice();

        broadlinkAPI = BroadlinkAPI.getSDKForDevice(context, deviceInfo);

        // A failed initialization stops the request at once; there is no retry here.
        boolean success = BaseBroadcastReceiver.initBroadlinkSDK(context, broadlinkAPI);
        if (!success) {
            params.put("msg", "Failed to initialize Broadlink SDK");
            return null;
        }

        // Registration failure is fatal only when the device is neither full-SDK nor new; those
        // two kinds get the probe retry below.
        boolean deviceAdded = BaseBroadcastReceiver.addManageDeviceInfo(context, broadlinkAPI, deviceInfo);
        if (!isFullSDKDevice && !deviceAdded && !isNewDevice) {
            params.put("msg", "Failed to manage device from Broadlink SDK");
            return null;
        } else if (!deviceAdded) {
            Logger.e("Failed to add device to SDK (isNewDevice == true), try probe list");
            // Every probed device is saved through addOrUpdateDeviceInfo, even those that do not
            // match, which also refreshes stored device data as a side effect.
            ArrayList<DeviceInfo> probeDeviceInfoArrayList = broadlinkAPI.getProbeList();
            if (probeDeviceInfoArrayList != null && probeDeviceInfoArrayList.size() > 0) {
                for (DeviceInfo tempDeviceInfo : probeDeviceInfoArrayList) {
                    DataManager.getInstance().addOrUpdateDeviceInfo(tempDeviceInfo);

                    // The match is by MAC ignoring case; the stored DeviceInfo takes the probed
                    // values before registration is retried.
                    if (tempDeviceInfo.mac != null && tempDeviceInfo.mac.equalsIgnoreCase(deviceInfo.mac)) {
                        Logger.e("Found device after probe, retry adding device to SDK");
                        deviceInfo.update(tempDeviceInfo);
                        deviceAdded = BaseBroadcastReceiver.addManageDeviceInfo(context, broadlinkAPI, deviceInfo);
                    }
                }
            }
        }

        // Still not registered after the probe, or the probe returned nothing: the "(2)" message
        // tells this failure apart from the first one.
        if (!deviceAdded) {
            params.put("msg", "Failed to manage device from Broadlink SDK (2)");
            return null;
        } else {
            return broadlinkAPI;
        }
    }

    /**
     * Sends codeInfo through sendCodeLocally and records the outcome in params; returns true only
     * when no error message came back.
     */
    public static boolean send(final Context context, final DeviceInfo deviceInfo, final CodeInfo codeInfo, Map<String, String> params) {
        boolean sent = false;
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        if (broadlinkAPI == null) {
            return false;
        }

        String successMessage = "Code " + codeInfo.toString() + " successfully sent";
        // sendCodeLocally reports success as a null error message, not as a boolean.
        String errorMessage = BaseBroadcastReceiver.sendCodeLocally(context, broadlinkAPI, deviceInfo, codeInfo, null);
        if (errorMessage != null) {
            params.put("msg", errorMessage);
        } else {
            params.put("status", "ok");
            params.put("msg", successMessage);
            sent = true;
        }

        return sent;
    }

    /**
     * Puts the device into learning mode and, on success, adds to params a ready /get_code URL
     * that uses the request's base URL.
     */
    public boolean study(final Context context, final IHTTPSession session, final DeviceInfo deviceInfo, Map<String, String> params) {
        boolean studied = false;
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        if (broadlinkAPI == null) {
            return false;
        }

        // A non-null return is an error; the SDK's text goes under "error" and a fixed message
        // under "msg".
        String errorMessage = broadlinkAPI.studyMode(deviceInfo);
        if (errorMessage != null) {
            params.put("msg", "Failed to put device into study mode");
            params.put("error", errorMessage);
        } else {
            String serverUrl = getServerUrlOrRequestUrl(context, session);
            // The link carries the placeholder name my_code_name, which the client replaces with
            // the name it wants stored.
            String learntCodeUrl = serverUrl + "/get_code?deviceMac=" + deviceInfo.mac + "&name=my_code_name";
            params.put("status", "ok");
            params.put("msg", "Successfully put " + deviceInfo.name + " into study mode");
            params.put("whats_next", "Press a IR/RF button on your remote and retrieve the code with 'learnt_code_url' in this API");
            params.put("learnt_code_url", learntCodeUrl);
            studied = true;
        }

        return studied;
    }

    /**
     * Reads the learnt code and stores it as a new CodeInfo under codeName, returning params plus
     * status, rawCode and the CodeInfo, or null on failure.
     */
    public static HashMap<String, Object> get_code(final Context context, final DeviceInfo deviceInfo, final String codeName, Map<String, String> params) {
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        HashMap<String, Object> newParams = null;
        if (broadlinkAPI == null) {
            return null;
        }

        // A null code string means nothing was learnt or the read failed, and nothing is stored.
        String codeString = broadlinkAPI.getStudiedCode(deviceInfo);
        if (codeString == null) {
            params.put("msg", "Failed to get studied code from " + deviceInfo.name);
        } else {
            // addOrUpdateCodeInfo is given a freshly built CodeInfo, and that same object is
            // returned under "code".
            CodeInfo codeInfo = new CodeInfo(codeName, codeString, deviceInfo.mac);
            DataManager.getInstance().addOrUpdateCodeInfo(codeInfo);

            newParams = new HashMap<String, Object>();
            // Params are copied first, so the status, rawCode and code keys below override any
            // request parameters with those names.
            newParams.putAll(params);
            newParams.put("status", "ok");
            newParams.put("rawCode", codeString);
            newParams.put("code", codeInfo);
        }

        return newParams;
    }

    /**
     * Returns the reading in Celsius and Fahrenheit, or null when the API returns its -999.0
     * failure value.
     */
    public static HashMap<String, Object> temperature(final Context context, final DeviceInfo deviceInfo, Map<String, String> params) {
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        HashMap<String, Object> newParams = null;
        if (broadlinkAPI == null) {
            return null;
        }

        // The comparison is exact, so only exactly -999.0 is treated as failure.
        float temperature = broadlinkAPI.getTemperature(deviceInfo);
        if (temperature == -999.0f) {
            params.put("msg", "Failed to get temperature from " + deviceInfo.name);
        } else {
            newParams = new HashMap<String, Object>();
            newParams.putAll(params);
            newParams.put("temperature", temperature);
            // Trace: 25.0 gives 1.8 * 25.0 + 32.0 = 77.0.
            newParams.put("temperature_f", (1.8f * temperature) + 32.0f);
            newParams.put("status", "ok");
        }

        return newParams;
    }

    /**
     * Returns on_off_status from getStatus, or null with msg when it returns -1.
     */
    public static HashMap<String, Object> status(final Context context, final DeviceInfo deviceInfo, Map<String, String> params) {
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        HashMap<String, Object> newParams = null;
        if (broadlinkAPI == null) {
            return null;
        }

        // Every value other than -1 is passed to the client as it is.
        int status = broadlinkAPI.getStatus(deviceInfo);
        if (status == -1) {
            params.put("msg", "Failed to get status from " + deviceInfo.name);
        } else {
            newParams = new HashMap<String, Object>();
            newParams.putAll(params);
            newParams.put("on_off_status", status);
            newParams.put("status", "ok");
        }

        return newParams;
    }

    /**
     * Switches the night light through BroadlinkAPINew; any other API type returns null without
     * setting msg, so the reply keeps status "failed" with no reason.
     */
    public static HashMap<String, Object> contros_light(final Context context, final DeviceInfo deviceInfo, final boolean isOn, Map<String, String> params) {
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        HashMap<String, Object> newParams = null;
        if (broadlinkAPI == null) {
            return null;
        }
        // SPCCLightOn and SPCCLightOff exist only on BroadlinkAPINew, hence the type check and
        // cast.
        if (broadlinkAPI instanceof BroadlinkAPINew) {
            BroadlinkAPINew broadlinkAPINew = (BroadlinkAPINew)broadlinkAPI;
            String errorMessage = "";
            if (isOn) {
                errorMessage = broadlinkAPINew.SPCCLightOn(deviceInfo);
            } else {
                errorMessage = broadlinkAPINew.SPCCLightOff(deviceInfo);
            }
            // The SDK's own text goes under "raw"; the client-facing message stays fixed.
            if (errorMessage != null) {
                params.put("msg", "Failed to control night light from " + deviceInfo.name);
                params.put("raw", errorMessage);
            } else {
                newParams = new HashMap<String, Object>();
                newParams.putAll(params);
                newParams.put("status", "ok");
            }
        }

        return newParams;
    }

    /**
     * Returns the device's own status map with the request parameters and status "ok" merged into
     * it; it only works through BroadlinkAPINew.
     */
    public static HashMap<String, Object> contros_status(final Context context, final DeviceInfo deviceInfo, Map<String, String> params) {
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        HashMap<String, Object> newParams = null;
        if (broadlinkAPI == null) {
            return null;
        }
        // With any other API type newParams stays null and params gets no msg.
        if (broadlinkAPI instanceof BroadlinkAPINew) {
            BroadlinkAPINew broadlinkAPINew = (BroadlinkAPINew)broadlinkAPI;
            newParams = broadlinkAPINew.getControsStatus(deviceInfo);
            if (newParams == null) {
                params.put("msg", "Failed to get status from " + deviceInfo.name);
                return null;
            }

            // Request parameters are merged after the device data, so a request key with the same
            // name replaces the device's value.
            newParams.putAll(params);
            newParams.put("status", "ok");
        }

        return newParams;
    }

    /**
     * Gets the status object, flattens it into a map and adds the request parameters and status
     * "ok"; only a BroadlinkAPINew is asked.
     */
    public static HashMap<String, Object> a1_status(final Context context, final DeviceInfo deviceInfo, Map<String, String> params) {
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        HashMap<String, Object> newParams = null;
        if (broadlinkAPI == null) {
            return null;
        }
        // A1Refresh is called on the base type, but only after this check has confirmed the API
        // type.
        if (broadlinkAPI instanceof BroadlinkAPINew) {
            A1Status status = broadlinkAPI.A1Refresh(deviceInfo);
            if (status == null) {
                params.put("msg", "Failed to get status from " + deviceInfo.name);
            } else {
                Gson gson = new Gson();
                String jsonString = gson.toJson(status);
                // Gson turns the object into JSON and back into a plain HashMap, so its fields
                // become map keys; numbers come back as Double, so 1 shows up as 1.0 in the reply.
                newParams = gson.fromJson(jsonString, new HashMap<String, Object>().getClass());
                newParams.putAll(params);
                newParams.put("status", "ok");
            }
        }

        return newParams;
    }

    /**
     * Same flatten-and-merge flow as a1_status, using S1CRefresh; only a BroadlinkAPINew is asked.
     */
    public static HashMap<String, Object> s1_status(final Context context, final DeviceInfo deviceInfo, Map<String, String> params) {
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        HashMap<String, Object> newParams = null;
        if (broadlinkAPI == null) {
            return null;
        }
        if (broadlinkAPI instanceof BroadlinkAPINew) {
            S1Status status = broadlinkAPI.S1CRefresh(deviceInfo);
            if (status == null) {
                params.put("msg", "Failed to get status from " + deviceInfo.name);
            } else {
                Gson gson = new Gson();
                String jsonString = gson.toJson(status);
                newParams = gson.fromJson(jsonString, new HashMap<String, Object>().getClass());
                newParams.putAll(params);
                newParams.put("status", "ok");
            }
        }

        return newParams;
    }

    /**
     * Calls S1CCancel on a BroadlinkAPINew; a non-null return is an error text placed in msg.
     */
    public static HashMap<String, Object> s1_cancel(final Context context, final DeviceInfo deviceInfo, Map<String, String> params) {
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        HashMap<String, Object> newParams = null;
        if (broadlinkAPI == null) {
            return null;
        }
        if (broadlinkAPI instanceof BroadlinkAPINew) {
            String errorMessage = broadlinkAPI.S1CCancel(deviceInfo);
            if (errorMessage != null) {
                params.put("msg", errorMessage);
            } else {
                newParams = new HashMap<String, Object>();
                newParams.putAll(params);
                newParams.put("status", "ok");
            }
        }

        return newParams;
    }

    /**
     * Same flatten-and-merge flow as a1_status, but the API has to be a BroadlinkAPIFull and
     * MP1Refresh supplies the status.
     */
    public static HashMap<String, Object> mp1_status(final Context context, final DeviceInfo deviceInfo, Map<String, String> params) {
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        HashMap<String, Object> newParams = null;
        if (broadlinkAPI == null) {
            return null;
        }
        // Other API types give null with no msg.
        if (broadlinkAPI instanceof BroadlinkAPIFull) {
            MP1Status status = broadlinkAPI.MP1Refresh(deviceInfo);
            if (status == null) {
                params.put("msg", "Failed to get status from " + deviceInfo.name);
            } else {
                Gson gson = new Gson();
                String jsonString = gson.toJson(status);
                newParams = gson.fromJson(jsonString, new HashMap<String, Object>().getClass());
                newParams.putAll(params);
                newParams.put("status", "ok");
            }
        }

        return newParams;
    }

    /**
     * Sends the outlet states in codeInfo, then returns a fresh mp1_status; null if the API is not
     * a BroadlinkAPIFull, if checkMP1Code fails, or if the control call reports an error.
     */
    public static HashMap<String, Object> mp1_control(final Context context, final DeviceInfo deviceInfo, final CodeInfo codeInfo, Map<String, String> params) {
        BroadlinkAPI broadlinkAPI = prepareBroadlinkAPI(context, deviceInfo, params);
        HashMap<String, Object> newParams = null;
        if (broadlinkAPI == null) {
            return null;
        }
        // A CodeInfo that fails checkMP1Code is rejected silently: no msg is set.
        if ((broadlinkAPI instanceof BroadlinkAPIFull) && codeInfo.checkMP1Code()) {
            BroadlinkAPIFull broadlinkAPIFull = (BroadlinkAPIFull)broadlinkAPI;
            String errorMessage = broadlinkAPIFull.MP1Control(deviceInfo, codeInfo);
            if (errorMessage != null) {
                params.put("msg", errorMessage);
            } else {
                // Reading the status again runs prepareBroadlinkAPI a second time, and the reply
                // shows the outlets as they are after the change.
                newParams = mp1_status(context, deviceInfo, params);
            }
        }

        return newParams;
    }
}
