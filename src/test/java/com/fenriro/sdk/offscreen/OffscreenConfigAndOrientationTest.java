/*
 * Checks the offscreen configuration builders, the ImageOrientation tables and matrices, and
 * ImageDumper's JPEG output. Robolectric runs with native graphics so that bitmaps really encode
 * and decode.
 */
package com.fenriro.sdk.offscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.util.Size;

import com.fenriro.sdk.effect_player.EffectPlayerConfiguration;
import com.fenriro.sdk.effect_player.NnMode;
import com.fenriro.sdk.recognizer.FaceSearchMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffscreenConfigAndOrientationTest {
    /**
     * A plain direct allocator; the config must keep this very instance.
     */
    private final BufferAllocator allocator = ByteBuffer::allocateDirect;

    @Test
    public void effectPlayerGetsPortraitSizesAndTheSimpleConfigCarriesOver() {
        OffscreenEffectPlayerConfig config = OffscreenEffectPlayerConfig.newBuilder(new Size(1280, 720), allocator)
                .setNNMode(NnMode.ENABLE).setFaceSearchMode(FaceSearchMode.GOOD).setJsDebuggerEnable(true)
                .setDebugSaveFrames(true).setDebugSaveFramesDivider(3).build();
        EffectPlayerConfiguration player = config.getEffectPlayerConfig();
        // A 1280x720 size reaches the effect player as 720 wide and 1280 high.
        assertEquals(720, player.fxWidth);
        assertEquals(1280, player.fxHeight);
        assertTrue(player.jsDebuggerEnable);
        assertFalse(player.manualAudio);
        OffscreenSimpleConfig simple = config.getSimpleConfig();
        assertSame(allocator, simple.getBufferAllocator());
        // With divider 3, frame 6 is saved and frame 7 is not.
        assertTrue(simple.isSaveFrame(6));
        assertFalse(simple.isSaveFrame(7));
    }

    @Test
    public void saveDividerAppliesOnlyWhileSavingIsOn() {
        // With saving off the answer is false without dividing, even with divider 0.
        assertFalse(OffscreenSimpleConfig.newBuilder(allocator).setDebugSaveFramesDivider(0).build().isSaveFrame(5));
        // The default divider accepts frames 0 and 200 but not 99.
        OffscreenSimpleConfig every100 = OffscreenSimpleConfig.newBuilder(allocator).setDebugSaveFrames(true).build();
        assertTrue(every100.isSaveFrame(0));
        assertTrue(every100.isSaveFrame(200));
        assertFalse(every100.isSaveFrame(99));
        OffscreenSimpleConfig zero = OffscreenSimpleConfig.newBuilder(allocator).setDebugSaveFrames(true).setDebugSaveFramesDivider(0).build();
        // With saving on, divider 0 divides by zero and throws.
        assertThrows(ArithmeticException.class, () -> zero.isSaveFrame(1));
    }

    @Test
    public void orientationTablesGiveCodesMatricesAndDebugMaps() {
        ImageOrientation buffer = ImageOrientation.getForBufferFrame(90);
        // 90 degrees is rotation index 1, and its orientation code is 3.
        assertEquals(1, buffer.getRotationIndex());
        assertEquals(3, buffer.getOrientationCode());
        // Turned about the texture centre, which stays in place.
        float[] m = buffer.getMatrix();
        assertEquals(0f, m[0], 1e-6f);
        // The matrix is column-major 4x4, so m[0] and m[1] form the first column. The x axis is
        // sent to -y, a quarter turn.
        assertEquals(-1f, m[1], 1e-6f);
        // Applying the matrix to (0.5, 0.5, 0, 1), with m[12] and m[13] as translation, returns
        // the same point.
        assertArrayEquals(new float[] {0.5f, 0.5f, 0f, 1f}, new float[] {
                m[0] * 0.5f + m[4] * 0.5f + m[12], m[1] * 0.5f + m[5] * 0.5f + m[13], m[14], m[15]}, 1e-6f);
        assertEquals("{Mode=FrameAngle, FrameRotationAngle=90}", buffer.toDebugMap().toString());
        // 360 gives index 4, which is out of the table's range and throws once the matrix is
        // requested.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ImageOrientation.getForBufferFrame(360).getMatrix());

        // Sensor 270, display surface rotation 3 (270 degrees) and accelerometer 90 give code 1
        // and a 270 rotation.
        ImageOrientation camera = ImageOrientation.getForCamera(270, 3, 90);
        assertEquals(1, camera.getOrientationCode());
        assertEquals(270, camera.getRotationAngle());
        assertEquals(270, camera.getImageOrientationAngle());
        assertEquals("{Mode=Camera, DisplaySurfaceRotation=3 (270 deg), CameraSensorOrientation=270, DeviceAccelerometerOrientation=90}",
                camera.toDebugMap().toString());
        // A camera at 90 with surface rotation 0 and accelerometer 0 gets the same matrix as a
        // 90-degree buffer frame.
        assertArrayEquals(buffer.getMatrix(), ImageOrientation.getForCamera(90, 0, 0).getMatrix(), 0f);

        // The mirrored four-argument form reports its 180 as the accelerometer orientation and
        // describes itself as a 90-degree frame angle in the debug map.
        ImageOrientation mirrored = ImageOrientation.getForCamera(90, 180, 1, true);
        assertTrue(mirrored.isRequireMirroring());
        assertEquals(180, mirrored.getAccelerometerDeviceOrientation());
        assertEquals(0, mirrored.getOrientationCode());
        assertEquals("{Mode=FrameAngle, FrameRotationAngle=90}", mirrored.toDebugMap().toString());
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] jpeg = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void dumperWritesRgbaAndTheYPlaneOfYuvAsJpeg() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A 4x2 RGBA image, 32 bytes of opaque green.
        ByteBuffer rgba = ByteBuffer.allocateDirect(4 * 2 * 4);
        for (int i = 0; i < 8; i++) {
            rgba.put(new byte[] {0, (byte) 255, 0, (byte) 255});
        }
        ImageDumper.saveBitmap(context, PixelFormat.RGBA_8888, rgba, 4, 2, 4, "green.jpg", Collections.emptyMap());
        Bitmap green = decode(new File(context.getExternalFilesDir(null), "green.jpg"));
        assertEquals(4, green.getWidth());
        int pixel = green.getPixel(1, 1);
        // JPEG is lossy, so colours are checked within a margin.
        assertTrue(Color.green(pixel) > 230 && Color.red(pixel) < 20 && Color.blue(pixel) < 20);

        // 24 bytes: two Y rows 8 bytes apart, each with its first 4 bytes 90 and the rest 0,
        // followed by 8 chroma bytes.
        ByteBuffer yuv = ByteBuffer.allocateDirect(8 * 2 + 8);
        for (int i = 0; i < yuv.capacity(); i++) {
            yuv.put(i % 8 < 4 ? (byte) 90 : (byte) 0);
        }
        ImageDumper.saveFrame(context, ImageFormat.YUV_420_888, yuv, 4, 2, 8, "grey.jpg", 7, null);
        // The frame number 7 prefixes the file name as 0007.
        Bitmap grey = decode(new File(context.getExternalFilesDir(null), "0007grey.jpg"));
        assertEquals(2, grey.getHeight());
        // Only the Y plane is drawn, so the pixel comes out grey near 90 with red equal to blue.
        assertEquals(90, Color.green(grey.getPixel(2, 1)), 3);
        assertEquals(Color.red(grey.getPixel(2, 1)), Color.blue(grey.getPixel(2, 1)), 3);
    }
}
