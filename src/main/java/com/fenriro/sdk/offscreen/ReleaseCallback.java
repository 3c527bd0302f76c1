/*
 * OffscreenHandlerImpl calls it once per frame, after processing or on a drop.
 */
package com.fenriro.sdk.offscreen;

/**
 * Called once the player is done with an input frame, so its memory can be reused.
 */
public interface ReleaseCallback {
    void onRelease();
}
