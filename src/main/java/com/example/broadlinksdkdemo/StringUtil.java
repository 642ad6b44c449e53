/*
 * Small string helpers: joining a list with a delimiter, and converting between byte values and
 * two-digit hex text.
 */
package com.example.broadlinksdkdemo;

import java.util.List;

public class StringUtil {
    /** The elements joined with the delimiter; "" for an empty list. */
    public static String join(List<String> list, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /** Two lower-case hex digits of the value taken as a byte, e.g. -1 gives "ff". */
    public static String decimalToHexString(Integer decimal) {
        return String.format("%02x", decimal & 0xff);
    }

    public static byte[] hexStringToByteArray(String s) {
        // Each byte takes two characters, e.g. "0aff" gives {10, -1}. An odd trailing character is
        // ignored, and a non-hex pair makes parseInt throw.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
