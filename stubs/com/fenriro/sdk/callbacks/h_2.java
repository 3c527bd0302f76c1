// Stand-in for the SDK's closed face camera and tracker, which this project does not hold. It plays
// back a recorded capture: a still image and its face data, from the JSON file that the system
// property "fenriro.capture" names. Frames come as YUV_420_888 planes laid out as a phone gives
// them; opened and closed are reported through the ResultListener, and a stopped recording by the
// path of the file it wrote.
package com.fenriro.sdk.callbacks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.fenriro.sdk.c.d.d_2.g_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class h_2 {
    public static final String CAPTURE_PROPERTY = "fenriro.capture";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultListener listener;
    private boolean opened;
    private File recording;

    public h_2(Context context) {
        this.context = context;
    }

    /** Starts the SDK with the client token, which the engine checks; this stand-in has no engine. */
    public static void G(Context context, String clientToken) {
    }

    /** Stops the SDK. */
    public static void x() {
    }

    /** The device's hardware class, as the capture gives it. */
    public static Object z() {
        return readCapture().optString("hardwareClass", "UNKNOWN");
    }

    public void c0(ResultListener listener) {
        this.listener = listener;
    }

    /** Opens the camera; recording may be asked for later in either case. */
    public void X(boolean record) {
        opened = true;
        report(true);
    }

    /** Stops the preview. */
    public void v() {
        recording = null;
    }

    /** Closes the camera. */
    public void Y() {
        opened = false;
        report(false);
    }

    /** Frames are taken from the capture whether or not one is being taken. */
    public void d0(boolean capturing) {
    }

    /** The current frame with its face data, or null while the camera is closed. */
    public e_2 A() {
        return opened ? new e_2(readCapture()) : null;
    }

    public void i0() {
        recording = new File(context.getCacheDir(), "recording-" + System.nanoTime() + ".nv21");
    }

    /** Writes the recorded frame, then reports the file's path. */
    public void j0() {
        final File file = recording;
        recording = null;
        if (file == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            final g_2 image = new e_2(readCapture()).a;
            for (com.fenriro.sdk.c.d.d_2.h_2 plane : image.c) {
                final ByteBuffer buffer = plane.a().duplicate();
                final byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                out.write(bytes);
            }
        } catch (IOException e) {
            mainHandler.post(() -> listener.onError(e));
            return;
        }
        mainHandler.post(() -> listener.onMessage(file.getAbsolutePath()));
    }

    private void report(boolean isOpened) {
        final ResultListener target = listener;
        if (target != null) {
            mainHandler.post(() -> target.onResult(isOpened));
        }
    }

    private static File captureFile() {
        final String path = System.getProperty(CAPTURE_PROPERTY);
        if (path == null) {
            throw new IllegalStateException("no capture: set " + CAPTURE_PROPERTY);
        }
        return new File(path);
    }

    private static JSONObject readCapture() {
        final File file = captureFile();
        try {
            final JSONObject capture = new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            capture.put("imagePath", new File(file.getParentFile(), capture.getString("image")).getPath());
            return capture;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("unreadable capture " + file, e);
        }
    }

    private static PointF point(JSONArray xy) {
        return xy == null ? new PointF(Float.NaN, Float.NaN)
                : new PointF((float) xy.optDouble(0), (float) xy.optDouble(1));
    }

    private static List<PointF> points(JSONArray array) {
        final List<PointF> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(point(array.optJSONArray(i)));
        }
        return list;
    }

    private static List<Float> floats(JSONArray array) {
        final List<Float> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add((float) array.optDouble(i));
        }
        return list;
    }

    /**
     * Converts the image to YUV 4:2:0 as a phone's camera gives it: a Y plane, then one buffer of
     * interleaved V and U samples, seen as a U plane and a V plane with pixel stride 2.
     */
    private static g_2 toYuvImage(Bitmap bitmap) {
        final int width = bitmap.getWidth() & ~1;
        final int height = bitmap.getHeight() & ~1;
        final byte[] y = new byte[width * height];
        final byte[] vu = new byte[width * height / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                final int pixel = bitmap.getPixel(col, row);
                final int r = Color.red(pixel);
                final int g = Color.green(pixel);
                final int b = Color.blue(pixel);
                y[row * width + col] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
                if (row % 2 == 0 && col % 2 == 0) {
                    final int at = (row / 2) * width + col;
                    vu[at] = (byte) clamp(Math.round(0.5f * r - 0.4187f * g - 0.0813f * b + 128));
                    vu[at + 1] = (byte) clamp(Math.round(-0.1687f * r - 0.3313f * g + 0.5f * b + 128));
                }
            }
        }
        final ByteBuffer vBuffer = ByteBuffer.wrap(vu, 0, vu.length - 1).slice();
        final ByteBuffer uBuffer = ByteBuffer.wrap(vu, 1, vu.length - 1).slice();
        final com.fenriro.sdk.c.d.d_2.h_2[] planes = {
                new com.fenriro.sdk.c.d.d_2.h_2(ByteBuffer.wrap(y), 1, width),
                new com.fenriro.sdk.c.d.d_2.h_2(uBuffer, 2, width),
                new com.fenriro.sdk.c.d.d_2.h_2(vBuffer, 2, width),
        };
        return new g_2(new Rect(0, 0, width, height), ImageFormat.YUV_420_888, planes, width, height);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** The two corners of the face's rectangle. */
    public static class Corners {
        public final PointF a;
        public final PointF b;

        Corners(PointF topLeft, PointF bottomRight) {
            this.a = topLeft;
            this.b = bottomRight;
        }
    }

    /** One frame with the face data tracked on it. */
    public static class e_2 {
        public final g_2 a;
        public final List<PointF> c;
        public final List<Float> d;
        public final List<Float> e;
        public final float f;
        public final List<PointF> g;
        public final List<PointF> j;
        public final List<PointF> k;
        public final PointF l;
        public final PointF m;
        public final Corners n;
        public final Float o;

        e_2(JSONObject capture) {
            Bitmap bitmap;
            try {
                final byte[] png = Files.readAllBytes(new File(capture.optString("imagePath")).toPath());
                bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            } catch (IOException e) {
                bitmap = null;
            }
            if (bitmap == null) {
                throw new IllegalStateException("unreadable capture image " + capture.optString("imagePath"));
            }
            a = toYuvImage(bitmap);
            c = points(capture.optJSONArray("landmarks"));
            d = floats(capture.optJSONArray("angles"));
            e = floats(capture.optJSONArray("units"));
            f = (float) capture.optDouble("distance");
            g = points(capture.optJSONArray("mesh"));
            j = points(capture.optJSONArray("maze"));
            k = points(capture.optJSONArray("scale"));
            l = point(capture.optJSONArray("origin"));
            m = point(capture.optJSONArray("view"));
            final JSONArray rect = capture.optJSONArray("faceRect");
            n = new Corners(point(rect == null ? null : rect.optJSONArray(0)), point(rect == null ? null : rect.optJSONArray(1)));
            o = (float) capture.optDouble("meshRatio");
        }
    }
}
