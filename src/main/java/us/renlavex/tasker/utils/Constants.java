/*
 * Holds app-wide logging and checking flags plus a version-code lookup, and the class cannot be
 * instantiated.
 */
package us.renlavex.tasker.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Application-level constants.
 */
public final class Constants {

    public static final String LOG_TAG = "Broadlink Tasker";
    public static final boolean IS_LOGGABLE = false;
    public static final boolean IS_PARAMETER_CHECKING_ENABLED = false;
    public static final boolean IS_CORRECT_THREAD_CHECKING_ENABLED = false;

    /**
     * Returns the installed versionCode. An UnsupportedOperationException from the lookup yields
     * 1, while a missing package or any other exception is rethrown wrapped in a RuntimeException.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        } catch(UnsupportedOperationException e) {
            return 1;
        } catch( Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private Constants(){
        throw new UnsupportedOperationException( "This class is non-instantiable");
    }
} // End of class Constants
