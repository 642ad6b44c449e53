// Stand-in for eu.hgross.blaubot.core.Blaubot (Blaubot): the started Blaubots of one app UUID in this
// process form a network; lifecycle events and messages are delivered on one background thread.
package eu.hgross.blaubot.core;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import eu.hgross.blaubot.messaging.BlaubotChannelManager;

public class Blaubot {

    private static final Map<UUID, List<Blaubot>> NETWORKS = new HashMap<>();

    /** The one delivery thread of all stand-in Blaubots. */
    public static final Executor DELIVERY = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "blaubot-delivery");
        thread.setDaemon(true);
        return thread;
    });

    private final UUID appUuid;
    private final IBlaubotDevice ownDevice;
    private final BlaubotChannelManager channelManager = new BlaubotChannelManager(this);
    private final List<ILifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    Blaubot(UUID appUuid, InetAddress ownInetAddress) {
        this.appUuid = appUuid;
        final String uniqueDeviceID = UUID.randomUUID().toString();
        final String readableName = ownInetAddress.getHostAddress();
        ownDevice = new IBlaubotDevice() {
            @Override
            public String getUniqueDeviceID() {
                return uniqueDeviceID;
            }

            @Override
            public String getReadableName() {
                return readableName;
            }
        };
    }

    public BlaubotChannelManager getChannelManager() {
        return channelManager;
    }

    public IBlaubotDevice getOwnDevice() {
        return ownDevice;
    }

    public void addLifecycleListener(ILifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(ILifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    /** Joins the network: this Blaubot is connected, it and every peer see each other join. */
    public void startBlaubot() {
        final List<Blaubot> others;
        synchronized (NETWORKS) {
            List<Blaubot> network = NETWORKS.computeIfAbsent(appUuid, key -> new ArrayList<>());
            if (network.contains(this)) return;
            others = new ArrayList<>(network);
            network.add(this);
        }
        // No king or prince events are ever sent here, while the real Blaubot reports them through
        // onKingDeviceChanged and onPrinceDeviceChanged.
        DELIVERY.execute(() -> {
            for (ILifecycleListener listener : lifecycleListeners) listener.onConnected();
            for (Blaubot other : others) {
                for (ILifecycleListener listener : lifecycleListeners) listener.onDeviceJoined(other.ownDevice);
                for (ILifecycleListener listener : other.lifecycleListeners) listener.onDeviceJoined(ownDevice);
            }
        });
    }

    /** Leaves the network: this Blaubot is disconnected, the peers see it leave. */
    public void stopBlaubot() {
        final List<Blaubot> others;
        synchronized (NETWORKS) {
            List<Blaubot> network = NETWORKS.get(appUuid);
            if (network == null || !network.remove(this)) return;
            others = new ArrayList<>(network);
        }
        final List<ILifecycleListener> listeners = new ArrayList<>(lifecycleListeners);
        DELIVERY.execute(() -> {
            for (ILifecycleListener listener : listeners) listener.onDisconnected();
            for (Blaubot other : others) {
                for (ILifecycleListener listener : other.lifecycleListeners) listener.onDeviceLeft(ownDevice);
            }
        });
    }

    /** The started Blaubots of this network, this one included; empty while this one is stopped. */
    public List<Blaubot> getNetwork() {
        synchronized (NETWORKS) {
            List<Blaubot> network = NETWORKS.get(appUuid);
            return network == null || !network.contains(this) ? new ArrayList<Blaubot>() : new ArrayList<>(network);
        }
    }
}
