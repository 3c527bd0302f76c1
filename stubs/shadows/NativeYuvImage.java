// Stand-in for android.graphics.YuvImage's native JPEG encoder, which Robolectric lacks: NV21 is
// turned into ARGB and compressed through Bitmap. Registered in robolectric.properties.
package shadows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class NativeYuvImage {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // YUY2, which the real YuvImage also encodes, is rejected here.
        if (realImage.getYuvFormat() != ImageFormat.NV21) {
            throw new IllegalArgumentException("only NV21 is supported here");
        }
        final int width = realImage.getWidth();
        final int height = realImage.getHeight();
        final byte[] yuv = realImage.getYuvData();
        final int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Rows are read as width bytes apart, ignoring the image's strides, which the real
                // encoder honours.
                final int luma = yuv[row * width + col] & 0xff;
                final int at = width * height + (row / 2) * width + (col / 2) * 2;
                final int v = (yuv[at] & 0xff) - 128;
                final int u = (yuv[at + 1] & 0xff) - 128;
                final int r = clamp(Math.round(luma + 1.402f * v));
                final int g = clamp(Math.round(luma - 0.344f * u - 0.714f * v));
                final int b = clamp(Math.round(luma + 1.772f * u));
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        final Bitmap frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        final Bitmap cropped = Bitmap.createBitmap(frame, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
        return cropped.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
