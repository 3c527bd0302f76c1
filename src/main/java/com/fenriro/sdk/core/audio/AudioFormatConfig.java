/*
 * Fixed audio parameters as static getters; e.g. one second of audio is 44100 × 2 × 2 = 176400
 * bytes.
 */
package com.fenriro.sdk.core.audio;

import java.util.concurrent.TimeUnit;

/**
 * PCM audio format: 16-bit samples, stereo, 44100 Hz. Timestamps step by one microsecond, the unit
 * that MediaCodec timestamps carry.
 */
public final class AudioFormatConfig {

    private AudioFormatConfig() {
    }

    public static int getBytesPerSample() {
        return 2;
    }

    public static int getChannelCount() {
        return 2;
    }

    public static int getSampleRate() {
        return 44100;
    }

    /**
     * One microsecond in nanoseconds, 1000.
     */
    public static long getTimestampStepNs() {
        return TimeUnit.MICROSECONDS.toNanos(1);
    }
}
