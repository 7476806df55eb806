// Stand-in for Minecraft's ChunkPos: chunk coordinates.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {}
