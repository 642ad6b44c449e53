package us.renlavex.tasker.activities;

import java.lang.reflect.Field;

import us.renlavex.tasker.db.AlexaDeviceRepository;
import us.renlavex.tasker.db.CodeInfoRepository;
import us.renlavex.tasker.db.DeviceInfoRepository;
import us.renlavex.tasker.db.MacroRepository;
import us.renlavex.tasker.db.RemoteCategoryRepository;
import us.renlavex.tasker.db.RemoteCodeRepository;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;

/** Robolectric makes a new application per test; the app's singletons are dropped so they use it. */
final class Singletons {

    static void drop() throws Exception {
        for (Class<?> type : new Class<?>[]{DataManager.class, SettingsManager.class, DeviceInfoRepository.class, CodeInfoRepository.class,
                MacroRepository.class, AlexaDeviceRepository.class, RemoteCategoryRepository.class, RemoteCodeRepository.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
