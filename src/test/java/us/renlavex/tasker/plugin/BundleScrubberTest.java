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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class BundleScrubberTest {

    private static final int MARK = 0x13572468;

    /** A bundle as received from another app whose value has a type code no reader knows. */
    private static Bundle unreadableBundle() {
        Bundle good = new Bundle();
        good.putInt("key", MARK);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(good);
        ByteBuffer bytes = ByteBuffer.wrap(parcel.marshall()).order(ByteOrder.nativeOrder());
        for (int i = 4; i < bytes.limit(); i += 4) {
            if (bytes.getInt(i) == MARK) {
                bytes.putInt(i - 4, 9999);
            }
        }
        parcel.unmarshall(bytes.array(), 0, bytes.limit());
        parcel.setDataPosition(0);
        Bundle bad = parcel.readBundle(BundleScrubberTest.class.getClassLoader());
        parcel.recycle();
        return bad;
    }

    @Test
    public void anUnreadableBundleIsEmptiedAndAGoodOneKept() {
        Bundle bad = unreadableBundle();
        assertTrue(BundleScrubber.scrub(bad));
        assertTrue(bad.isEmpty());

        Intent intent = new Intent().replaceExtras(unreadableBundle());
        assertTrue(BundleScrubber.scrub(intent));
        assertNull(intent.getExtras());

        Bundle good = new Bundle();
        good.putString("key", "value");
        assertFalse(BundleScrubber.scrub(good));
        assertEquals("value", good.getString("key"));
        assertFalse(BundleScrubber.scrub((Bundle) null));
        assertFalse(BundleScrubber.scrub((Intent) null));
    }
}
