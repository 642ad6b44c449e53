/*
 * Builds one alarm-system sensor from a Gson JsonObject, copying each known field that is present
 * and parsing its attribute list. The current state comes from the attribute at offset 12. The
 * product id then picks a type label and a state label, which are stored in friendlyType and
 * friendlyState during construction. The no-argument constructor leaves those derived fields at
 * their defaults.
 */
package com.example.broadlinksdkdemo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class S1Sensor {
    public long sensorkey;
    public long sensorid;
    public String name;
    public int defence;
    public int useto;
    public int vendorid;
    public int productid;
    public int alarm;
    public int applyto;
    /**
     * Non-null once the JsonObject constructor completes; empty when "attr" is missing or parsing
     * fails at its first element.
     */
    public ArrayList<S1SensorAttr> attrs;

    /**
     * friendlyType and friendlyState are computed at the end of the JsonObject constructor; later
     * changes to productid or state do not refresh them.
     */
    public String friendlyType;
    public int state;
    public int recover;
    public String friendlyState;

    private static final int SENSOR_TYPE_MOTION = 0x0021;
    private static final int SENSOR_TYPE_DOOR = 0x0031;
    private static final int SENSOR_TYPE_KEYFOB = 0x0091;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class S1SensorAttr {
        public int len;
        public int recover;
        public int master;
        public int value;
        public int offset;
        public int alarm;
        public int alarmedge;
        public int alarmvalue;

        public S1SensorAttr() {
        }
        /**
         * Each key is copied only when present, so a missing key leaves 0; getAsInt throws on a
         * non-numeric value, which the outer constructor's try block catches.
         */
        public S1SensorAttr(JsonObject sensorObject){
            if (sensorObject.has("len")) {
                len = sensorObject.get("len").getAsInt();
            }
            if (sensorObject.has("recover")) {
                recover = sensorObject.get("recover").getAsInt();
            }
            if (sensorObject.has("master")) {
                master = sensorObject.get("master").getAsInt();
            }
            if (sensorObject.has("value")) {
                value = sensorObject.get("value").getAsInt();
            }
            if (sensorObject.has("offset")) {
                offset = sensorObject.get("offset").getAsInt();
            }
            if (sensorObject.has("alarm")) {
                alarm = sensorObject.get("alarm").getAsInt();
            }
            if (sensorObject.has("alarmedge")) {
                alarmedge = sensorObject.get("alarmedge").getAsInt();
            }
            if (sensorObject.has("alarmvalue")) {
                alarmvalue = sensorObject.get("alarmvalue").getAsInt();
            }
        }
    }

    public S1Sensor() {
    }

    /**
     * Only state 1 gives the active text; any other value gives the resting text, and an
     * unrecognized product id gives "Unknown" whatever the state.
     */
    public String getFriendlyStateString() {
        String status = "Unknown";
        if (productid == SENSOR_TYPE_MOTION) {
            status = (state == 1) ? "Tripped" : "Ok";
        } else if (productid == SENSOR_TYPE_DOOR) {
            status = (state == 1) ? "Opened" : "Closed";
        } else if (productid == SENSOR_TYPE_KEYFOB) {
            status = (state == 1) ? "Triggered" : "Ok";
        }
        return status;
    }

    public String friendlyProductTypeString() {
        String status = "Unknown";
        if (productid == SENSOR_TYPE_MOTION) {
            status = "Motion Sensor";
        } else if (productid == SENSOR_TYPE_DOOR) {
            status = "Door Sensor";
        } else if (productid == SENSOR_TYPE_KEYFOB) {
            status = "Keyfob";
        }
        return status;
    }

    /**
     * Top-level fields are read outside any try, so a present key of the wrong type throws out of
     * the constructor; only the attribute list is guarded.
     */
    public S1Sensor(JsonObject sensorObject) {
        if (sensorObject.has("sensorid")) {
            sensorid = sensorObject.get("sensorid").getAsLong();
        }
        if (sensorObject.has("sensorkey")) {
            sensorkey = sensorObject.get("sensorkey").getAsLong();
        }
        if (sensorObject.has("name")) {
            name = sensorObject.get("name").getAsString();
        }
        if (sensorObject.has("defence")) {
            defence = sensorObject.get("defence").getAsInt();
        }
        if (sensorObject.has("useto")) {
            useto = sensorObject.get("useto").getAsInt();
        }
        if (sensorObject.has("vendorid")) {
            vendorid = sensorObject.get("vendorid").getAsInt();
        }
        if (sensorObject.has("productid")) {
            productid = sensorObject.get("productid").getAsInt();
        }
        if (sensorObject.has("applyto")) {
            applyto = sensorObject.get("applyto").getAsInt();
        }
        if (sensorObject.has("alarm")) {
            alarm = sensorObject.get("alarm").getAsInt();
        }

        attrs = new ArrayList<>();

        // Each element is expected as {"sensor_attr_t": {...}}; a bad element ends the loop,
        // keeping the attributes already added.
        if (sensorObject.has("attr")) {
            try {
                JsonArray sensorAttrArray = sensorObject.get("attr").getAsJsonArray();
                int count = sensorAttrArray.size();
                for (int i = 0; i < count; i++) {
                    JsonElement element = sensorAttrArray.get(i);
                    JsonObject obj = element.getAsJsonObject().get("sensor_attr_t").getAsJsonObject();
                    S1SensorAttr attr = new S1SensorAttr(obj);
                    attrs.add(attr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The attribute at offset 12 carries the sensor's current state
        for (S1SensorAttr attr : attrs) {
            // If several attributes have offset 12 the last one wins; if none does, state and
            // recover stay 0, so friendlyState shows the resting text, e.g. "Closed" for a door
            // sensor.
            if (attr.offset == 12) {
                recover = attr.recover;
                state = attr.value;
            }
        }

        friendlyType = friendlyProductTypeString();
        friendlyState = getFriendlyStateString();
    }
}
