// Stand-in for eu.hgross.blaubot.messaging.BlaubotChannelConfig (Blaubot).
package eu.hgross.blaubot.messaging;

public class BlaubotChannelConfig {

    public enum MessagePickerStrategy { PROCESS_ALL }

    boolean transmitIfNoSubscribers;
    MessagePickerStrategy messagePickerStrategy = MessagePickerStrategy.PROCESS_ALL;

    /** Kept only: in this process a message reaches subscribed channels alone either way. */
    public void setTransmitIfNoSubscribers(boolean transmitIfNoSubscribers) {
        this.transmitIfNoSubscribers = transmitIfNoSubscribers;
    }

    /** PROCESS_ALL: every queued message reaches the listeners, in order. */
    public void setMessagePickerStrategy(MessagePickerStrategy messagePickerStrategy) {
        this.messagePickerStrategy = messagePickerStrategy;
    }
}
