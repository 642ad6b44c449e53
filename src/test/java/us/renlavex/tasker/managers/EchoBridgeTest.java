package us.renlavex.tasker.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import fakedevice.FakeBroadlinkDevice;
import us.renlavex.tasker.activities.TaskerTest;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.upnp.AlexaService;

/** The Echo bridge as an Echo meets it: M-SEARCH from 127.0.0.2:50000, then HTTP to the LOCATION. */
@RunWith(RobolectricTestRunner.class)
public class EchoBridgeTest {
    /**
     * The LOCATION and URLBase values the bridge sends must equal this string exactly, so its host
     * has to match the network IP set in setup.
     */
    private static final String BRIDGE = "http://127.0.0.1:10291/";
    private final Context context = RuntimeEnvironment.getApplication();
    private FakeBroadlinkDevice plug;
    private DeviceInfo plugInfo;
    private ServiceController<AlexaService> service;

    @Before
    public void startBridgeWithAPlug() throws Exception {
        // The bridge builds its LOCATION from this address, which makes it match BRIDGE's host.
        SettingsManager.getInstance(context).setDefaultNetworkIP("127.0.0.1");
        // A connected Wi-Fi network is reported as active before the service starts.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Random random = new Random();
        // The last three bytes are random, for example b4:43:0d:1f:a0:07, so the plug's MAC
        // differs from run to run.
        String mac = String.format("b4:43:0d:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256));
        // Port 0 lets the fake plug bind a free port, and lanaddr reports the host and port it
        // got.
        plug = FakeBroadlinkDevice.start("127.0.0.1", 0, 10016, mac, "Lamp");
        plugInfo = new DeviceInfo();
        plugInfo.mac = mac;
        plugInfo.typecode = 10016;
        plugInfo.lanaddr = plug.lanaddr();
        plugInfo.name = "Lamp";
        DataManager.getInstance().addOrUpdateDeviceInfo(plugInfo);
        // The start id is 1. aSecondStartRunsNoSecondServer sends id 2 to this same controller.
        service = Robolectric.buildService(AlexaService.class).create().startCommand(0, 1);
    }

    @After
    public void stopBridge() {
        service.destroy();
        plug.close();
    }

    /** Sends M-SEARCH as an Echo does until the bridge answers; returns the answer. */
    private String search() throws Exception {
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\n"
                + "ST: urn:schemas-upnp-org:device:basic:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket echo = new DatagramSocket(new InetSocketAddress("127.0.0.2", 50000))) {
            // Each try waits one second for a reply, so ten tries give the bridge about ten
            // seconds to start listening.
            echo.setSoTimeout(1000);
            for (int i = 0; i < 10; i++) {
                echo.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), 1900));
                DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
                try {
                    echo.receive(reply);
                    Thread.sleep(300); // the bridge pauses 100 ms after each answer before it goes on
                    return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
                } catch (SocketTimeoutException notYet) {
                    // the bridge is still starting
                }
            }
        }
        // This is reached only when all ten tries timed out. fail throws, so the return below is
        // never executed and is there only because the method must return a value.
        fail("no answer to M-SEARCH");
        return null;
    }

    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // GET requests send no body. For a PUT, the JSON is written before the response is read.
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream sends the request and throws on an error status, so a failing request
        // fails the test here.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject lights() throws Exception {
        // The lights object is keyed by the light's number as a string: "1" for the plug and "2"
        // for the next device added.
        return JsonParser.parseString(http("GET", BRIDGE + "api/echo/lights", null)).getAsJsonObject();
    }

    // Discovery, description, lights, and a PUT that switches the plug.
    @Test
    public void anEchoFindsTheBridgeAndSwitchesThePlug() throws Exception {
        String answer = search();
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(answer, answer.contains("LOCATION: " + BRIDGE + "description.xml\r\n"));
        assertTrue(answer, answer.contains("ST: urn:schemas-upnp-org:device:basic:1\r\n"));
        assertTrue(answer, answer.contains("USN: uuid:2f402f80-da50-11e1-9b23-221517K010::upnp:rootdevice\r\n"));
        // Answering the search must record step "5b" as passed in settings.
        assertTrue(SettingsManager.getInstance(context).getAlexaStepResult("5b"));

        String description = http("GET", BRIDGE + "description.xml", null);
        assertTrue(description, description.contains("<URLBase>" + BRIDGE + "</URLBase>"));
        assertTrue(description, description.contains("<UDN>uuid:2f402f80-da50-11e1-9b23-221517K010</UDN>"));
        JsonObject lamp = lights().getAsJsonObject("1");
        assertEquals("Lamp", lamp.get("name").getAsString());
        // The plug's uniqueid is the MAC stored for it in setup.
        assertEquals(plugInfo.mac, lamp.get("uniqueid").getAsString());

        String reply = http("PUT", BRIDGE + "api/echo/lights/1/state", "{\"on\":true}");
        assertEquals("[{\"success\":{\"/lights/1/state/on\":true}}]", reply);
        // The fake plug's powerBits must go from 0 to 1 after the PUT.
        assertEquals(1, plug.powerBits);
    }

    // An Alexa device added while the bridge runs is served after the next search, and
    // its OFF side sends its device+code.
    @Test
    public void anAlexaDeviceAddedWhileRunningIsServed() throws Exception {
        search();
        AlexaDevice movie = new AlexaDevice();
        movie.name = "Movie";
        movie.onDeviceInfo = plugInfo;
        movie.onCodeInfo = new CodeInfo(true);
        movie.offDeviceInfo = plugInfo;
        movie.offCodeInfo = new CodeInfo(false);
        DataManager.getInstance().addOrUpdateAlexaDevice(movie);
        // The plug is set on first, so the OFF side's effect shows as 1 going to 0.
        plug.powerBits = 1;

        // The second search is what makes the bridge serve the device added after it started,
        // numbered 2 after the plug.
        search();
        JsonObject light = lights().getAsJsonObject("2");
        assertEquals("Movie", light.get("name").getAsString());
        http("PUT", BRIDGE + "api/echo/lights/2/state", "{\"on\":false}");
        assertEquals(0, plug.powerBits);
    }

    // An Alexa device that runs a Tasker task passes the Echo's brightness (Hue's 0-254) on scaled.
    @Test
    public void aDimmedAlexaDeviceGivesItsTaskTheScaledBrightness() throws Exception {
        TaskerTest.installTasker(RuntimeEnvironment.getApplication());
        AlexaDevice dimmer = new AlexaDevice();
        dimmer.name = "Dimmer";
        // The ON side names a task to run instead of holding a device and code.
        dimmer.onTaskerTaskUUID = "Lights off";
        DataManager.getInstance().addOrUpdateAlexaDevice(dimmer);
        search();
        // bri is 127 on a 0 to 254 scale, so the task should get %bri 127, %bri_normalized 127/254
        // = 0.5 and %bri_percent 50.
        http("PUT", BRIDGE + "api/echo/lights/2/state", "{\"on\":true,\"bri\":127}");

        // This takes the first task-action broadcast among those the application sent. get throws
        // if none was sent.
        Intent task = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> TaskerIntent.ACTION_TASK.equals(intent.getAction())).findFirst().get();
        assertEquals("127", TaskerTest.variable(task, "%bri"));
        assertEquals("0.5", TaskerTest.variable(task, "%bri_normalized"));
        assertEquals("50", TaskerTest.variable(task, "%bri_percent"));
    }

    // A second start while the first is still starting runs no second server,
    // so nothing holds port 1900 once the service is gone.
    @Test
    public void aSecondStartRunsNoSecondServer() throws Exception {
        // A second start command arrives while the first start is still in progress.
        service.startCommand(0, 2);
        search();
        service.destroy();
        // Binding 1900 succeeds only if nothing still holds the port. If the port is still held,
        // the constructor throws and the test fails.
        new DatagramSocket(1900).close();
    }

    // With port 1900 taken the bridge does not start, and the service ends.
    @Test
    public void withPort1900TakenTheServiceEnds() throws Exception {
        service.destroy();
        // The port is held for the whole start so the bridge cannot bind it. The try block
        // releases it once the service has stopped.
        try (DatagramSocket taken = new DatagramSocket(1900)) {
            service = Robolectric.buildService(AlexaService.class).create().startCommand(0, 1);
            // This waits until the service has stopped itself.
            TaskerTest.until(() -> shadowOf(service.get()).isStoppedBySelf());
        }
    }

    // Each answer goes out on a socket that is closed again.
    @Test
    public void answersLeaveNoSocketsOpen() throws Exception {
        search();
        // The baseline is counted after one search, so sockets opened once at startup are left out
        // of the difference.
        int before = openSockets();
        for (int i = 0; i < 10; i++) {
            search();
        }
        // Ten more answers may leave fewer than five extra sockets. Leaking one per answer would
        // leave at least ten.
        assertTrue(openSockets() - before < 5);
    }

    /** The sockets this process holds open. */
    private static int openSockets() {
        int count = 0;
        // Each entry in /proc/self/fd is a link, and a link whose target starts with "socket:" is
        // a socket. This relies on a Linux-style /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:")) count++;
            } catch (IOException closedMeanwhile) {
                // not counted
            }
        }
        return count;
    }

    // A stopped bridge frees port 1900, and a restart answers again.
    @Test
    public void aStoppedBridgeFreesItsPortAndARestartAnswers() throws Exception {
        search();
        service.destroy();
        new DatagramSocket(1900).close();

        // A new controller is built because the old service instance has been destroyed.
        service = Robolectric.buildService(AlexaService.class).create().startCommand(0, 1);
        assertTrue(search().contains("LOCATION: " + BRIDGE + "description.xml"));
    }
}
