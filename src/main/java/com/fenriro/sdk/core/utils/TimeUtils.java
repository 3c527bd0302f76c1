/*
 * Converts a byte count of audio into a duration in nanoseconds, using the AudioFormatConfig
 * settings.
 */
package com.fenriro.sdk.core.utils;

import com.fenriro.sdk.core.audio.AudioFormatConfig;

import java.util.concurrent.TimeUnit;

public final class TimeUtils {

    private static long alignDown(long ts) {
        final long chunk = AudioFormatConfig.getTimestampStepNs();
        return ts - ts % chunk;
    }

    // Result is aligned down to a multiple of the timestamp step
    public static long toTimestampNanos(int size) {
        // Integer division drops bytes that don't fill a whole frame; with 2 bytes per sample, 2
        // channels and 44100 Hz, 17640 bytes give 4410 frames, 100 ms.
        final long timestamp = (long) size / (AudioFormatConfig.getBytesPerSample() * AudioFormatConfig.getChannelCount());
        return alignDown(timestamp * TimeUnit.SECONDS.toNanos(1) / AudioFormatConfig.getSampleRate());
    }
}
