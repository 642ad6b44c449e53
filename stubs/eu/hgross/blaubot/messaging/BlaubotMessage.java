// Stand-in for eu.hgross.blaubot.messaging.BlaubotMessage (Blaubot): the published bytes.
package eu.hgross.blaubot.messaging;

public class BlaubotMessage {

    private final byte[] payload;

    BlaubotMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
