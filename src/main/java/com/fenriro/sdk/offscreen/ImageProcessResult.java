/*
 * Describes the layout of a processed frame held in one buffer, deriving the plane count, offsets,
 * strides and heights from the format alone. The constructor accepts only YUV_420_888, laid out as
 * three tightly packed planes, or RGBA_8888 as one plane; any other format throws.
 */
package com.fenriro.sdk.offscreen;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

/**
 * Helper for accessing output format.
 */
@Keep
public class ImageProcessResult {

    private final int width;
    private final int height;
    private final int format;

    private final long timestamp;
    private final int planesSize;

    private final int[] rowStrides;
    private final int[] planesOffsets;
    private final int[] planesHeights;
    private final int[] pixelStrides;
    private final ByteBuffer buffer;

    private final ImageOrientation orientation;

    ImageProcessResult(int width,
                       int height,
                       int format,
                       long timestamp,
                       ImageOrientation imageOrientation,
                       ByteBuffer buffer) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.timestamp = timestamp;
        this.orientation = imageOrientation;
        this.buffer = buffer;

        // For 640x480 the Y plane spans 307200 bytes, the U plane starts at 307200 and the V plane
        // at 384000, and each chroma plane is 320 wide and 240 high.
        if (format == ImageFormat.YUV_420_888) {
            planesSize = 3;
            rowStrides = new int[]{width, width / 2, width / 2};

            // A pixel stride of 1 on every plane means the chroma samples are planar, not
            // interleaved.
            pixelStrides = new int[]{1, 1, 1};
            // Odd widths or heights round the chroma sizes down through integer division.
            planesOffsets = new int[]{0, width * height, (width * height * 5) / 4};
            planesHeights = new int[]{height, height / 2, height / 2};
        } else if (format == PixelFormat.RGBA_8888) {
            planesSize = 1;
            // Four bytes per pixel with no row padding, so the row stride is width*4.
            rowStrides = new int[]{width * 4};
            pixelStrides = new int[]{4};
            planesOffsets = new int[]{0};
            planesHeights = new int[]{height};
        } else {
            throw new RuntimeException("Unknown Image format = " + format);
        }
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getFormat() {
        return format;
    }

    public int getHeight() {
        return height;
    }

    public ImageOrientation getOrientation() {
        return orientation;
    }

    public int getPixelStride(int plane) {
        return pixelStrides[plane];
    }

    /**
     * Returns the internal array, not a copy; getRowStrides does the same.
     */
    public int[] getPixelStrides() {
        return pixelStrides;
    }

    public int getPlaneHeight(int plane) {
        return planesHeights[plane];
    }

    public int getPlaneOffset(int plane) {
        return planesOffsets[plane];
    }

    public int getPlanesSize() {
        return planesSize;
    }

    public int getRowStride(int plane) {
        return rowStrides[plane];
    }

    public int[] getRowStrides() {
        return rowStrides;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getWidth() {
        return width;
    }
}
