// Stand-in for Minecraft's DimensionType: whether a dimension has sky light, and its vertical extent.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, int minY, int height) {}
