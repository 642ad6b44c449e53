/*
 * Runs MQTTService against an in-process Moquette broker on a free loopback port, with a fake
 * device on loopback as the target for a code send. startBroker finds a free port and starts the
 * broker with anonymous access and no persistence. It then stores the broker's address and port in
 * settings for the service to connect to. One test listens on MQTTUtils.TOPIC_LOG, sends a code
 * and expects the success line on the broker. The other stops the broker first and expects the
 * service to stop itself.
 */
package us.renlavex.tasker.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import fakedevice.FakeBroadlinkDevice;
import io.moquette.broker.Server;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.service.MQTTService;
import us.renlavex.tasker.utils.MQTTUtils;

/** MQTTService connects to an in-process broker on 127.0.0.1 and the app's log lines arrive there. */
@RunWith(RobolectricTestRunner.class)
public class MqttBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Server broker = new Server();
    private boolean brokerRunning;
    private ServiceController<MQTTService> service;
    private FakeBroadlinkDevice rm;
    private int port;

    @Before
    public void startBroker() throws Exception {
        rm = FakeBroadlinkDevice.start("127.0.0.1", 0, 10026, "b4:43:0d:6b:00:01", "Fake RM");
        CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", rm.lanaddr());
        // Binding port 0 yields a free number for the broker. The socket is closed before the
        // broker binds that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("allow_anonymous", "true");
        // With persistence off the broker writes nothing to disk, so every run starts with no
        // retained state.
        properties.setProperty("persistence_enabled", "false");
        broker.startServer(properties);
        brokerRunning = true;
        SettingsManager.getInstance(app).setMQTTBrokerIP("127.0.0.1");
        SettingsManager.getInstance(app).setMQTTPort(port);
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        // The broker is stopped only after the service is destroyed, so the service disconnects
        // from a broker that is still running.
        broker.stopServer();
    }

    // Starts the service and waits until its connect attempt has been answered.
    private void startServiceAndWait() throws Exception {
        service = Robolectric.buildService(MQTTService.class).create().startCommand(0, 1);
        // Polls every 50 ms for up to ten seconds, until the client is connected or the service
        // has stopped itself. The loop can also end on timeout without failing, and a further 200
        // ms pause follows it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !MQTTUtils.isConnected() && !shadowOf(service.get()).isStoppedBySelf(); ) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    @Test
    public void aCodeSentIsLoggedOnTheBroker() throws Exception {
        // A separate client with in-memory persistence listens on the log topic from outside the
        // service.
        MqttClient subscriber = new MqttClient("tcp://127.0.0.1:" + port, "test-subscriber", new MemoryPersistence());
        subscriber.connect();
        // Moquette 0.17 drops a SUBSCRIBE that comes before it has finished writing its CONNACK.
        Thread.sleep(200);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Each log payload is decoded as UTF-8 and queued, so the poll below can wait for it.
        subscriber.subscribe(MQTTUtils.TOPIC_LOG, (topic, message) -> lines.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        startServiceAndWait();
        assertTrue(MQTTUtils.isConnected());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // A connected Wi-Fi network is reported as active before the send.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mac = rm.mac;
        deviceInfo.typecode = 10026;
        deviceInfo.lanaddr = rm.lanaddr();
        CodeInfo codeInfo = new CodeInfo("TV power", "26000c00a1b2c3d4e5f60718293a0d05", rm.mac);
        // The send runs on its own thread, and join waits for it to finish before the poll starts.
        Thread sender = new Thread(() -> BaseBroadcastReceiver.send(app, deviceInfo, codeInfo, true, false, false));
        sender.start();
        sender.join();
        // poll returns null after five seconds without a line, which fails the comparison.
        assertEquals("Code \"TV power\" successfully sent", lines.poll(5, TimeUnit.SECONDS));
        subscriber.disconnect();
    }

    // Without a broker the service stops itself.
    @Test
    public void noBrokerStopsTheService() throws Exception {
        // The broker is stopped before the service starts, so the service's connect attempt fails.
        broker.stopServer();
        brokerRunning = false;
        startServiceAndWait();
        assertFalse(MQTTUtils.isConnected());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
