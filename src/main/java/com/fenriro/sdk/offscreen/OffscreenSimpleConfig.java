/*
 * Holds a buffer allocator and the frame-dump debug settings, and can be built only through
 * newBuilder because the builder's constructor is private. isSaveFrame combines the two debug
 * settings to decide whether a given render index should be saved.
 */
package com.fenriro.sdk.offscreen;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Configuration could be used for creation {@link OffscreenEffectPlayer}
 */
@Keep
public final class OffscreenSimpleConfig {
    /**
     * Helper to build the {@link OffscreenSimpleConfig}
     */
    @Keep
    public static class Builder {
        private final BufferAllocator bufferAllocator;
        private boolean debugSaveFrames = false;
        /**
         * With the default of 100, every hundredth frame is saved when dumping is enabled.
         */
        private int debugSaveFramesDivider = 100;

        /**
         * Create builder
         *
         * @param bufferAllocator allocator with buffers.
         */
        private Builder(@NonNull BufferAllocator bufferAllocator) {
            this.bufferAllocator = bufferAllocator;
        }

        @NonNull
        public OffscreenSimpleConfig build() {
            return new OffscreenSimpleConfig(this);
        }

        @NonNull
        public Builder setDebugSaveFrames(boolean value) {
            this.debugSaveFrames = value;
            return this;
        }

        @NonNull
        public Builder setDebugSaveFramesDivider(int value) {
            // The value is not checked here; a divider of zero makes isSaveFrame throw
            // ArithmeticException once dumping is enabled.
            this.debugSaveFramesDivider = value;
            return this;
        }
    }


    @NonNull
    private final BufferAllocator bufferAllocator;

    private final boolean debugSaveFrames;
    private final int debugSaveFramesDivider;

    private OffscreenSimpleConfig(@NonNull Builder builder) {
        this.bufferAllocator = builder.bufferAllocator;

        this.debugSaveFrames = builder.debugSaveFrames;
        this.debugSaveFramesDivider = builder.debugSaveFramesDivider;
    }

    /**
     * @param bufferAllocator allocator
     * @return builder
     */
    @NonNull
    public static Builder newBuilder(@NonNull BufferAllocator bufferAllocator) {
        return new Builder(bufferAllocator);
    }

    @NonNull
    public BufferAllocator getBufferAllocator() {
        return bufferAllocator;
    }


    public boolean isSaveFrame(int frameRenderIndex) {
        // With divider 100, indices 0, 100 and 200 are saved and 150 is not; a negative index such
        // as -100 also matches because its remainder is 0.
        return debugSaveFrames && (frameRenderIndex % debugSaveFramesDivider == 0);
    }
}
