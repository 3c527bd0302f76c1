package com.fenriro.sdk.effect_player;

import androidx.annotation.NonNull;

/**
 * Entry point for creating the {@link EffectPlayer}.
 */
public final class EffectPlayerFactory {
    /**
     * Creates the {@link EffectPlayer}.
     *
     * @param config - configuration to initialize the SDK.
     * @return EffectPlayer instance.
     */
    @NonNull
    public static EffectPlayer create(@NonNull EffectPlayerConfiguration config) {
        // Delegates entirely to EffectPlayer.CppProxy.create; this factory keeps no state of its
        // own.
        return EffectPlayer.CppProxy.create(config);
    }
}
