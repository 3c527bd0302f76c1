/*
 * Robolectric tests that drive PrivovikPlugin through a Capacitor Bridge. Each call goes through
 * bridge.call with empty options, and then the main looper is idled so that work the plugin posts
 * has run before anything is asserted. setUp points the capture property at example/capture.json
 * before the plugin is registered. uniformCapture later rewrites that property to a temporary
 * capture with a generated image and landmark list, and tests call it before open(). Most tests
 * need open() first, which also drains the camera-status event so that later takeEvents calls see
 * only new events.
 */
package io.privovik.plugins.bnb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.fenriro.sdk.callbacks.h_2;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * Native graphics makes eraseColor, compress and decodeByteArray work on real pixels, and the
 * brightness and JPEG size assertions depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivovikPluginTest {
    /**
     * The folder is new for each test, and newFile throws if the name already exists, so
     * uniformCapture can run at most once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // The relative path resolves against the working directory, so the tests must run where
        // example/capture.json exists.
        System.setProperty(h_2.CAPTURE_PROPERTY, new File("example/capture.json").getAbsolutePath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new Bridge(activity);
        bridge.registerPlugin(PrivovikPlugin.class);
    }

    /**
     * A call may still be unsettled after the idle, for instance while it waits on a permission
     * answer.
     */
    private PluginCall call(String method) throws Exception {
        PluginCall call = bridge.call("Privovik", method, new JSObject("{}"));
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private JSObject resolved(String method) throws Exception {
        PluginCall call = call(method);
        assertNull(call.getRejected());
        assertTrue(call.isSettled());
        return call.getResolved();
    }

    /**
     * Granting first lets openCamera resolve without waiting; taking the events here is why
     * closeCameraResolvesOnceAndReportsClosed sees only its own "opened":false event.
     */
    private void open() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        resolved("openCamera");
        bridge.takeEvents();
    }

    /** A capture of one grey level, with the given number of landmarks inside the frame. */
    private void uniformCapture(int grey, int landmarks) throws Exception {
        // Every pixel gets the same grey, so any brightness spread measured later can only come
        // from the plugin.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(grey, grey, grey));
        File image = folder.newFile("grey.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The example capture is copied with its other fields kept; only the image and landmarks
        // are replaced.
        JSONObject capture = new JSONObject(new String(Files.readAllBytes(new File("example/capture.json").toPath()), StandardCharsets.UTF_8));
        // Only the file name is stored, and both files sit in the same temporary folder.
        capture.put("image", image.getName());
        // Every landmark sits at the frame centre (0.5, 0.5), so all of them fall inside the
        // frame.
        capture.put("landmarks", new JSONArray(Collections.nCopies(landmarks, new JSONArray(Arrays.asList(0.5, 0.5)))));
        File file = folder.newFile("capture.json");
        Files.write(file.toPath(), capture.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(h_2.CAPTURE_PROPERTY, file.getAbsolutePath());
    }

    @Test
    public void openCameraResolvesThenReportsOpenedAndASecondOpenIsRejected() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(call("openCamera").isSettled());
        assertEquals(Collections.singletonList("Privovik camera-status {\"opened\":true}"), bridge.takeEvents());
        // A second open while the first is still open is rejected, not resolved again.
        assertEquals("camera-already-used", call("openCamera").getRejected());
    }

    @Test
    public void openCameraWaitsOnThePermissionAnswer() throws Exception {
        // Without a granted permission the call stays pending until the permission request is
        // answered.
        PluginCall denied = call("openCamera");
        assertFalse(denied.isSettled());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        bridge.answerPermissionRequests();
        // The denial sends no camera-status event, which the single event asserted below confirms.
        assertEquals("no-permissions", denied.getRejected());

        PluginCall granted = call("openCamera");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge.answerPermissionRequests();
        // The open that follows a grant posts its work, so the looper is idled again before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(granted.isSettled());
        assertNull(granted.getRejected());
        assertEquals(Collections.singletonList("Privovik camera-status {\"opened\":true}"), bridge.takeEvents());
    }

    @Test
    public void bioDataCarriesBrightnessAndTheCapturedFaceFields() throws Exception {
        // Reading data before any open is rejected.
        assertEquals("camera-not-opened", call("getBioData").getRejected());
        open();
        JSObject data = resolved("getBioData");
        assertTrue(data.getDouble("mean") > 100 && data.getDouble("mean") < 230);
        assertTrue(data.getDouble("std") > 0);
        // meshRatio and distance pass through from the example capture unchanged.
        assertEquals(0.75, data.getDouble("meshRatio"), 1e-6);
        assertEquals(0.42, data.getDouble("distance"), 1e-6);
        assertEquals(3, data.getJSONArray("angles").length());
        assertEquals(3, data.getJSONArray("mesh").length());
        // The upright frame is 180x240: y is shifted by (240 - 180) / (2 * 180).
        assertEquals(0.5 - 1 / 6.0, data.getJSONArray("mesh").getJSONArray(0).getDouble(1), 1e-6);
        assertEquals(0.17, data.getJSONObject("faceRect").getJSONObject("topLeft").getDouble("x"), 1e-6);
    }

    @Test
    public void nanPointsAreSentAsZero() throws Exception {
        open();
        JSObject data = resolved("getBioData");
        // The example capture holds NaN at these positions, and they arrive as 0.
        assertEquals(0, data.getJSONArray("origin").getDouble(1), 0);
        assertEquals(0, data.getJSONArray("maze").getJSONArray(1).getDouble(0), 0);
        assertEquals(0, data.getJSONArray("scale").getJSONArray(1).getDouble(1), 0);
    }

    @Test
    public void aUniformFrameGivesItsGreyLevelAsMeanAndNoSpread() throws Exception {
        uniformCapture(128, 90);
        open();
        JSObject data = resolved("getBioData");
        // The mean may differ from 128 by up to 2, but the spread must be exactly 0 because every
        // pixel is equal.
        assertEquals(128, data.getDouble("mean"), 2);
        assertEquals(0, data.getDouble("std"), 0);
    }

    @Test
    public void fewerLandmarksThanTheFirstAskedForStopTheSampling() throws Exception {
        // 17 landmarks stop the sampling here, while 90 are enough in the uniform grey test, so
        // both mean and std come back as 0.
        uniformCapture(200, 17);
        open();
        JSObject data = resolved("getBioData");
        assertEquals(0, data.getDouble("mean"), 0);
        assertEquals(0, data.getDouble("std"), 0);
    }

    @Test
    public void lastImageIsA400SquareJpegOnceAFrameWasCaptured() throws Exception {
        open();
        // Before getBioData has captured a frame there is no image to return.
        assertEquals("no-image", call("getLastImage").getRejected());
        resolved("getBioData");
        byte[] jpeg = Base64.decode(resolved("getLastImage").getString("image"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(400, image.getWidth());
        assertEquals(400, image.getHeight());
    }

    @Test
    public void hardwareClassComesFromTheCamera() throws Exception {
        // No open is needed to read the hardware class.
        assertEquals("HIGH", resolved("getHardwareClass").getString("hardwareClass"));
    }

    @Test
    public void stopRecordingResolvesWithTheSavedFile() throws Exception {
        // Both recording calls are rejected before the camera is opened.
        assertEquals("camera-not-opened", call("startRecording").getRejected());
        assertEquals("camera-not-opened", call("stopRecording").getRejected());
        open();
        resolved("startRecording");
        PluginCall stop = call("stopRecording");
        assertTrue(stop.isSettled());
        // The resolved filename must name a file that exists and is not empty.
        assertTrue(new File(stop.getResolved().getString("filename")).length() > 0);
    }

    @Test
    @LooperMode(LooperMode.Mode.LEGACY) // the camera reports the file while stopRecording runs
    public void stopRecordingResolvesWhenTheFileIsReportedDuringTheStop() throws Exception {
        open();
        resolved("startRecording");
        // Being settled right after the call shows the resolve does not depend on the file report
        // coming after stopRecording returns.
        assertTrue(call("stopRecording").isSettled());
    }

    @Test
    public void closeCameraResolvesOnceAndReportsClosed() throws Exception {
        open();
        resolved("closeCamera");
        assertEquals(Collections.singletonList("Privovik camera-status {\"opened\":false}"), bridge.takeEvents());
        // Once closed, a second close is rejected as not opened.
        assertEquals("camera-not-opened", call("closeCamera").getRejected());
    }
}
