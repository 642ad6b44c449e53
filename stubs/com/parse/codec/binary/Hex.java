// Stands in for com.parse.codec.binary.Hex: lower-case hex both ways; an odd length or a
// non-hex character throws.
package com.parse.codec.binary;

public class Hex {
    public static byte[] decodeHex(char[] data) {
        if (data.length % 2 != 0) {
            // Unlike Commons Codec's Hex, which throws the checked DecoderException, this stub
            // throws an unchecked IllegalArgumentException.
            throw new IllegalArgumentException("Odd number of characters.");
        }
        byte[] out = new byte[data.length / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(data[2 * i], 16);
            int low = Character.digit(data[2 * i + 1], 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Illegal hexadecimal character at index " + (high < 0 ? 2 * i : 2 * i + 1));
            }
            out[i] = (byte) (high << 4 | low);
        }
        return out;
    }

    public static String encodeHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
