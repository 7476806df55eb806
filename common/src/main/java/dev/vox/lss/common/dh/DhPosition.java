/*
 * A detail level and two tile coordinates, range-checked so all three pack into one long: 8 bits
 * of detail, then 28 bits each for x and z. Request messages carry the packed form.
 */
package dev.vox.lss.common.dh;

public record DhPosition(int detail, int x, int z) {
    public DhPosition {
        // x and z must lie in [-2^27, 2^27), the range of a signed 28-bit field.
        if (detail < 0 || detail > 255 || x < -(1 << 27) || x >= 1 << 27 || z < -(1 << 27) || z >= 1 << 27) throw new IllegalArgumentException("Unrepresentable DH position");
    }

    public static DhPosition tileForChunk(int x, int z) {
        // floorDiv rounds toward negative infinity: chunk 3 gives tile 0, and chunk -1 gives tile
        // -1 rather than 0.
        return new DhPosition(6, Math.floorDiv(x, 4), Math.floorDiv(z, 4));
    }

    @Override
    public int hashCode() {
        // Multiplies the packed value and folds the high half into the low half. Record equality
        // still compares the fields, which is consistent because packing is one-to-one for valid
        // positions.
        long h = packed() * 0x9E3779B97F4A7C15L;
        return (int)(h ^ (h >>> 32));
    }

    public long packed() {
        // Masking keeps x and z as 28-bit two's complement. For example, x = -1 becomes 0xFFFFFFF
        // in bits 8 to 35.
        return (long)detail | (((long)x & 0xFFFFFFFL) << 8) | (((long)z & 0xFFFFFFFL) << 36);
    }

    public static DhPosition unpack(long value) {
        // value << 28 moves the x field to the top of the long, and the arithmetic >> 36
        // sign-extends it back. z is already in the top 28 bits. Every field decoded this way is
        // in range, so unpack accepts any long.
        return new DhPosition((int)(value & 255), (int)((value << 28) >> 36), (int)(value >> 36));
    }
}
