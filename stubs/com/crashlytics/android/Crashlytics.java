// Stand-in for com.crashlytics.android.Crashlytics (crash reporting): logs the exception.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    /**
     * Only writes to logcat; Crashlytics would send a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal exception", throwable);
    }
}
