/*
 * Turns camera and image angles into a FullImageData.Orientation. getOrientation first runs
 * computeRotation on the raw angles, passing the mirror flag as the inversion flag, then feeds the
 * camera angle, the computed rotation and the mirror flag to a resolver that maps the camera angle
 * to a CameraOrientation constant. Only angles 0, 90, 180 and 270 are handled; any other camera or
 * image angle yields rotation 0.
 */
package com.fenriro.sdk.core.utils;

import com.fenriro.sdk.effect_player.CameraOrientation;
import com.fenriro.sdk.types.FullImageData;

public final class OrientationUtils {

    @SuppressWarnings("SameParameterValue")
    public static int computeRotation(int cameraDeg, int imageDeg, boolean isInverted) {
        int output;

        switch (cameraDeg) {
            case 90:
            case 270:
                switch (imageDeg) {
                    case 90:
                    case 270:
                        // For a 90 or 270 camera with a 90 or 270 image the result is plus or
                        // minus 90, from three sign factors: camera 270, image 90, not inverted
                        // gives -1 * 1 * 90 = -90, and inverted gives 90.
                        output = (isInverted ? 1 : -1) * ((cameraDeg == 270) ? 1 : -1) * ((imageDeg == 90) ? 90 : -90);
                        break;
                    case 180:
                        // A 180 image needs a half turn only on a 270 camera, while a 0 image
                        // needs one only on a 90 camera.
                        output = (cameraDeg == 270) ? 180 : 0;
                        break;
                    case 0:
                        output = (cameraDeg == 90) ? 180 : 0;
                        break;
                    default:
                        output = 0;
                }
                break;
            case 0:
            case 180:
                switch (imageDeg) {
                    case 0:
                    case 180:
                        // Here the inversion sign is reversed from the branch above: camera 0,
                        // image 0, not inverted gives 1 * 1 * 90 = 90.
                        output = (isInverted ? -1 : 1) * ((cameraDeg == 0) ? 1 : -1) * ((imageDeg == 0) ? 90 : -90);
                        break;
                    case 270:
                        output = (cameraDeg == 0) ? 180 : 0;
                        break;
                    case 90:
                        output = (cameraDeg == 180) ? 180 : 0;
                        break;
                    default:
                        output = 0;
                }
                break;
            default:
                output = 0;
        }

        return output;
    }

    @FunctionalInterface
    private interface OrientationFunction {
        FullImageData.Orientation resolve(int cameraDeg, int imageDeg, boolean isMirrored);
    }

    /**
     * Camera angles other than 90, 180 and 270 map to DEG_0.
     */
    private static final OrientationFunction orientationResolver = (camDegree, imageDegree, isMirrored) -> {
        CameraOrientation basicOrientation = CameraOrientation.DEG_0;
        switch (camDegree) {
            case 90:
                basicOrientation = CameraOrientation.DEG_90;
                break;
            case 180:
                basicOrientation = CameraOrientation.DEG_180;
                break;
            case 270:
                basicOrientation = CameraOrientation.DEG_270;
                break;
        }
        return new FullImageData.Orientation(basicOrientation, isMirrored, imageDegree);
    };

    @SuppressWarnings("SameParameterValue")
    public static FullImageData.Orientation getOrientation(int camDegree, int imageDegree, boolean isMirrored) {
        // The image angle passed on is the computed rotation, not the caller's imageDegree.
        final int imgRotation = computeRotation(camDegree, imageDegree, isMirrored);
        return orientationResolver.resolve(camDegree, imgRotation, isMirrored);
    }
}
