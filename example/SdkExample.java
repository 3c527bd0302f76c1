/*
 * Runs an OffscreenEffectPlayer under Robolectric. It loads an effect and sends it a JS call,
 * feeds one RGBA and one YUV frame of 64x48, and takes the two results that the listener queues on
 * its own handler thread. The player and thread are stopped before the last result is saved with
 * ImageDumper, so that save uses only the result's own buffer.
 */
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.fenriro.sdk.core.utils.OrientationUtils;
import com.fenriro.sdk.offscreen.ImageDumper;
import com.fenriro.sdk.offscreen.ImageOrientation;
import com.fenriro.sdk.offscreen.ImageProcessResult;
import com.fenriro.sdk.offscreen.OffscreenEffectPlayer;
import com.fenriro.sdk.offscreen.OffscreenEffectPlayerConfig;
import com.fenriro.sdk.types.FullImageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Example of com.fenriro.sdk: an offscreen player processes two frames made here and the
 * listener's results are printed; then one debug frame is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HandlerThread listenerThread = new HandlerThread("listener");
        listenerThread.start();
        // The listener only adds to this queue, so the test thread takes results in arrival order.
        LinkedBlockingQueue<ImageProcessResult> results = new LinkedBlockingQueue<>();

        OffscreenEffectPlayer player = new OffscreenEffectPlayer(context,
                OffscreenEffectPlayerConfig.newBuilder(new Size(64, 48), ByteBuffer::allocateDirect).build(), null);
        player.setImageProcessListener(results::add, new Handler(listenerThread.getLooper()));
        player.loadEffect("effects/demo");
        player.callJsMethod("onDataUpdate", "{\"strength\":0.5}");

        FullImageData.Orientation orientation = OrientationUtils.getOrientation(270, 0, true);
        // 64x48 at 4 bytes a pixel is 12288 bytes. Every fourth byte, the alpha, is 255; the
        // others rise by one every 256 bytes, so the frame brightens downward.
        ByteBuffer rgba = ByteBuffer.allocateDirect(64 * 48 * 4);
        for (int i = 0; i < rgba.capacity(); i++) {
            rgba.put((byte) (i % 4 == 3 ? 255 : i / 256));
        }
        // I420 size: 3072 Y bytes plus half as much again for chroma, 4608 in all. Each Y byte is
        // its column times 4, a horizontal ramp, and every chroma byte is 128.
        ByteBuffer yuv = ByteBuffer.allocateDirect(64 * 48 * 3 / 2);
        for (int i = 0; i < yuv.capacity(); i++) {
            yuv.put((byte) (i < 64 * 48 ? i % 64 * 4 : 128));
        }
        // Timestamps 1_000_000 and 2_000_000 ns, which the listener prints back; both calls get a
        // 100 ms timeout.
        player.processFullImageData(new FullImageData(new Size(64, 48), PixelFormat.RGBA_8888, rgba, 1_000_000L, orientation),
                () -> System.out.println("frame 1 input released"), 100);
        player.processFullImageDataNoSkip(new FullImageData(new Size(64, 48), ImageFormat.YUV_420_888, yuv, 2_000_000L, orientation),
                () -> System.out.println("frame 2 input released"), 100);

        ImageProcessResult last = null;
        for (int i = 0; i < 2; i++) {
            // Each result is awaited for up to 5 seconds.
            ImageProcessResult result = results.poll(5, TimeUnit.SECONDS);
            System.out.println("listener got " + result.getWidth() + "x" + result.getHeight()
                    + (result.getFormat() == PixelFormat.RGBA_8888 ? " RGBA_8888" : " YUV_420_888")
                    + " at " + result.getTimestamp() + " ns, " + result.getPlanesSize() + " plane(s), "
                    + result.getBuffer().remaining() + " bytes, orientation " + result.getOrientation().toDebugMap());
            last = result;
        }
        player.release();
        listenerThread.quitSafely();

        ImageDumper.saveFrame(context, last.getFormat(), last.getBuffer(), last.getWidth(), last.getHeight(),
                last.getRowStride(0), "_debug.jpg", 1, ImageOrientation.getForCamera(270, 0, 90));
        // The name pairs index 1 with the "_debug.jpg" suffix given above; File.length is 0 if
        // nothing was written.
        File saved = new File(context.getExternalFilesDir(null), "0001_debug.jpg");
        System.out.println("debug frame saved: " + saved + " (" + saved.length() + " bytes)");
    }
}
