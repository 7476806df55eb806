// Stand-in for Minecraft's DimensionType: whether a dimension has sky light and a ceiling, and its vertical extent.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height) {
    /** A dimension open to the sky above. */
    public DimensionType(boolean hasSkyLight, int minY, int height) { this(hasSkyLight, false, minY, height); }
}
