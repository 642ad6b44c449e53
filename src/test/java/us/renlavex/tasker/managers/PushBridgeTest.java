/*
 * Tests the cloud push bridge in one process, where the app is both the requester and the bridge.
 * Pushes the app makes are recorded by a local CloudServer, and the tests pick them out with
 * awaitPush and hand their data to the bridge with deliver. Each test sets ANDROID_ID and the API
 * base URL before anything runs, and may start one FakeBroadlinkDevice, which stopAll closes.
 * Wi-Fi is turned on with wifiOn only at the point where the bridge side of a flow should reach
 * the device over the LAN.
 */
package us.renlavex.tasker.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.activities.TaskerTest.until;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.example.broadlinksdkdemo.StringUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.orhanobut.logger.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import cloud.CloudServer;
import de.greenrobot.event.EventBus;
import fakedevice.FakeBroadlinkDevice;
import us.renlavex.tasker.firebase.RemoteMessagingService;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.request.MyDataCallback;
import us.renlavex.tasker.service.RetrieveAndSendService;
import us.renlavex.tasker.thread.BgThread;

/** The push bridge with one process as requester and bridge: the cloud stand-in records pushes, the test delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushBridgeTest {
    /**
     * Set as ANDROID_ID in startCloud, so replies to this requester are pushed to the topic
     * "android_" + PHONE.
     */
    private static final String PHONE = "phone0123";
    /**
     * The device in the first test must receive exactly the bytes StringUtil.hexStringToByteArray
     * makes of this string.
     */
    private static final String CODE = "26000c00a1b2c3d4e5f60718293a0d05";
    private final Application context = RuntimeEnvironment.getApplication();
    private CloudServer server;
    /**
     * The last device started by fake(int), kept so stopAll can close it; it stays null in tests
     * that start none.
     */
    private FakeBroadlinkDevice fake;
    private RemoteMessagingService bridge;

    /** Receives what the push handler posts on EventBus. */
    public static class StatusListener {
        /**
         * Volatile because EventBus writes it on the posting thread while until polls it from the
         * test thread.
         */
        volatile DeviceInfo received;

        /**
         * EventBus finds this handler by the name onEvent and its DeviceInfo parameter type.
         */
        public void onEvent(DeviceInfo deviceInfo) {
            received = deviceInfo;
        }
    }

    @Before
    public void startCloud() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, PHONE);
        // Port 0 lets the server take any free port, which baseUrl() then carries.
        server = new CloudServer(0, new File("stubs/cloud/catalogue.json"));
        server.start();
        // Must be stored before any API call, so the subscribe and push requests in the tests are
        // recorded by this server.
        CacheManager.saveStringCacheData("API_BASE_URL", server.baseUrl());
        // Built once per test; deliver calls its onMessageReceived directly in place of a real
        // push delivery.
        bridge = Robolectric.buildService(RemoteMessagingService.class).create().get();
    }

    @After
    public void stopAll() {
        // Logger's settings are global and outlive a test, including the file logging that
        // toastAndLogCommandsAct turns on.
        Logger.resetSettings();
        server.stop();
        if (fake != null) fake.close();
    }

    private DeviceInfo fake(int typecode) throws Exception {
        Random random = new Random();
        // The last three bytes are random, so each test's device has its own MAC and so its own
        // topic.
        String mac = String.format("b4:43:0d:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256));
        // Port 0 binds any free UDP port; lanaddr() reports the address the app must use.
        fake = FakeBroadlinkDevice.start("127.0.0.1", 0, typecode, mac, "Fake");
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mac = mac;
        deviceInfo.typecode = typecode;
        deviceInfo.lanaddr = fake.lanaddr();
        return deviceInfo;
    }

    private void wifiOn() {
        // Makes the active network a connected Wi-Fi network, which is what decides between the
        // LAN path and the cloud path.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private CloudServer.Push awaitPush(String key, String value) throws InterruptedException {
        // One-element array because the lambda can only capture an effectively final local.
        CloudServer.Push[] found = new CloudServer.Push[1];
        until(() -> {
            for (CloudServer.Push push : server.getPushes()) {
                // Matches on an entry of the push data; when several match, the last one in list
                // order wins.
                if (value.equals(push.data.get(key))) found[0] = push;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void deliver(Map<String, String> data) {
        bridge.onMessageReceived(new RemoteMessage(data));
    }

    // Without Wi-Fi the code goes to the cloud; the bridge fetches it and sends it on
    // the LAN off the callback thread, then reports success to the requester. A second request
    // made before the first fetch returns reports to its own requester.
    @Test
    public void aCodeSentWithoutWifiReachesTheDeviceThroughTheBridge() throws Exception {
        DeviceInfo rm = fake(10026);
        boolean[] subscribed = new boolean[1];
        // The topic is the MAC with its colons removed; the wait makes the subscription finish
        // before the send.
        ApiManager.subscribeToTopic(context, rm.mac.replace(":", ""), new MyDataCallback<JsonArray>() {
            @Override public void success(JsonArray topics) { subscribed[0] = true; }
            @Override public void failure(Throwable throwable) { }
        });
        until(() -> subscribed[0]);

        // Wi-Fi is still off here, so the send is expected to go out as a RETRIEVE_CODE_AND_SEND
        // push.
        BaseBroadcastReceiver.send(context, rm, new CodeInfo("Power", CODE, rm.mac), false, false, true);
        CloudServer.Push retrieve = awaitPush("command", "RETRIEVE_CODE_AND_SEND");
        // Wi-Fi comes on only now, so the bridge side, handling the delivered push, sends over the
        // LAN.
        wifiOn();
        deliver(retrieve.data);
        // Delivering the push starts a service; its intent is then reused to drive
        // RetrieveAndSendService by hand.
        until(() -> shadowOf(context).peekNextStartedService() != null);
        Intent started = shadowOf(context).getNextStartedService();

        // Parks BgThread on this latch so nothing posted to it can run until countDown.
        CountDownLatch holdBgThread = new CountDownLatch(1);
        BgThread.getInstance().getHandler().post(() -> {
            try {
                holdBgThread.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Two start commands, the second naming "tablet9" as requester, both issued while BgThread
        // is held, so the second arrives before the first fetch can complete.
        Robolectric.buildService(RetrieveAndSendService.class, started).create().startCommand(0, 1)
                .withIntent(new Intent(started).putExtra(RetrieveAndSendService.RetrieveAndSendServiceFrom, "tablet9")).startCommand(0, 2);
        // About one second of main-looper idling; a send made on the callback thread would have
        // reached the device by now.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Still null because the send is queued behind the held BgThread.
        assertNull("sent on the callback thread", fake.lastCode);
        holdBgThread.countDown();
        until(() -> fake.lastCode != null);
        assertArrayEquals(StringUtil.hexStringToByteArray(CODE), fake.lastCode);
        for (String requester : new String[]{PHONE, "tablet9"}) {
            // toastType "1" is the success report, and one must reach each requester's own topic.
            until(() -> server.getPushes().stream().anyMatch(push -> push.topic.equals("android_" + requester) && "1".equals(push.data.get("toastType"))));
        }
    }

    // An MP1 known by its MAC alone, with no LAN address, reports the failure to the requester.
    @Test
    public void anMp1WithoutALanAddressReportsTheFailure() throws Exception {
        wifiOn();
        DeviceInfo mp1 = new DeviceInfo();
        mp1.mac = "b4:43:0d:aa:bb:cf";
        // Only a MAC and a typecode are set; lanaddr stays unset.
        mp1.typecode = 0x4EB5;
        // send returns false, and the failure goes to android_PHONE as a push with toastType "2".
        assertFalse(RetrieveAndSendService.send(context, mp1, new CodeInfo(true), PHONE));
        assertEquals("android_" + PHONE, awaitPush("toastType", "2").topic);
    }

    // The requester asks the bridge for a device's status and gets it back through EventBus.
    @Test
    public void aStatusRequestIsAnsweredWithTheDeviceState() throws Exception {
        DeviceInfo plug = fake(10016);
        // With powerBits 1 the listener below must see onOffStatus 1.
        fake.powerBits = 1;
        DataManager.getInstance().addOrUpdateDeviceInfo(plug);
        wifiOn();

        RemoteMessagingService.sendRetrieveDeviceStatusCommand(context, plug);
        CloudServer.Push request = awaitPush("command", "RETRIEVE_STATUS");
        // The status request is pushed to the plug's topic, its MAC without colons.
        assertEquals(plug.mac.replace(":", ""), request.topic);
        deliver(request.data);
        // Matches the "topic" entry inside the reply's data, not the push's own topic field.
        CloudServer.Push reply = awaitPush("topic", "android_" + PHONE);

        StatusListener listener = new StatusListener();
        // Registered only while the reply is handled, and removed in finally, because the default
        // EventBus is shared across tests.
        EventBus.getDefault().register(listener);
        try {
            deliver(reply.data);
            until(() -> listener.received != null);
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        assertEquals(plug.mac, listener.received.mac);
        assertEquals(1, listener.received.onOffStatus);
    }

    // A toast push shows; the first "open debug log" writes the log to files, and
    // "delete all log" removes them.
    @Test
    public void toastAndLogCommandsAct() throws Exception {
        deliver(Map.of("toast", "Hello from the bridge", "toastType", "1"));
        until(() -> "Hello from the bridge".equals(ShadowToast.getTextOfLatestToast()));

        File logFolder = new File(Environment.getExternalStorageDirectory(), "RMPlugin");
        // The EMPTY_COMMAND push that follows gives the handler another message once file logging
        // is on, so a file can appear.
        deliver(Map.of("command", "OPEN_DEBUG_LOG_TO_FILE"));
        deliver(Map.of("command", "EMPTY_COMMAND"));
        // list() is null until the folder exists, so that case is checked first.
        until(() -> logFolder.list() != null && logFolder.list().length > 0);
        assertTrue(SettingsManager.getInstance(context).getLogToFileSetting());

        deliver(Map.of("command", "DELETE_ALL_LOG"));
        // The folder exists by now, so list() is not null here.
        until(() -> logFolder.list().length == 0);
    }
}
