/*
 * Public entry point for turning a raw section payload into section data; all work is delegated to
 * ClientColumnProcessor.decodeSections.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.api.VoxelColumnData;

import net.minecraft.world.level.chunk.PalettedContainerFactory;

public final class ColumnSections {
    private ColumnSections() {}

    public static VoxelColumnData.SectionData[] decode(
        byte[] raw,
        int levelSectionCount,
        PalettedContainerFactory factory
    ) {
        // The level's section count and the paletted container factory are passed through
        // unchanged to the decoder.
        return ClientColumnProcessor.decodeSections(raw, levelSectionCount, factory);
    }
}
