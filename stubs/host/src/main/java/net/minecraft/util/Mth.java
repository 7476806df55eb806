// Stand-in for Minecraft's Mth: the math helper the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** The smallest n with 2^n >= value; 0 for value 1. */
    public static int ceillog2(int value) { return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1); }
}
