/*
 * Makes extras received from another app safe to read. It forces the bundle to unparcel once, and
 * if that throws, it empties the bundle or drops the intent's extras so later reads don't fail.
 */
package us.renlavex.tasker.plugin;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against bundles another app sent that cannot be read (a private Parcelable class, bad
 * data): such a bundle is emptied instead of crashing the app later.
 */
public final class BundleScrubber {

    /** Scrubs the intent's extras; true if they could not be read and were dropped. */
    public static boolean scrub(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (scrub(intent.getExtras())) {
            // Drops every extra of the intent, not only the unreadable part, because none of it
            // can be read.
            intent.replaceExtras((Bundle) null);
            return true;
        }
        return false;
    }

    /** True if the bundle could not be read and was cleared. */
    public static boolean scrub(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        try {
            // Reading any key makes the bundle unparcel its content.
            bundle.containsKey(null);
        } catch (Exception e) {
            // Catching any Exception covers every way unparceling can fail. Clearing the bundle
            // keeps later reads from throwing again.
            bundle.clear();
            return true;
        }
        return false;
    }
}
