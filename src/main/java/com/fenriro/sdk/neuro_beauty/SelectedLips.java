package com.fenriro.sdk.neuro_beauty;

/**
 * The lips area that NeuroBeautyInput's lips morphing applies to.
 */
public enum SelectedLips {
}
