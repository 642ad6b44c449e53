// Stands in for com.stealthcopter.networktools.ARPInfo: looks up the kernel ARP table
// (/proc/net/arp: IP in column 1, MAC in column 4).
package com.stealthcopter.networktools;

import java.io.BufferedReader;
import java.io.FileReader;

public class ARPInfo {
    /** The IP of the row whose MAC equals the given one (ignoring case), or null. */
    public static String getIPAddressFromMAC(String macAddress) {
        return lookup(3, macAddress, 0);
    }

    /** The MAC of the row whose IP equals the given one, or null. */
    public static String getMACFromIPAddress(String ipAddress) {
        return lookup(0, ipAddress, 3);
    }

    private static String lookup(int matchColumn, String value, int resultColumn) {
        if (value == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                if (columns.length >= 4 && columns[matchColumn].equalsIgnoreCase(value)) {
                    return columns[resultColumn];
                }
            }
        } catch (Exception e) {
            // unreadable: no match
        }
        return null;
    }
}
