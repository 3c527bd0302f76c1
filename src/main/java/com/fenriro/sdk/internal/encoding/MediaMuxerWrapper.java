/*
 * Opens an MPEG-4 muxer at the given path and adds its tracks in the constructor: video first,
 * then banner, then an AAC track built from AudioFormatConfig when more than two are asked for. If
 * the count added equals tracksCount, it starts the muxer, then notifies encoderSync and then the
 * callback. Otherwise nothing starts and mStartedCount stays 0.
 */
package com.fenriro.sdk.internal.encoding;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import androidx.annotation.NonNull;

import com.fenriro.sdk.core.audio.AudioFormatConfig;
import com.fenriro.sdk.core.processing.ImageProcessor;
import com.fenriro.sdk.encoding.sync.IEncoderSync;

import java.io.IOException;

/**
 * Writes a recording to an MPEG-4 file: a video track, a banner track and, when three tracks are
 * asked for, an external AAC audio track. The muxer starts once all its tracks are added.
 */
public class MediaMuxerWrapper {
    @NonNull
    protected final MediaMuxer mMediaMuxer;
    /**
     * The muxer's index for the audio track, or -1 when only two tracks were asked for.
     */
    protected int mExternalAudioTrackIndex = -1;
    /**
     * The tracks the started muxer writes; 0 until every track asked for is added and it starts.
     */
    protected int mStartedCount;
    protected long mAudioPresentationTimeUsLast;

    protected MediaMuxerWrapper(@NonNull ImageProcessor imageProcessor,
                                @NonNull MuxerCallback callback,
                                @NonNull String filePath,
                                int tracksCount,
                                @NonNull IEncoderSync encoderSync,
                                long duration,
                                float fps,
                                int width,
                                int height,
                                @NonNull MediaFormat bannerMediaFormat,
                                @NonNull MediaFormat videoMediaFormat) throws IOException {
        mMediaMuxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        mMediaMuxer.addTrack(videoMediaFormat);
        mMediaMuxer.addTrack(bannerMediaFormat);
        int added = 2;
        // tracksCount 3 adds audio and starts; 2 starts without audio; 4 adds audio, but 3 ≠ 4, so
        // nothing starts.
        if (tracksCount > added) {
            mExternalAudioTrackIndex = mMediaMuxer.addTrack(MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, AudioFormatConfig.getSampleRate(), AudioFormatConfig.getChannelCount()));
            added++;
        }
        if (added == tracksCount) {
            mMediaMuxer.start();
            mStartedCount = added;
            // Encoders are released before the callback hears the file path.
            encoderSync.onMuxerStarted();
            callback.onMuxerStarted(filePath);
        }
    }
}
