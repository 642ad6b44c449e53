/*
 * Checks that CodeFormatUtils.convertCodePronto2Broadlink turns a Pronto learned code into the
 * expected Broadlink hex string, and that it returns null when the Pronto header announces three
 * burst pairs but only two follow.
 */
package us.renlavex.tasker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeFormatUtilsTest {

    // IR header 2600, little-endian length, the 9 ms leader written once as 00 01 27, trailer 0d05.
    @Test
    public void prontoBecomesASendableBroadlinkCode() {
        assertEquals("260006000001279312370d05", CodeFormatUtils.convertCodePronto2Broadlink("0000 006D 0002 0000 0156 00AB 0015 0040"));
        // Pulse count not matching the preamble
        assertNull(CodeFormatUtils.convertCodePronto2Broadlink("0000 006D 0003 0000 0156 00AB 0015 0040"));
    }
}
