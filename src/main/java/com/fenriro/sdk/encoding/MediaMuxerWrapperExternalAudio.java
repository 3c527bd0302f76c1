/*
 * Extends the muxer wrapper so audio samples encoded elsewhere can be written into the same output
 * file as the video. The constructor forwards its arguments plus a fixed value of 3 to the base
 * constructor. writeAudioSampleData writes a sample only once the muxer has been started.
 */
package com.fenriro.sdk.encoding;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.fenriro.sdk.internal.encoding.MediaMuxerWrapper;
import com.fenriro.sdk.internal.encoding.MuxerCallback;
import com.fenriro.sdk.core.processing.ImageProcessor;
import com.fenriro.sdk.encoding.sync.IEncoderSync;

import java.io.IOException;
import java.nio.ByteBuffer;

@Keep
public class MediaMuxerWrapperExternalAudio extends MediaMuxerWrapper {

    public MediaMuxerWrapperExternalAudio(
            @NonNull ImageProcessor imageProcessor,
            @NonNull MuxerCallback callback,
            @NonNull String filePath,
            @NonNull IEncoderSync encoderSync,
            long duration,
            float fps,
            int width,
            int height,
            @NonNull MediaFormat bannerMediaFormat,
            @NonNull MediaFormat videoMediaFormat) throws IOException {
        super(imageProcessor, callback, filePath, 3, encoderSync, duration, fps, width, height, bannerMediaFormat, videoMediaFormat);
    }

    @Keep
    public synchronized boolean writeAudioSampleData(@NonNull ByteBuffer byteBuffer, @NonNull MediaCodec.BufferInfo bufferInfo) {
        synchronized (this) {
            // Samples that arrive before any start are dropped and the caller gets false, so it
            // can tell the sample was not written.
            if (mStartedCount > 0) {
                mMediaMuxer.writeSampleData(mExternalAudioTrackIndex, byteBuffer, bufferInfo);
                // Keeps the timestamp of the most recently written audio sample in inherited
                // state.
                mAudioPresentationTimeUsLast = bufferInfo.presentationTimeUs;
                return true;
            } else {
                return false;
            }
        }
    }

}
