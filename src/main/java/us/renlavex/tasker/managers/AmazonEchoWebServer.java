/*
 * Runs a NanoHTTPD server that answers discovery and light requests for one slice of a shared
 * device list whose entries are DeviceInfo or AlexaDevice objects. serve routes by URI: the
 * description XML, a POST to /api that returns a fixed user name, the list of all lights, one
 * light, and PUTs to a light's state. Each light request first copies this port's slice under a
 * lock, so the shared list can be refilled while requests run. A state PUT fires the device's
 * code, macro or task and stores the requested on value for AlexaDevices, so later reads report
 * it. It then notifies the listener, posts an event and echoes each requested key back as a
 * success.
 */
package us.renlavex.tasker.managers;

import android.content.Context;
import android.content.Intent;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.greenrobot.event.EventBus;
import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import us.renlavex.tasker.activities.BaseActivity;
import us.renlavex.tasker.models.AlexaApiGetEventBus;
import us.renlavex.tasker.models.AlexaDescriptionXML;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaCommandTroubleshoot;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaDiscoverResponse;
import us.renlavex.tasker.models.hue.DeviceState;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.upnp.AlexaServer;
import us.renlavex.tasker.utils.NetworkUtils;

/**
 * Answers an Echo as a Hue bridge for the devices [25 * portIndex, 25 * portIndex + 25) of the
 * shared list AlexaServer refills. Light ids are the index in the whole list plus one.
 */
public class AmazonEchoWebServer extends NanoHTTPD {

    /**
     * Each method is called while the matching request is handled, before its response is
     * returned, with this server's portIndex. The uuid is the mac of a DeviceInfo or the uuid of
     * an AlexaDevice.
     */
    public interface EchoWebServerCallbackInterface {
        void didHandleSetupXml(AmazonEchoWebServer server, int portIndex);
        void didHandleGetAllLights(AmazonEchoWebServer server, int portIndex);
        void didHandleGetLight(AmazonEchoWebServer server, int portIndex, String uuid);
        void didHandleControlLight(AmazonEchoWebServer server, int portIndex, String uuid);
    }

    private static final String MIME_JSON = "application/json";
    private static final int DEVICES_PER_PORT = 25;

    /**
     * Selects the slice of the shared list: portIndex 2 serves list positions 50 to 74, answered
     * as light ids 51 to 75.
     */
    private final int portIndex;
    /**
     * Held by reference and read on every light request. Any entry that is not a DeviceInfo is
     * cast to AlexaDevice by light and uniqueId.
     */
    private final ArrayList<Object> allDevices;
    /**
     * The last on value a PUT asked for, per AlexaDevice uuid; light() reports it, and reports
     * false before any PUT. Request threads share it, so every access locks on the map.
     */
    private final HashMap<String, Boolean> lastOnByUUID = new HashMap<>();
    /**
     * May be null; every call site checks it first.
     */
    private EchoWebServerCallbackInterface listener;
    /**
     * When null, descriptionXml asks NetworkUtils for the local address on each request.
     */
    private String ipAddress;
    private final Gson mGson = new Gson();

    public AmazonEchoWebServer(int port, int portIndex, ArrayList<Object> allDevices) {
        super(port);
        this.portIndex = portIndex;
        this.allDevices = allDevices;
    }

    public void updateListener(EchoWebServerCallbackInterface listener) {
        this.listener = listener;
    }

    public void updateIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String friendlyName() {
        return "Hue bridge " + AlexaServer.serialNumberPrefix + portIndex;
    }

    public String modelName() {
        return "Philips hue bridge 2012";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String[] parts = uri.split("/");
        // "/api/<user>/lights/<id>/state" splits into "", "api", user, "lights", id, "state"
        if (uri.equalsIgnoreCase("/alive")) {
            return newFixedLengthResponse(Response.Status.OK, MIME_JSON, "{\"status\":\"ok\"}");
        } else if (uri.equalsIgnoreCase("/description.xml")) {
            if (listener != null) listener.didHandleSetupXml(this, portIndex);
            EventBus.getDefault().post(new AlexaDescriptionXML(session));
            return newFixedLengthResponse(Response.Status.OK, "text/xml", descriptionXml());
        } else if (parts.length == 2 && parts[1].equals("api") && session.getMethod() == Method.POST) {
            return newFixedLengthResponse(Response.Status.OK, MIME_JSON, "[{\"success\":{\"username\":\"" + AlexaServer.serialNumberPrefix + "\"}}]");
        } else if (parts.length >= 4 && parts[1].equals("api") && parts[3].equals("lights")) {
            ArrayList<Object> devices = devicesOfThisPort();
            // First light id of this port: portIndex 0 gives 1, portIndex 1 gives 26.
            int firstId = DEVICES_PER_PORT * portIndex + 1;
            if (parts.length == 4) {
                JsonObject lights = new JsonObject();
                for (int i = 0; i < devices.size(); i++) {
                    lights.add(String.valueOf(firstId + i), light(devices.get(i)));
                }
                if (listener != null) listener.didHandleGetAllLights(this, portIndex);
                EventBus.getDefault().post(new AlexaDiscoverResponse());
                EventBus.getDefault().post(new AlexaApiGetEventBus(session));
                return newFixedLengthResponse(Response.Status.OK, MIME_JSON, lights.toString());
            }
            int index;
            try {
                // Turns a light id into an index within this port's slice: with portIndex 1, id 30
                // gives index 4. A non-number gives -1, which takes the not-found path below.
                index = Integer.parseInt(parts[4]) - firstId;
            } catch (NumberFormatException ex) {
                index = -1;
            }
            // Ids of other ports, or beyond the end of a short slice, fall outside 0 to size-1 and
            // are answered with a not-found error naming the id.
            if (index < 0 || index >= devices.size()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_JSON, "[{\"error\":{\"type\":3,\"address\":\"/lights/" + parts[4] + "\",\"description\":\"resource, /lights/" + parts[4] + ", not available\"}}]");
            }
            Object device = devices.get(index);
            // Any method on the five-part path returns the light.
            if (parts.length == 5) {
                if (listener != null) listener.didHandleGetLight(this, portIndex, uniqueId(device));
                return newFixedLengthResponse(Response.Status.OK, MIME_JSON, light(device).toString());
            } else if (parts.length == 6 && parts[5].equals("state") && session.getMethod() == Method.PUT) {
                return controlLight(session, parts[4], device);
            }
        }
        // Every URI the branches above do not answer ends here.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, "");
    }

    private ArrayList<Object> devicesOfThisPort() {
        ArrayList<Object> devices = new ArrayList<>();
        // Entries are copied under the lock so the caller works on its own list; a string literal
        // is interned, so every block that locks on the same literal text shares this lock.
        synchronized ("SYNCHRONIZE_DEVICE_LIST_ARRAY") {
            if (allDevices != null) {
                // Stops at the end of the shared list or of the slice, whichever comes first, so a
                // short list gives a partial or empty slice.
                for (int i = DEVICES_PER_PORT * portIndex; i < allDevices.size() && i < DEVICES_PER_PORT * (portIndex + 1); i++) {
                    devices.add(allDevices.get(i));
                }
            }
        }
        return devices;
    }

    /**
     * Reads the PUT body, acts on the device according to its type and the requested on value,
     * then builds the reply from the body's own keys.
     */
    private Response controlLight(IHTTPSession session, String id, Object device) {
        String body;
        try {
            Map<String, String> files = new HashMap<>();
            // NanoHTTPD writes a PUT body to a temporary file and puts its path under "content";
            // any failure here, including a missing body, gives 400 with an empty array.
            session.parseBody(files);
            body = new String(Files.readAllBytes(new File(files.get("content")).toPath()), Charset.forName("UTF-8"));
        } catch (Exception ex) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_JSON, "[]");
        }
        // The body is parsed twice: once as DeviceState for the on value, once as a plain object
        // so that every key sent can be echoed.
        DeviceState state = mGson.fromJson(body, DeviceState.class);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();

        Context context = PluginApplication.getAppContext();
        AlexaCommandTroubleshoot troubleshoot = new AlexaCommandTroubleshoot();
        troubleshoot.port = getListeningPort();
        if (device instanceof DeviceInfo) {
            troubleshoot.deviceInfo = (DeviceInfo) device;
            // A DeviceInfo is sent a CodeInfo built from the on value alone.
            BaseBroadcastReceiver.send(context, (DeviceInfo) device, new CodeInfo(state.isOn()), false, false, false);
        } else {
            // Prefers the stored copy in DataManager, which holds the latest on/off settings, and
            // falls back to the list entry when none is stored.
            AlexaDevice alexaDevice = DataManager.getInstance().getAlexaDeviceByUUID(((AlexaDevice) device).uuid);
            if (alexaDevice == null) alexaDevice = (AlexaDevice) device;
            troubleshoot.alexaDevice = alexaDevice;
            synchronized (lastOnByUUID) {
                lastOnByUUID.put(alexaDevice.uuid, state.isOn());
            }
            // Order of precedence: the macro for the requested state, then the task, then the
            // stored device and code for on or off. UUIDs that are null or only whitespace count
            // as unset.
            String macroUUID = state.isOn() ? alexaDevice.onMacroUUID : alexaDevice.offMacroUUID;
            String taskerTaskUUID = state.isOn() ? alexaDevice.onTaskerTaskUUID : alexaDevice.offTaskerTaskUUID;
            if (macroUUID != null && macroUUID.trim().length() > 0) {
                Intent intent = new Intent(context, MacroService.class);
                intent.putExtra("MacroServiceUUID", macroUUID);
                intent.putExtra("MacroServiceExecutedBy", this.getClass().getSimpleName());
                context.startService(intent);
            } else if (taskerTaskUUID != null && taskerTaskUUID.trim().length() > 0) {
                BaseActivity.executeTaskerTask(null, taskerTaskUUID, state);
            } else if (state.isOn()) {
                BaseBroadcastReceiver.send(context, alexaDevice.onDeviceInfo, alexaDevice.onCodeInfo, false, false, false);
            } else {
                BaseBroadcastReceiver.send(context, alexaDevice.offDeviceInfo, alexaDevice.offCodeInfo, false, false, false);
            }
        }
        if (listener != null) listener.didHandleControlLight(this, portIndex, uniqueId(device));
        EventBus.getDefault().post(troubleshoot);

        // Example: body {"on":true} for id 27 gives [{"success":{"/lights/27/state/on":true}}],
        // one success entry per key sent.
        JsonArray answer = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            JsonObject success = new JsonObject();
            success.add("/lights/" + id + "/state/" + entry.getKey(), entry.getValue());
            JsonObject item = new JsonObject();
            item.add("success", success);
            answer.add(item);
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_JSON, answer.toString());
    }

    private String uniqueId(Object device) {
        // Every entry that is not a DeviceInfo is taken to be an AlexaDevice.
        return (device instanceof DeviceInfo) ? ((DeviceInfo) device).mac : ((AlexaDevice) device).uuid;
    }

    private JsonObject light(Object device) {
        boolean on;
        String name;
        if (device instanceof DeviceInfo) {
            // onOffStatus 1 is reported as on; any other value is reported as off.
            on = ((DeviceInfo) device).onOffStatus == 1;
            name = ((DeviceInfo) device).nameForAlexa();
        } else {
            synchronized (lastOnByUUID) {
                on = Boolean.TRUE.equals(lastOnByUUID.get(((AlexaDevice) device).uuid));
            }
            name = ((AlexaDevice) device).name;
        }
        // Only "on" and "name" vary per device; every other field is the same fixed value for all
        // lights.
        JsonObject state = new JsonObject();
        state.addProperty("on", on);
        state.addProperty("bri", 254);
        state.addProperty("hue", 15823);
        state.addProperty("sat", 88);
        state.addProperty("ct", 313);
        state.addProperty("effect", "none");
        state.addProperty("alert", "none");
        state.addProperty("colormode", "ct");
        state.addProperty("reachable", true);
        JsonObject light = new JsonObject();
        light.add("state", state);
        light.addProperty("type", "Extended color light");
        light.addProperty("name", name);
        light.addProperty("modelid", "LCT001");
        light.addProperty("manufacturername", "Philips");
        light.addProperty("uniqueid", uniqueId(device));
        light.addProperty("swversion", "65003148");
        return light;
    }

    private String descriptionXml() {
        // The serial ends with portIndex, so each port's bridge gets its own serial number and
        // UDN.
        String serialNumber = AlexaServer.serialNumberPrefix + portIndex;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
                "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n" +
                "<specVersion><major>1</major><minor>0</minor></specVersion>\n" +
                "<URLBase>http://" + (ipAddress != null ? ipAddress : NetworkUtils.getLocalIpAddressByMultipleLogics()) + ":" + getListeningPort() + "/</URLBase>\n" +
                "<device>\n" +
                "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n" +
                "<friendlyName>" + friendlyName() + "</friendlyName>\n" +
                "<manufacturer>Royal Philips Electronics</manufacturer>\n" +
                "<manufacturerURL>http://www.philips.com</manufacturerURL>\n" +
                "<modelDescription>Philips hue Personal Wireless Lighting</modelDescription>\n" +
                "<modelName>" + modelName() + "</modelName>\n" +
                "<modelNumber>929000226503</modelNumber>\n" +
                "<serialNumber>" + serialNumber + "</serialNumber>\n" +
                "<UDN>uuid:2f402f80-da50-11e1-9b23-" + serialNumber + "</UDN>\n" +
                "</device>\n" +
                "</root>\n";
    }
}
