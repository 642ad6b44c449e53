/*
 * Wraps a list of Alexa devices for sharing; the constructor stores the given reference as is,
 * null included.
 */
package us.renlavex.tasker.models.share;

import java.util.List;

import us.renlavex.tasker.models.AlexaDevice;

public class ShareAlexaDeviceList {

    public List<AlexaDevice> devices=null;

    public ShareAlexaDeviceList(List<AlexaDevice> inDevices)
    {
        this.devices=inDevices;
    }
}
