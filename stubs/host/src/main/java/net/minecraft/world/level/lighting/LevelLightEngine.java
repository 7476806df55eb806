// Stand-in for Minecraft's LevelLightEngine: which chunk columns have their light from the server.
package net.minecraft.world.level.lighting;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final Set<Long> litColumns = ConcurrentHashMap.newKeySet();

    /** Stand-in only: the server's light data for this chunk arrived, both layers, every section. */
    public void lightChunk(ChunkPos chunk) { litColumns.add(SectionPos.getZeroNode(SectionPos.of(chunk, 0).asLong())); }

    public boolean lightOnInColumn(long column) { return litColumns.contains(column); }

    public LayerLightSectionStorage.SectionType getDebugSectionType(LightLayer layer, SectionPos section) {
        return lightOnInColumn(SectionPos.getZeroNode(section.asLong()))
                ? LayerLightSectionStorage.SectionType.LIGHT_AND_DATA : LayerLightSectionStorage.SectionType.EMPTY;
    }
}
