package us.renlavex.tasker.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.example.broadlinksdkdemo.LanDevice;
import com.google.gson.JsonArray;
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;
import java.util.Scanner;

import fakedevice.FakeBroadlinkDevice;
import us.renlavex.tasker.activities.TaskerTest;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.service.WebServerService;

/** The HTTP bridge: WebServerService with RMWebServer on 127.0.0.1, a fake RM device behind it. */
@RunWith(RobolectricTestRunner.class)
public class RMWebServerTest {
    // A fresh MAC per test: the SDK singletons outlive a test.
    private final String MAC = String.format("b4:43:0d:%02x:%02x:01", new Random().nextInt(256), new Random().nextInt(256));
    /**
     * The MAC as 12 hex digits with no colons, a form the endpoints also accept.
     */
    private final String HEX = MAC.replace(":", "");
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeBroadlinkDevice rm;
    /**
     * Kept so stopBridge can destroy the same service instance that startCommand started.
     */
    private ServiceController<WebServerService> service;
    private int port;
    /**
     * Set by every get() call; the assertions read these after the request they follow.
     */
    private int status;
    private String setCookie;
    private String authenticate;

    @Before
    public void startBridge() throws Exception {
        // Port 0 binds any free port; typecode 10026 is the RM that the tests store and read from.
        rm = FakeBroadlinkDevice.start("127.0.0.1", 0, 10026, MAC, "Fake RM");
        // Discovery is pointed at the device's address, which is how the periodic probe in the
        // first test finds it.
        CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", rm.lanaddr());
        // A ServerSocket on port 0 is opened only to learn a free port number, then closed so the
        // web server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.setDefaultNetworkIP("127.0.0.1");
        settings.setWebServerPort(port);
        // The address and port must be stored before create(), because the service reads its
        // settings when it starts.
        service = Robolectric.buildService(WebServerService.class).create().startCommand(0, 1);
    }

    @After
    public void stopBridge() {
        service.destroy();
        rm.close();
    }

    private String get(String path, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // headers holds name, value pairs, so an even count is expected; an odd one would fail on
        // headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        status = connection.getResponseCode();
        setCookie = connection.getHeaderField("Set-Cookie");
        authenticate = connection.getHeaderField("WWW-Authenticate");
        // For statuses of 400 and above the body comes from the error stream, since getInputStream
        // throws for those.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) return "";
        // The delimiter \A makes the Scanner return the whole body as one token; an empty body
        // gives "".
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    private JsonObject json(String path) throws Exception {
        return JsonParser.parseString(get(path)).getAsJsonObject();
    }

    private DeviceInfo storedDevice(String mac, int typecode, String lanaddr) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mac = mac;
        deviceInfo.typecode = typecode;
        // The name "Device " + typecode is what appears in the responses of these tests.
        deviceInfo.name = "Device " + typecode;
        deviceInfo.lanaddr = lanaddr;
        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
        return deviceInfo;
    }

    // The service's periodic job probes the fake device, which the lists then show; the
    // lists skip the trial check, the commands do not.
    @Test
    public void probedDeviceAndCodesAreListedAlsoAfterTheTrial() throws Exception {
        // Another test's bridge may still be storing what it probed, so look for this device by MAC.
        String devices = "";
        // Polls /devices every 100 ms for up to 10 s until this test's MAC shows up.
        for (long end = System.currentTimeMillis() + 10000; !devices.contains(MAC) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            devices = get("/devices");
        }
        assertTrue(devices.contains("\"mac\":\"" + MAC + "\""));
        // The lookup takes upper-case hex with no colons and still finds the device stored under
        // the colon form.
        assertEquals("Fake RM", json("/devices?deviceMac=" + HEX.toUpperCase()).get("name").getAsString());

        CodeInfo code = new CodeInfo("TV power", "26000c00a1b2c3d4e5f60718293a0d05", MAC);
        DataManager.getInstance().addOrUpdateCodeInfo(code);
        JsonObject listed = JsonParser.parseString(get("/codes")).getAsJsonArray().get(0).getAsJsonObject();
        // Each listed code carries a ready /send URL built from the server's address and port, the
        // device MAC and the code id.
        assertEquals("http://127.0.0.1:" + port + "/send?deviceMac=" + MAC + "&codeId=" + code.id, listed.get("sendUrl").getAsString());
        assertEquals(code.id, json("/codes?codeName=TV%20power").get("id").getAsString());

        // An install date 8 days back, 691,200,000 ms, puts the app past the 7-day trial.
        SettingsManager.getInstance(app).setInstallDate(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        // The list still answers after the trial, with the one stored code.
        assertEquals(1, JsonParser.parseString(get("/codes")).getAsJsonArray().size());
        assertEquals("failed", json("/send?deviceMac=" + MAC + "&codeId=" + code.id).get("status").getAsString());
        assertEquals(403, status);
        // The refused /send never reaches the device.
        assertNull(rm.lastCode);
    }

    // The help page is served with its placeholders filled.
    @Test
    public void helpPageShowsTheServerAndTheDevices() throws Exception {
        storedDevice(MAC, 10026, rm.lanaddr());
        String page = get("/");
        assertEquals(200, status);
        assertTrue(page.contains("http://127.0.0.1:" + port));
        assertTrue(page.contains(MAC));
        // None of the template placeholders may survive in the served page.
        assertFalse(page.contains("IP_ADDRESS_WITH_PORT") || page.contains("DEVICES_JSON") || page.contains("MAC_ADDRESS"));
        // The page also sets a session cookie under this name, the same one
        // authenticationAsksForCredentials sends back.
        assertTrue(setCookie.startsWith("jo2016q81dmaynuw032uzl0x2="));
    }

    // A stored code and code strings (Broadlink and Pronto) reach the device byte for byte.
    @Test
    public void sendAndSendCodeStringReachTheDevice() throws Exception {
        storedDevice(MAC, 10026, rm.lanaddr());
        CodeInfo code = new CodeInfo("TV power", "26000c00a1b2c3d4e5f60718293a0d05", MAC);
        DataManager.getInstance().addOrUpdateCodeInfo(code);

        // The code name is matched without regard to case, and the MAC is given without colons.
        JsonObject reply = json("/send?deviceMac=" + HEX + "&codeName=tv%20power");
        assertEquals("ok", reply.get("status").getAsString());
        // The reply echoes the name as requested, not as stored.
        assertEquals("tv power", reply.get("codeName").getAsString());
        assertEquals(code.code, LanDevice.hex(rm.lastCode, 0, rm.lastCode.length));

        reply = json("/send_code_string?deviceMac=" + MAC + "&codeString=2600080001020304050d05aabb");
        assertEquals("ok", reply.get("status").getAsString());
        // Bytes after the closing 0d05 are not sent: both the reply and the device show the code
        // ending at 0d05.
        assertEquals("2600080001020304050d05", reply.get("code").getAsString());
        assertEquals("2600080001020304050d05", LanDevice.hex(rm.lastCode, 0, rm.lastCode.length));

        // A Pronto string, starting 0000 006D, is converted and reaches the device as a code
        // beginning 2600.
        reply = json("/send_code_string?deviceMac=" + MAC + "&codeString=0000%20006D%200002%200000%200156%2000AB%200015%200041");
        assertEquals("ok", reply.get("status").getAsString());
        assertTrue(reply.get("code").getAsString().startsWith("2600"));
        assertEquals(reply.get("code").getAsString(), LanDevice.hex(rm.lastCode, 0, rm.lastCode.length));
    }

    // Study, then fetch and save the learnt code; a device that cannot learn says so.
    @Test
    public void studyThenGetCodeSavesTheLearntCode() throws Exception {
        storedDevice(MAC, 10026, rm.lanaddr());
        JsonObject reply = json("/study?deviceMac=" + MAC);
        assertEquals("ok", reply.get("status").getAsString());
        // /study puts the device into learning mode.
        assertTrue(rm.learning);
        // The returned URL uses my_code_name as the name for the caller to replace.
        assertEquals("http://127.0.0.1:" + port + "/get_code?deviceMac=" + MAC + "&name=my_code_name", reply.get("learnt_code_url").getAsString());

        // The code the device hands back on the next fetch: 12 bytes, giving the 24 hex digits
        // checked below.
        rm.learnedCode = new byte[]{0x26, 0, 8, 0, 1, 2, 3, 4, 5, 6, 0x0d, 0x05};
        reply = json("/get_code?deviceMac=" + MAC + "&name=Fan");
        assertEquals("ok", reply.get("status").getAsString());
        assertEquals("260008000102030405060d05", reply.get("rawCode").getAsString());
        // /get_code also stores the learnt code under the name given in the request.
        assertEquals("260008000102030405060d05", DataManager.getInstance().getCodeInfoWithName("Fan").code);

        // MAC.substring(0, 15) keeps the first 15 characters of the 17-character MAC, for example
        // "b4:43:0d:1a:2b:", so appending "02" makes a second MAC. This device, typecode 10001,
        // has an address where no device listens.
        storedDevice(MAC.substring(0, 15) + "02", 10001, "127.0.0.1:9");
        assertEquals("Device " + MAC.substring(0, 15) + "02" + " does not support this command", json("/study?deviceMac=" + MAC.substring(0, 15) + "02").get("msg").getAsString());
    }

    // Readings of an RM, an SP2 and an MP1 come from the devices.
    @Test
    public void readingsComeFromTheDevices() throws Exception {
        storedDevice(MAC, 10026, rm.lanaddr());
        // The RM's temperature comes back from the device as 23.5.
        assertEquals(23.5, json("/temperature?deviceMac=" + MAC).get("temperature").getAsDouble(), 0.001);

        FakeBroadlinkDevice sp2 = FakeBroadlinkDevice.start("127.0.0.1", 0, 10001, MAC.substring(0, 15) + "04", "Fake SP2");
        FakeBroadlinkDevice mp1 = FakeBroadlinkDevice.start("127.0.0.1", 0, 0x4EB5, MAC.substring(0, 15) + "03", "Fake MP1");
        try {
            sp2.currentPower = 12.34f;
            storedDevice(sp2.mac, 10001, sp2.lanaddr());
            // Both power endpoints report current_power from the same device value.
            for (String path : new String[]{"/current_power", "/24h_power"}) {
                JsonObject power = json(path + "?deviceMac=" + sp2.mac);
                assertEquals("ok", power.get("status").getAsString());
                assertEquals(12.34, power.get("current_power").getAsDouble(), 0.001);
            }

            // Mask 2 sets only the second bit, which the reply reports as s2on, with s1on, s3on
            // and s4on false.
            mp1.socketMask = 2;
            storedDevice(mp1.mac, 0x4EB5, mp1.lanaddr());
            JsonObject reply = json("/mp1_status?deviceMac=" + mp1.mac);
            assertEquals("ok", reply.get("status").getAsString());
            assertTrue(reply.get("s2on").getAsBoolean());
            assertFalse(reply.get("s1on").getAsBoolean() || reply.get("s3on").getAsBoolean() || reply.get("s4on").getAsBoolean());
        } finally {
            sp2.close();
            mp1.close();
        }
    }

    // /tasker lists Tasker's tasks and runs one by name with %requester.
    @Test
    public void taskerListsAndRunsTasks() throws Exception {
        TaskerTest.installTasker(app);
        JsonObject task = JsonParser.parseString(get("/tasker")).getAsJsonArray().get(0).getAsJsonObject();
        // The execute URL encodes the space as +, while the request below uses %20; both must
        // reach the same task.
        assertEquals("http://127.0.0.1:" + port + "/tasker?name=Lights+off", task.get("executeUrl").getAsString());

        assertEquals("ok", json("/tasker?name=Lights%20off").get("status").getAsString());
        // Running the task sends an ACTION_TASK broadcast; the first such broadcast is the one
        // checked.
        Intent run = shadowOf(app).getBroadcastIntents().stream().filter(intent -> TaskerIntent.ACTION_TASK.equals(intent.getAction())).findFirst().get();
        assertEquals("Lights off", run.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
        // The first variable passed to the task is %requester.
        assertEquals("%requester", run.getStringArrayListExtra(TaskerIntent.EXTRA_VAR_NAMES_LIST).get(0));
    }

    // Rename and delete take a MAC of 12 hex digits; a rename needs a name.
    @Test
    public void renameAndDeleteTakeTwelveHexDigits() throws Exception {
        storedDevice(MAC, 10026, rm.lanaddr());
        // Without newName the rename is refused with this message.
        assertEquals("Missing name parameter", json("/rename?deviceMac=" + HEX.toUpperCase()).get("msg").getAsString());

        JsonObject renamed = json("/rename?deviceMac=" + HEX.toUpperCase() + "&newName=Kitchen");
        assertTrue(renamed.get("renamed").getAsBoolean());
        // The rename is looked up by the colon form of the MAC, although the request gave 12
        // upper-case hex digits.
        assertEquals("Kitchen", DataManager.getInstance().getDeviceInfoWithMac(MAC).name);

        // /delete answers with the MAC in its colon form.
        assertEquals(MAC, json("/delete?deviceMac=" + HEX).get("mac").getAsString());
        assertNull(DataManager.getInstance().getDeviceInfoWithMac(MAC));
    }

    // /stop stops the service and clears its keep-alive, so the watchdog leaves it off.
    @Test
    public void stopClearsTheKeepAlive() throws Exception {
        SettingsManager.getInstance(app).setEnableKeepAlive(true);
        assertEquals("ok", json("/stop").get("status").getAsString());
        // /stop clears the keep-alive setting as well as stopping the service.
        assertFalse(SettingsManager.getInstance(app).isKeepAliveEnabled());
        assertEquals(new ComponentName(app, WebServerService.class), shadowOf(app).getNextStoppedService().getComponent());
    }

    // With authentication on, commands and the help page (which lists the
    // devices) need Basic credentials or a recent session cookie.
    @Test
    public void authenticationAsksForCredentials() throws Exception {
        SettingsManager.getInstance(app).setEnableHttpBridgeAuthentication(true);
        get("/devices");
        assertEquals(401, status);
        // The 401 carries a Basic challenge.
        assertTrue(authenticate.startsWith("Basic realm="));
        get("/devices", "Authorization", "Basic " + Base64.encodeToString("root:wrong".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals(401, status);

        get("/devices", "Authorization", "Basic " + Base64.encodeToString("root:alpine".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals(200, status);
        // Only the name=value part before the first ";" is sent back as the Cookie header.
        String cookie = setCookie.split(";")[0];
        get("/devices", "Cookie", cookie);
        assertEquals(200, status);
        get("/help");
        // The help page also needs credentials, because it lists the devices.
        assertEquals(401, status);
        get("/help", "Cookie", cookie);
        assertEquals(200, status);
        // A request accepted by its cookie gets a Set-Cookie header again.
        assertNotNull(setCookie);
    }
}
