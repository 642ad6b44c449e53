// Stand-in for eu.hgross.blaubot.core.BlaubotFactory (Blaubot): makes the in-process Blaubot.
package eu.hgross.blaubot.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

public class BlaubotFactory {

    /** The first IPv4 address of an interface that is up and not loopback; else the loopback address. */
    public static InetAddress getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress();
    }

    /** Blaubots made with the same app UUID form one network in this process; the ports are not opened. */
    public static Blaubot createEthernetBlaubot(UUID appUuid, int acceptorPort, int beaconPort, int beaconBroadcastPort, InetAddress ownInetAddress) {
        return new Blaubot(appUuid, ownInetAddress);
    }
}
