/*
 * Tests the device layer against fake devices that each listen on their own loopback port. Each
 * test makes fakes with fake(), sets them up with added(), and then checks discovery, sending,
 * learning and readings from both sides. The check on the API side uses return values, and the
 * check on the device side reads the fake's fields. Other tests swap an SDK field by reflection to
 * force failure values, or exercise typecode dispatch and the model classes without any network.
 */
package com.example.broadlinksdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import cn.com.broadlink.networkapi.NetworkAPI;
import fakedevice.FakeBroadlinkDevice;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.CacheManager;

/** The device layer against the fake device on loopback, through BroadlinkAPI.getSDKForDevice. */
@RunWith(RobolectricTestRunner.class)
public class BroadlinkDeviceTest {
    /**
     * This is the application Robolectric builds for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<FakeBroadlinkDevice> fakes = new ArrayList<>();

    @After
    public void closeFakes() {
        for (FakeBroadlinkDevice fake : fakes) {
            fake.close();
        }
    }

    // A fake of the type on a free loopback port (a fresh MAC, as the SDK singletons outlive a test)
    // and the DeviceInfo that points at it.
    private DeviceInfo fake(int typecode) throws Exception {
        Random random = new Random();
        // The last three bytes are random, so a fake seldom reuses a MAC that an SDK object kept
        // from an earlier test.
        String mac = String.format("b4:43:0d:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256));
        // Port 0 lets the fake bind any free port, and lanaddr() reports the address it actually
        // got.
        FakeBroadlinkDevice fake = FakeBroadlinkDevice.start("127.0.0.1", 0, typecode, mac, "Fake " + typecode);
        fakes.add(fake);
        DeviceInfo di = new DeviceInfo();
        di.mac = mac;
        di.typecode = typecode;
        di.lanaddr = fake.lanaddr();
        return di;
    }

    /**
     * added() fails the test unless network init succeeds and addDevice returns null. Throughout
     * these tests a null result means success and a non-null result is an error.
     */
    private BroadlinkAPI added(DeviceInfo di) {
        BroadlinkAPI api = BroadlinkAPI.getSDKForDevice(context, di);
        assertTrue(api.broadlinkInitNetwork());
        assertNull(api.addDevice(di));
        return api;
    }

    @Test
    public void discoveryFindsTheFakeDeviceThroughEachBackend() throws Exception {
        // One typecode for each backend, as the test name says; the last one is the typecode that
        // typecodeSelectsBackendAndCapabilities maps to BroadlinkAPIFull.
        for (int typecode : new int[]{10002, 10026, 0x4EB5}) {
            DeviceInfo di = fake(typecode);
            // Points discovery at this fake's own address. Otherwise it would use the default
            // loopback port that TestPluginApplication sets, where nothing listens.
            CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", di.lanaddr);
            BroadlinkAPI api = BroadlinkAPI.getSDKForDevice(context, di);
            assertTrue(api.broadlinkInitNetwork());
            // Exactly one device must be found, and its MAC, typecode, address and name must be
            // those the fake was started with.
            ArrayList<DeviceInfo> list = api.getProbeList();
            assertEquals(1, list.size());
            assertEquals(di.mac, list.get(0).mac);
            assertEquals(typecode, list.get(0).typecode);
            assertEquals(di.lanaddr, list.get(0).lanaddr);
            assertEquals("Fake " + typecode, list.get(0).name);
        }
    }

    @Test
    public void codeSentArrivesAtTheDeviceByteForByte() throws Exception {
        // The code is a hex string. The fake records the raw bytes it received, and they are
        // turned back into hex for the comparison.
        String code = "26000c00a1b2c3d4e5f60718293a0d05";
        for (int typecode : new int[]{10002, 10026}) {
            DeviceInfo di = fake(typecode);
            CodeInfo codeInfo = new CodeInfo("Power", code, di.mac);
            assertNull(added(di).sendCode(di, codeInfo));
            // The last fake in the list is the one fake() just made for this typecode.
            byte[] received = fakes.get(fakes.size() - 1).lastCode;
            assertEquals(code, LanDevice.hex(received, 0, received.length));
        }
    }

    @Test
    public void learningReturnsTheCodeTheDeviceHolds() throws Exception {
        for (int typecode : new int[]{10002, 10026}) {
            DeviceInfo di = fake(typecode);
            FakeBroadlinkDevice fake = fakes.get(fakes.size() - 1);
            BroadlinkAPI api = added(di);
            assertNull(api.studyMode(di));
            assertTrue(fake.learning);
            // Before the fake holds a learned code, getStudiedCode returns null. Once learnedCode
            // is set, it returns that code as hex.
            assertNull(api.getStudiedCode(di));
            fake.learnedCode = StringUtil.hexStringToByteArray("260008000102030405060d05");
            assertEquals("260008000102030405060d05", api.getStudiedCode(di));
        }
    }

    @Test
    public void readingsComeFromTheDevice() throws Exception {
        DeviceInfo rm = fake(10026);
        // The fake answers 23.5 degrees for both RM typecodes, and the A1 below reports the same
        // temperature.
        assertEquals(23.5f, added(rm).getTemperature(rm), 0.001f);
        DeviceInfo rmOld = fake(10002);
        assertEquals(23.5f, added(rmOld).getTemperature(rmOld), 0.001f);

        DeviceInfo a1 = fake(10004);
        A1Status a1status = added(a1).A1Refresh(a1);
        assertEquals(23.5f, a1status.temperature, 0.001f);
        assertEquals(41.2f, a1status.humidity, 0.001f);
        assertEquals(2, a1status.light);
        assertEquals(1, a1status.air);

        DeviceInfo s1 = fake(10018);
        S1Status s1status = added(s1).S1CRefresh(s1);
        assertEquals("Door", s1status.sensors.get(0).name);
        assertEquals("Motion Sensor", s1status.sensors.get(1).friendlyType);

        DeviceInfo mp1 = fake(0x4EB5);
        BroadlinkAPIFull full = (BroadlinkAPIFull) added(mp1);
        // Sockets 1 and 3 are on, so the fake's mask is bit 0 plus bit 2: 1 + 4 = 5. MP1Refresh
        // then reads the same state back.
        assertNull(full.MP1Control(mp1, new CodeInfo(true, false, true, null)));
        assertEquals(5, fakes.get(fakes.size() - 1).socketMask);
        MP1Status status = full.MP1Refresh(mp1);
        assertTrue(status.s1on && status.s3on);
        assertFalse(status.s2on || status.s4on);
    }

    // The periodic status update fills the MP1 socket state.
    @Test
    public void statusUpdateRefreshesMP1Sockets() throws Exception {
        DeviceInfo mp1 = fake(0x4EB5);
        // This test makes only one fake, so index 0 is it. Mask 8 sets bit 3 only, which is socket
        // 4.
        fakes.get(0).socketMask = 8;
        // The static status update needs no addDevice beforehand, and it stores the result in the
        // DeviceInfo it is given.
        assertTrue(BroadlinkAPI.updateDeviceStatus(context, mp1));
        assertNotNull(mp1.mp1status);
        assertTrue(mp1.mp1status.s4on);
    }

    @Test
    public void unreachableDeviceGivesTheFailureValue() throws Exception {
        DeviceInfo rm = fake(10002);
        DeviceInfo mp1 = fake(0x4EB5);
        // Closing the fakes before any call leaves both addresses with nothing listening.
        closeFakes();
        BroadlinkAPI old = BroadlinkAPI.getSDKForDevice(context, rm);
        old.broadlinkInitNetwork();
        assertNotNull(old.addDevice(rm));
        // When the old backend gets no reply, it returns -999 for the temperature, and the MP1
        // refresh returns null.
        assertEquals(-999f, old.getTemperature(rm), 0);
        assertNull(BroadlinkAPI.getSDKForDevice(context, mp1).MP1Refresh(mp1));
    }

    /**
     * device() builds a DeviceInfo with a fixed MAC and no address, for calls that must fail
     * before any network traffic.
     */
    private static DeviceInfo device(int typecode) {
        DeviceInfo di = new DeviceInfo();
        di.mac = "b4:43:0d:00:00:01";
        di.typecode = typecode;
        return di;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so the field must be declared in
     * that exact backend class and not in a superclass.
     */
    private static void setSdk(BroadlinkAPI api, String field, Object sdk) throws Exception {
        Field f = api.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(api, sdk);
    }

    // An SDK object that could not be created, or a reply that does not parse: init, reads and
    // sends give their failure values.
    @Test
    public void missingSdkOrUnreadableReplyGivesTheFailureValue() throws Exception {
        BroadlinkAPIOld old = new BroadlinkAPIOld(context);
        setSdk(old, "mBlNetwork", null);
        // With no SDK object, the old backend returns -1 for status and power and null for the
        // combined power, online state and studied code, whatever the typecode.
        assertEquals(-1, old.getStatus(device(10001)));
        assertEquals(-1, old.getStatus(device(10035)));
        assertEquals(-1f, old.getCurrentPower(device(10001)), 0);
        assertNull(old.getCurrentPowerCombo(device(10001)));
        assertNull(old.getDeviceRawOnlineState(device(10001)));
        assertNull(old.getStudiedCode(device(10000)));
        assertNull(old.getStudiedCode(device(10002)));

        BroadlinkAPINew sdkless = new BroadlinkAPINew(context);
        setSdk(sdkless, "mNetworkAPI", null);
        assertFalse(sdkless.broadlinkInitNetwork());
        BroadlinkAPINew garbled = new BroadlinkAPINew(context);
        setSdk(garbled, "mNetworkAPI", new NetworkAPI() {
            @Override
            public String dnaControl(String dev, String control) {
                return "";
            }
        });
        DeviceInfo rm = device(10026);
        assertNotNull(garbled.sendCode(rm, new CodeInfo("Power", "26000c00a1b2c3d4e5f60718293a0d05", rm.mac)));
    }

    // The MP1's own UDP commands: a send that fails is reported, and each send closes its socket.
    @Test
    public void mp1CommandReportsAFailedSendAndClosesItsSocket() throws Exception {
        boolean[] sent = new boolean[1];
        int[] opened = new int[1];
        // The fd count must run on this same thread, before and after the sends. It reads
        // /proc/self/fd, so it works only on Linux.
        Thread thread = new Thread(() -> {
            // sendRaw cuts an IPv6 address at its first ':', which leaves a host that does not resolve.
            sent[0] = new MP1("[::1]:80").control(0, true);
            // There are 20 sends, so if each one leaked its socket, about 20 more descriptors
            // would be open. Fewer than 10 still allows for descriptors opened elsewhere in the
            // meantime.
            int before = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 20; i++) {
                new MP1("127.0.0.1").control(0, true);
            }
            opened[0] = new File("/proc/self/fd").list().length - before;
        });
        thread.start();
        thread.join();
        assertFalse(sent[0]);
        assertTrue("descriptors left open: " + opened[0], opened[0] < 10);
    }

    // The analysis of the one-character on/off code.
    @Test
    public void onOffCodeHasNoAnalysis() {
        // CodeInfo(true) builds the on/off code, and its analysis is null.
        assertNull(new CodeInfo(true).analyzedInfoString());
    }

    @Test
    public void typecodeSelectsBackendAndCapabilities() {
        DeviceInfo di = new DeviceInfo();
        di.typecode = 0x4EB5;
        assertTrue(BroadlinkAPI.getSDKForDevice(context, di) instanceof BroadlinkAPIFull);
        // For this typecode, checkSupported(true) holds but plain support does not, so the flag
        // decides whether it is offered.
        di.typecode = 0xFFB5;
        assertTrue(di.checkMP1Device() && di.checkMP1SensorDevice() && di.checkSensorDevice());
        assertFalse(di.checkOnOffDevice());
        assertFalse(di.checkSupported(false));
        assertTrue(di.checkSupported(true));
        // 90026 is shown as 10026 and selects the new backend.
        di.typecode = 90026;
        assertEquals(10026, di.displayTypecode());
        assertTrue(BroadlinkAPI.getSDKForDevice(context, di) instanceof BroadlinkAPINew);
        assertTrue(di.checkCanGetTemperature() && di.checkSensorDevice() && di.checkCanSendCodeDevice());
        di.typecode = 10004;
        assertTrue(di.checkSensorDevice() && di.checkNewDevice());
        assertFalse(di.checkCanGetTemperature());
        di.typecode = 10001;
        assertTrue(BroadlinkAPI.getSDKForDevice(context, di) instanceof BroadlinkAPIOld);
        assertTrue(di.checkCanGetCurrentPower() && di.checkOnOffDevice());
        assertFalse(di.checkCanGetOnOffStatus() || di.checkSensorDevice());
        // With typecode 0, the checks and the backend choice fall back to the type string, here
        // SP1.
        di.typecode = 0;
        di.type = "SP1";
        assertTrue(di.checkOnOffDevice() && di.checkSupported());
        assertTrue(BroadlinkAPI.getSDKForDevice(context, di) instanceof BroadlinkAPIOld);
    }

    @Test
    public void updateKeepsARenamedName() {
        DeviceInfo stored = new DeviceInfo();
        stored.name = "Living room";
        stored.renamed = true;
        stored.lanaddr = "127.0.0.1:1000";
        DeviceInfo probed = new DeviceInfo();
        probed.name = "RM2";
        probed.lanaddr = "127.0.0.1:2000";
        // The address always follows the probed device. The stored name stays because the stored
        // device was renamed and the probed one was not.
        stored.update(probed);
        assertEquals("Living room", stored.name);
        assertEquals("127.0.0.1:2000", stored.lanaddr);
        probed.name = "Kitchen";
        probed.renamed = true;
        // When the probed device is itself marked renamed, its name wins.
        stored.update(probed);
        assertEquals("Kitchen", stored.name);
    }

    // The S1 defence level and each sensor's defence are kept.
    @Test
    public void s1DefenceIsKept() {
        // S1Status is built from the sensor list. handleSystemDefence then maps defence 2 to the
        // fully armed text, and it sets each sensor's own defence from the matching entry of
        // sensorlist, by position.
        S1Status status = new S1Status(JsonParser.parseString("[{\"name\":\"Door\",\"productid\":49}]").getAsJsonArray());
        status.handleSystemDefence(JsonParser.parseString("{\"delaysec\":0,\"delaymin\":0,\"defence\":2,\"count\":1,"
                + "\"sensorlist\":[{\"sensor_defencestatus_t\":{\"defence\":1}}]}").getAsJsonObject());
        assertEquals(context.getString(R.string.s1_fully_armed), status.defenceLevelFriendly);
        assertEquals(1, status.sensors.get(0).defence);
    }

    // An imported IR code (type byte 0x26) is cut to the length it states.
    @Test
    public void importedIrCodeIsTrimmedToItsLength() {
        JsonSubIr subIr = new JsonSubIr();
        subIr.id = 1;
        JsonButton button = new JsonButton();
        button.id = 2;
        button.subIRId = 1;
        JsonIrCode irCode = new JsonIrCode();
        irCode.buttonId = 2;
        // Bytes 2 and 3 state a length of 4, low byte first. So 4 header bytes plus 4 data bytes
        // are kept, and the four trailing zeros are dropped.
        irCode.code = Arrays.asList(0x26, 0, 4, 0, 1, 2, 13, 5, 0, 0, 0, 0);
        assertEquals("2600040001020d05", new CodeInfo(null, subIr, button, irCode).code);
    }
}
