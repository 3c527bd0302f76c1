/*
 * Declares a frame-processing player: start, stop and release its lifecycle, queue runnables for
 * the render thread, set size, timestamp and output surface, and process images synchronously or
 * asynchronously.
 */
package com.fenriro.sdk.core.processing;

import android.view.Surface;

import com.fenriro.sdk.effect_player.ProcessImageParams;
import com.fenriro.sdk.types.FullImageData;

public interface EffectPlayer2 {

    void start();

    void runOnRender(final Runnable runnable);

    void setTimestamp(long timestampNs);

    void stop();

    void release();

    void processImage(FullImageData inputImage, ProcessImageParams params);

    void setSize(final int width, final int height);

    void processImageAsync(FullImageData inputImage, ProcessImageParams params);

    void setOutputSurface(final Surface surface);
}
