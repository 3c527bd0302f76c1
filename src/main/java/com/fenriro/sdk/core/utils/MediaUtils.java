/*
 * Static helpers over MediaExtractor: finding the first track whose MIME type has a given prefix,
 * and reading a video's duration in milliseconds with a fallback value.
 */
package com.fenriro.sdk.core.utils;

import android.media.MediaExtractor;
import android.media.MediaFormat;

public final class MediaUtils {

    public static long getVideoDurationMs(String videoPath, long defaultDuration) {
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(videoPath);
            int videoTrackIndex = findTrackIndex(extractor, "video/");

            if (videoTrackIndex == -1)
                throw new IllegalArgumentException("No tracks found for mime type VIDEO");

            extractor.selectTrack(videoTrackIndex);
            MediaFormat format = extractor.getTrackFormat(videoTrackIndex);

            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                // The track duration is in microseconds; dividing by 1000.0 and rounding gives
                // milliseconds, so 2500600 becomes 2501.
                return Math.round(format.getLong(MediaFormat.KEY_DURATION) / 1000.0);
            }
            return defaultDuration;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (extractor != null)
                extractor.release();
        }
        return defaultDuration;
    }

    public static int findTrackIndex(MediaExtractor extractor, String contains) {
        final int trackCount = extractor.getTrackCount();
        for (int index = 0; index < trackCount; index++) {
            final MediaFormat format = extractor.getTrackFormat(index);

            final String mime = format.getString(MediaFormat.KEY_MIME);

            // Matching is by prefix, so "video/" finds a "video/avc" track; the first match wins
            // and -1 means no track matched.
            if (mime.startsWith(contains)) {
                return index;
            }
        }
        return -1;
    }
}
