/*
 * Called once per rendered frame, on the handler set with it.
 */
package com.fenriro.sdk.offscreen;

import androidx.annotation.NonNull;

/**
 * Receives each processed frame.
 */
public interface ImageProcessedListener {
    void onImageProcessed(@NonNull ImageProcessResult result);
}
