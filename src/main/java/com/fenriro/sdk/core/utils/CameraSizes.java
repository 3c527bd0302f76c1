/*
 * Static helpers that read camera2 characteristics to pick capture sizes, find the sensor
 * orientation and compute a zoom crop rectangle. Both size pickers filter the stream configuration
 * map by reduced aspect ratio through AspectRatio.getRatio, keep the largest match according to
 * SizeComparator, and fall back to CameraConstants.DEFAULT_SIZE when the map is absent or nothing
 * matches.
 */
package com.fenriro.sdk.core.utils;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Pair;
import android.util.Size;

import com.fenriro.sdk.core.CameraConstants;
import com.fenriro.sdk.core.camera.SizeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CameraSizes {

    public static int getSensorOrientation(CameraCharacteristics cameraCharacteristics) {
        final Integer val = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // When the device reports no sensor orientation, 270 degrees is assumed.
        return val != null ? val : 270;
    }

    public static Size getMatchingSize(CameraCharacteristics characteristics, Size targetSize) {
        final StreamConfigurationMap output = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (output != null) {
            // The target is reduced to its simplest ratio, so a target of 1280x720 becomes 16:9,
            // and each candidate is compared in the same reduced form.
            final Pair<Integer, Integer> ratio = AspectRatio.getRatio(targetSize.getWidth(), targetSize.getHeight());
            final List<Size> sizes = new ArrayList<>(10);
            for (Size size : output.getOutputSizes(ImageReader.class)) {
                final Pair<Integer, Integer> sizeRatio = AspectRatio.getRatio(size.getWidth(), size.getHeight());
                // A size must have the same reduced ratio and fit inside the target on both axes:
                // for a 1280x720 target, 960x540 passes, 1920x1080 is too large and 640x480 has
                // the wrong ratio.
                if (sizeRatio.first.equals(ratio.first)
                    && sizeRatio.second.equals(ratio.second)
                    && (size.getWidth() <= targetSize.getWidth())
                    && (size.getHeight() <= targetSize.getHeight())) {
                    sizes.add(size);
                }
            }
            return sizes.isEmpty() ? CameraConstants.DEFAULT_SIZE : Collections.max(sizes, new SizeComparator());
        }
        return CameraConstants.DEFAULT_SIZE;
    }

    /**
     * Only the width and height of sensorRect are used, so the result is centred in a rectangle
     * starting at 0,0; sensor 4000x3000 with zoom 2 gives scale 0.5, a 2000x1500 crop, offsets
     * 1000 and 750, and Rect(1000, 750, 3000, 2250). Zoom 1 returns the full area, and zoom below
     * 1 gives negative offsets.
     */
    public static Rect cropRectByZoom(Rect sensorRect, float zoom) {
        final float cropScale = 1.0f / zoom;
        final int cropWidth = Math.round(sensorRect.width() * cropScale);
        final int cropHeight = Math.round(sensorRect.height() * cropScale);
        final int cropLeft = (sensorRect.width() - cropWidth) / 2;
        final int cropTop = (sensorRect.height() - cropHeight) / 2;
        return new Rect(cropLeft, cropTop, sensorRect.width() - cropLeft, sensorRect.height() - cropTop);
    }

    public static Size getMax16x9Size(CameraCharacteristics characteristics) {
        final StreamConfigurationMap output = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (output != null) {
            final List<Size> sizes = new ArrayList<>();
            // Candidates come from the YUV_420_888 output sizes, and only an exact reduced ratio
            // of 16:9 counts, so 1920x1080 qualifies but 1366x768, which reduces to 683:384, does
            // not.
            for (Size size : output.getOutputSizes(ImageFormat.YUV_420_888)) {
                final Pair<Integer, Integer> sizeRatio = AspectRatio.getRatio(size.getWidth(), size.getHeight());
                if (sizeRatio.first == 16 && sizeRatio.second == 9) {
                    sizes.add(size);
                }
            }
            return sizes.isEmpty() ? CameraConstants.DEFAULT_SIZE : Collections.max(sizes, new SizeComparator());
        }
        return CameraConstants.DEFAULT_SIZE;
    }
}
