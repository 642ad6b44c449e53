// Stands in for the new Broadlink SDK (cn.com.broadlink.networkapi.NetworkAPI): answers the JSON
// requests that BroadlinkAPINew sends (probe, pair, firmware, state, dnaControl) by talking to the
// device over the LAN UDP protocol (com.example.broadlinksdkdemo.LanDevice). A paired device is
// kept by MAC; a device given with lanaddr, id and key is reached without pairing again.
package cn.com.broadlink.networkapi;

import android.content.Context;

import com.example.broadlinksdkdemo.BroadlinkAPIFull;
import com.example.broadlinksdkdemo.LanDevice;
import com.example.broadlinksdkdemo.StringUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class NetworkAPI {
    private static NetworkAPI instance;
    private final HashMap<String, LanDevice> devices = new HashMap<>();

    public static synchronized NetworkAPI getInstanceBlNetworkUnit(Context context) {
        if (instance == null) {
            instance = new NetworkAPI();
        }
        return instance;
    }

    private static JsonObject ok() {
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("msg", "success");
        return out;
    }

    private static String error(LanDevice device, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("code", device == null || device.lastError == 0 ? -1 : device.lastError);
        out.addProperty("msg", device != null && device.lastError == -1 ? "No response from device" : msg);
        return out.toString();
    }

    public String SDKInit(String json) {
        JsonObject out = ok();
        out.addProperty("version", "LAN UDP stand-in");
        return out.toString();
    }

    public String deviceProbe(String json) {
        JsonObject in = JsonParser.parseString(json).getAsJsonObject();
        int scantime = in.has("scantime") ? in.get("scantime").getAsInt() : 3000;
        JsonArray list = new JsonArray();
        for (LanDevice found : LanDevice.discover(BroadlinkAPIFull.discoveryTarget(), scantime)) {
            JsonObject item = new JsonObject();
            item.addProperty("mac", found.mac);
            item.addProperty("type", found.devtype);
            item.addProperty("name", found.name);
            item.addProperty("lock", found.locked);
            item.addProperty("lanaddr", found.lanaddr());
            list.add(item);
        }
        JsonObject out = ok();
        out.add("list", list);
        return out.toString();
    }

    public String devicePair(String json, int timeout) {
        JsonObject in = JsonParser.parseString(json).getAsJsonObject();
        if (!in.has("lanaddr")) {
            return error(null, "No device address");
        }
        LanDevice device = new LanDevice(in.get("lanaddr").getAsString(), in.get("mac").getAsString(), in.get("type").getAsInt());
        if (!device.auth()) {
            return error(device, "Device did not answer auth");
        }
        synchronized (devices) {
            devices.put(device.mac, device);
        }
        JsonObject out = ok();
        out.addProperty("id", device.id);
        out.addProperty("key", device.keyHex());
        return out.toString();
    }

    // The paired device, or one rebuilt from the lanaddr, id and key the request carries.
    private LanDevice device(JsonObject dev) {
        String mac = dev.get("mac").getAsString().toLowerCase();
        synchronized (devices) {
            LanDevice device = devices.get(mac);
            if (device == null && dev.has("lanaddr") && dev.has("key")) {
                device = new LanDevice(dev.get("lanaddr").getAsString(), mac, dev.get("type").getAsInt());
                device.id = dev.get("id").getAsInt();
                device.key = StringUtil.hexStringToByteArray(dev.get("key").getAsString());
                devices.put(mac, device);
            }
            return device;
        }
    }

    public String deviceFirmwareVersion(String json, int timeout) {
        LanDevice device = device(JsonParser.parseString(json).getAsJsonObject());
        byte[] r = device == null ? null : device.command(0x68);
        JsonObject out = ok();
        out.addProperty("firmware", r == null ? "fail" : "" + LanDevice.getShort(r, 4));
        return out.toString();
    }

    public String deviceOnServer(String json, int timeout) {
        JsonObject dev = JsonParser.parseString(json).getAsJsonObject();
        boolean answered = dev.has("lanaddr") && !LanDevice.discover(dev.get("lanaddr").getAsString(), 1000).isEmpty();
        JsonObject out = ok();
        out.addProperty("netstate", answered ? "LOCAL" : "OFFLINE");
        return out.toString();
    }

    public String dnaControl(String dev, String control) {
        JsonObject devJson = JsonParser.parseString(dev).getAsJsonObject();
        JsonObject in = JsonParser.parseString(control).getAsJsonObject();
        String request = null;
        for (String key : in.keySet()) {
            if (key.endsWith("_req_t")) {
                request = key;
            }
        }
        LanDevice device = device(devJson);
        if (device == null || request == null) {
            return error(null, "Device not paired");
        }
        JsonObject req = in.getAsJsonObject(request);
        int type = devJson.get("type").getAsInt();
        int status = req.has("status") ? req.get("status").getAsInt() : 0;
        JsonObject res = new JsonObject();
        byte[] r;
        switch (request) {
            case "spmini_control_req_t":
            case "sp2_control_req_t":
                // 10035 sends 0xFFFC000s: bit 0 power, bit 1 light.
                r = device.command(0x02, 0, 0, 0, status & 3);
                break;
            case "spmini_refresh_req_t":
            case "sp2_refresh_req_t":
                r = device.command(0x01);
                if (r != null) {
                    res.addProperty("status", type == 10035 ? 0xFFFC0000 | (r[4] & 3) : r[4] & 1);
                }
                break;
            case "sp2_curpower_req_t":
                r = device.command(0x08, 0, 0xfe, 0x01, 0x05, 0x01, 0, 0, 0, 0x2d);
                if (r != null) {
                    String watts = String.format("%x", LanDevice.getShort(r, 6));
                    res.addProperty("curpower", Integer.parseInt(watts) + Integer.parseInt(String.format("%x", r[5] & 0xff)) / 100f);
                }
                break;
            case "rm_send_req_t":
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                payload.write(0x02);
                payload.writeBytes(new byte[3]);
                payload.writeBytes(StringUtil.hexStringToByteArray(req.get("data").getAsString()));
                r = device.send(LanDevice.COMMAND, payload.toByteArray());
                break;
            case "rm_study_req_t":
                r = device.command(0x03);
                break;
            case "rm_code_req_t":
                r = device.command(0x04);
                if (r != null) {
                    res.addProperty("data", LanDevice.hex(r, 4, r.length));
                }
                break;
            case "rm_refresh_req_t":
                r = device.command(0x01);
                if (r != null) {
                    JsonObject temperature = new JsonObject();
                    temperature.addProperty("temp_integer", r[4]);
                    temperature.addProperty("temp_decimal", r[5]);
                    JsonObject rmStatus = new JsonObject();
                    rmStatus.add("rm_status_t", temperature);
                    res.add("status", rmStatus);
                }
                break;
            case "a1_refresh_req_t":
                r = device.command(0x01);
                if (r != null) {
                    res.addProperty("temperature", r[4] + r[5] / 10f);
                    res.addProperty("humidity", r[6] + r[7] / 10f);
                    res.addProperty("light", r[8]);
                    res.addProperty("air", r[10]);
                    res.addProperty("noisy", r[12]);
                }
                break;
            case "sensor_list_req_t":
                r = device.command(0x06);
                if (r != null) {
                    res.add("sensor", LanDevice.sensorList(r));
                }
                break;
            default:
                // The LAN protocol has no payload for this job.
                return error(null, "Not supported");
        }
        if (r == null) {
            return error(device, "Device error");
        }
        JsonObject response = new JsonObject();
        response.add(request.replace("_req_t", "_res_t"), res);
        JsonObject out = ok();
        out.add("response", response);
        return out.toString();
    }
}
