// Stand-in for Minecraft's SectionPos: a 16-block cube's position, packed x 22 bits, z 22 bits, y 20 bits.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos chunk, int sectionY) { return new SectionPos(chunk.x(), sectionY, chunk.z()); }

    public long asLong() { return ((long) x & 0x3FFFFF) << 42 | ((long) z & 0x3FFFFF) << 20 | (long) y & 0xFFFFF; }

    /** The key of the section's column: its y bits cleared. */
    public static long getZeroNode(long section) { return section & ~0xFFFFFL; }
}
