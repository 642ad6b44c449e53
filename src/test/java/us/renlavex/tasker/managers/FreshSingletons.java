package us.renlavex.tasker.managers;

import java.lang.reflect.Field;

import us.renlavex.tasker.db.AlexaDeviceRepository;
import us.renlavex.tasker.db.CodeInfoRepository;
import us.renlavex.tasker.db.DeviceInfoRepository;
import us.renlavex.tasker.db.MacroRepository;
import us.renlavex.tasker.db.RemoteCategoryRepository;
import us.renlavex.tasker.db.RemoteCodeRepository;

/**
 * Robolectric makes a new application per test, but the app's singletons keep the old one.
 * Dropping them makes the next getInstance build on the current application.
 */
final class FreshSingletons {

    static void dropDataManager() throws Exception {
        for (Class<?> type : new Class<?>[]{DataManager.class, DeviceInfoRepository.class, CodeInfoRepository.class,
                MacroRepository.class, AlexaDeviceRepository.class, RemoteCategoryRepository.class, RemoteCodeRepository.class}) {
            drop(type);
        }
    }

    static void dropAll() throws Exception {
        dropDataManager();
        drop(SettingsManager.class);
    }

    private static void drop(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
