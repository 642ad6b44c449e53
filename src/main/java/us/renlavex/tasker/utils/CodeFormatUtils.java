/*
 * Turns a spaced Pronto hex string into a Broadlink packet hex string, and builds Livolo switch
 * codes as hex strings. The Pronto path runs from convertCodePronto2Broadlink to pronto2lirc,
 * which splits the bytes into 16-bit words with getCodesLong, checks the header and converts each
 * burst word to an integer duration. lirc2broadlink then scales and encodes each duration, and
 * construcCodeHex wraps the result in a header, length, trailer and padding. addPulseToByteArray
 * and addTwoByteArray are byte helpers shared by these stages. generateLivoloCode is separate from
 * the Pronto path and uses only the LIVOLO constants and CodeInfo.
 */
package us.renlavex.tasker.utils;

import android.util.Log;

import com.example.broadlinksdkdemo.CodeInfo;
import com.parse.codec.binary.Hex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.everything.inbloom.BinAscii;

public class CodeFormatUtils {

    /**
     * The preamble is the first hex digit of the 10-digit Livolo frame. The other three constants
     * are the hex byte emitted per bit: one for the first 1-bit, one for later 1-bits and one for
     * 0-bits.
     */
    private static final String LIVOLO_PREAMBLE_HEX = "8";
    private static final String LIVOLO_FIRST_HI_VALUE_HEX = "11";
    private static final String LIVOLO_HI_VALUE_HEX = "0a";
    private static final String LIVOLO_LO_VALUE_HEX = "05";

    public static String convertCodePronto2Broadlink(String hexCode) {
        String codeResult = null;

        String replaced = hexCode.replace(" ", "");
        try {
            // Any exception from here on is caught below, and the method then returns null. This
            // covers bad hex, a bad header, a too-short input and the null list that pronto2lirc
            // returns on a bad header.
            byte[] pronto = Hex.decodeHex(replaced.toCharArray());

            ArrayList<Integer> result = pronto2lirc(pronto);
            byte[] packet = lirc2broadlink(result);
            if (packet != null && packet.length <= 0) {
                codeResult = "";
            } else {
                codeResult = Hex.encodeHexString(packet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return codeResult;
    }

    /**
     * Returns null when word 0 is not zero or the word count disagrees with the pair counts.
     * Otherwise it returns only the burst words after the four header words, each multiplied by
     * codes[1] × 0.24126 and rounded.
     */
    private static ArrayList<Integer> pronto2lirc(byte[] pronto) {
        ArrayList<Integer> returnList = new ArrayList<Integer>();

        List<Long> codes = getCodesLong(pronto);


        Log.e("PasteCodeActivity", "Codes");

        for (Long l : codes) {
            Log.e("PasteCodeActivity", "" + l);
        }

        if (codes.get(0) != 0) {
            Log.e("CodeformatUtils", "Pronto code should start with 0000");
            return null;
        } else {

            //Calculate length of Pronto code (should use this to warn of incorrectly copied code)

            long numberPulses = codes.size();

            // Words 2 and 3 count burst pairs, and each pair is two words, so 0000 006D 0022 0002
            // needs 4 + 2×(34+2) = 76 words.
            long preambleLength = 2 * (codes.get(2) + codes.get(3));
            if (numberPulses != (4 + preambleLength)) {
                Log.e("CodeformatUtils", "Number of pulse widths does not match the preamble");
                return null;

            } else {

                //step 1: create the frequency
                double frequency = 1 / (codes.get(1) * 0.24126);

                for (int i = 4; i < codes.size(); i++) {

                    // Dividing by frequency is the same as multiplying by codes[1]×0.24126. With
                    // 006D (109) that factor is about 26.297, so a word of 0x0156 (342) gives
                    // about 8993.6, which the "#" format rounds to 8994.
                    double devideResult = codes.get(i) / frequency;

                    DecimalFormat df = new DecimalFormat("#");
                    final int returnItem = Double.valueOf(df.format(devideResult)).intValue();
                    returnList.add(returnItem);
                }
            }

        }

        return returnList;
    }


    /**
     * Scales each duration by 269/8192 in integer arithmetic, so 8994 becomes 295 and 562 becomes
     * 18. Values under 256 take one byte (18 → 12). Larger values take a 00 marker followed by two
     * big-endian bytes (295 → 00 01 27).
     */
    private static byte[] lirc2broadlink(ArrayList<Integer> pulses) {

        byte[] arrayFinal = new byte[0];
        byte[] arrayTemp;

        for (Integer i : pulses) {
            i = i * 269 / 8192;
            if (i < 256) {
                arrayTemp = addPulseToByteArray("", i);
                // arrayTemp[1] is the low byte of the big-endian short, and it holds the whole
                // value when that value is under 256.
                byte[] singleTemp = new byte[]{arrayTemp[1]};
                arrayFinal = addTwoByteArray(arrayFinal, singleTemp);
            } else {
                byte[] temp = new byte[]{0x00};
                arrayFinal = addTwoByteArray(arrayFinal, temp);
                arrayTemp = addPulseToByteArray("", i);
                arrayFinal = addTwoByteArray(arrayFinal, arrayTemp);
            }
        }

        return construcCodeHex(arrayFinal);
    }

    /**
     * Only an empty type writes anything; any other type returns an empty array. writeShort emits
     * the low 16 bits big-endian, so the result is always two bytes.
     */
    private static byte[] addPulseToByteArray(String type, Integer value) {

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            if (type.equals("")) {
                dataOut.writeShort(value);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteOut.toByteArray();
    }

    /**
     * Returns a new array holding first followed by second. Neither input changes, so callers must
     * reassign the result.
     */
    private static byte[] addTwoByteArray(byte[] first, byte[] second) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try {
            if (first.length > 0) {
                byteOut.write(first);
            }
            if (second.length > 0) {
                byteOut.write(second);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteOut.toByteArray();
    }

    /**
     * Reads pronto as big-endian unsigned 16-bit words. Each byte pair is copied into a three-byte
     * array whose last byte stays zero, hexlified to six digits and cut to the first four, so 00
     * 6D gives "006d" and then 109. An odd byte count reads past the end and throws, which the
     * caller's catch turns into a null result.
     */
    private static List<Long> getCodesLong(byte[] pronto) {
        List<Long> codes = new ArrayList<Long>();

        for (int i = 0; i < pronto.length; i += 2) {

            List<Byte> byteList = new ArrayList<Byte>();

            for (int j = i; j < i + 2; j++) {

                byteList.add(pronto[j]);
            }
            Byte[] arrayBytes = byteList.toArray(new Byte[byteList.size()]);


            byte[] byte1 = new byte[arrayBytes.length + 1];

            for (int k = 0; k < arrayBytes.length; k++) {
                byte1[k] = arrayBytes[k];
            }

            String aferHexlify = BinAscii.hexlify(byte1);
            aferHexlify = aferHexlify.substring(0, 4);

            BigInteger bigInt = new BigInteger(aferHexlify, 16);
            long longValue = bigInt.longValue();

            codes.add(longValue);
        }


        return codes;
    }

    /**
     * Lays the packet out as 26 00, then the payload length as two little-endian bytes, then the
     * payload, then 0d 05.
     */
    private static byte[] construcCodeHex(byte[] arrayFinal) {

        byte[] packetFinal = new byte[0];

        byte[] header = new byte[]{0x26, 0x00};

        packetFinal = addTwoByteArray(packetFinal, header);

        //שדה אורך הפאלט
        byte[] arrayTemp = addPulseToByteArray("", arrayFinal.length); // convert the value of array length to byte

        // Swapping the big-endian bytes stores the length little-endian, so 308 (0x0134) is
        // written as 34 01.
        byte[] singleTemp = new byte[]{arrayTemp[1], arrayTemp[0]};

        byte[] headerAndLength = addTwoByteArray(packetFinal, singleTemp);
        packetFinal = addTwoByteArray(headerAndLength, arrayFinal);

        byte[] trailer = new byte[]{0x0d, 0x05};
        packetFinal = addTwoByteArray(packetFinal, trailer);


        // Pads with zeros so that the length plus 4 becomes a multiple of 16. For example, a
        // 90-byte packet gives 94 % 16 = 14, so 2 zeros are added, making 92 bytes and 92 + 4 =
        // 96.
        int remainder = (packetFinal.length + 4) % 16;

        if (remainder > 0 && remainder < packetFinal.length) {
            int value = 16 - remainder;
            byte[] array = new byte[value];
            packetFinal = addTwoByteArray(packetFinal, array);
        }

        return packetFinal;
    }

    /**
     * Builds a 10-digit hex frame from the preamble, the last six hex digits of the device id and
     * a three-digit button code. It then emits one hex byte per frame bit after a fixed prefix.
     */
    public static String generateLivoloCode(int deviceId, int buttonId) {

        String deviceIdHex = Integer.toHexString(deviceId);

        while (deviceIdHex.length() < 6) {
            deviceIdHex = "0" + deviceIdHex;
        }

        // Keeps the low 24 bits, so ids above 0xFFFFFF and negative ids are cut to their last six
        // hex digits; for example, 6400 becomes "001900".
        deviceIdHex = deviceIdHex.substring(deviceIdHex.length() - 6, deviceIdHex.length());

        String buttonIdHex = "";

        // Buttons other than 1, 2 and 3 fall back to "040".
        switch (buttonId) {
            case 1 : buttonIdHex = "100"; break;
            case 2 : buttonIdHex = "700"; break;
            case 3 : buttonIdHex = "490"; break;
            default: buttonIdHex = "040"; break;
        }

        String hexCode = LIVOLO_PREAMBLE_HEX + deviceIdHex + buttonIdHex;

        String broadlinCode = "";

        broadlinCode += CodeInfo.CODE_LIVOLO_PREFIX + "64";
        // The frame is 10 hex digits, or 40 bits, each emitted as one byte, and 2800 read
        // little-endian is 0x0028 = 40.
        broadlinCode += "2800";

        boolean isFirstTime = true;

        // The preamble digit 8 is binary 1000, so the first bit is always 1 and the bit bytes
        // always start with 11. For device 6400 and button 1, the frame is 8001900100.
        for (char charHex : hexCode.toCharArray()) {

            int dec  = Integer.parseInt(String.valueOf(charHex), 16);
            String binary = Integer.toBinaryString(dec);

            // Left-pads to four bits so that each hex digit yields exactly four bytes; for
            // example, 1 becomes 0001.
            while (binary.length() < 4) {
                binary = "0" + binary;
            }

            for (char bin : binary.toCharArray()) {
                boolean isHi = bin == '1';

                if (isFirstTime) {
                    broadlinCode += isHi ? LIVOLO_FIRST_HI_VALUE_HEX : LIVOLO_LO_VALUE_HEX;
                } else {
                    broadlinCode += isHi ? LIVOLO_HI_VALUE_HEX : LIVOLO_LO_VALUE_HEX;
                }
                isFirstTime = false;
            }

        }

        return broadlinCode;
    }
}
