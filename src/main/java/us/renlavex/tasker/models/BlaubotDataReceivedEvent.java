package us.renlavex.tasker.models;

/**
 * Carries one received payload as an untyped Object that readers must cast.
 */
public class BlaubotDataReceivedEvent {

    public Object data_object;

}
