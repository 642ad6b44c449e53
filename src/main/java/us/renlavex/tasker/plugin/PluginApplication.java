/*
 * Application subclass that runs once per process before other components. It stores the
 * application context in a static field for code without a context and starts networking in both
 * Broadlink SDK singletons.
 */
package us.renlavex.tasker.plugin;

import android.app.Application;
import android.content.Context;

import com.example.broadlinksdkdemo.BroadlinkAPINew;
import com.example.broadlinksdkdemo.BroadlinkAPIOld;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import us.renlavex.tasker.R;

/**
 * The application: keeps the application context for the classes that have none at hand, and
 * starts both Broadlink SDKs with the process.
 */
public class PluginApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getAppContext returns null until onCreate has run.
        appContext = getApplicationContext();
        Iconify.with(new FontAwesomeModule());
        BroadlinkAPIOld.getInstance(this).broadlinkInitNetwork();
        BroadlinkAPINew.getInstance(this).broadlinkInitNetwork();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getApplicationName() {
        // Reads appContext, so it throws a NullPointerException if called before onCreate.
        return appContext.getString(R.string.app_name);
    }
}
