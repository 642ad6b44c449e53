/*
 * Tests MainActivity: its list of screen rows, its toast and notification checkboxes, the quick
 * settings tile it sets up when it starts, and its handling of the close action. Each test builds
 * its own activity and reads the outcome from SettingsManager, CacheManager or Robolectric's
 * records of started and stopped components, so no screen or service really starts.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.service.qstileservice.BaseQuickSettingsService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {


    // A row for each screen that nothing else opens; each row opens its screen.
    @Test
    public void startsWithItsEntriesAndEachEntryOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup rows = activity.findViewById(R.id.grpScreens);
        ArrayList<String> opened = new ArrayList<>();
        // Every row is clicked; a row that starts no screen adds nothing, since the recorded
        // intent is then null.
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) opened.add(started.getComponent().getClassName());
        }
        // Only presence is checked: order is free, and a row opening a screen not listed here does
        // not fail the test.
        for (Class<?> screen : new Class<?>[]{DeviceListActivity.class, CodeListActivity.class, AddLivoloCodeActivity.class,
                MacroListActivity.class, WidgetListActivity.class, AlexaSettingsActivity.class, HttpBridgeSettingsActivity.class,
                MqttSettingsActivity.class, GoogleNowVoiceCommandSettingsActivity.class, HelpListActivity.class, BroadlinkAPIActivity.class}) {
            assertTrue(screen.getSimpleName(), opened.contains(screen.getName()));
        }
        // Row 0 is itself a TextView, and its text must be the main_devices string.
        TextView devices = (TextView) rows.getChildAt(0);
        assertEquals(activity.getString(R.string.main_devices), devices.getText().toString());
        devices.performClick();
        // Building the list from the recorded intent checks that the devices screen also starts
        // from it.
        assertNotNull(Robolectric.buildActivity(DeviceListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get());
    }

    @Test
    public void togglesSetTheToastAndNotificationSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsManager settings = SettingsManager.getInstance(activity);

        CheckBox chkToast = activity.findViewById(R.id.chkToast);
        CheckBox chkNotify = activity.findViewById(R.id.chkNotify);
        // Defaults in a fresh environment are toast on and notifications off.
        assertTrue(chkToast.isChecked());
        assertFalse(chkNotify.isChecked());

        // Each click flips its box and writes the new value straight to SettingsManager.
        chkToast.performClick();
        chkNotify.performClick();
        assertFalse(settings.getToastSetting());
        assertTrue(settings.getNotifySetting());
    }

    @Test
    public void seedsTheQuickSettingsTileOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The tile list is read from the cache key the activity writes, parsed with a Gson
        // TypeToken for the list type.
        ArrayList<QSTile> tiles = CacheManager.getListCacheData("QS_TILE_LIST_KEY", new TypeToken<ArrayList<QSTile>>() {}.getType());
        assertEquals(1, tiles.size());
        // The seeded tile's uuid is the full class name of BaseQuickSettingsService.
        assertEquals(BaseQuickSettingsService.class.getName(), tiles.get(0).uuid);
        // The init flag is set and the tile's service component is enabled by the same start.
        assertTrue(SettingsManager.getInstance(activity).isQSTileInit());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, BaseQuickSettingsService.class)));
    }

    @Test
    public void closeActionStopsTheHttpBridgeAndItsKeepAlive() {
        SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        // The same intent serves both checks below, first at creation and then as a new intent.
        Intent close = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("close_api_service");
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), "us.renlavex.tasker.service.WebServerService");

        // Started by the notification's Stop action.
        settings.setEnableKeepAlive(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, close).setup();
        assertFalse(settings.isKeepAliveEnabled());
        // getNextStoppedService takes the stop out of Robolectric's record, so the second check
        // sees only the stop from the new intent.
        assertEquals(service, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());

        // Brought to the front again (single top).
        settings.setEnableKeepAlive(true);
        // newIntent delivers the close action to the running activity, which must handle it there
        // as well as at creation.
        controller.newIntent(close);
        assertFalse(settings.isKeepAliveEnabled());
        assertEquals(service, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
    }
}
