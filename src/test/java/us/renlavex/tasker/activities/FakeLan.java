package us.renlavex.tasker.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Random;

import fakedevice.FakeBroadlinkDevice;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;

/** A fake RM device on loopback, stored with one code, and Wi-Fi connected, as the send path needs. */
final class FakeLan {
    /**
     * awaitCode compares the received bytes, re-encoded with LanDevice.hex, against this exact
     * string, so it must stay the code stored in codeInfo.
     */
    static final String CODE = "26000c00a1b2c3d4e5f60718293a0d05";

    final FakeBroadlinkDevice device;
    final DeviceInfo deviceInfo = new DeviceInfo();
    final CodeInfo codeInfo;

    /**
     * Every stored field is copied from the started fake, so the record, the code's MAC and the
     * cached address all point at the same device.
     */
    private FakeLan(FakeBroadlinkDevice device) {
        this.device = device;
        deviceInfo.mac = device.mac;
        deviceInfo.name = device.name;
        deviceInfo.typecode = device.devtype;
        deviceInfo.lanaddr = device.lanaddr();
        codeInfo = new CodeInfo("Power", CODE, device.mac);
        // The fake's address goes into the cache before the records are stored.
        CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", deviceInfo.lanaddr);
        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
        DataManager.getInstance().addOrUpdateCodeInfo(codeInfo);
    }

    static FakeLan start() throws Exception {
        Random random = new Random();
        // Fixes the first three bytes and draws the last three, e.g. "b4:43:0d:3f:00:a2", so each
        // fixture gets its own MAC.
        String mac = String.format("b4:43:0d:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256));
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Done before the fake starts, so the network already reports connected Wi-Fi when the
        // first screen or service checks it.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return new FakeLan(FakeBroadlinkDevice.start("127.0.0.1", 0, 10026, mac, "Fake RM"));
    }

    /** Waits up to 10 s for a code to arrive at the device and checks it is the stored one. */
    void awaitCode() throws InterruptedException {
        // The loop stops as soon as lastCode is set, so a prompt device costs at most one 50 ms
        // sleep.
        for (int i = 0; i < 200 && device.lastCode == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("no code reached the fake device", device.lastCode);
        // The hex of the whole received array must match, so a code with extra or missing bytes
        // fails.
        org.junit.Assert.assertEquals(CODE, com.example.broadlinksdkdemo.LanDevice.hex(device.lastCode, 0, device.lastCode.length));
    }

    void close() {
        // Only the fake stops; the stored records and the cached address stay in place.
        device.close();
    }
}
