/*
 * Groups a device record, an Alexa device and a port into one plain holder.
 */
package us.renlavex.tasker.models.AlexaDiscovery;

import com.example.broadlinksdkdemo.DeviceInfo;

import us.renlavex.tasker.models.AlexaDevice;

public class AlexaCommandTroubleshoot {
    public DeviceInfo deviceInfo;
    public AlexaDevice alexaDevice;
    public int port;
}
