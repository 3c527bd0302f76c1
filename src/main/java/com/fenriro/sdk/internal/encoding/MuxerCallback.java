/*
 * Called by MediaMuxerWrapper after the encoders have been told of the start.
 */
package com.fenriro.sdk.internal.encoding;

/**
 * Told when the muxer writing a recording has started, with the file it writes.
 */
public interface MuxerCallback {
    void onMuxerStarted(String filePath);
}
