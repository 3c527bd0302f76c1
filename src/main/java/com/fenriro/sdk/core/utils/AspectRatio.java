package com.fenriro.sdk.core.utils;

import android.util.Pair;

/** Representation of an aspect ratio. */
@SuppressWarnings("WeakerAccess")
public final class AspectRatio {

    /**
     * Get ratio of width and height.
     *
     * @param w Width
     * @param h Height
     * @return Pair in format {@code [ratioWidth, ratioHeight]}
     */
    public static Pair<Integer, Integer> getRatio(int w, int h) {
        // Divides by the greatest common divisor: for 1920x1080 the gcd is 120, giving 16:9. If
        // both values are zero the gcd is 0 and the division throws ArithmeticException.
        int gcd = gcd(w, h);

        int ratioWidth = w / gcd;
        int ratioHeight = h / gcd;

        return new Pair<>(ratioWidth, ratioHeight);
    }

    private static int gcd(int width, int height) {
        return height == 0 ? width : gcd(height, width % height);
    }
}
