package us.renlavex.tasker.models;

import java.io.Serializable;

/**
 * Serializable holder that carries only the UUID string of one device.
 */
public class DeviceLeftEvent implements Serializable {

    public String deviceUUID;

}
