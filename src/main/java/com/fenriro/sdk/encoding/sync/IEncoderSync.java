/*
 * Called once by MediaMuxerWrapper when its muxer has started.
 */
package com.fenriro.sdk.encoding.sync;

/**
 * Lets the encoders feeding a muxer wait until it has started.
 */
public interface IEncoderSync {
    void onMuxerStarted();
}
