// Stands in for me.everything.inbloom.BinAscii: lower-case hex of bytes.
package me.everything.inbloom;

public class BinAscii {
    public static String hexlify(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
