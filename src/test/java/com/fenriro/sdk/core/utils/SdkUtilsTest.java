/*
 * Checks small SDK helpers: rotation and orientation from camera angles, packing two ints into a
 * long, the debug logger's message prefix, and reading a video's duration and track indexes
 * through MediaExtractor with Robolectric's shadow tracks.
 */
package com.fenriro.sdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.fenriro.sdk.effect_player.CameraOrientation;
import com.fenriro.sdk.types.FullImageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {
    @Test
    public void rotationRules() {
        assertEquals(90, OrientationUtils.computeRotation(90, 90, false));
        // Mirroring negates the result that the same angles give unmirrored.
        assertEquals(-90, OrientationUtils.computeRotation(90, 90, true));
        assertEquals(-90, OrientationUtils.computeRotation(90, 270, false));
        assertEquals(180, OrientationUtils.computeRotation(90, 0, false));
        assertEquals(180, OrientationUtils.computeRotation(270, 180, false));
        assertEquals(90, OrientationUtils.computeRotation(0, 0, false));
        assertEquals(180, OrientationUtils.computeRotation(0, 270, false));
        assertEquals(180, OrientationUtils.computeRotation(180, 90, false));
        // An angle that is not a multiple of 90 yields 0.
        assertEquals(0, OrientationUtils.computeRotation(45, 90, false));

        // The first angle picks the camera orientation and the mirror flag carries over; the image
        // rotation comes out 90 for these inputs.
        FullImageData.Orientation orientation = OrientationUtils.getOrientation(270, 90, true);
        assertEquals(CameraOrientation.DEG_270, orientation.cameraOrientation);
        assertTrue(orientation.isMirrored);
        assertEquals(90, orientation.imageRotation);
        // An angle outside the enum's steps maps to DEG_0.
        assertEquals(CameraOrientation.DEG_0, OrientationUtils.getOrientation(45, 0, false).cameraOrientation);
    }

    @Test
    public void packAndUnpackKeepNegativeValues() {
        // High int 1 sits in the upper 32 bits. -1 fills the lower 32 as 0xFFFFFFFF without
        // spilling its sign into the high half.
        assertEquals(0x1FFFFFFFFL, PackedInts.pack(1, -1));
        long packed = PackedInts.pack(-5, -7);
        assertEquals(-5, PackedInts.getHigh(packed));
        // Both halves come back negative, so unpacking sign-extends each one.
        assertEquals(-7, PackedInts.getLow(packed));
    }

    @Test
    public void loggerPrefixesTheThreadAndTheCaller() {
        Logger.logDebug("x=%d", 5);
        // Messages go to tag fenriro_sdk, prefixed with the thread id in brackets and the calling
        // class and method.
        String message = ShadowLog.getLogsForTag("fenriro_sdk").get(0).msg;
        assertEquals("[" + Thread.currentThread().getId() + "] SdkUtilsTest.loggerPrefixesTheThreadAndTheCaller: x=5", message);
        Logger.logDebug("loaded 50%");
        // A lone message containing a bare % is logged verbatim, so it must not pass through
        // formatting when there are no arguments.
        assertTrue(ShadowLog.getLogsForTag("fenriro_sdk").get(1).msg.endsWith(": loaded 50%"));
    }

    @Test
    public void videoDurationIsRoundedToMillisecondsWithDefaultsWhereThereIsNone() {
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        // KEY_DURATION is in microseconds: 1,500,500 is 1500.5 ms, which rounds to 1501.
        video.setLong(MediaFormat.KEY_DURATION, 1_500_500L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/clip.mp4"), audio, new byte[4]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/clip.mp4"), video, new byte[4]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/song.m4a"), audio, new byte[4]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/still.mp4"),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[4]);

        assertEquals(1501, MediaUtils.getVideoDurationMs("/clip.mp4", -1));
        // A file with no video track, or with a video track lacking a duration, gives back the
        // caller's default.
        assertEquals(-1, MediaUtils.getVideoDurationMs("/song.m4a", -1));
        assertEquals(-2, MediaUtils.getVideoDurationMs("/still.mp4", -2));

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource("/clip.mp4");
            // Tracks are matched by MIME prefix in the order they were added; -1 means none
            // matches.
            assertEquals(1, MediaUtils.findTrackIndex(extractor, "video/"));
            assertEquals(0, MediaUtils.findTrackIndex(extractor, "audio/"));
            assertEquals(-1, MediaUtils.findTrackIndex(extractor, "text/"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        } finally {
            extractor.release();
        }
    }
}
