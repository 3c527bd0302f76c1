/*
 * Bundles a frame's size, format code, pixel buffer, timestamp and orientation into immutable
 * public fields. Both constructors store the references they are given, so the pixel ByteBuffer
 * and its position stay shared with whoever built the frame.
 */
package com.fenriro.sdk.types;

import android.util.Size;

import com.fenriro.sdk.effect_player.CameraOrientation;

import java.nio.ByteBuffer;

/**
 * One frame for the effect player: its size, its format (YUV_420_888 as packed I420 planes, or
 * RGBA_8888), its pixels, timestamp and orientation.
 */
public final class FullImageData {
    public final Size size;
    public final int format;
    /**
     * The buffer's position and limit are not reset here; readers see them as the caller left
     * them.
     */
    public final ByteBuffer pixels;
    public final long timestampNs;
    public final Orientation orientation;

    public FullImageData(Size size, int format, ByteBuffer pixels, long timestampNs, Orientation orientation) {
        this.size = size;
        this.format = format;
        this.pixels = pixels;
        this.timestampNs = timestampNs;
        this.orientation = orientation;
    }

    public static final class Orientation {
        public final CameraOrientation cameraOrientation;
        public final boolean isMirrored;
        public final int imageRotation;

        public Orientation(CameraOrientation cameraOrientation, boolean isMirrored, int imageRotation) {
            this.cameraOrientation = cameraOrientation;
            this.isMirrored = isMirrored;
            this.imageRotation = imageRotation;
        }
    }
}
