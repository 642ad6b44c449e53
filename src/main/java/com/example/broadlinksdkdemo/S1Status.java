/*
 * Holds an alarm system's state: sensors built from a JSON array, plus arming level, delays and
 * sensor count. handleSensorAlarmArray and handleSystemDefence apply later updates by position,
 * writing the i-th entry of their arrays onto sensors.get(i). They must therefore follow the
 * constructor, and their arrays must share its sensor order. Display strings come from Android
 * string resources, using the application context when none is passed.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.plugin.PluginApplication;

@JsonIgnoreProperties(ignoreUnknown = true)
public class S1Status {

    public Integer count;
    public Integer defenceLevel;
    public String defenceLevelFriendly;
    public Integer delaySec;
    public Integer delayMin;
    public ArrayList<S1Sensor> sensors;

    /**
     * Seconds since the epoch at construction (millis divided by 1000); the handle methods leave
     * it unchanged.
     */
    public Long updated_timestamp;

    /**
     * Every array element must be a JSON object; anything else throws out of the constructor,
     * since nothing here catches it.
     */
    S1Status(JsonArray sensorListArray) {
        if (sensors == null) {
            sensors = new ArrayList<>();
        }
        sensors.clear();

        for (int i = 0; i < sensorListArray.size(); i++) {
            JsonElement element = sensorListArray.get(i);
            JsonObject sensorObject = element.getAsJsonObject();
            S1Sensor sensor = new S1Sensor(sensorObject);
            sensors.add(sensor);
        }

        // defenceLevel is still null at this point, so this yields the unknown string until
        // handleSystemDefence sets the level. It needs the application context to be available.
        defenceLevelFriendly = friendlySystemDefenceLevelString(null);
        updated_timestamp = System.currentTimeMillis()/1000;
    }

    /**
     * Levels 0, 1 and 2 map to the unarmed, partially armed and fully armed resources; null or any
     * other level gives the unknown resource.
     */
    public String friendlySystemDefenceLevelString(Context aContext) {
        if (aContext == null) {
            aContext = PluginApplication.getAppContext();
        }
        if (defenceLevel == null) {
            return aContext.getString(R.string.s1_unknown);
        }

        if (defenceLevel == 0) {
            //Unarmed
            return aContext.getString(R.string.s1_unarmed);
        } else if (defenceLevel == 1) {
            return aContext.getString(R.string.s1_partially_armed);
        } else if (defenceLevel == 2) {
            //Armed
            return aContext.getString(R.string.s1_fully_armed);
        }
        return aContext.getString(R.string.s1_unknown);
    }

    /**
     * Calls getFriendlyStateString live rather than reading the cached friendlyState, giving one
     * "name: state" line per sensor, e.g. "Front: Opened\nHall: Ok".
     */
    public String friendlySensorStatesString(Context aContext) {
        if (sensors == null || sensors.isEmpty()) {
            return "";
        }

        String output = "";
        for (S1Sensor sensor : sensors) {
            String friendlyState = sensor.getFriendlyStateString();
            String line = sensor.name + ": " + friendlyState;
            if (!output.isEmpty()) {
                output += "\n";
            }
            output += line;
        }
        return output;
    }

    /**
     * An array longer than sensors throws on sensors.get and is caught, keeping the updates
     * already made; a shorter one leaves the remaining sensors unchanged.
     */
    public void handleSensorAlarmArray(JsonArray sensorAlarms) {
        try {
            for (int i = 0; i < sensorAlarms.size(); i++) {
                JsonElement element = sensorAlarms.get(i);
                JsonObject obj = element.getAsJsonObject().get("sensor_alarmstatus_t").getAsJsonObject();
                Integer alarm = obj.get("alarm").getAsInt();
                S1Sensor sensor = sensors.get(i);
                sensor.alarm = alarm;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleSystemDefence(JsonObject system_defence_data) {
        try {
            // Fields are assigned in order, so a missing or non-numeric key stops the method
            // partway, with earlier fields updated and later ones left as they were.
            delaySec = system_defence_data.get("delaysec").getAsInt();
            delayMin = system_defence_data.get("delaymin").getAsInt();

            defenceLevel = system_defence_data.get("defence").getAsInt();
            defenceLevelFriendly = friendlySystemDefenceLevelString(null);
            count = system_defence_data.get("count").getAsInt();
            JsonArray sensorListData = system_defence_data.get("sensorlist").getAsJsonArray();

            for (int i = 0; i < sensorListData.size(); i++) {
                JsonElement element = sensorListData.get(i);
                JsonObject obj = element.getAsJsonObject().get("sensor_defencestatus_t").getAsJsonObject();
                Integer value = obj.get("defence").getAsInt();
                S1Sensor sensor = sensors.get(i);
                sensor.defence = value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
