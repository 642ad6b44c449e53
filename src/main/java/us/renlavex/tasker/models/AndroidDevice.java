/*
 * Serializable record of one Android install's reported state: location maps, language and time,
 * bridge and notification flags, Wi-Fi identifiers, install and access dates, hardware and OS
 * details, screen size, and account fields. Boxed types let each value be null when it is absent,
 * and Jackson skips any JSON property that has no matching field.
 */
package us.renlavex.tasker.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AndroidDevice implements Serializable{


    public String _id;

    public HashMap<String,Object> location;
    public HashMap<String,Object> loc;
    public String lang;
    public String time;

    public Boolean alexa_bridge_running;
    public Boolean http_bridge_running;
    public Boolean rx_notification;

    public String bssid;
    public String ssid;

    public String deviceId;
    public String install_type;
    public String installer;
    public String ipaddress;
    public Date install_date;

    public Date last_accessed;
    public Date last_modified;
    public Date last_imported;

    public String os_version;
    public String model;
    public String manufacturer;

    public Integer height;
    public Integer width;
    public Integer wifi_frequency;

    public Date trial_to_full;
    public String app_version;
    public Date first_install;

    public HashMap<String,Object> alexa_flags;

    public String username;
    public Boolean subscribed;
    public String  device_token;

}
