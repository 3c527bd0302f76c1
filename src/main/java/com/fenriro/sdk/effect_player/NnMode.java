package com.fenriro.sdk.effect_player;

/**
 * Neural network mode for the player; ENABLE is its only value.
 */
public enum NnMode {
    ENABLE
}
