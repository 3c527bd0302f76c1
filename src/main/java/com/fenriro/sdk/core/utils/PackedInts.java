package com.fenriro.sdk.core.utils;

/**
 * Static methods to pack two int values to one long
 * and to get them back from it.
 */
public final class PackedInts {

    /**
     * Pack two int values to single long value.
     *
     * @param value_high high (left) 32 bit of long value
     * @param value_low  low (right) 32 bit of long value
     * @return single long value with packed high and low int values
     */
    public static long pack(int value_high, int value_low) {
        // The mask stops a negative low value from sign-extending over the high half: pack(1, -1)
        // is 0x1FFFFFFFF.
        return (((long) value_low) & 0xFFFFFFFFL) | (((long) value_high) << 32);
    }

    /**
     * Get high 32 bits from 64 bit long value as int.
     *
     * @param value long value with high and low values packed by {@link #pack}
     * @return high 32 bits of long value as int
     */
    public static int getHigh(long value) {
        // The arithmetic shift followed by narrowing restores negative high values.
        return (int) (value >> 32);
    }

    /**
     * Get low 32 bits from 64 bit long value as int.
     *
     * @param value long value with high and low values packed by {@link #pack}
     * @return low 32 bits of long value as int
     */
    public static int getLow(long value) {
        // Narrowing keeps only the low 32 bits, including their sign.
        return (int) value;
    }
}
