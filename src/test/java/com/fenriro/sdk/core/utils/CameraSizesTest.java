/*
 * Checks camera size helpers against Robolectric camera characteristics built with chosen output
 * sizes and a sensor orientation of 90. The helpers pick a preview size, find the largest 16:9 YUV
 * size, crop centred by zoom, and reduce a size to its aspect ratio.
 */
package com.fenriro.sdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Pair;
import android.util.Size;

import com.fenriro.sdk.core.CameraConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraSizesTest {
    /**
     * Registers every size for one format only, so a lookup in another format sees none of them.
     */
    private static CameraCharacteristics camera(int format, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(format, size);
        }
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        return characteristics;
    }

    @Test
    public void matchingSizeIsTheLargestOfTheSameRatioWithinTheTarget() {
        CameraCharacteristics characteristics = camera(ImageFormat.PRIVATE,
                new Size(1920, 1080), new Size(960, 540), new Size(640, 360), new Size(800, 600));
        // For a 1280x720 target, 1920x1080 is too large and 800x600 is 4:3. Of the two 16:9 sizes
        // that fit, 960x540 beats 640x360 as the larger.
        assertEquals(new Size(960, 540), CameraSizes.getMatchingSize(characteristics, new Size(1280, 720)));
        // A square target matches no listed ratio and falls back to the default.
        assertEquals(CameraConstants.DEFAULT_SIZE, CameraSizes.getMatchingSize(characteristics, new Size(500, 500)));
        assertEquals(CameraConstants.DEFAULT_SIZE,
                CameraSizes.getMatchingSize(ShadowCameraCharacteristics.newCameraCharacteristics(), new Size(1280, 720)));
        assertEquals(90, CameraSizes.getSensorOrientation(characteristics));
        // Without a sensor orientation the helper reports 270.
        assertEquals(270, CameraSizes.getSensorOrientation(ShadowCameraCharacteristics.newCameraCharacteristics()));
    }

    @Test
    public void max16x9SizeIsTheLargestYuvSizeOfExactlyThatRatio() {
        CameraCharacteristics characteristics = camera(ImageFormat.YUV_420_888,
                new Size(1280, 720), new Size(1920, 1080), new Size(4000, 3000), new Size(1366, 768));
        // 4000x3000 is 4:3 and 1366x768 is only close to 16:9, so 1920x1080 wins.
        assertEquals(new Size(1920, 1080), CameraSizes.getMax16x9Size(characteristics));
        assertEquals(CameraConstants.DEFAULT_SIZE,
                CameraSizes.getMax16x9Size(camera(ImageFormat.YUV_420_888, new Size(800, 600))));
    }

    @Test
    public void cropByZoomIsCentred() {
        // Zoom 2 halves each side around the centre. The 4000 width gives 2000, from 1000 to 3000;
        // the 3000 height gives 1500, from 750 to 2250.
        assertEquals(new Rect(1000, 750, 3000, 2250), CameraSizes.cropRectByZoom(new Rect(0, 0, 4000, 3000), 2f));
        assertEquals(new Rect(0, 0, 4000, 3000), CameraSizes.cropRectByZoom(new Rect(0, 0, 4000, 3000), 1f));
    }

    @Test
    public void aspectRatioReducesByTheGreatestCommonDivisor() {
        assertEquals(new Pair<>(16, 9), AspectRatio.getRatio(1920, 1080));
        // 640x480 divided by their greatest common divisor, 160, gives 4:3.
        assertEquals(new Pair<>(4, 3), AspectRatio.getRatio(640, 480));
    }
}
