/*
 * Carries an effect player's settings as public final fields, set once by the constructor and
 * never changed. Because the fields are final, any thread can read them after construction without
 * locking.
 */
package com.fenriro.sdk.effect_player;

import com.fenriro.sdk.recognizer.FaceSearchMode;

/**
 * Settings the effect player is created with.
 */
public final class EffectPlayerConfiguration {
    public final int fxWidth;
    public final int fxHeight;
    public final NnMode nnEnable;
    public final FaceSearchMode faceSearch;
    public final boolean jsDebuggerEnable;
    public final boolean manualAudio;

    /**
     * Nothing is checked; null modes are stored as given.
     */
    public EffectPlayerConfiguration(int fxWidth, int fxHeight, NnMode nnEnable, FaceSearchMode faceSearch,
                                     boolean jsDebuggerEnable, boolean manualAudio) {
        this.fxWidth = fxWidth;
        this.fxHeight = fxHeight;
        this.nnEnable = nnEnable;
        this.faceSearch = faceSearch;
        this.jsDebuggerEnable = jsDebuggerEnable;
        this.manualAudio = manualAudio;
    }
}
