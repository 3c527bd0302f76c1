/*
 * Wraps an Android SurfaceTexture as a drawable surface: the parent context goes to SurfaceBase
 * first, then the surface is created from the texture.
 */
package com.fenriro.sdk.core.gl;

import android.graphics.SurfaceTexture;

@SuppressWarnings({"UnusedReturnValue", "unused"})
public class SurfaceTextureRenderer extends SurfaceBase {


    public SurfaceTextureRenderer(RenderContext parent, SurfaceTexture surfaceTexture) {
        super(parent);

        createSurface(surfaceTexture);
    }
}
