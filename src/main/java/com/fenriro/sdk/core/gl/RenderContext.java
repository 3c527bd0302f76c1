/*
 * Sets up, in the constructor, an EGL display, an RGBA 8-bit config renderable by OpenGL ES 3, and
 * an ES 3 context, throwing at the first step that fails. The three handles are package-visible so
 * SurfaceBase can create window surfaces and make them current with this same display, config and
 * context. release detaches the context from the calling thread, then destroys it.
 */
package com.fenriro.sdk.core.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * An EGL14 context for OpenGL ES 3 on the default display.
 */
public class RenderContext {
    /**
     * Renderable-type bit requested for ES 3; EGL14 has no constant for it.
     */
    private static final int EGL_OPENGL_ES3_BIT = 0x40;

    final EGLDisplay mDisplay;
    final EGLConfig mConfig;
    final EGLContext mContext;

    public RenderContext() {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2];
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        final int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT,
                EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] count = new int[1];
        // Only one config is requested; a count of 0 means none matched the attributes.
        if (!EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config");
        }
        mConfig = configs[0];
        final int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }
    }

    public void release() {
        // Unbinds any context from this thread before destroying this one.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(mDisplay, mContext);
    }
}
