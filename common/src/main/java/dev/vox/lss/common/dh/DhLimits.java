/*
 * Immutable bounds for the DH code, such as fragment and tile sizes, buffer counts, and idle and
 * total lifetimes. The compact constructor rejects non-positive values, a frameBytes below 4, a
 * stringBytes above 0xffff, a worldHeight above 4096, and a lifetime shorter than the idle time.
 */
package dev.vox.lss.common.dh;

/** Codec-owned bounds; caller byte ownership is additionally checked by DhMemoryBudget. */
public record DhLimits(
        int frameBytes,
        int tileBytes,
        int decodedBytes,
        long ownedBytes,
        int decompressorKiB,
        int buffers,
        int spans,
        int mappings,
        int mappingBytes,
        int stringBytes,
        int worldHeight,
        long idleNanos,
        long lifetimeNanos
) {
    public DhLimits {
        if (frameBytes < 4 || tileBytes < 1 || decodedBytes < 1 || ownedBytes < 1
                || decompressorKiB < 1 || buffers < 1 || spans < 1 || mappings < 1
                || mappingBytes < 1 || stringBytes < 1 || stringBytes > 0xffff
                || worldHeight < 1 || worldHeight > 4096
                || idleNanos < 1 || lifetimeNanos < idleNanos) throw new IllegalArgumentException("Invalid DH codec limits");
    }

    /**
     * Returns a copy that differs only in lifetime and runs the same checks, so a lifetime below
     * idleNanos throws IllegalArgumentException.
     */
    public DhLimits withLifetime(long lifetimeNanos) {
        return new DhLimits(frameBytes, tileBytes, decodedBytes, ownedBytes, decompressorKiB, buffers,
                spans, mappings, mappingBytes, stringBytes, worldHeight, idleNanos, lifetimeNanos);
    }

    /** Default codec limits. */
    public static final DhLimits DEFAULT = new DhLimits(1024 * 1024, 16 * 1024 * 1024, 64 * 1024 * 1024,
            256L * 1024 * 1024, 32 * 1024, 8, 2_200_000, 65_536, 4 * 1024 * 1024, 4096, 4096,
            10_000_000_000L, 60_000_000_000L);
}
