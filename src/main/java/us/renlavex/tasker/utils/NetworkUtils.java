/*
 * Finds this device's IPv4 addresses from the system network interfaces, the saved default address
 * and Wi-Fi info. getNetworkIpAndMacPairs scans the interfaces and puts wlan and eth interfaces
 * first. The other lookups choose from that list, and isUsable checks a given address against the
 * interfaces that are up. The SSID and BSSID lookups only pass through to BaseBroadcastReceiver,
 * falling back to the application context.
 */
package us.renlavex.tasker.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Pair;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;

/**
 * A usable address is an IPv4 address of a network interface that is up.
 */
public class NetworkUtils {

    public static String getCurrentSSID(Context context) {
        return BaseBroadcastReceiver.getCurrentSSID(context != null ? context : PluginApplication.getAppContext());
    }

    public static String getCurrentBSSID(Context context) {
        return BaseBroadcastReceiver.getCurrentBSSID(context != null ? context : PluginApplication.getAppContext());
    }

    /** The saved default address if usable (loopback included); else the Wi-Fi address; else the first non-loopback one. */
    public static String getLocalIpAddressByMultipleLogics() {
        Context context = PluginApplication.getAppContext();
        String saved = SettingsManager.getInstance(context).getDefaultNetworkIP();
        // A saved address wins whenever an interface that is up holds it, even a loopback one.
        if (isUsable(saved)) {
            return saved;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // 0 stands for no Wi-Fi address: no manager, no connection info, or none assigned.
        int wifiIp = wifiManager == null || wifiManager.getConnectionInfo() == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        if (wifiIp != 0) {
            return (wifiIp & 0xff) + "." + (wifiIp >> 8 & 0xff) + "." + (wifiIp >> 16 & 0xff) + "." + (wifiIp >> 24 & 0xff);
        }
        // With no Wi-Fi address, the first entry of the interface scan is used, or null.
        return getFirstWifiOrEthernetIpAddress(null);
    }

    /** With an address: that address if usable, else null. Without: the first non-loopback address, or null. */
    public static String getFirstWifiOrEthernetIpAddress(String preferred) {
        if (preferred != null) {
            return isUsable(preferred) ? preferred : null;
        }
        ArrayList<Pair<String, String>> pairs = getNetworkIpAndMacPairs();
        // Null when no usable non-loopback IPv4 address exists.
        return pairs.isEmpty() ? null : pairs.get(0).first;
    }

    /** (address, MAC or else interface name) of each usable non-loopback address, wlan and eth interfaces first. */
    public static ArrayList<Pair<String, String>> getNetworkIpAndMacPairs() {
        // Two lists keep wlan and eth entries ahead of the rest. Within each list, the system's
        // interface order is kept.
        ArrayList<Pair<String, String>> preferred = new ArrayList<>();
        ArrayList<Pair<String, String>> others = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped here, unlike in isUsable.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                String name = networkInterface.getName();
                // An exception here ends the whole scan in the catch below, so only the pairs
                // found so far are returned.
                String mac = macOf(networkInterface);
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        // The second value is the MAC address, or the interface name when there is
                        // no hardware address.
                        Pair<String, String> pair = new Pair<>(address.getHostAddress(), mac != null ? mac : name);
                        (name.startsWith("wlan") || name.startsWith("eth") ? preferred : others).add(pair);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        preferred.addAll(others);
        return preferred;
    }

    public static boolean hasManyNetworkInterfaces() {
        // Counts addresses, not interfaces, so one interface with two IPv4 addresses already gives
        // true.
        return getNetworkIpAndMacPairs().size() > 1;
    }

    public static boolean hasValidInterfaceWithIpAddress() {
        return !getNetworkIpAndMacPairs().isEmpty()
                || isUsable(SettingsManager.getInstance(PluginApplication.getAppContext()).getDefaultNetworkIP());
    }

    private static boolean isUsable(String ip) {
        if (ip == null) {
            return false;
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Exact text match against the interface's address string.
                    if (address instanceof Inet4Address && ip.equals(address.getHostAddress())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String macOf(NetworkInterface networkInterface) throws Exception {
        byte[] mac = networkInterface.getHardwareAddress();
        if (mac == null || mac.length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : mac) {
            // Lowercase two-digit hex joined by colons; negative bytes print as their unsigned
            // value. For example, bytes 0x0A, -1 give "0a:ff".
            builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
