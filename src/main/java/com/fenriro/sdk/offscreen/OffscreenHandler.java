/*
 * Render-thread operations for the offscreen player. In OffscreenHandlerImpl, the effect, frame,
 * surface and release calls post work to that thread and return, while setImageProcessListener
 * sets fields at once. The three process methods differ in how long they wait for a busy thread.
 */
package com.fenriro.sdk.offscreen;

import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.Handler;

import com.fenriro.sdk.types.FullImageData;

/**
 * The render thread behind OffscreenEffectPlayer.
 */
interface OffscreenHandler {
    void callJsMethod(String method, String param);

    void loadEffect(String path);

    void unloadEffect();

    void processImage(Image image, ImageOrientation orientation, long timestamp);

    void processFullImageData(FullImageData data, ReleaseCallback callback, long timeout);

    void processFullImageDataNoSkip(FullImageData data, ReleaseCallback callback, long timeout);

    void setImageProcessListener(ImageProcessedListener listener, Handler listenerHandler);

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void release();
}
