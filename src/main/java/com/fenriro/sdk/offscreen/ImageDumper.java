/*
 * Writes a raw frame to a JPEG file in the app's external files directory for debugging. saveFrame
 * prefixes the file name with a zero-padded counter and takes the overlay text from the
 * orientation, then passes everything to saveBitmap. saveBitmap converts the pixels, draws each
 * debug entry as red text and compresses the result.
 */
package com.fenriro.sdk.offscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Save frame buffer as bitmap.
 */
public final class ImageDumper {

    public static void saveFrame(@NonNull Context context, int format, @NonNull ByteBuffer pixels, int width, int height,
                                 int rowStride, String filename, int renderCounter, @Nullable ImageOrientation orientation) {
        // For example, counter 7 and name "frame.jpg" give "0007frame.jpg"; counters with five or
        // more digits are not truncated.
        String realFilename = String.format(Locale.ENGLISH, "%04d", renderCounter) + filename;
        // With no orientation an empty map is passed, so no text is drawn but the image is still
        // saved.
        Map<String, String> debugMap = orientation != null ? orientation.toDebugMap() : new LinkedHashMap<>();
        saveBitmap(context, format, pixels, width, height, rowStride, realFilename, debugMap);
    }

    public static void saveBitmap(@NonNull Context context, int format, @NonNull ByteBuffer pixels, int width, int height,
                                 int rowStride, String filename, @Nullable Map<String, String> debugInfo) {
        File imageFile = new File(context.getExternalFilesDir(null), filename);
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Formats other than RGBA_8888 and YUV_420_888 leave the bitmap blank, and it is still
        // saved.
        if (format == PixelFormat.RGBA_8888) {
            ((Buffer) pixels).rewind();
            // Copying starts from position zero, set by the rewind, and needs at least
            // width*height*4 bytes in the buffer.
            bm.copyPixelsFromBuffer(pixels);
        } else if (format == ImageFormat.YUV_420_888) {
            // Only write the Y channel.
            IntBuffer dest = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
            // Each row is read from rowStride*y, which skips any padding beyond width bytes; each
            // byte becomes an opaque grey pixel, so 0x80 gives RGB 128,128,128.
            for (int y = 0; y < height; y++) {
                ((Buffer) pixels).position(rowStride * y);
                for (int x = 0; x < width; x++) {
                    int v = 0xFF & pixels.get();
                    ((Buffer) dest).position(y * width + x);
                    dest.put(Color.argb(255, v, v, v));
                }
            }
            ((Buffer) dest).rewind();
            bm.copyPixelsFromBuffer(dest);
        }

        if (debugInfo != null) {
            int count = 0;
            Canvas canvas = new Canvas(bm);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setTextSize(50);
            for (Map.Entry<String, String> entry : debugInfo.entrySet()) {
                // Lines are 50 pixels apart starting at y=100, so the third entry is drawn at
                // y=200.
                canvas.drawText(entry.getKey() + " = " + entry.getValue(),  50, 100 + count * 50, paint);
                count++;
            }
        }

        try (FileOutputStream imageOut = new FileOutputStream(imageFile)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e("FRAMEDUMP9", " Save E = " + ex.getMessage());
        }
        // Recycling frees the bitmap's pixel memory even when writing the file failed.
        bm.recycle();
    }
}
