/*
 * Checks two things about the external-audio muxer. Building it starts the encoders first and then
 * reports the output path. An audio sample written afterwards lands in that file.
 */
package com.fenriro.sdk.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperExternalAudioTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void audioSamplesGoToTheStartedMuxersFile() throws Exception {
        File file = new File(folder.getRoot(), "clip.mp4");
        List<String> started = new ArrayList<>();
        // Nothing in the project creates an ImageProcessor; the muxer does not use it.
        MediaMuxerWrapperExternalAudio muxer = new MediaMuxerWrapperExternalAudio(null,
                started::add, file.getPath(), () -> started.add("encoders"), 1000, 30f, 320, 240,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 64),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240));
        // The encoder callback runs before the started listener receives the path.
        assertEquals("[encoders, " + file.getPath() + "]", started.toString());

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, size 4, presentation time 1000, flags 0.
        info.set(0, 4, 1000, 0);
        // writeAudioSampleData returns true once the sample is written.
        assertTrue(muxer.writeAudioSampleData(ByteBuffer.wrap(new byte[] {1, 2, 3, 4}), info));
        // Only the four sample bytes are in the file.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(file.toPath()));
    }
}
