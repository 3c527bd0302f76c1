/*
 * Describes how a frame is rotated and mirrored by choosing one of four precomputed orientation
 * matrices with a rotation index. The static factories pick either the camera table or the buffer
 * table and fill different subsets of fields. Buffer mode derives the index from an angle, while
 * both camera variants take the index directly and multiply it by 90 to get the angle. getMatrix
 * and getOrientationCode read the table entry at that index, and toDebugMap reports the fields
 * that belong to the mode.
 */
package com.fenriro.sdk.offscreen;

import androidx.annotation.Keep;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds stream processing orientation.
 */
public final class ImageOrientation {

    /**
     * All instances built by the same kind of factory share one static array.
     */
    private final OrientationMatrix[] matrices;
    private final int rotationAngle;
    private final int rotationIndex; // 0(0deg), 1(90deg), 2(180deg), 3(270deg)
    private final boolean cameraMode;

    private final int accelerometerDeviceOrientation;
    private final int cameraSensorOrientation;

    private final int imageOrientationAngle;
    private final boolean requireMirroring;

    /**
     * Holds the same four entries as the buffer table with indices 0 and 1 swapped and 2 and 3
     * swapped, so camera index 0 uses the entry the buffer table keeps at 1; angles are only 0 or
     * 90, with the rest carried by the mirror code.
     */
    private final static OrientationMatrix[] cameraMatrices = {
            new OrientationMatrix(90, 2, 3, 90, 2),
            new OrientationMatrix(0, 1, 0, 0, 1),
            new OrientationMatrix(90, 1, 2, 90, 1),
            new OrientationMatrix(0, 2, 1, 0, 2),
    };

    private final static OrientationMatrix[] bufferMatrices = {
            new OrientationMatrix(0, 1, 0, 0, 1),
            new OrientationMatrix(90, 2, 3, 90, 2),
            new OrientationMatrix(0, 2, 1, 0, 2),
            new OrientationMatrix(90, 1, 2, 90, 1),
    };

    /**
     * rotationAngle must be a multiple of 90 from 0 to 270; for example, 180 gives index 2. Other
     * values give an index that is truncated (45 gives 0) or outside the four-entry table (360
     * gives 4), and the latter makes getMatrix throw.
     */
    private ImageOrientation(OrientationMatrix[] matrices, int rotationAngle) {
        this.matrices = matrices;
        this.rotationAngle = rotationAngle;
        this.rotationIndex = rotationAngle / 90;

        // Unused in buffer mode
        this.cameraMode = false;
        this.cameraSensorOrientation = 0;
        this.accelerometerDeviceOrientation = 0;

        this.imageOrientationAngle = 0;
        this.requireMirroring = false;
    }

    /**
     * In camera mode the index comes straight from the display rotation, and the sensor
     * orientation doubles as the image orientation angle.
     */
    private ImageOrientation(OrientationMatrix[] matrices,
                             int cameraSensorOrientation,
                             int displayRotationIndex,
                             int accelerometerDeviceOrientation) {
        this.matrices = matrices;
        this.rotationIndex = displayRotationIndex;
        // An index of 3 gives 270; an index outside 0 to 3 is stored as is and makes getMatrix
        // throw.
        this.rotationAngle = displayRotationIndex * 90;

        this.cameraMode = true;
        this.cameraSensorOrientation = cameraSensorOrientation;
        this.accelerometerDeviceOrientation = accelerometerDeviceOrientation;
        this.imageOrientationAngle = cameraSensorOrientation;
        this.requireMirroring = false;
    }

    private ImageOrientation(OrientationMatrix[] matrices,
                             int cameraSensorOrientation,
                             int accelerometerDeviceOrientation,
                             int displayRotationIndex,
                             boolean requireMirroring) {
        this.matrices = matrices;
        this.imageOrientationAngle = cameraSensorOrientation;
        this.rotationIndex = displayRotationIndex;
        this.rotationAngle = displayRotationIndex * 90;

        this.accelerometerDeviceOrientation = accelerometerDeviceOrientation;
        this.requireMirroring = requireMirroring;

        // Although this instance is built from camera data, toDebugMap reports it as FrameAngle
        // mode and cameraSensorOrientation stays 0; the sensor value is available only through
        // getImageOrientationAngle.
        this.cameraMode = false;
        this.cameraSensorOrientation = 0;
    }

    /**
     * Get image orientation when given direct frame data - GPU texture or YUV buffer.
     *
     * @param rotationAngle frame rotation angle in 0-270 range.
     */
    @Keep
    public static ImageOrientation getForBufferFrame(int rotationAngle) {
        return new ImageOrientation(bufferMatrices, rotationAngle);
    }

    /**
     * Get image orientation when frame is obtained from camera callback.
     *
     * @param cameraSensorOrientation camera sensor orientation
     * @param displayRotationIndex    display rotation index, 0-3
     * @param accelerometerDeviceOrientation last device orientation
     * @return image processing orientation for camera mode
     */
    @Keep
    public static ImageOrientation getForCamera(int cameraSensorOrientation,
                                                int displayRotationIndex,
                                                int accelerometerDeviceOrientation) {
        return new ImageOrientation(cameraMatrices, cameraSensorOrientation, displayRotationIndex, accelerometerDeviceOrientation);
    }

    /**
     * Takes the same argument types as the three-int overload but in a different order, so
     * swapping displayRotationIndex and accelerometerDeviceOrientation still compiles and callers
     * must check the order.
     */
    @Keep
    public static ImageOrientation getForCamera(int cameraSensorOrientation,
                                                int accelerometerDeviceOrientation,
                                                int displayRotationIndex,
                                                boolean requireMirroring) {
        return new ImageOrientation(cameraMatrices,
                cameraSensorOrientation,
                accelerometerDeviceOrientation,
                displayRotationIndex,
                requireMirroring);
    }

    /**
     * FOR INTERNAL USAGE ONLY
     */
    float[] getMatrix() {
        // Returns the table's shared array, not a copy, so writing into it changes the matrix for
        // every instance that uses that table.
        return matrices[rotationIndex].getDrawMatrix();
    }

    /**
     * FOR INTERNAL USAGE ONLY
     */
    int getOrientationCode() {
        // The code is the third constructor argument of the chosen entry; for example, buffer
        // index 1 gives 3.
        return matrices[rotationIndex].getRotationIndex();
    }

    /**
     * FOR DEBUG USAGE ONLY
     */
    public Map<String, String> toDebugMap() {
        Map<String, String> debugMap = new LinkedHashMap<>();
        if (cameraMode) {
            debugMap.put("Mode", "Camera");
            // Recomputes the angle from the index instead of reading rotationAngle; in camera mode
            // the two agree.
            debugMap.put("DisplaySurfaceRotation", rotationIndex + " (" + rotationIndex * 90 + " deg)");
            debugMap.put("CameraSensorOrientation", Integer.toString(cameraSensorOrientation));
            debugMap.put("DeviceAccelerometerOrientation", Integer.toString(accelerometerDeviceOrientation));
        } else {
            debugMap.put("Mode", "FrameAngle");
            debugMap.put("FrameRotationAngle", Integer.toString(rotationAngle));
        }
        return debugMap;
    }

    @Keep
    public int getAccelerometerDeviceOrientation() {
        return accelerometerDeviceOrientation;
    }

    @Keep
    public float[] getDefaultDrawMatrix(int index) {
        // Indexes the table by the argument rather than rotationIndex; only 0 to 3 are valid.
        return matrices[index].getDefaultDrawMatrix();
    }

    @Keep
    public int getImageOrientationAngle() {
        return imageOrientationAngle;
    }

    @Keep
    public int getRotationAngle() {
        return rotationAngle;
    }

    @Keep
    public int getRotationIndex() {
        return rotationIndex;
    }

    @Keep
    public boolean isRequireMirroring() {
        return requireMirroring;
    }
}
