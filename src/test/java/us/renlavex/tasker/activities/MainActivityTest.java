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

import org.junit.Before;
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

    @Before
    public void freshSingletons() throws Exception {
        Singletons.drop();
    }

    @Test
    public void startsWithItsEntriesAndAnEntryOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup rows = activity.findViewById(R.id.grpScreens);
        assertTrue(rows.getChildCount() > 0);
        TextView devices = (TextView) rows.getChildAt(0);
        assertEquals(activity.getString(R.string.main_devices), devices.getText().toString());

        devices.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(DeviceListActivity.class, started).setup().get());
    }

    @Test
    public void togglesSetTheToastAndNotificationSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsManager settings = SettingsManager.getInstance(activity);

        CheckBox chkToast = activity.findViewById(R.id.chkToast);
        CheckBox chkNotify = activity.findViewById(R.id.chkNotify);
        assertTrue(chkToast.isChecked());
        assertFalse(chkNotify.isChecked());

        chkToast.performClick();
        chkNotify.performClick();
        assertFalse(settings.getToastSetting());
        assertTrue(settings.getNotifySetting());
    }

    @Test
    public void seedsTheQuickSettingsTileOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ArrayList<QSTile> tiles = CacheManager.getListCacheData("QS_TILE_LIST_KEY", new TypeToken<ArrayList<QSTile>>() {}.getType());
        assertEquals(1, tiles.size());
        assertEquals(BaseQuickSettingsService.class.getName(), tiles.get(0).uuid);
        assertTrue(SettingsManager.getInstance(activity).isQSTileInit());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, BaseQuickSettingsService.class)));
    }

    @Test
    public void closeActionStopsTheHttpBridgeAndItsKeepAlive() {
        SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        Intent close = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("close_api_service");
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), "us.renlavex.tasker.service.WebServerService");

        // Started by the notification's Stop action.
        settings.setEnableKeepAlive(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, close).setup();
        assertFalse(settings.isKeepAliveEnabled());
        assertEquals(service, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());

        // Brought to the front again (single top).
        settings.setEnableKeepAlive(true);
        controller.newIntent(close);
        assertFalse(settings.isKeepAliveEnabled());
        assertEquals(service, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
    }
}
