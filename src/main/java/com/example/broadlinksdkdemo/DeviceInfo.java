package com.example.broadlinksdkdemo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import us.renlavex.tasker.R;

/**
 * A Broadlink device: a row of the device_info table keyed by MAC, and the JSON model of probes,
 * bundles and REST. A sensor entry is a clone of a device under a reading typecode (base + 80000,
 * or 0xFFB5 for the MP1); it is never stored.
 */
@DatabaseTable(tableName = "device_info")
public class DeviceInfo implements Parcelable, Comparator<DeviceInfo>, Cloneable {
    private static final int MP1_TYPECODE = 0x4EB5;
    private static final int MP1_SENSOR_TYPECODE = 0xFFB5;

    @DatabaseField(id = true)
    public String mac;
    @DatabaseField
    public String name;
    @DatabaseField
    public int typecode;
    @DatabaseField
    public String type;
    @DatabaseField
    public boolean locked;
    @DatabaseField
    public String lanaddr;
    @DatabaseField
    public String key;
    @DatabaseField
    public int id;
    @DatabaseField
    public int password;
    @DatabaseField
    public int subdevice;
    @DatabaseField
    public String status;
    @DatabaseField
    public long statusTimestamp;
    @DatabaseField
    public String firmware;
    @DatabaseField
    public float temperature;
    @DatabaseField
    public long temperatureTimestamp;
    @DatabaseField
    public int onOffStatus;
    @DatabaseField
    public long onOffStatusTimestamp;
    @DatabaseField
    public int ccLightOnOffStatus;
    @DatabaseField
    public long ccLightOnOffStatusTimestamp;
    @DatabaseField
    public float currentPower;
    @DatabaseField
    public long currentPowerTimestamp;
    @DatabaseField
    public String bssid;
    @DatabaseField
    public String ssid;
    @DatabaseField
    public boolean renamed;
    @DatabaseField
    public String friendlyBridgesString;
    @DatabaseField
    public String bridges;

    // Readings of the sensor devices; not stored in the table.
    public A1Status a1status;
    public S1Status s1status;
    public MP1Status mp1status;

    public DeviceInfo() {
    }

    public DeviceInfo(JsonDevice jsonDevice) {
        this.mac = jsonDevice.mac;
        this.name = jsonDevice.name;
    }

    /** The device's real typecode: a sensor entry gives that of its device. */
    public int displayTypecode() {
        if (typecode == MP1_SENSOR_TYPECODE) {
            return MP1_TYPECODE;
        }
        if (typecode >= 90000 && typecode <= 99999) {
            return typecode - 80000;
        }
        return typecode;
    }

    public String getType() {
        if (type != null && type.length() > 0) {
            return type;
        }
        return DeviceType.getDeviceTypeName(displayTypecode());
    }

    public void setType(String type) {
        this.type = type;
    }

    private boolean isDisplayTypecode(int... typecodes) {
        int t = displayTypecode();
        for (int typecode : typecodes) {
            if (t == typecode) {
                return true;
            }
        }
        return false;
    }

    private boolean checkSensorEntry() {
        return typecode != displayTypecode();
    }

    public boolean checkSensorDevice() {
        return checkSensorEntry() || checkA1Device() || checkS1Device();
    }

    public boolean checkMP1SensorDevice() {
        return typecode == MP1_SENSOR_TYPECODE;
    }

    public boolean checkMP1Device() {
        return isDisplayTypecode(MP1_TYPECODE);
    }

    public boolean checkA1Device() {
        return isDisplayTypecode(10004);
    }

    public boolean checkS1Device() {
        return isDisplayTypecode(10018);
    }

    public boolean checkControsDevice() {
        return isDisplayTypecode(10035);
    }

    public boolean checkOnOffDevice() {
        return "SP1".equalsIgnoreCase(getType()) || isDisplayTypecode(10001, 10016, 10024, 10035, 10038, 30016);
    }

    public boolean checkCanGetOnOffStatus() {
        return isDisplayTypecode(10016, 10024, 10035, 10038);
    }

    public boolean checkCanGetTemperature() {
        return isDisplayTypecode(10000, 10002, 10026, 10119, 10123);
    }

    public boolean checkCanGetCurrentPower() {
        return isDisplayTypecode(10001);
    }

    public boolean checkSp2PowerReadingDevice() {
        return checkCanGetCurrentPower();
    }

    public boolean checkCanSendCodeDevice() {
        return isDisplayTypecode(10000, 10002, 10026, 10039, 10119, 10123, 10127);
    }

    /** Devices served by BroadlinkAPINew. */
    public boolean checkNewDevice() {
        return isDisplayTypecode(10004, 10016, 10018, 10024, 10026, 10035, 10038, 10119, 10123);
    }

    /** Devices served by BroadlinkAPIFull. */
    public boolean checkFullSDKDevice() {
        return checkMP1Device();
    }

    /** A sensor entry is offered only in Tasker mode. */
    public boolean checkSupported(boolean isTaskerMode) {
        if (checkSensorEntry() && !isTaskerMode) {
            return false;
        }
        return DeviceType.getDeviceTypeName(displayTypecode()) != null || "SP1".equalsIgnoreCase(type);
    }

    public boolean checkSupported() {
        return checkSupported(false);
    }

    /** A locked device cannot be added. */
    public boolean checkValidKey() {
        return !locked;
    }

    public JsonObject addDeviceJsonParams(JsonObject params) {
        params.addProperty("mac", mac);
        params.addProperty("type", getType());
        params.addProperty("name", name);
        params.addProperty("lock", locked ? 1 : 0);
        params.addProperty("password", password);
        params.addProperty("id", id);
        params.addProperty("subdevice", subdevice);
        if (key != null) {
            params.addProperty("key", key);
        }
        if (lanaddr != null) {
            params.addProperty("lanaddr", lanaddr);
        }
        return params;
    }

    public String jsonString() {
        JsonObject params = new JsonObject();
        params.addProperty("mac", mac);
        params.addProperty("type", displayTypecode());
        params.addProperty("subdevice", subdevice);
        params.addProperty("password", password);
        params.addProperty("id", id);
        if (lanaddr != null) {
            params.addProperty("lanaddr", lanaddr);
        }
        if (key != null) {
            params.addProperty("key", key);
        }
        return params.toString();
    }

    public void updateStatus(String status) {
        this.status = status;
        this.statusTimestamp = System.currentTimeMillis() / 1000L;
    }

    public boolean isOnline() {
        return "local".equalsIgnoreCase(status) || "lan".equalsIgnoreCase(status);
    }

    public String getFriendlyStatus(boolean isTaskerMode) {
        if (status == null) {
            return null;
        }
        return isOnline() ? "Online" : "Offline";
    }

    /**
     * Takes the fresh values of another copy of this device. A renamed name in fresh wins and
     * sticks; once this device is renamed, an unrenamed fresh name no longer changes it.
     */
    public void update(DeviceInfo fresh) {
        if (fresh.lanaddr != null) {
            this.lanaddr = fresh.lanaddr;
        }
        if (fresh.key != null) {
            this.key = fresh.key;
        }
        if (fresh.type != null) {
            this.type = fresh.type;
        }
        if (fresh.status != null) {
            this.status = fresh.status;
            this.statusTimestamp = fresh.statusTimestamp;
        }
        if (fresh.firmware != null) {
            this.firmware = fresh.firmware;
        }
        if (fresh.bssid != null) {
            this.bssid = fresh.bssid;
        }
        if (fresh.ssid != null) {
            this.ssid = fresh.ssid;
        }
        this.id = fresh.id;
        this.password = fresh.password;
        this.subdevice = fresh.subdevice;
        this.locked = fresh.locked;
        if (fresh.typecode > 0) {
            this.typecode = fresh.typecode;
        }
        if (fresh.temperatureTimestamp > this.temperatureTimestamp) {
            this.temperature = fresh.temperature;
            this.temperatureTimestamp = fresh.temperatureTimestamp;
        }
        if (fresh.onOffStatusTimestamp > this.onOffStatusTimestamp) {
            this.onOffStatus = fresh.onOffStatus;
            this.onOffStatusTimestamp = fresh.onOffStatusTimestamp;
        }
        if (fresh.ccLightOnOffStatusTimestamp > this.ccLightOnOffStatusTimestamp) {
            this.ccLightOnOffStatus = fresh.ccLightOnOffStatus;
            this.ccLightOnOffStatusTimestamp = fresh.ccLightOnOffStatusTimestamp;
        }
        if (fresh.currentPowerTimestamp > this.currentPowerTimestamp) {
            this.currentPower = fresh.currentPower;
            this.currentPowerTimestamp = fresh.currentPowerTimestamp;
        }
        if (fresh.a1status != null) {
            this.a1status = fresh.a1status;
        }
        if (fresh.s1status != null) {
            this.s1status = fresh.s1status;
        }
        if (fresh.mp1status != null) {
            this.mp1status = fresh.mp1status;
        }
        if (fresh.renamed) {
            this.name = fresh.name;
            this.renamed = true;
        } else if (!this.renamed) {
            this.name = fresh.name;
        }
    }

    public String displayString() {
        return displayString(true, true, false, false, false);
    }

    /** The chosen parts joined with " • ". */
    public String displayString(boolean showName, boolean showType, boolean showMac, boolean showReadings, boolean fahrenheit) {
        List<String> parts = new ArrayList<>();
        if (showName && name != null) {
            parts.add(name);
        }
        if (showType && getType() != null) {
            parts.add(getType());
        }
        if (showMac && mac != null) {
            parts.add(mac);
        }
        if (showReadings) {
            for (String reading : new String[]{temperatureString(fahrenheit), onOffStatusString(), ccLightOnOffStatusString(), currentPowerString()}) {
                if (reading != null) {
                    parts.add(reading);
                }
            }
        }
        return StringUtil.join(parts, " \u2022 ");
    }

    /** displayString() plus, for a sensor entry, the name of its reading. */
    public String displayStringForPicker() {
        String s = displayString();
        if (!checkSensorEntry()) {
            return s;
        }
        String reading = checkMP1SensorDevice() ? "MP1 sockets" : checkCanGetTemperature() ? "Temperature"
                : checkCanGetCurrentPower() ? "Current power" : "On/off status";
        return s + " \u2022 " + reading;
    }

    public String temperatureString(boolean fahrenheit) {
        if (temperatureTimestamp == 0) {
            return null;
        }
        if (!fahrenheit) {
            return temperature + "\u00b0C";
        }
        return new DecimalFormat("#.0").format(temperature * 1.8f + 32.0f) + "\u00b0F";
    }

    public String onOffStatusString() {
        return onOffStatusTimestamp == 0 ? null : (onOffStatus == 1 ? "On" : "Off");
    }

    public String ccLightOnOffStatusString() {
        return ccLightOnOffStatusTimestamp == 0 ? null : (ccLightOnOffStatus == 1 ? "Light on" : "Light off");
    }

    public String currentPowerString() {
        return currentPowerTimestamp == 0 ? null : currentPower + " W";
    }

    /** A hint for a locked or unsupported device, else null. */
    public String specialInstructions(Context context) {
        if (locked) {
            return context.getString(R.string.device_locked_instructions);
        }
        if (!checkSupported(true)) {
            return context.getString(R.string.device_unsupported_instructions);
        }
        return null;
    }

    public String specialInstructionsUrl(Context context) {
        return null;
    }

    /** The trimmed name; for a blank name the type and the last MAC bytes. */
    public String nameForAlexa() {
        if (name != null && name.trim().length() > 0) {
            return name.trim();
        }
        String macEnd = (mac != null && mac.length() >= 5) ? mac.substring(mac.length() - 5) : "";
        return (getType() + " " + macEnd).trim();
    }

    public HashMap<String, Object> cleanHashMapForDisplayWeb(String serverUrl) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("mac", mac);
        map.put("name", name);
        map.put("type", getType());
        map.put("typecode", typecode);
        map.put("lanaddr", lanaddr);
        map.put("status", status);
        if (temperatureTimestamp != 0) {
            map.put("temperature", temperature);
        }
        if (onOffStatusTimestamp != 0) {
            map.put("onOffStatus", onOffStatus);
        }
        if (ccLightOnOffStatusTimestamp != 0) {
            map.put("ccLightOnOffStatus", ccLightOnOffStatus);
        }
        if (currentPowerTimestamp != 0) {
            map.put("currentPower", currentPower);
        }
        return map;
    }

    public void updateAllBridges(String commaIds) {
        this.bridges = commaIds;
    }

    public void clearBridges() {
        this.bridges = null;
    }

    /** By name; null names sort first. */
    @Override
    public int compare(DeviceInfo lhs, DeviceInfo rhs) {
        if (lhs.name == null && rhs.name == null) {
            return 0;
        } else if (lhs.name == null) {
            return -1;
        } else if (rhs.name == null) {
            return 1;
        }
        return lhs.name.compareTo(rhs.name);
    }

    @Override
    public DeviceInfo clone() {
        try {
            return (DeviceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    //// PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    /** The write order must match the Parcel constructor field by field. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeInt(this.typecode);
        dest.writeString(this.type);
        dest.writeByte((byte) (this.locked ? 1 : 0));
        dest.writeString(this.lanaddr);
        dest.writeString(this.key);
        dest.writeInt(this.id);
        dest.writeInt(this.password);
        dest.writeInt(this.subdevice);
        dest.writeString(this.status);
        dest.writeLong(this.statusTimestamp);
        dest.writeString(this.firmware);
        dest.writeFloat(this.temperature);
        dest.writeLong(this.temperatureTimestamp);
        dest.writeInt(this.onOffStatus);
        dest.writeLong(this.onOffStatusTimestamp);
        dest.writeInt(this.ccLightOnOffStatus);
        dest.writeLong(this.ccLightOnOffStatusTimestamp);
        dest.writeFloat(this.currentPower);
        dest.writeLong(this.currentPowerTimestamp);
        dest.writeString(this.bssid);
        dest.writeString(this.ssid);
        dest.writeByte((byte) (this.renamed ? 1 : 0));
        dest.writeString(this.friendlyBridgesString);
        dest.writeString(this.bridges);
    }

    protected DeviceInfo(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
        this.typecode = in.readInt();
        this.type = in.readString();
        this.locked = in.readByte() != 0;
        this.lanaddr = in.readString();
        this.key = in.readString();
        this.id = in.readInt();
        this.password = in.readInt();
        this.subdevice = in.readInt();
        this.status = in.readString();
        this.statusTimestamp = in.readLong();
        this.firmware = in.readString();
        this.temperature = in.readFloat();
        this.temperatureTimestamp = in.readLong();
        this.onOffStatus = in.readInt();
        this.onOffStatusTimestamp = in.readLong();
        this.ccLightOnOffStatus = in.readInt();
        this.ccLightOnOffStatusTimestamp = in.readLong();
        this.currentPower = in.readFloat();
        this.currentPowerTimestamp = in.readLong();
        this.bssid = in.readString();
        this.ssid = in.readString();
        this.renamed = in.readByte() != 0;
        this.friendlyBridgesString = in.readString();
        this.bridges = in.readString();
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
