package com.fenriro.sdk.offscreen;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenriro.sdk.effect_player.EffectPlayer;
import com.fenriro.sdk.types.FullImageData;

/**
 * Processes images and full image data through the effect player.
 */
@Keep
public class OffscreenEffectPlayer {

    @NonNull
    private final OffscreenHandler mHandler;

    @NonNull
    private final OffscreenSimpleConfig mConfig;

    public OffscreenEffectPlayer(@NonNull Context context,
                                 @NonNull EffectPlayer effectPlayer,
                                 @NonNull Size fxSize,
                                 @NonNull OffscreenSimpleConfig config) {

        mConfig = config;
        // The application context is passed on instead of the given one, so a short-lived Activity
        // context is not handed to the handler.
        mHandler = new OffscreenHandlerImpl(context.getApplicationContext(), effectPlayer, fxSize, config).create();
    }

    public OffscreenEffectPlayer(@NonNull Context context,
                                 @NonNull OffscreenEffectPlayerConfig offscreenEffectPlayerConfig,
                                 @Nullable String clientTokenKey) {

        // The simple config is derived from the full config, so getConfig behaves the same for
        // both constructors.
        mConfig = offscreenEffectPlayerConfig.getSimpleConfig();
        mHandler = new OffscreenHandlerImpl(context.getApplicationContext(), offscreenEffectPlayerConfig, clientTokenKey).create();
    }

    public void callJsMethod(@NonNull String method, @Nullable String param) {
        mHandler.callJsMethod(method, param);
    }

    @NonNull
    public OffscreenSimpleConfig getConfig() {
        return mConfig;
    }

    /**
     * Load given effect
     *
     * @param path path to effect file
     */
    public void loadEffect(@NonNull String path) {
        mHandler.loadEffect(path);
    }

    /**
     * Process full image data.
     *
     * @param data     input image data
     * @param callback callback to be called when processing is done.
     * @param timeout  timeout to wait.
     */
    public void processFullImageData(@NonNull FullImageData data, @NonNull ReleaseCallback callback, long timeout) {
        // This forwards unchanged; how it differs from processFullImageDataNoSkip is decided by
        // the handler.
        mHandler.processFullImageData(data, callback, timeout);
    }

    /**
     * Process full image data without skipping.
     *
     * @param data     input image data
     * @param callback callback to be called when processing is done.
     * @param timeout  timeout to wait.
     */
    public void processFullImageDataNoSkip(@NonNull FullImageData data, @NonNull ReleaseCallback callback, long timeout) {
        mHandler.processFullImageDataNoSkip(data, callback, timeout);
    }

    /**
     * Process next image buffer. Only YUV_420_888 images are supported.
     *
     * @param image            input image
     * @param orientationFrame image orientation
     */
    public void processImage(@NonNull Image image, @NonNull ImageOrientation orientationFrame) {
        // Unsupported formats throw here, before the handler ever receives the image.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new RuntimeException(" Only YUV_420_888 image supported");
        }
        // The image's own timestamp is forwarded as the frame timestamp.
        mHandler.processImage(image, orientationFrame, image.getTimestamp());
    }

    public void release() {
        mHandler.release();
    }

    public void setImageProcessListener(@NonNull ImageProcessedListener listener, @NonNull Handler listenerHandler) {
        mHandler.setImageProcessListener(listener, listenerHandler);
    }

    public void setSurfaceTexture(@Nullable SurfaceTexture previewTexture) {
        mHandler.setSurfaceTexture(previewTexture);
    }

    /**
     * Unload current effect
     */
    public void unloadEffect() {
        mHandler.unloadEffect();
    }
}
