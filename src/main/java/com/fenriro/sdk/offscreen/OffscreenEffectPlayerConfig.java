package com.fenriro.sdk.offscreen;

import static java.lang.Math.max;
import static java.lang.Math.min;

import android.util.Size;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.fenriro.sdk.effect_player.EffectPlayerConfiguration;
import com.fenriro.sdk.effect_player.NnMode;
import com.fenriro.sdk.recognizer.FaceSearchMode;

/**
 * Configuration used for creation of {@link OffscreenEffectPlayer}.
 * Here initialized all Effect Player configuration parameters
 */
@Keep
public class OffscreenEffectPlayerConfig {

    /**
     * Helper to build the {@link OffscreenEffectPlayerConfig}
     */
    @Keep
    public static class Builder {
        private final int fxWidth;
        private final int fxHeight;
        private final BufferAllocator bufferAllocator;

        private NnMode nnEnable = NnMode.ENABLE;
        private FaceSearchMode faceSearch = FaceSearchMode.GOOD;
        private boolean jsDebuggerEnable = false;
        /**
         * No builder setter changes manualAudio, so every built config has it false.
         */
        private boolean manualAudio = false;

        private boolean debugSaveFrames = false;
        /**
         * With frame saving on, the default divider of 100 saves every hundredth frame.
         */
        private int debugSaveFramesDivider = 100;

        /**
         * Create builder
         *
         * @param fxWidth         width of rendering buffers in pixels
         * @param fxHeight        height of rendering buffers in pixels
         * @param bufferAllocator allocator with buffers.
         */
        public Builder(int fxWidth, int fxHeight, @NonNull BufferAllocator bufferAllocator) {
            // Width and height may be given in either orientation; getEffectPlayerConfig later
            // normalises them to portrait.
            this.fxWidth = fxWidth;
            this.fxHeight = fxHeight;
            this.bufferAllocator = bufferAllocator;
        }

        @NonNull
        public OffscreenEffectPlayerConfig build() {
            return new OffscreenEffectPlayerConfig(this);
        }

        @NonNull
        public Builder setDebugSaveFrames(boolean value) {
            this.debugSaveFrames = value;
            return this;
        }

        @NonNull
        public Builder setDebugSaveFramesDivider(int value) {
            // Not validated. A divider of zero makes isSaveFrame throw ArithmeticException once
            // frame saving is enabled.
            this.debugSaveFramesDivider = value;
            return this;
        }

        @NonNull
        public Builder setFaceSearchMode(@NonNull FaceSearchMode faceSearch) {
            this.faceSearch = faceSearch;
            return this;
        }

        @NonNull
        public Builder setJsDebuggerEnable(boolean value) {
            this.jsDebuggerEnable = value;
            return this;
        }

        @NonNull
        public Builder setNNMode(@NonNull NnMode arMode) {
            this.nnEnable = arMode;
            return this;
        }
    }


    private final int fxWidth;
    private final int fxHeight;

    @NonNull
    private final NnMode nnEnable;
    @NonNull
    private final FaceSearchMode faceSearch;

    private final boolean jsDebuggerEnable;
    private final boolean manualAudio;

    @NonNull
    private final BufferAllocator bufferAllocator;

    private final boolean debugSaveFrames;
    private final int debugSaveFramesDivider;

    /**
     * Copies the builder's current values, so later builder changes do not affect a built config.
     */
    private OffscreenEffectPlayerConfig(@NonNull Builder builder) {
        this.fxWidth = builder.fxWidth;
        this.fxHeight = builder.fxHeight;

        this.nnEnable = builder.nnEnable;
        this.faceSearch = builder.faceSearch;

        this.jsDebuggerEnable = builder.jsDebuggerEnable;
        this.manualAudio = builder.manualAudio;

        this.bufferAllocator = builder.bufferAllocator;

        this.debugSaveFrames = builder.debugSaveFrames;
        this.debugSaveFramesDivider = builder.debugSaveFramesDivider;
    }

    /**
     * @param fxSize          size of rendering buffers
     * @param bufferAllocator allocator with buffers
     * @return builder to create config
     */
    @NonNull
    public static Builder newBuilder(@NonNull Size fxSize, @NonNull BufferAllocator bufferAllocator) {
        return new Builder(fxSize.getWidth(), fxSize.getHeight(), bufferAllocator);
    }

    @NonNull
    EffectPlayerConfiguration getEffectPlayerConfig() {
        // The effect player always gets portrait dimensions, with the smaller side as width and
        // the larger as height; for example, 1280x720 becomes 720x1280.
        return new EffectPlayerConfiguration(
                getVerticalPictureWidth(),
                getVerticalPictureHeight(),
                nnEnable,
                faceSearch,
                jsDebuggerEnable,
                manualAudio
        );
    }

    /**
     * The {@code max} value from the width and height.
     */
    int getMaxDimension() {
        // Returns the same value as getVerticalPictureHeight.
        return max(fxWidth, fxHeight);
    }

    /**
     * The min value from the width and height.
     */
    int getMinDimension() {
        return min(fxWidth, fxHeight);
    }

    @NonNull
    public OffscreenSimpleConfig getSimpleConfig() {
        // Only the allocator and the debug-save settings carry over; the NN, face search, debugger
        // and audio settings are not part of the simple config.
        return OffscreenSimpleConfig.newBuilder(bufferAllocator)
                .setDebugSaveFrames(debugSaveFrames)
                .setDebugSaveFramesDivider(debugSaveFramesDivider)
                .build();
    }

    /**
     * The {@code max} value from the width and height, used as the height of a vertical picture.
     */
    int getVerticalPictureHeight() {
        return max(fxWidth, fxHeight);
    }

    /**
     * The {@code min} value from the width and height, used as the width of a vertical picture.
     */
    int getVerticalPictureWidth() {
        return min(fxWidth, fxHeight);
    }
}
