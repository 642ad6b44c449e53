// Stands in for a Broadlink device on the LAN (RM, SP, A1, MP1, S1C by devtype): a plain fake that
// speaks the device side of the UDP protocol (hello, auth, command packets) on the address and port
// it is given, and keeps what it was sent so that a run can read back what the app did.
package fakedevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import com.example.broadlinksdkdemo.StringUtil;

import static com.example.broadlinksdkdemo.LanDevice.COMMAND;
import static com.example.broadlinksdkdemo.LanDevice.aes;
import static com.example.broadlinksdkdemo.LanDevice.checksum;
import static com.example.broadlinksdkdemo.LanDevice.getShort;
import static com.example.broadlinksdkdemo.LanDevice.putShort;

public class FakeBroadlinkDevice extends Thread {
    private static final byte[] DEFAULT_KEY = StringUtil.hexStringToByteArray("097628343fe99e23765c1513accf8b02");

    public final int devtype;
    public final String mac;
    public final String name;
    private final DatagramSocket socket;
    private final byte[] sessionKey = new byte[16];
    private final int deviceId = 1;

    // State kept from what the app sent, and the readings the device reports.
    public volatile byte[] lastCode;
    public volatile byte[] learnedCode;
    public volatile boolean learning;
    public volatile int powerBits;
    public volatile int socketMask;
    public volatile int lastOp;
    public volatile float temperature = 23.5f;
    public volatile float currentPower;
    public volatile float humidity = 41.2f;
    public volatile int light = 2, air = 1, noise = 0;

    /** host and port to listen on (port 0: any free port), devtype, MAC "aa:bb:cc:dd:ee:ff", name. */
    public FakeBroadlinkDevice(String host, int port, int devtype, String mac, String name) throws Exception {
        super("FakeBroadlinkDevice-" + devtype);
        setDaemon(true);
        this.devtype = devtype;
        this.mac = mac.toLowerCase();
        this.name = name;
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
        new SecureRandom().nextBytes(sessionKey);
    }

    /** Starts a device in-process; stop it with close(). */
    public static FakeBroadlinkDevice start(String host, int port, int devtype, String mac, String name) throws Exception {
        FakeBroadlinkDevice device = new FakeBroadlinkDevice(host, port, devtype, mac, name);
        device.start();
        return device;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** "host:port" for DeviceInfo.lanaddr and the discovery setting. */
    public String lanaddr() {
        return socket.getLocalAddress().getHostAddress() + ":" + port();
    }

    public void close() {
        socket.close();
    }

    /** Usage: FakeBroadlinkDevice host port devtype mac [name] */
    public static void main(String[] args) throws Exception {
        FakeBroadlinkDevice device = new FakeBroadlinkDevice(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], args.length > 4 ? args[4] : "Fake device");
        System.out.println("Listening on " + device.lanaddr());
        device.run();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                socket.receive(packet);
                byte[] reply = handle(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private byte[] handle(byte[] in) throws Exception {
        if (in.length == 0x30 && in[0x26] == 6) {
            return helloReply();
        }
        if (in.length < 0x38 || (in.length - 0x38) % 16 != 0) {
            return null;
        }
        int sum = getShort(in, 0x20);
        in[0x20] = 0;
        in[0x21] = 0;
        if (checksum(in, 0, in.length) != sum) {
            return null;
        }
        int command = in[0x26] & 0xff;
        byte[] key = command == 0x65 ? DEFAULT_KEY : sessionKey;
        byte[] payload = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(in, 0x38, in.length));
        if (checksum(payload, 0, payload.length) != getShort(in, 0x34)) {
            return reply(in, -7, key, null);
        }
        if (command == 0x65) {
            byte[] p = new byte[0x20];
            putShort(p, 0, deviceId);
            System.arraycopy(sessionKey, 0, p, 4, 16);
            return reply(in, 0, key, p);
        }
        if (command != COMMAND || getShort(in, 0x30) != deviceId) {
            return reply(in, -7, key, null);
        }
        byte[] p = answer(payload);
        return p == null ? reply(in, -7, key, null) : reply(in, 0, key, p);
    }

    /** The reply payload of a 0x6a command, or null when this device type does not answer it. */
    private byte[] answer(byte[] p) {
        int op = lastOp = p[0] & 0xff;
        byte[] r = new byte[16];
        r[0] = p[0];
        boolean rm = devtype == 10000 || devtype == 10002 || devtype == 10026 || devtype == 10039 || devtype == 10119 || devtype == 10123 || devtype == 10127;
        boolean sp = devtype == 10001 || devtype == 10016 || devtype == 10024 || devtype == 10035 || devtype == 10038 || devtype == 30016;
        if (rm && op == 1 || devtype == 10004 && op == 1) {
            // The readings come from the public fields a run may set, not from sensors; fractions
            // keep one decimal, so 23.5 gives 23 at 4 and 5 at 5.
            r[4] = (byte) temperature;
            r[5] = (byte) Math.round((temperature - (int) temperature) * 10);
            r[6] = (byte) humidity;
            r[7] = (byte) Math.round((humidity - (int) humidity) * 10);
            r[8] = (byte) light;
            r[10] = (byte) air;
            r[12] = (byte) noise;
            return r;
        }
        if (rm && op == 2) {
            int end = p.length;
            while (end > 4 && p[end - 1] == 0) {
                end--;
            }
            lastCode = Arrays.copyOfRange(p, 4, end);
            return r;
        }
        if (rm && op == 3) {
            // Only the flag is set here, and nothing in this fake ever fills learnedCode: a real
            // RM captures the next signal it sees while learning, but here a run must assign
            // learnedCode itself.
            learning = true;
            return r;
        }
        if (rm && op == 4) {
            // Until learnedCode is assigned from outside, this returns null and handle answers
            // with error -7 and no payload.
            if (learnedCode == null) {
                return null;
            }
            r = new byte[4 + learnedCode.length];
            r[0] = 4;
            System.arraycopy(learnedCode, 0, r, 4, learnedCode.length);
            learning = false;
            return r;
        }
        if (sp && op == 2) {
            powerBits = p[4] & (devtype == 10035 || devtype == 10038 ? 3 : 1);
            return r;
        }
        if (sp && op == 1) {
            r[4] = (byte) powerBits;
            return r;
        }
        if (devtype == 10001 && op == 8) {
            // Watts and hundredths as BCD: 12.34 W is 0x0012 at 6 (little-endian) and 0x34 at 5.
            int hundredths = Math.round(currentPower * 100);
            putShort(r, 6, Integer.parseInt(String.valueOf(hundredths / 100), 16));
            r[5] = (byte) Integer.parseInt(String.valueOf(hundredths % 100), 16);
            return r;
        }
        if (devtype == 0x4EB5 && op == 0x0d) {
            int mask = p[0x0d] & 0x0f;
            socketMask = (socketMask & ~mask) | (p[0x0e] & mask);
            return r;
        }
        if (devtype == 0x4EB5 && op == 0x0a) {
            r[0x0e] = (byte) socketMask;
            return r;
        }
        if (devtype == 10018 && op == 6) {
            // The sensor list is always these two fixed entries; a real S1C hub reports the
            // sensors actually paired with it.
            String[] names = {"Door", "Motion"};
            int[] types = {0x31, 0x21};
            r = new byte[6 + 83 * names.length];
            r[0] = 6;
            r[4] = (byte) names.length;
            for (int i = 0; i < names.length; i++) {
                int at = 6 + 83 * i;
                r[at] = (byte) i;
                r[at + 1] = (byte) i;
                r[at + 3] = (byte) types[i];
                byte[] n = names[i].getBytes(StandardCharsets.UTF_8);
                System.arraycopy(n, 0, r, at + 4, n.length);
                putShort(r, at + 26, 0x1000 + i);
            }
            return r;
        }
        return null;
    }

    private byte[] helloReply() {
        byte[] r = new byte[0x80];
        putShort(r, 0x34, devtype);
        System.arraycopy(socket.getLocalAddress().getAddress(), 0, r, 0x36, 4);
        String[] m = mac.split(":");
        for (int i = 0; i < 6; i++) {
            r[0x3f - i] = (byte) Integer.parseInt(m[i], 16);
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, r, 0x40, Math.min(n.length, 0x3e));
        putShort(r, 0x20, checksum(r, 0, r.length));
        return r;
    }

    private byte[] reply(byte[] in, int error, byte[] key, byte[] payload) {
        byte[] plain = payload == null ? new byte[0] : Arrays.copyOf(payload, (payload.length + 15) / 16 * 16);
        byte[] out = Arrays.copyOf(in, 0x38 + plain.length);
        putShort(out, 0x20, 0);
        putShort(out, 0x22, error);
        putShort(out, 0x34, checksum(plain, 0, plain.length));
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, key, plain), 0, out, 0x38, plain.length);
        putShort(out, 0x20, checksum(out, 0, out.length));
        return out;
    }
}
