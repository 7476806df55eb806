package dev.vox.lss.platform;

import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/** Makes chunk sections; the one place that knows how this game version builds them. */
public final class SectionConstruction {
    private SectionConstruction() {}

    /** A new writable section, all air, with the factory's default biomes. */
    public static LevelChunkSection empty(PalettedContainerFactory factory) {
        return new LevelChunkSection(factory);
    }
}
