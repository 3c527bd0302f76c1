/*
 * Queues frames to a HandlerThread that runs the effect player. Each output is copied into a
 * buffer from the config's allocator and posted as an ImageProcessResult to the listener's
 * handler. A one-permit semaphore is taken by the caller before a frame is posted and released by
 * the render thread after it, so at most one frame is queued or rendering at a time. The caller
 * either blocks, or waits up to a timeout and then drops the frame. create must come first, since
 * it starts the thread and makes mHandler.
 */
package com.fenriro.sdk.offscreen;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import androidx.annotation.Nullable;

import com.fenriro.sdk.core.gl.RenderContext;
import com.fenriro.sdk.core.gl.SurfaceTextureRenderer;
import com.fenriro.sdk.effect_player.EffectPlayer;
import com.fenriro.sdk.effect_player.EffectPlayerFactory;
import com.fenriro.sdk.effect_player.ProcessImageParams;
import com.fenriro.sdk.types.FullImageData;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Runs the effect player on a render thread of its own, one frame at a time, and hands each result
 * to the listener on the listener's handler.
 */
final class OffscreenHandlerImpl implements OffscreenHandler {
    private static final String DUMP_FILENAME = "_offscreen.jpg";

    private final Context mContext;
    private final EffectPlayer mPlayer;
    private final OffscreenSimpleConfig mConfig;
    private final HandlerThread mThread = new HandlerThread("OffscreenRender");
    /**
     * Taken while a frame is queued or rendering, so a frame waits for, or skips, a busy thread.
     */
    private final Semaphore mRenderSlot = new Semaphore(1);
    private Handler mHandler;

    /**
     * Set by the caller and read by the render thread. mListenerHandler is written before
     * mListener and render reads mListener first, so a listener it sees is never paired with an
     * older handler.
     */
    private volatile ImageProcessedListener mListener;
    private volatile Handler mListenerHandler;

    // Used on the render thread only.
    private RenderContext mRenderContext;
    private SurfaceTextureRenderer mRenderer;
    /**
     * Counts rendered frames from 0; it is checked by isSaveFrame and used as the dump index.
     */
    private int mRenderCounter;

    OffscreenHandlerImpl(Context context, EffectPlayer effectPlayer, Size fxSize, OffscreenSimpleConfig config) {
        mContext = context;
        mPlayer = effectPlayer;
        mConfig = config;
    }

    /**
     * The client token is checked by the SDK's engine when it starts, not here.
     */
    OffscreenHandlerImpl(Context context, OffscreenEffectPlayerConfig config, @Nullable String clientTokenKey) {
        this(context, EffectPlayerFactory.create(config.getEffectPlayerConfig()),
                new Size(config.getVerticalPictureWidth(), config.getVerticalPictureHeight()), config.getSimpleConfig());
    }

    /**
     * Until this runs, mHandler is null and every posting method fails.
     */
    OffscreenHandler create() {
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        return this;
    }

    @Override
    public void callJsMethod(String method, String param) {
        // Posted so the player is used only on the render thread, in the same order as queued
        // frames.
        mHandler.post(() -> mPlayer.callJsMethod(method, param));
    }

    @Override
    public void loadEffect(String path) {
        mHandler.post(() -> mPlayer.loadEffect(path));
    }

    @Override
    public void unloadEffect() {
        mHandler.post(mPlayer::unloadEffect);
    }

    @Override
    public void processImage(Image image, ImageOrientation orientation, long timestamp) {
        // The planes are copied before returning, so the caller may close the image at once.
        final FullImageData data = new FullImageData(new Size(image.getWidth(), image.getHeight()),
                ImageFormat.YUV_420_888, toPackedYuv(image), timestamp, null);
        // Waits, ignoring interrupts, until no frame is queued or rendering. The copy is already
        // made, so the image can be closed even while this waits.
        mRenderSlot.acquireUninterruptibly();
        // No callback: the copied buffer needs no release.
        mHandler.post(() -> render(data, orientation, null));
    }

    @Override
    public void processFullImageData(FullImageData data, ReleaseCallback callback, long timeout) {
        boolean taken;
        try {
            // E.g. a timeout of 100 gives a busy render thread 100 ms to finish before this frame
            // is dropped.
            taken = mRenderSlot.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the frame is dropped like a timeout.
            Thread.currentThread().interrupt();
            taken = false;
        }
        if (!taken) {
            // The frame is dropped, so the input is done with now.
            callback.onRelease();
            return;
        }
        mHandler.post(() -> render(data, orientationOf(data), callback));
    }

    @Override
    public void processFullImageDataNoSkip(FullImageData data, ReleaseCallback callback, long timeout) {
        // timeout is not used; this waits as long as needed, so no frame is dropped.
        mRenderSlot.acquireUninterruptibly();
        mHandler.post(() -> render(data, orientationOf(data), callback));
    }

    @Override
    public void setImageProcessListener(ImageProcessedListener listener, Handler listenerHandler) {
        mListenerHandler = listenerHandler;
        mListener = listener;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // On the render thread, the old renderer is released first; a null texture leaves none.
        // The context is made once and kept for later textures.
        mHandler.post(() -> {
            releaseRenderer();
            if (surfaceTexture != null) {
                if (mRenderContext == null) {
                    mRenderContext = new RenderContext();
                }
                mRenderer = new SurfaceTextureRenderer(mRenderContext, surfaceTexture);
            }
        });
    }

    @Override
    public void release() {
        // Posted before quitSafely, which still runs messages already queued. Frames posted
        // earlier render first, and the context is destroyed on the thread that used it.
        mHandler.post(() -> {
            releaseRenderer();
            if (mRenderContext != null) {
                mRenderContext.release();
                mRenderContext = null;
            }
        });
        mThread.quitSafely();
    }

    private void releaseRenderer() {
        if (mRenderer != null) {
            mRenderer.release();
            mRenderer = null;
        }
    }

    private void render(FullImageData data, ImageOrientation orientation, @Nullable ReleaseCallback callback) {
        try {
            final ByteBuffer output;
            try {
                // The inner finally releases the input as soon as the player returns or throws,
                // before the output is copied.
                output = mPlayer.processImage(data, new ProcessImageParams(data.timestampNs));
            } finally {
                if (callback != null) {
                    callback.onRelease();
                }
            }
            final int width = data.size.getWidth();
            final int height = data.size.getHeight();
            // clear then put copies output from its position to its limit, whatever the allocated
            // capacity; flip leaves the copy between 0 and its length.
            final ByteBuffer buffer = mConfig.getBufferAllocator().allocateBuffer(output.remaining());
            buffer.clear();
            buffer.put(output).flip();
            // The result takes size and format from the input frame.
            final ImageProcessResult result = new ImageProcessResult(width, height, data.format, data.timestampNs, orientation, buffer);

            // Shown on the surface only if a renderer is set and can be made current; otherwise
            // this step is skipped.
            if (mRenderer != null && mRenderer.makeCurrent()) {
                mRenderer.swapBuffers();
            }
            if (mConfig.isSaveFrame(mRenderCounter)) {
                // width is passed as the row stride. A duplicate is saved, so the buffer's
                // position and limit stay as the listener will get them.
                ImageDumper.saveFrame(mContext, data.format, buffer.duplicate(), width, height, width,
                        DUMP_FILENAME, mRenderCounter, orientation);
            }
            // Counted even when nothing is saved, so indices follow frame numbers.
            mRenderCounter++;

            final ImageProcessedListener listener = mListener;
            final Handler listenerHandler = mListenerHandler;
            // With no listener set, the result is dropped.
            if (listener != null && listenerHandler != null) {
                listenerHandler.post(() -> listener.onImageProcessed(result));
            }
        } finally {
            // Released even if the player throws, so later frames are never left waiting.
            mRenderSlot.release();
        }
    }

    private static ImageOrientation orientationOf(FullImageData data) {
        final FullImageData.Orientation orientation = data.orientation;
        if (orientation == null) {
            // Frames without an orientation get the buffer-frame orientation for 0.
            return ImageOrientation.getForBufferFrame(0);
        }
        // Normalizes into 0..359, e.g. -90 gives 270 and 450 gives 90; dividing by 90 then gives
        // quarter turns, so 270 becomes 3.
        final int rotation = ((orientation.imageRotation % 360) + 360) % 360;
        return ImageOrientation.getForCamera(orientation.cameraOrientation.ordinal() * 90, 0, rotation / 90,
                orientation.isMirrored);
    }

    /**
     * Copies a YUV_420_888 image into packed I420: the Y plane, then the U and V planes at half
     * width and height, each with a pixel stride of 1.
     */
    private static ByteBuffer toPackedYuv(Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // Odd sizes round chroma down: 5x3 gives 15 + 2 × 2 × 1 = 19 bytes.
        final ByteBuffer out = ByteBuffer.allocateDirect(width * height + 2 * (width / 2) * (height / 2));
        final Image.Plane[] planes = image.getPlanes();
        for (int i = 0; i < 3; i++) {
            final int w = i == 0 ? width : width / 2;
            final int h = i == 0 ? height : height / 2;
            final ByteBuffer plane = planes[i].getBuffer();
            final int rowStride = planes[i].getRowStride();
            final int pixelStride = planes[i].getPixelStride();
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    // Absolute reads leave the plane positions untouched; a pixel stride of 2, as
                    // in interleaved chroma, takes every other byte.
                    out.put(plane.get(row * rowStride + col * pixelStride));
                }
            }
        }
        // Back to the start for the reader; the limit is already the capacity.
        out.rewind();
        return out;
    }
}
