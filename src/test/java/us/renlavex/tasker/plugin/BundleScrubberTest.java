/*
 * Builds a Bundle whose single value has a type code no reader knows. It checks that
 * BundleScrubber.scrub empties such a bundle and drops it from an Intent, returning true. A
 * readable bundle is left as it is, and null input gives false, for both overloads.
 */
package us.renlavex.tasker.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleScrubberTest {

    /** A bundle as another app may send it: its one value has a type code no reader knows. */
    private static Bundle unreadableBundle() {
        Parcel parcel = Parcel.obtain();
        // Placeholder for the bundle's length, overwritten once the payload size is known.
        parcel.writeInt(-1);
        parcel.writeInt(0x4C444E42); // the bundle magic
        // The length counts from here, after the length and magic ints.
        int start = parcel.dataPosition();
        parcel.writeInt(1);
        parcel.writeString("key");
        // A type code no reader recognises, followed by an int as its payload.
        parcel.writeInt(9999);
        parcel.writeInt(0);
        int end = parcel.dataPosition();
        parcel.setDataPosition(0);
        // Writes the real length over the -1 at position 0, then rewinds so readBundle starts from
        // the beginning.
        parcel.writeInt(end - start);
        parcel.setDataPosition(0);
        Bundle bad = parcel.readBundle(BundleScrubberTest.class.getClassLoader());
        parcel.recycle();
        return bad;
    }

    @Test
    public void anUnreadableBundleIsEmptiedAndAGoodOneKept() {
        Bundle bad = unreadableBundle();
        // The bad value surfaces when scrub reads the bundle; scrub reports it with true and
        // leaves the bundle empty.
        assertTrue(BundleScrubber.scrub(bad));
        assertTrue(bad.isEmpty());

        Intent intent = new Intent().replaceExtras(unreadableBundle());
        assertTrue(BundleScrubber.scrub(intent));
        // For an Intent, the extras are removed altogether, so getExtras() is null.
        assertNull(intent.getExtras());

        Bundle good = new Bundle();
        good.putString("key", "value");
        assertFalse(BundleScrubber.scrub(good));
        assertEquals("value", good.getString("key"));
        assertFalse(BundleScrubber.scrub((Bundle) null));
        assertFalse(BundleScrubber.scrub((Intent) null));
    }
}
