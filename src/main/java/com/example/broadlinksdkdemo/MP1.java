/*
 * Controls a four-socket power strip over the LAN by sending prebuilt hex payloads as single UDP
 * datagrams. It also interprets stored codes of the form "mp1,<s1>,<s2>,<s3>,<s4>", whose entries
 * are "on" or "off". The static checkCodeInfoBit parses such a code and answers one yes/no
 * question chosen by a MASK_BIT value. getDescriptionStringForCode and sendCodeOnce call it
 * repeatedly to decide what to print or send. Every send path ends in sendRaw, which targets the
 * instance's IP string or, failing that, its DeviceInfo address, and refuses to run on the Android
 * main thread.
 */
package com.example.broadlinksdkdemo;

import android.os.Looper;

import com.orhanobut.logger.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class MP1 {

    // Prebuilt command packets sent as-is to the power strip
    private static final String ALL_ON = "5aa5aa555aa5aa5500000000000000000000000000000000000000000000000085d00000b54e6a005b81d6e3c00d43b4010000006dc20000523ebd0c77b8926452dc2e0931cae125";
    private static final String ALL_OFF = "5aa5aa555aa5aa5500000000000000000000000000000000000000000000000032cf0000b54e6a006982d6e3c00d43b4010000004fc2000054904347ef21107e594210bb2f317f4f";

    private static final String S1_ON = "5aa5aa555aa5aa55000000000000000000000000000000000000000000000000fed30000b54e6a001c80d6e3c00d43b40100000035c20000d356fe439bf21e4bb944fdfceff3ddc0";
    private static final String S1_OFF = "5aa5aa555aa5aa5500000000000000000000000000000000000000000000000045d10000b54e6a004b81d6e3c00d43b40100000033c200004d34435a03e4c147e09a3029cec7d0a9";
    private static final String S2_ON = "5aa5aa555aa5aa5500000000000000000000000000000000000000000000000055d10000b54e6a00b380d6e3c00d43b40100000039c20000bfa473333762d78a100fa163b0aa8a87";
    private static final String S2_OFF = "5aa5aa555aa5aa5500000000000000000000000000000000000000000000000004d30000b54e6a00cb83d6e3c00d43b40100000035c200000454e3f2ee3dd263d4b00a8de75cbf7f";
    private static final String S3_ON = "5aa5aa555aa5aa55000000000000000000000000000000000000000000000000ead20000b54e6a00f480d6e3c00d43b40100000041c20000f53370b354ff855d28dc4eec1578ff93";
    private static final String S3_OFF = "5aa5aa555aa5aa550000000000000000000000000000000000000000000000005ed00000b54e6a001382d6e3c00d43b40100000039c2000025174b60fee91b83c52268ace62c516e";
    private static final String S4_ON = "5aa5aa555aa5aa5500000000000000000000000000000000000000000000000098d10000b54e6a00c183d6e3c00d43b40100000051c20000c879102c7a78c5bc07f92fa71542e1ad";
    private static final String S4_OFF = "5aa5aa555aa5aa55000000000000000000000000000000000000000000000000cbd20000b54e6a00f180d6e3c00d43b40100000041c2000075e1153fe7767cf9fc1e1cfe14eff717";

    /**
     * Destination UDP port for every datagram sendRaw builds.
     */
    private static final int PORT = 80;

    public static final String MP1_PREFIX = "mp1,";
    /**
     * Selectors for checkCodeInfoBit. The per-switch values are contiguous, so a zero-based switch
     * index i maps by addition: MASK_BIT_S1_ON + i gives 2..5 and MASK_BIT_S1_OFF + i gives 6..9;
     * the loops below depend on that spacing.
     */
    public static int MASK_BIT_ALL_OFF = 0;
    public static int MASK_BIT_ALL_ON = 1;
    public static int MASK_BIT_S1_ON = 2;
    public static int         MASK_BIT_S2_ON = 3;
    public static int         MASK_BIT_S3_ON = 4;
    public static int         MASK_BIT_S4_ON = 5;
    public static int         MASK_BIT_S1_OFF = 6;
    public static int         MASK_BIT_S2_OFF = 7;
    public static int         MASK_BIT_S3_OFF = 8;
    public static int     MASK_BIT_S4_OFF = 9;

    /**
     * Preferred target host; when null or empty, sendRaw falls back to mDeviceInfo.lanaddr.
     */
    private String mIpAddress;
    private DeviceInfo mDeviceInfo;

    public MP1(){}

    public MP1(String ipAddress){
        mIpAddress = ipAddress;
    }

    public MP1(DeviceInfo deviceInfo){
        mDeviceInfo = deviceInfo;
    }

    public boolean allOn() { return sendRaw(ALL_ON); }

    public boolean allOff() { return sendRaw(ALL_OFF); }

    public boolean controlAll(boolean isOn) {
        return sendRaw(isOn ? ALL_ON : ALL_OFF);
    }

    /**
     * Maps socket index 0..3 to its S1..S4 payload; any other index sends nothing and returns
     * false.
     */
    public boolean control(int index, boolean isOn) {
        boolean didSend = false;

        if (index == 0) {
            didSend = sendRaw(isOn ? S1_ON : S1_OFF);
        } else if (index == 1) {
            didSend = sendRaw(isOn ? S2_ON : S2_OFF);
        } else if (index == 2) {
            didSend = sendRaw(isOn ? S3_ON : S3_OFF);
        } else if (index == 3) {
            didSend = sendRaw(isOn ? S4_ON : S4_OFF);
        }

        return didSend;
    }

    /**
     * Returns true only when the code is well formed and matches bitType; any format failure
     * yields false. The ALL selectors need every entry, even past the fourth, to read "on" or
     * "off" (case-insensitive), while per-switch selectors read only the first four. Example:
     * "mp1,on,OFF,on,on" gives ALL_ON false, ALL_OFF false, S1_ON (2) true, S2_OFF (7 = 6 + 1)
     * true, S2_ON (3) false.
     */
    public static boolean checkCodeInfoBit(CodeInfo codeInfo, int bitType){
        boolean result = false;

        do{
            if(codeInfo == null || codeInfo.code == null || codeInfo.code.length() <= 0){
                break;
            }

            if(!codeInfo.code.startsWith(MP1_PREFIX)){
                break;
            }

            String finalCode = codeInfo.code.replace(MP1_PREFIX, "");
            if (finalCode== null || finalCode.length() <= 0){
                break;
            }

            // split drops trailing empty strings, so "mp1,on,on,on,on," still yields four entries
            // while "mp1,on,on,," yields two and is rejected.
            String[] maskArray = finalCode.split(",");
            if(maskArray.length < 4){
                break;
            }

            boolean allOnValue = true;
            boolean allOffValue = true;

            for(int i = 0; i < maskArray.length; i++){
                String value = maskArray[i];
                // An entry that is neither word clears both flags, so one unknown token makes both
                // ALL checks false.
                if("off".equalsIgnoreCase(value)){
                    allOnValue = false;
                }else if("on".equalsIgnoreCase(value)){
                    allOffValue = false;
                }else{
                    allOnValue = false;
                    allOffValue = false;
                }
            }

            if(bitType == MASK_BIT_ALL_OFF){
                result = allOffValue;
                break;
            }

            if(bitType == MASK_BIT_ALL_ON){
                result = allOnValue;
                break;
            }

            for(int i = 0; i < 4; i++) {
                String value = maskArray[i];
                if ("off".equalsIgnoreCase(value)) {
                    if(bitType == MASK_BIT_S1_OFF + i){
                        result = true;
                        break;
                    }
                } else if ("on".equalsIgnoreCase(value)) {
                    if(bitType == MASK_BIT_S1_ON + i){
                        result = true;
                        break;
                    }
                }
            }

        }while(false);

        return result;
    }

    /**
     * Returns "" when the code fails the same format checks as checkCodeInfoBit. It returns "All
     * Off" or "All On" when every entry agrees, testing all-off first. Otherwise it joins the
     * recognized switches with ", ". Example: "mp1,on,off,x,on" gives "S1 on, S2 off, S4 on",
     * skipping the unknown third entry. Each checkCodeInfoBit call re-parses the whole string.
     */
    public static String getDescriptionStringForCode(CodeInfo codeInfo){
        String output = "";

        do{
            if(codeInfo == null || codeInfo.code == null || codeInfo.code.length() <= 0) {
                break;
            }

            if(!codeInfo.code.startsWith(MP1_PREFIX)){
                break;
            }

            String finalCode = codeInfo.code.replace(MP1_PREFIX, "");
            if (finalCode== null || finalCode.length() <= 0){
                break;
            }

            String[] maskArray = finalCode.split(",");
            if(maskArray.length < 4){
                break;
            }

            boolean allOff = MP1.checkCodeInfoBit(codeInfo, MP1.MASK_BIT_ALL_OFF);
            boolean allOn = MP1.checkCodeInfoBit(codeInfo, MP1.MASK_BIT_ALL_ON);
            if(allOff){
                output = "All Off";
                break;
            }else if(allOn){
                output = "All On";
                break;
            }

            List<String> combined = new ArrayList<>();

            for(int i = 0; i < 4; i++) {
                if(MP1.checkCodeInfoBit(codeInfo, MP1.MASK_BIT_S1_OFF + i)){
                    combined.add("S" + (i+1) + " off");
                }
                if(MP1.checkCodeInfoBit(codeInfo, MP1.MASK_BIT_S1_ON + i)){
                    combined.add("S" + (i+1) + " on");
                }
            }

            // Reached when none of the first four entries reads "on" or "off".
            if(combined.size() <= 0){
                break;
            }

            output = StringUtil.join(combined,", ");
        }while(false);

        return output;
    }

    /**
     * When every entry agrees, sends a single all-on or all-off packet. Otherwise it sends one
     * packet for each of the first four entries that reads on or off, in order S1 to S4. Returns
     * false for a malformed code or a main-thread call; in the per-switch case the result is true
     * unless an attempted send failed.
     */
    public boolean sendCodeOnce(CodeInfo codeInfo){
        boolean success = false;

        do{
            if(codeInfo == null || codeInfo.code == null || codeInfo.code.length() <= 0){
                break;
            }

            // Rejects a main-thread call before any parsing; sendRaw repeats the same check for
            // each packet.
            if(Looper.myLooper() == Looper.getMainLooper()){
                Logger.e("Cannot MP1::sendCodeOnce() this function on main thread");
                break;
            }

            if(!codeInfo.code.startsWith(MP1_PREFIX)){
                break;
            }

            String finalCode = codeInfo.code.replace(MP1_PREFIX, "");
            if (finalCode== null || finalCode.length() <= 0){
                break;
            }

            String[] maskArray = finalCode.split(",");
            if(maskArray.length < 4){
                break;
            }

            boolean allOff = MP1.checkCodeInfoBit(codeInfo, MP1.MASK_BIT_ALL_OFF);
            boolean allOn = MP1.checkCodeInfoBit(codeInfo, MP1.MASK_BIT_ALL_ON);
            if(allOff){
                success = allOff();
                break;
            }else if(allOn){
                success = allOn();
                break;
            }

            success = true;

            // Every switch is sent, even after an earlier one failed
            for(int i = 0; i < 4; i++) {
                if(MP1.checkCodeInfoBit(codeInfo, MP1.MASK_BIT_S1_OFF + i) && !control(i,false)){
                    success = false;
                }
                if(MP1.checkCodeInfoBit(codeInfo, MP1.MASK_BIT_S1_ON + i) && !control(i,true)){
                    success = false;
                }
            }

        }while(false);

        return success;
    }

    /**
     * Decodes the hex payload to bytes and sends them as one UDP datagram to PORT. Returns false
     * for an empty payload, no usable address, a failed send, or a call on the main thread.
     */
    private boolean sendRaw(String payloadString) {

        boolean success = false;

        do{
            if(payloadString == null || payloadString.length() <= 0){
                break;
            }

            // lanaddr is read only when mIpAddress is null or empty.
            String ipAddress = mIpAddress;
            if(ipAddress == null || ipAddress.length() <= 0){
                if(mDeviceInfo != null){
                    ipAddress = mDeviceInfo.lanaddr;
                }
            }

            if(ipAddress == null || ipAddress.length() <= 0){
                break;
            }

            // Strip a port appended after ':'
            if (ipAddress.contains(":")) {
                // For "host:8080" this keeps "host"; only the text before the first colon is used.
                String[] array = ipAddress.split(":");
                ipAddress = array[0];
            }

            // Tested before getByName, which may block on a DNS lookup, and before the send, since
            // Android rejects network I/O on the main thread.
            if(Looper.myLooper() == Looper.getMainLooper()) {
                Logger.e("Cannot run MP1::sendRaw() function on main thread");
                break;
            }

            try {
                InetAddress address = InetAddress.getByName(ipAddress);
                // Any exception here, from an unresolvable host, the payload conversion or the
                // send itself, lands in the catch below and leaves success false.
                byte[] payloadByteArray = StringUtil.hexStringToByteArray(payloadString);

                int length = payloadByteArray.length;

                DatagramPacket packet = new DatagramPacket(payloadByteArray, length, address, PORT);//create new packet
                // A no-argument DatagramSocket binds an ephemeral local port; try-with-resources
                // closes it right after the single send.
                try (DatagramSocket socket = new DatagramSocket()) { //creating new datagram socket
                    socket.send(packet); //send package
                }
                // Set once send returns; UDP gives no acknowledgement, so true means the datagram
                // was handed off, not that the strip acted on it.
                success = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }while(false);

        return success;
    }
}
