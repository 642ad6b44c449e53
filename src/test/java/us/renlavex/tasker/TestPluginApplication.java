package us.renlavex.tasker;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.robolectric.Shadows;

import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.plugin.PluginApplication;

/**
 * The application under test (robolectric.properties): the app itself, with device discovery
 * pointed at a loopback port where no device listens until a test starts a fake one there, and
 * without the phone-state grant, so that the HTTP bridge skips its DNS-SD multicast advertising.
 */
public class TestPluginApplication extends PluginApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", "127.0.0.1:9");
        Shadows.shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
    }
}
