// Stand-in for Minecraft's Biome: the stand-in keeps no climate, so a biome is only its registry entry.
package net.minecraft.world.level.biome;

public final class Biome {
}
