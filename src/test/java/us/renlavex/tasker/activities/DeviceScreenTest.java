/*
 * Drives the device list and device screens under Robolectric after storing device records in the
 * DataManager singleton, so each screen loads them as it would in a fresh process. stored starts a
 * FakeBroadlinkDevice and records its lanaddr, so a device screen talks to that fake. plug stores
 * a record without a fake, for tests that only need list rows. open waits for the list to show two
 * rows, clicks the named row and builds DeviceInfoActivity from the intent the list recorded.
 * Loading and device replies run off the main thread, so checks poll with TaskerTest.until instead
 * of asserting at once.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.activities.TaskerTest.until;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.broadlinksdkdemo.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fakedevice.FakeBroadlinkDevice;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;

/** The device screens in a fresh process, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    /**
     * The DeviceInfo copies the fake's MAC, name, typecode and lanaddr, so the screen built for
     * this record reaches the fake; the caller owns the returned fake and must close it.
     */
    private static FakeBroadlinkDevice stored(int devtype, String mac, String name) throws Exception {
        FakeBroadlinkDevice fake = FakeBroadlinkDevice.start("127.0.0.1", 0, devtype, mac, name);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mac = mac;
        deviceInfo.name = name;
        deviceInfo.typecode = devtype;
        deviceInfo.lanaddr = fake.lanaddr();
        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
        return fake;
    }

    /**
     * Fits only tests that stored exactly two devices, since it waits for a count of two; every
     * row whose name matches is clicked, but only the first intent the list started is taken.
     */
    private static DeviceInfoActivity open(DeviceListActivity list, String name) throws Exception {
        ListView listView = list.findViewById(R.id.listView);
        until(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 2);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (name.equals(((DeviceInfo) listView.getAdapter().getItem(i)).name)) listView.performItemClick(null, i, 0);
        }
        // Robolectric records the started intent instead of launching it, so the device screen is
        // built here from that intent.
        Intent opened = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceInfoActivity.class, opened).setup().get();
    }

    /**
     * No lanaddr is set and no fake is started, so these records serve only as list rows.
     */
    private static DeviceInfo plug(String mac, String name) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mac = mac;
        deviceInfo.name = name;
        deviceInfo.typecode = 10001;
        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
        return deviceInfo;
    }

    // Back on the list, a device added meanwhile reloads it; a tap before the new rows show opens the row the user sees.
    @Test
    public void aTapWhileTheListReloadsOpensTheRowShown() throws Exception {
        plug("b4:43:0d:00:00:21", "Hall");
        plug("b4:43:0d:00:00:22", "Kitchen");
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        ListView listView = list.get().findViewById(R.id.listView);
        until(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 2);

        // Stored after the list has loaded, so only a reload can show it.
        plug("b4:43:0d:00:00:23", "Attic");
        // Pausing and resuming sends the list back through its resume path, which starts the
        // reload.
        list.pause().resume();
        // Waits at most 500 × 10 ms = 5 s, and the posted work is left unrun, so at the click the
        // adapter still holds the two old rows.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10); // the reload has posted its rows
        listView.performItemClick(null, 0, 0);
        // Row 0 was Hall before the reload, so an intent naming Hall shows the click used the rows
        // on screen, not the list being loaded.
        assertTrue(shadowOf(list.get()).getNextStartedActivity().getStringExtra("deviceInfo").contains("Hall"));
    }

    // Nothing but the main screen has run: the plug switches on and shows it with its power, the A1 shows its readings.
    @Test
    public void plugSwitchesAndA1ShowsItsReadings() throws Exception {
        FakeBroadlinkDevice plug = stored(10001, "b4:43:0d:00:00:11", "Plug");
        FakeBroadlinkDevice a1 = stored(10004, "b4:43:0d:00:00:12", "Air");
        // Set before any screen opens, so the plug screen's first reading already shows 12.34 W.
        plug.currentPower = 12.34f;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((ViewGroup) main.findViewById(R.id.grpScreens)).getChildAt(0).performClick();
            // The list is built from the intent the main screen started, so nothing but the main
            // screen has prepared it.
            DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

            DeviceInfoActivity plugScreen = open(list, "Plug");
            TextView bigStatus = plugScreen.findViewById(R.id.lblBigStatus);
            // The screen shows the state and the power on two lines; OFF is what the fake reports
            // before any command, since the test sets no power bits.
            until(() -> bigStatus.getText().toString().equals("OFF\n12.34 W"));
            plugScreen.findViewById(R.id.btnOn).performClick();
            // Both conditions must hold: powerBits 1 shows the command reached the fake, and the
            // label shows the screen read the new state back.
            until(() -> plug.powerBits == 1 && bigStatus.getText().toString().equals("ON\n12.34 W"));

            DeviceInfoActivity a1Screen = open(list, "Air");
            TextView temperature = a1Screen.findViewById(R.id.lblA1TemperatureLevel);
            // Neither 23.5 nor 41.2 is set by the test, so they come from the fake a1 as started;
            // humidity is checked only once the temperature has arrived.
            until(() -> temperature.getText().toString().contains("23.5"));
            assertTrue(((TextView) a1Screen.findViewById(R.id.lblA1HumidityLevel)).getText().toString().contains("41.2"));
            // Full alpha shows the temperature label is drawn opaque once a reading is there.
            assertEquals(1.0f, temperature.getAlpha(), 0);
        } finally {
            // Runs even when a wait fails, so neither fake outlives the test.
            plug.close();
            a1.close();
        }
    }
}
