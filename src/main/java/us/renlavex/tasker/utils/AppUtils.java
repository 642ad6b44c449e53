/*
 * Checks whether a given service class appears among the running services reported by
 * ActivityManager.
 */
package us.renlavex.tasker.utils;

import android.app.ActivityManager;
import android.content.Context;

import us.renlavex.tasker.plugin.PluginApplication;

public class AppUtils {

    /** Whether a service of this class runs in the app; a null context means the application context. */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        if (context == null) {
            // A null context is replaced by the application context, which is null before
            // PluginApplication.onCreate has run.
            context = PluginApplication.getAppContext();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list. Services are matched by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
