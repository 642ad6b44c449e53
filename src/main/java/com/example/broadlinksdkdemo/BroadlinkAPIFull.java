package com.example.broadlinksdkdemo;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import us.renlavex.tasker.managers.SettingsManager;

/**
 * The project's own backend for the MP1 family: speaks the LAN UDP protocol directly through
 * LanDevice, with no SDK and no licence. Called from worker threads only.
 */
public class BroadlinkAPIFull extends BroadlinkAPI {
    private static BroadlinkAPIFull instance = null;
    private Context mContext;
    // Authenticated sessions by lower-case MAC.
    private final HashMap<String, LanDevice> sessions = new HashMap<>();

    protected BroadlinkAPIFull(Context context) {
        mContext = context;
    }

    public static synchronized BroadlinkAPIFull getInstance(Context context) {
        if (instance == null) {
            instance = new BroadlinkAPIFull(context);
        }
        return instance;
    }

    /** The hello target "host:port" of discovery; the SDK stand-ins read the same setting. */
    public static String discoveryTarget() {
        return SettingsManager.getServerSettingString("BROADLINK_DISCOVERY_ADDRESS", "255.255.255.255:80");
    }

    @Override
    public boolean broadlinkInitNetwork() {
        return true;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public ArrayList<DeviceInfo> getProbeList() {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (LanDevice device : LanDevice.discover(discoveryTarget(), 3000)) {
            DeviceInfo di = new DeviceInfo();
            di.mac = device.mac;
            di.typecode = device.devtype;
            di.name = device.name;
            di.locked = device.locked;
            di.lanaddr = device.lanaddr();
            di.updateStatus("local");
            list.add(di);
        }
        return list.isEmpty() ? null : list;
    }

    @Override
    public boolean isDeviceAdded(DeviceInfo di) {
        synchronized (sessions) {
            return di != null && di.mac != null && sessions.containsKey(di.mac.toLowerCase());
        }
    }

    @Override
    public String addDevice(DeviceInfo di) {
        if (di == null || di.mac == null || di.lanaddr == null) {
            return "No device address";
        }
        LanDevice device = new LanDevice(di.lanaddr, di.mac, di.displayTypecode());
        if (!device.auth()) {
            return "No response from device";
        }
        synchronized (sessions) {
            sessions.put(device.mac, device);
        }
        di.id = device.id;
        di.key = device.keyHex();
        return null;
    }

    // The session of an added device; the device is added first when needed.
    private LanDevice session(DeviceInfo di) {
        if (!isDeviceAdded(di) && addDevice(di) != null) {
            return null;
        }
        synchronized (sessions) {
            return sessions.get(di.mac.toLowerCase());
        }
    }

    private static String errorText(LanDevice device) {
        return device.lastError == -1 ? "No response from device" : "Device error " + device.lastError;
    }

    @Override
    protected String getDeviceState(DeviceInfo di) {
        return (di != null && di.lanaddr != null && !LanDevice.discover(di.lanaddr, 1000).isEmpty()) ? "LOCAL" : "OFFLINE";
    }

    @Override
    protected String sendCodeOnce(DeviceInfo di, CodeInfo code) {
        if (code.checkMP1Code()) {
            return MP1Control(di, code);
        }
        return "Only MP1 codes can be sent to this device";
    }

    /** All on/off first, else one set per socket named in the code. Null on success. */
    public String MP1Control(DeviceInfo di, CodeInfo code) {
        if (!code.checkMP1Code()) {
            return "Not an MP1 code";
        }
        if (MP1.checkCodeInfoBit(code, MP1.MASK_BIT_ALL_OFF)) {
            return MP1Set(di, 0x0f, false);
        }
        if (MP1.checkCodeInfoBit(code, MP1.MASK_BIT_ALL_ON)) {
            return MP1Set(di, 0x0f, true);
        }
        for (int i = 0; i < 4; i++) {
            String error = null;
            if (MP1.checkCodeInfoBit(code, MP1.MASK_BIT_S1_OFF + i)) {
                error = MP1Set(di, 1 << i, false);
            } else if (MP1.checkCodeInfoBit(code, MP1.MASK_BIT_S1_ON + i)) {
                error = MP1Set(di, 1 << i, true);
            }
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    public String MP1Control(DeviceInfo di, boolean s1, boolean s2, boolean s3, boolean s4, boolean isOn) {
        int mask = (s1 ? 1 : 0) | (s2 ? 2 : 0) | (s3 ? 4 : 0) | (s4 ? 8 : 0);
        return MP1Set(di, mask, isOn);
    }

    private String MP1Set(DeviceInfo di, int mask, boolean isOn) {
        LanDevice device = session(di);
        if (device == null) {
            return "No response from device";
        }
        int check = 0xb2 + (isOn ? mask << 1 : mask);
        byte[] reply = device.command(0x0d, 0, 0xa5, 0xa5, 0x5a, 0x5a, check, 0xc0, 0x02, 0, 0x03, 0, 0, mask, isOn ? mask : 0);
        return reply == null ? errorText(device) : null;
    }

    @Override
    public MP1Status MP1Refresh(DeviceInfo di) {
        LanDevice device = session(di);
        byte[] reply = device == null ? null : device.command(0x0a, 0, 0xa5, 0xa5, 0x5a, 0x5a, 0xae, 0xc0, 0x01);
        if (reply == null || reply.length <= 0x0e) {
            return null;
        }
        MP1Status status = new MP1Status();
        status.s1on = (reply[0x0e] & 1) != 0;
        status.s2on = (reply[0x0e] & 2) != 0;
        status.s3on = (reply[0x0e] & 4) != 0;
        status.s4on = (reply[0x0e] & 8) != 0;
        return status;
    }

    @Override
    public float getTemperature(DeviceInfo di) {
        LanDevice device = session(di);
        byte[] reply = device == null ? null : device.command(0x01);
        return reply == null ? -999 : reply[4] + reply[5] / 10f;
    }

    @Override
    public String getDeviceFirmware(DeviceInfo di) {
        return null;
    }

    @Override
    public int getStatus(DeviceInfo di) {
        return -1;
    }

    @Override
    public int getCCLightStatus(DeviceInfo di) {
        return -1;
    }

    @Override
    public float getCurrentPower(DeviceInfo di) {
        return -1;
    }

    @Override
    public JsonObject getCurrentPowerCombo(DeviceInfo di) {
        return null;
    }

    @Override
    public A1Status A1Refresh(DeviceInfo di) {
        return null;
    }

    @Override
    public S1Status S1CRefresh(DeviceInfo di) {
        LanDevice device = session(di);
        byte[] reply = device == null ? null : device.command(0x06);
        return reply == null ? null : new S1Status(LanDevice.sensorList(reply));
    }

    @Override
    public String studyMode(DeviceInfo di) {
        return "Learning is not supported by this device";
    }

    @Override
    public String getStudiedCode(DeviceInfo di) {
        return null;
    }

    @Override
    public String S1CCancel(DeviceInfo di) {
        return "Not supported by this device";
    }

    @Override
    public String SPCCLightOn(DeviceInfo di) {
        return "Not supported by this device";
    }

    @Override
    public String SPCCLightOff(DeviceInfo di) {
        return "Not supported by this device";
    }
}
