// Stand-in for eu.hgross.blaubot.messaging.BlaubotChannelManager (Blaubot): the channels of one
// Blaubot; a channel hands published bytes to the same channel of each started peer in this process.
package eu.hgross.blaubot.messaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import eu.hgross.blaubot.core.Blaubot;

public class BlaubotChannelManager {

    private final Blaubot blaubot;
    private final Map<Short, Channel> channels = new HashMap<>();

    public BlaubotChannelManager(Blaubot blaubot) {
        this.blaubot = blaubot;
    }

    public synchronized IBlaubotChannel createOrGetChannel(short channelId) {
        Channel channel = channels.get(channelId);
        if (channel == null) {
            channel = new Channel(channelId);
            channels.put(channelId, channel);
        }
        return channel;
    }

    private synchronized Channel getSubscribedChannel(short channelId) {
        Channel channel = channels.get(channelId);
        return channel != null && channel.subscribed ? channel : null;
    }

    private class Channel implements IBlaubotChannel {
        private final short channelId;
        private final BlaubotChannelConfig config = new BlaubotChannelConfig();
        private final List<IBlaubotMessageListener> listeners = new CopyOnWriteArrayList<>();
        private final ConcurrentLinkedQueue<BlaubotMessage> queue = new ConcurrentLinkedQueue<>();
        private volatile boolean subscribed;

        Channel(short channelId) {
            this.channelId = channelId;
        }

        @Override
        public void subscribe(IBlaubotMessageListener listener) {
            listeners.add(listener);
            subscribed = true;
        }

        @Override
        public void subscribe() {
            subscribed = true;
        }

        @Override
        public void unsubscribe() {
            subscribed = false;
        }

        @Override
        public BlaubotChannelConfig getChannelConfig() {
            return config;
        }

        @Override
        public void publish(byte[] payload, boolean excludeSender) {
            // Delivery here reaches only Blaubot objects in this process and ignores the channel
            // config. Blaubot itself sends over its network connections and applies
            // transmitIfNoSubscribers.
            for (Blaubot peer : blaubot.getNetwork()) {
                if (excludeSender && peer == blaubot) continue;
                final Channel receiver = peer.getChannelManager().getSubscribedChannel(channelId);
                if (receiver == null) continue;
                receiver.queue.add(new BlaubotMessage(payload.clone()));
                Blaubot.DELIVERY.execute(receiver::deliverNext);
            }
        }

        private void deliverNext() {
            BlaubotMessage message = queue.poll();
            if (message == null) return;
            for (IBlaubotMessageListener listener : listeners) {
                listener.onMessage(message);
            }
        }

        @Override
        public void clearMessageQueue() {
            queue.clear();
        }

        @Override
        public void removeMessageListener(IBlaubotMessageListener listener) {
            listeners.remove(listener);
        }
    }
}
