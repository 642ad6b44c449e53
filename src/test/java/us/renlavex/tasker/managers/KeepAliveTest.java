/*
 * Checks how the app starts services again. A boot broadcast starts each service whose auto-start
 * setting is on and turns on the matching keep-alive flags. The watchdog alarm that
 * WebServerService schedules restarts that service on each tick while keep-alive is on.
 * nextStartedService takes started-service intents off the shadow's queue in order, so each
 * assertion consumes one, and null means none is left. The watchdog test first sets up a fake
 * device, a stub cloud server and a free web server port, and tears them all down in finally.
 */
package us.renlavex.tasker.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.ServerSocket;

import cloud.CloudServer;
import fakedevice.FakeBroadlinkDevice;
import us.renlavex.tasker.service.MQTTService;
import us.renlavex.tasker.service.WebServerService;

/** The boot receiver and the watchdog start the services whose flags are on. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();


    /**
     * Each call removes one recorded start, so the calls must be made in the order the services
     * were started.
     */
    private ComponentName nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent();
    }

    @Test
    public void bootStartsTheAutoStartServicesWithKeepAlive() {
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.setWebServerAutoStart(true);
        settings.setMQTTAutostart(true);
        // Setting the package sends the boot broadcast only to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Idling the main looper runs the queued receiver work before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new ComponentName(app, WebServerService.class), nextStartedService());
        assertEquals(new ComponentName(app, MQTTService.class), nextStartedService());
        // Exactly two services were started, in this order.
        assertNull(nextStartedService());
        // Boot also turns on the general and MQTT keep-alive flags. The Alexa flag stays off
        // because its auto-start was never set.
        assertTrue(settings.isKeepAliveEnabled() && settings.isKeepAliveMqttEnabled());
        assertFalse(settings.isKeepAliveAlexaEnabled());
    }

    // The bridge schedules the watchdog; each tick restarts the flagged service, and a tick without
    // flags cancels the watchdog and drops its wake lock.
    @Test
    public void watchdogRestartsAFlaggedServiceUntilNoFlagIsLeft() throws Exception {
        FakeBroadlinkDevice rm = FakeBroadlinkDevice.start("127.0.0.1", 0, 10026, "b4:43:0d:6c:00:01", "Fake RM");
        CloudServer cloud = new CloudServer(0, new File("stubs/cloud/catalogue.json"));
        cloud.start();
        ServiceController<WebServerService> service = null;
        try {
            CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", rm.lanaddr());
            CacheManager.saveStringCacheData("API_BASE_URL", cloud.baseUrl());
            SettingsManager settings = SettingsManager.getInstance(app);
            settings.setDefaultNetworkIP("127.0.0.1");
            // Port 0 yields a free port number. The socket is closed right away so the web server
            // can bind that number.
            try (ServerSocket socket = new ServerSocket(0)) {
                settings.setWebServerPort(socket.getLocalPort());
            }
            service = Robolectric.buildService(WebServerService.class).create().startCommand(0, 1);
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // The watchdog repeats every getWatchDogIntervalSeconds seconds, so the repeat
            // interval is that value times 1000 in milliseconds.
            assertEquals(SettingsManager.getWatchDogIntervalSeconds() * 1000L, alarm.getIntervalMs());

            settings.setEnableKeepAlive(true);
            // Sending the alarm's PendingIntent fires a tick as the system would. The idle that
            // follows runs what the tick queued.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(new ComponentName(app, WebServerService.class), nextStartedService());
            // A tick that restarts the service holds a wake lock.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            settings.setEnableKeepAlive(false);
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            // With keep-alive off, the tick starts nothing, leaves no alarm scheduled and releases
            // the wake lock.
            assertNull(nextStartedService());
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            // service is still null if setup threw before buildService returned, which this check
            // allows for.
            if (service != null) {
                service.destroy();
            }
            cloud.stop();
            rm.close();
        }
    }
}
