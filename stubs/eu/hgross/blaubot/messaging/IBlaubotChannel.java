// Stand-in for eu.hgross.blaubot.messaging.IBlaubotChannel (Blaubot).
package eu.hgross.blaubot.messaging;

public interface IBlaubotChannel {

    /** Adds the listener and subscribes. */
    void subscribe(IBlaubotMessageListener listener);

    void subscribe();

    void unsubscribe();

    BlaubotChannelConfig getChannelConfig();

    /** Sends the bytes to the subscribed channels of this id on the started peers (not to itself when excludeSender). */
    void publish(byte[] payload, boolean excludeSender);

    /** Drops the messages received but not yet delivered to the listeners. */
    void clearMessageQueue();

    void removeMessageListener(IBlaubotMessageListener listener);
}
