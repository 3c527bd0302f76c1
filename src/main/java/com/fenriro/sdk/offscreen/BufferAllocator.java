/*
 * Supplies each output buffer; OffscreenHandlerImpl asks for a processed frame's exact byte count.
 */
package com.fenriro.sdk.offscreen;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * The caller's allocator of the buffers that processed frames are delivered in.
 */
public interface BufferAllocator {
    @NonNull
    ByteBuffer allocateBuffer(int minimumCapacity);
}
