/*
 * Holds one frame's timestamp in nanoseconds, passed to the player with that frame.
 */
package com.fenriro.sdk.effect_player;

/**
 * Per-frame processing parameters.
 */
public final class ProcessImageParams {
    public final long timestampNs;

    public ProcessImageParams(long timestampNs) {
        this.timestampNs = timestampNs;
    }
}
