/*
 * Makes each test's application rebuild the app's singletons. It clears the SDK singletons before
 * the normal start-up, and clears the settings and data singletons after it. It then points device
 * discovery at a loopback port and takes away the phone-state grant. dropDataManager is public, so
 * tests can force the database to be reopened.
 */
package us.renlavex.tasker;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.example.broadlinksdkdemo.BroadlinkAPINew;
import com.example.broadlinksdkdemo.BroadlinkAPIOld;

import org.robolectric.Shadows;

import java.lang.reflect.Field;

import us.renlavex.tasker.db.AlexaDeviceRepository;
import us.renlavex.tasker.db.CodeInfoRepository;
import us.renlavex.tasker.db.DeviceInfoRepository;
import us.renlavex.tasker.db.MacroRepository;
import us.renlavex.tasker.db.RemoteCategoryRepository;
import us.renlavex.tasker.db.RemoteCodeRepository;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.plugin.PluginApplication;

/**
 * The application under test (robolectric.properties): the app itself, whose singletons (the
 * Broadlink SDKs among them) are built anew on this test's application (Robolectric makes one per
 * test), as in a fresh process, with device discovery pointed at a loopback port where no device
 * listens until a test starts a fake one there, and without the phone-state grant, so that the
 * HTTP bridge skips its DNS-SD multicast advertising.
 */
public class TestPluginApplication extends PluginApplication {

    @Override
    public void onCreate() {
        // These are cleared before super.onCreate, so start-up makes SDK objects bound to this
        // application and not to one from an earlier test.
        drop(BroadlinkAPIOld.class);
        drop(BroadlinkAPINew.class);
        super.onCreate();
        // These are cleared after super.onCreate, so any instances that start-up made are
        // discarded too.
        drop(SettingsManager.class);
        dropDataManager();
        // The discovery address is port 9 on loopback. Tests that start a fake replace it with the
        // fake's address.
        CacheManager.saveStringCacheData("BROADLINK_DISCOVERY_ADDRESS", "127.0.0.1:9");
        Shadows.shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
    }

    /** The next DataManager (and its repositories) opens the database afresh. */
    public static void dropDataManager() {
        for (Class<?> type : new Class<?>[]{DataManager.class, DeviceInfoRepository.class, CodeInfoRepository.class,
                MacroRepository.class, AlexaDeviceRepository.class, RemoteCategoryRepository.class, RemoteCodeRepository.class}) {
            drop(type);
        }
    }

    private static void drop(Class<?> type) {
        try {
            // Each class must have a static field named instance. Setting it with a null target
            // works only for a static field, and a missing field throws IllegalStateException,
            // which stops the application from starting.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
