/*
 * Wraps one EGL window surface tied to a RenderContext. A subclass calls createSurface with its
 * native window; makeCurrent and swapBuffers then act on that surface with the parent's context;
 * release destroys it.
 */
package com.fenriro.sdk.core.gl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL window surface made in a RenderContext.
 */
public class SurfaceBase {
    protected final RenderContext mParent;
    /**
     * EGL_NO_SURFACE until createSurface succeeds, and again after release.
     */
    protected EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    protected SurfaceBase(RenderContext parent) {
        mParent = parent;
    }

    protected void createSurface(Object nativeWindow) {
        final int[] attributes = {EGL14.EGL_NONE};
        mSurface = EGL14.eglCreateWindowSurface(mParent.mDisplay, mParent.mConfig, nativeWindow, attributes, 0);
        if (mSurface == null || mSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed");
        }
    }

    public boolean makeCurrent() {
        // Binds this surface for both drawing and reading; returns false if EGL refuses.
        return EGL14.eglMakeCurrent(mParent.mDisplay, mSurface, mSurface, mParent.mContext);
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(mParent.mDisplay, mSurface);
    }

    public void release() {
        EGL14.eglDestroySurface(mParent.mDisplay, mSurface);
        mSurface = EGL14.EGL_NO_SURFACE;
    }
}
