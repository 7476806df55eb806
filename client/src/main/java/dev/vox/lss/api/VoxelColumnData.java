package dev.vox.lss.api;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** One 16x16 chunk column of sections, as handed to Voxy and the map mods. */
public record VoxelColumnData(SectionData[] sections, long timestamp) {
    /** {@code sectionY} is the absolute section index; either light layer may be null. */
    public record SectionData(int sectionY, LevelChunkSection section, DataLayer blockLight, DataLayer skyLight) {}
}
