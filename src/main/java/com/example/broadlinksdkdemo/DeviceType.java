package com.example.broadlinksdkdemo;

/**
 * Typecodes (devtype) of the supported devices and their names. SP1 has no typecode: it is known
 * by its type name "SP1" and typecode 0.
 */
public class DeviceType {
    private static final int[] TYPECODES = {10000, 10001, 10002, 10004, 10016, 10018, 10024, 10026, 10035, 10038, 10039, 10119, 10123, 10127, 0x4EB5, 30016};
    private static final String[] NAMES = {"RM1", "SP2", "RM2", "A1", "SPMini", "S1C", "SPMini2", "RM2ProPlus", "SPMini-CC", "SPMiniPlus", "RM3Mini", "RM2ProPlus2", "RM2ProPlusBL", "RMMiniShate", "MP1", "MP2"};

    /** Typecode of a table name, ignoring case; 0 for "SP1" and unknown names. */
    public static int getDeviceTypeInt(String name) {
        for (int i = 0; name != null && i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return TYPECODES[i];
            }
        }
        return 0;
    }

    /** Name of a typecode, or null when it is not in the table. */
    public static String getDeviceTypeName(int typecode) {
        for (int i = 0; i < TYPECODES.length; i++) {
            if (TYPECODES[i] == typecode) {
                return NAMES[i];
            }
        }
        return null;
    }

    public static boolean isSPCC(int typecode) {
        return typecode == 10035;
    }

    public static boolean isSPMini(int typecode) {
        return typecode == 10016 || typecode == 10024 || typecode == 10038;
    }
}
