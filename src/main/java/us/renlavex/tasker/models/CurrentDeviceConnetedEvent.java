package us.renlavex.tasker.models;

import eu.hgross.blaubot.core.IBlaubotDevice;

import java.io.Serializable;

/**
 * Serializable holder of one Blaubot device reference, set directly by callers.
 */
public class CurrentDeviceConnetedEvent implements Serializable {

    public IBlaubotDevice current_device;

}
