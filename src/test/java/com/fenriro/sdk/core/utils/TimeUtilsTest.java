/*
 * Checks the conversion of stereo 16-bit PCM byte counts into nanosecond timestamps.
 */
package com.fenriro.sdk.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {
    @Test
    public void bytesOfStereo16BitPcmBecomeNanosAlignedToAMicrosecond() {
        // 17640 bytes are 4410 frames at 44100 per second, exactly 0.1 s.
        assertEquals(100_000_000L, TimeUtils.toTimestampNanos(17640));
        // 4 bytes are one sample frame: 22675.7 ns, aligned down to 22000.
        assertEquals(22_000L, TimeUtils.toTimestampNanos(4));
        // Fewer bytes than one frame give 0.
        assertEquals(0L, TimeUtils.toTimestampNanos(3));
    }
}
