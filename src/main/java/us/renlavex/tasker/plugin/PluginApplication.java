package us.renlavex.tasker.plugin;

import android.app.Application;
import android.content.Context;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import us.renlavex.tasker.R;

/**
 * The application: keeps the application context for the classes that have none at hand.
 */
public class PluginApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Iconify.with(new FontAwesomeModule());
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getApplicationName() {
        return appContext.getString(R.string.app_name);
    }
}
