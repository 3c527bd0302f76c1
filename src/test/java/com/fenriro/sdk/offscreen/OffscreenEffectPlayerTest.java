/*
 * Drives OffscreenEffectPlayer end to end under Robolectric. Frames go in on the test thread and
 * are processed on the player's render thread. They come back as ImageProcessResults through a
 * listener on its own HandlerThread, which feeds a blocking queue. The cases cover effect and JS
 * calls reaching the EffectPlayer, packing YUV Images into allocator buffers, RGBA frames with
 * orientation and release callbacks, dropping frames while the render thread is busy, debug frame
 * saving, and the render thread ending on release.
 */
package com.fenriro.sdk.offscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.fenriro.sdk.effect_player.CameraOrientation;
import com.fenriro.sdk.effect_player.EffectPlayer;
import com.fenriro.sdk.effect_player.EffectPlayerConfiguration;
import com.fenriro.sdk.effect_player.EffectPlayerFactory;
import com.fenriro.sdk.effect_player.NnMode;
import com.fenriro.sdk.recognizer.FaceSearchMode;
import com.fenriro.sdk.types.FullImageData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffscreenEffectPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the listener thread and drained by next() on the test thread.
     */
    private final LinkedBlockingQueue<ImageProcessResult> results = new LinkedBlockingQueue<>();
    /**
     * Records each capacity the player asks for. It is a thread-safe list because the allocator is
     * called off the test thread.
     */
    private final List<Integer> allocations = new CopyOnWriteArrayList<>();
    private final BufferAllocator allocator = capacity -> {
        allocations.add(capacity);
        return ByteBuffer.allocateDirect(capacity);
    };
    private HandlerThread listenerThread;
    private OffscreenEffectPlayer player;

    @Before
    public void setUp() {
        listenerThread = new HandlerThread("listener");
        listenerThread.start();
    }

    @After
    public void tearDown() {
        if (player != null) {
            // release also ends the render thread, as the last case shows.
            player.release();
        }
        listenerThread.quitSafely();
    }

    private OffscreenEffectPlayer start(OffscreenEffectPlayer created) {
        player = created;
        player.setImageProcessListener(results::add, new Handler(listenerThread.getLooper()));
        return player;
    }

    private ImageProcessResult next() throws InterruptedException {
        // Waits at most 5 seconds, so a missing frame fails the case rather than hanging it.
        ImageProcessResult result = results.poll(5, TimeUnit.SECONDS);
        assertTrue("no frame was delivered", result != null);
        return result;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // A duplicate is rewound so that the result buffer's own position is left alone.
        ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return bytes;
    }

    static FullImageData rgba(int width, int height, byte value, long timestamp) {
        // Every byte across all four channels takes the given value. Orientation is DEG_90,
        // mirrored, with image rotation 180.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        while (pixels.hasRemaining()) {
            pixels.put(value);
        }
        return new FullImageData(new Size(width, height), PixelFormat.RGBA_8888, pixels, timestamp,
                new FullImageData.Orientation(CameraOrientation.DEG_90, true, 180));
    }

    /** A YUV_420_888 image laid out as a camera gives it: U and V interleaved, pixel stride 2. */
    static Image yuvImage(int width, int height, int format, long timestamp) {
        // Y bytes count up from 0, so each holds its own index mod 256.
        byte[] y = new byte[width * height];
        // One interleaved chroma array of half the Y size: even bytes 200, odd bytes 50.
        byte[] vu = new byte[width * height / 2];
        for (int i = 0; i < y.length; i++) {
            y[i] = (byte) i;
        }
        for (int i = 0; i < vu.length; i++) {
            vu[i] = (byte) (i % 2 == 0 ? 200 : 50);
        }
        // U starts at byte 1 (the 50s) and V at byte 0 (the 200s). Each is one byte short and
        // steps by 2, as interleaved camera planes are. slice gives each buffer position 0 at its
        // own start.
        Image.Plane[] planes = {
                plane(ByteBuffer.wrap(y), width, 1),
                plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), width, 2),
                plane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), width, 2)};
        // A minimal Image whose accessors return the fixed values above; close does nothing.
        return new Image() {
            @Override public int getFormat() { return format; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return timestamp; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
            @Override public int getScalingMode() { return 0; }
            @Override public int getTransform() { return 0; }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Test
    public void effectAndJsCallsReachThePlayer() throws Exception {
        EffectPlayer effectPlayer = EffectPlayerFactory.create(
                new EffectPlayerConfiguration(720, 1280, NnMode.ENABLE, FaceSearchMode.GOOD, false, false));
        start(new OffscreenEffectPlayer(context, effectPlayer, new Size(720, 1280),
                OffscreenSimpleConfig.newBuilder(allocator).build()));
        player.loadEffect("effects/mask");
        player.callJsMethod("setColor", "red");
        // Waiting for this frame ensures the queued load and JS call have reached the player
        // before the asserts run.
        player.processFullImageDataNoSkip(rgba(2, 2, (byte) 1, 1), () -> { }, 0);
        next();
        assertEquals("effects/mask", effectPlayer.getEffect());
        assertEquals("[setColor(red)]", effectPlayer.getJsCalls().toString());
        player.unloadEffect();
        player.processFullImageDataNoSkip(rgba(2, 2, (byte) 1, 2), () -> { }, 0);
        next();
        // After unloadEffect, no effect is left once the next frame is through.
        assertNull(effectPlayer.getEffect());
    }

    @Test
    public void processImageDeliversTheFrameAsPackedYuvInAnAllocatedBuffer() throws Exception {
        start(new OffscreenEffectPlayer(context, OffscreenEffectPlayerConfig.newBuilder(new Size(8, 4), allocator).build(), null));
        ImageOrientation orientation = ImageOrientation.getForBufferFrame(90);
        player.processImage(yuvImage(8, 4, ImageFormat.YUV_420_888, 12345L), orientation);
        ImageProcessResult result = next();
        assertEquals(8, result.getWidth());
        assertEquals(4, result.getHeight());
        assertEquals(ImageFormat.YUV_420_888, result.getFormat());
        assertEquals(12345L, result.getTimestamp());
        assertSame(orientation, result.getOrientation());
        // One buffer of 48 bytes: 32 Y plus 8 U plus 8 V, which is the I420 size 8*4*3/2.
        assertEquals("[48]", allocations.toString());
        byte[] pixels = bytes(result.getBuffer());
        // Byte 31 is the last Y byte, which held 31.
        assertEquals(31, pixels[31]);
        // Byte 32 starts U, taken from the 50s, and byte 40 starts V, from the 200s. This shows
        // the interleaved planes were unpacked.
        assertEquals(50, pixels[32]);
        assertEquals((byte) 200, pixels[40]);

        Image jpeg = yuvImage(8, 4, ImageFormat.JPEG, 1);
        // A JPEG image is refused on the calling thread with a RuntimeException.
        assertThrows(RuntimeException.class, () -> player.processImage(jpeg, orientation));
    }

    @Test
    public void fullImageDataIsReleasedAndDeliveredWithItsOrientation() throws Exception {
        start(new OffscreenEffectPlayer(context, OffscreenEffectPlayerConfig.newBuilder(new Size(2, 2), allocator).build(), "token"));
        AtomicInteger released = new AtomicInteger();
        // The release callback runs once, after the frame is used.
        player.processFullImageData(rgba(2, 2, (byte) 9, 77L), released::incrementAndGet, 1000);
        ImageProcessResult result = next();
        assertEquals(1, released.get());
        assertEquals(PixelFormat.RGBA_8888, result.getFormat());
        // 2 pixels of 4 bytes give a row stride of 8.
        assertEquals(8, result.getRowStride(0));
        assertEquals(77L, result.getTimestamp());
        // The frame's image rotation of 180 becomes rotation index 2, and its mirror flag carries
        // over.
        assertEquals(2, result.getOrientation().getRotationIndex());
        assertTrue(result.getOrientation().isRequireMirroring());
        // RGBA pixels pass through unchanged.
        assertArrayEquals(bytes(rgba(2, 2, (byte) 9, 0).pixels), bytes(result.getBuffer()));
    }

    @Test
    public void aBusyRenderThreadDropsFramesOnlyWhereSkippingIsAllowed() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch blocked = new CountDownLatch(1);
        // Signals blocked on entry, then holds the render thread inside allocation until busy
        // opens or 5 seconds pass.
        BufferAllocator slow = capacity -> {
            blocked.countDown();
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return ByteBuffer.allocateDirect(capacity);
        };
        start(new OffscreenEffectPlayer(context, OffscreenEffectPlayerConfig.newBuilder(new Size(2, 2), slow).build(), null));
        AtomicInteger released = new AtomicInteger();
        player.processFullImageData(rgba(2, 2, (byte) 1, 1), released::incrementAndGet, 1000);
        // Only after this point is the render thread known to be busy.
        assertTrue(blocked.await(5, TimeUnit.SECONDS));
        // This skippable frame arrives while the render thread is busy. It is dropped and released
        // at once, before any result exists.
        player.processFullImageData(rgba(2, 2, (byte) 1, 2), released::incrementAndGet, 10);
        assertEquals(2, released.get());
        busy.countDown();
        // The first frame arrives; the dropped one never does.
        assertEquals(1, next().getTimestamp());
        // A NoSkip frame is processed and released after use, bringing the count to 3.
        player.processFullImageDataNoSkip(rgba(2, 2, (byte) 1, 3), released::incrementAndGet, 0);
        assertEquals(3, next().getTimestamp());
        assertEquals(3, released.get());
        // Nothing else arrived, so frame 2 was really dropped.
        assertTrue(results.isEmpty());
    }

    @Test
    public void framesStillArriveWithASurfaceTextureAndMarkedFramesAreSaved() throws Exception {
        start(new OffscreenEffectPlayer(context, OffscreenEffectPlayerConfig.newBuilder(new Size(4, 4), allocator)
                .setDebugSaveFrames(true).setDebugSaveFramesDivider(2).build(), null));
        // A SurfaceTexture output must not stop frames reaching the listener.
        player.setSurfaceTexture(new SurfaceTexture(1));
        for (int i = 0; i < 3; i++) {
            player.processFullImageDataNoSkip(rgba(4, 4, (byte) 100, i), () -> { }, 0);
            assertEquals(i, next().getTimestamp());
        }
        File dir = context.getExternalFilesDir(null);
        // Saved frames go to the app's external files directory, named by a 4-digit frame number
        // followed by _offscreen.jpg.
        assertTrue(new File(dir, "0000_offscreen.jpg").length() > 0);
        assertFalse(new File(dir, "0001_offscreen.jpg").exists());
        assertTrue(new File(dir, "0002_offscreen.jpg").length() > 0);
    }

    @Test
    public void releaseEndsTheRenderThread() throws Exception {
        start(new OffscreenEffectPlayer(context, OffscreenEffectPlayerConfig.newBuilder(new Size(2, 2), allocator).build(), null));
        player.release();
        player = null;
        // Polls up to 50 times, 20 ms apart, for the thread to end.
        for (int i = 0; i < 50 && renderThreadAlive(); i++) {
            Thread.sleep(20);
        }
        assertFalse(renderThreadAlive());
    }

    private static boolean renderThreadAlive() {
        // Finds the render thread among all threads by its name, OffscreenRender.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("OffscreenRender") && t.isAlive());
    }
}
