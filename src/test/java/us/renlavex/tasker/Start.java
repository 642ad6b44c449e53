/*
 * Starts a fake RM device and the cloud server on free loopback ports, and points the app's cached
 * discovery address, API base URL and network IP at them. It then builds MainActivity and prints
 * its screen rows and the toast and notification check boxes. If start.seconds is set, it pumps
 * the main looper until that time is up. The finally block stops both servers even if a step
 * fails.
 */
package us.renlavex.tasker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import cloud.CloudServer;
import fakedevice.FakeBroadlinkDevice;
import us.renlavex.tasker.activities.MainActivity;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.plugin.PluginApplication;

/**
 * Starts the app (its own PluginApplication) under Robolectric with a fake RM device and the
 * cloud stand-in on loopback, and prints what the main screen offers. With -Dstart.seconds=N it
 * keeps running N seconds, so what it started can be used from outside. Not a test: run it as
 * README.md's "Start" says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PluginApplication.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the fake take a free port, and lanaddr() reports it.
        FakeBroadlinkDevice device = FakeBroadlinkDevice.start("127.0.0.1", 0, 10002, "b4:43:0d:00:00:01", "Fake RM");
        CloudServer cloud = new CloudServer(0, new File("stubs/cloud/catalogue.json"));
        cloud.start();
        try {
            CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", device.lanaddr());
            CacheManager.saveStringCacheData("API_BASE_URL", cloud.baseUrl());
            SettingsManager.getInstance(app).setDefaultNetworkIP("127.0.0.1");

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("Fake RM device at " + device.lanaddr() + ", cloud stand-in at " + cloud.baseUrl());
            System.out.println(main.getTitle() + " offers:");
            // Every child of grpScreens is cast to TextView, so a row of any other view type would
            // throw here.
            ViewGroup rows = main.findViewById(R.id.grpScreens);
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("  " + ((TextView) rows.getChildAt(i)).getText());
            }
            for (int id : new int[]{R.id.chkToast, R.id.chkNotify}) {
                CheckBox checkBox = main.findViewById(id);
                System.out.println("  [" + (checkBox.isChecked() ? "x" : " ") + "] " + checkBox.getText());
            }

            // Long.getLong reads the system property and defaults to 0. With 0 the loop below
            // never runs and the method returns at once.
            long seconds = Long.getLong("start.seconds", 0);
            if (seconds > 0) {
                System.out.println("Running for " + seconds + " s");
            }
            for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
                // The main looper only runs posted work when it is idled. Idling every 50 ms keeps
                // the app responding while it serves requests from outside.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            cloud.stop();
            device.close();
        }
    }
}
