/*
 * Camera constants only; the private constructor keeps the class from being instantiated.
 */
package com.fenriro.sdk.core;

import android.util.Size;

public final class CameraConstants {
    /**
     * Size used when the camera offers none that fits.
     */
    public static final Size DEFAULT_SIZE = new Size(1280, 720);

    private CameraConstants() {
    }
}
