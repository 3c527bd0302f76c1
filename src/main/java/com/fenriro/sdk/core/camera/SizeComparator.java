/*
 * Sorts sizes by pixel count, smallest first.
 */
package com.fenriro.sdk.core.camera;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by area.
 */
public final class SizeComparator implements Comparator<Size> {
    @Override
    public int compare(Size lhs, Size rhs) {
        // Multiplied as long, so large sizes cannot overflow int.
        return Long.compare((long) lhs.getWidth() * lhs.getHeight(), (long) rhs.getWidth() * rhs.getHeight());
    }
}
