/*
 * Maps a requested size to another size chosen by the implementer.
 */
package com.fenriro.sdk.callbacks;

import android.util.Size;

public interface SizeMapper {
    Size mapSize(Size requestSize);
}
