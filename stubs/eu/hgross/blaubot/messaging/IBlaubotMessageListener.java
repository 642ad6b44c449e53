// Stand-in for eu.hgross.blaubot.messaging.IBlaubotMessageListener (Blaubot).
package eu.hgross.blaubot.messaging;

public interface IBlaubotMessageListener {

    void onMessage(BlaubotMessage message);
}
