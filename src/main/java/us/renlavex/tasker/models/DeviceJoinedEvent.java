package us.renlavex.tasker.models;

import java.io.Serializable;

import us.renlavex.tasker.models.share.ShareDevice;

/**
 * Serializable holder that carries a single ShareDevice reference in a public field.
 */
public class DeviceJoinedEvent implements Serializable {

    public ShareDevice device;

}
