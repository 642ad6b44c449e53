// Stands in for the old Broadlink SDK (cn.com.broadlink.blnetwork.BLNetwork): answers the JSON
// requests that BroadlinkAPIOld sends (api_id, command, mac, ...) by talking to the device over the
// LAN UDP protocol (com.example.broadlinksdkdemo.LanDevice). Requests carry only the MAC, so the
// devices found by probe_list and device_add are kept by MAC.
package cn.com.broadlink.blnetwork;

import android.content.Context;

import com.example.broadlinksdkdemo.BroadlinkAPIFull;
import com.example.broadlinksdkdemo.DeviceType;
import com.example.broadlinksdkdemo.LanDevice;
import com.example.broadlinksdkdemo.StringUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class BLNetwork {
    private static BLNetwork instance;
    private final HashMap<String, LanDevice> devices = new HashMap<>();

    public static synchronized BLNetwork getInstanceBLNetwork(Context context) {
        if (instance == null) {
            instance = new BLNetwork();
        }
        return instance;
    }

    public String requestDispatch(String json) {
        JsonObject in = JsonParser.parseString(json).getAsJsonObject();
        int api = in.get("api_id").getAsInt();
        String mac = in.has("mac") ? in.get("mac").getAsString().toLowerCase() : null;
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("msg", "success");
        if (api == 1) {
            return out.toString();
        }
        if (api == 11) {
            JsonArray list = new JsonArray();
            for (LanDevice found : LanDevice.discover(BroadlinkAPIFull.discoveryTarget(), 3000)) {
                JsonObject item = new JsonObject();
                item.addProperty("mac", found.mac);
                // An SP1 has devtype 0 and is known by its type name; an unknown devtype has none.
                String typeName = found.devtype == 0 ? "SP1" : DeviceType.getDeviceTypeName(found.devtype);
                if (typeName != null) {
                    item.addProperty("type", typeName);
                }
                item.addProperty("name", found.name);
                item.addProperty("lock", found.locked ? 1 : 0);
                item.addProperty("lanaddr", found.lanaddr());
                list.add(item);
                synchronized (devices) {
                    if (!devices.containsKey(found.mac)) {
                        devices.put(found.mac, found);
                    }
                }
            }
            out.add("list", list);
            return out.toString();
        }
        LanDevice device;
        synchronized (devices) {
            device = devices.get(mac);
        }
        if (api == 12) {
            if (in.has("lanaddr")) {
                device = new LanDevice(in.get("lanaddr").getAsString(), mac, DeviceType.getDeviceTypeInt(in.get("type").getAsString()));
            }
            if (device == null) {
                return error(out, -1, "Device unknown");
            }
            if (!device.auth()) {
                return error(out, device.lastError, "Device did not answer auth");
            }
            synchronized (devices) {
                devices.put(mac, device);
            }
            return out.toString();
        }
        if (device == null) {
            return error(out, -1, "Device not added");
        }
        if (api == 16) {
            out.addProperty("status", LanDevice.discover(device.lanaddr(), 1000).isEmpty() ? "OFFLINE" : "LOCAL");
            return out.toString();
        }
        int status = in.has("status") ? in.get("status").getAsInt() : 0;
        byte[] r;
        switch (api) {
            case 4:
                r = device.command(0x68);
                break;
            case 42:
                r = device.send(0x66, new byte[]{(byte) status});
                break;
            case 71:
            case 82:
            case 101:
            case 131:
            case 161:
                r = device.command(0x01);
                break;
            case 72:
                r = device.command(0x02, 0, 0, 0, status);
                break;
            case 83:
                // mask 2 is the power bit (bit 0), mask 1 the light bit (bit 1); the other bit is kept.
                r = device.command(0x01);
                if (r != null) {
                    int bit = in.get("mask").getAsInt() == 2 ? 1 : 2;
                    r = device.command(0x02, 0, 0, 0, status == 1 ? (r[4] | bit) : (r[4] & ~bit));
                }
                break;
            case 75:
                r = device.command(0x08, 0, 0xfe, 0x01, 0x05, 0x01, 0, 0, 0, 0x2d);
                break;
            case 102:
            case 132:
                r = device.command(0x03);
                break;
            case 103:
            case 133:
                r = device.command(0x04);
                break;
            case 104:
            case 134:
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                payload.write(0x02);
                payload.writeBytes(new byte[3]);
                payload.writeBytes(StringUtil.hexStringToByteArray(in.get("data").getAsString()));
                r = device.send(LanDevice.COMMAND, payload.toByteArray());
                break;
            default:
                return error(out, -1, "Not supported");
        }
        if (r == null) {
            return error(out, device.lastError, device.lastError == -1 ? "No response from device" : "Device error");
        }
        switch (api) {
            case 4:
                out.addProperty("version", LanDevice.getShort(r, 4));
                break;
            case 71:
            case 82:
                out.addProperty("status", r[4] & 1);
                break;
            case 75:
                String watts = String.format("%x", LanDevice.getShort(r, 6));
                out.addProperty("current_power", Integer.parseInt(watts) + Integer.parseInt(String.format("%x", r[5] & 0xff)) / 100f);
                break;
            case 101:
            case 131:
                out.addProperty("temperature", r[4] + r[5] / 10f);
                break;
            case 103:
            case 133:
                out.addProperty("data", LanDevice.hex(r, 4, r.length));
                break;
            case 161:
                out.addProperty("temperature", r[4] + r[5] / 10f);
                out.addProperty("humidity", r[6] + r[7] / 10f);
                out.addProperty("light", r[8]);
                out.addProperty("air", r[10]);
                out.addProperty("noisy", r[12]);
                break;
        }
        return out.toString();
    }

    private static String error(JsonObject out, int code, String msg) {
        out.addProperty("code", code == 0 ? -1 : code);
        out.addProperty("msg", msg);
        return out.toString();
    }
}
