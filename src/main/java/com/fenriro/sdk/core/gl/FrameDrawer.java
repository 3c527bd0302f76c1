package com.fenriro.sdk.core.gl;

/**
 * The interface to draw data on some device with OpenGL.
 */
@SuppressWarnings({"unused","RedundantSuppression","BooleanMethodIsAlwaysInverted"})
public interface FrameDrawer extends AutoCloseable {

    /**
     * Draws frame from texture.
     */
    void drawFrame(
        int textureId,
        float[] texMatrix,
        float[] mvpMatrix,
        int srcWidth,
        int srcHeight,
        int viewportW,
        float factor);
}
