// Stand-in for Voxy's WorldEngine: the sections stored for one world, by section position.
package me.cortex.voxy.common.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class WorldEngine {
    /** Either light layer may be null. */
    public record Section(LevelChunkSection states, DataLayer blockLight, DataLayer skyLight) {}

    private record Position(int x, int y, int z) {}

    private final Map<Position, Section> sections = new ConcurrentHashMap<>();

    /** A later section at the same position replaces the earlier one. */
    public void insert(int sectionX, int sectionY, int sectionZ, Section section) {
        sections.put(new Position(sectionX, sectionY, sectionZ), section);
    }

    /** The readback: whether any section is stored within the block box, bounds inclusive. */
    public boolean hasSectionWithin(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX >> 4; x <= maxX >> 4; x++)
            for (int z = minZ >> 4; z <= maxZ >> 4; z++)
                for (int y = minY >> 4; y <= maxY >> 4; y++) if (sections.containsKey(new Position(x, y, z))) return true;
        return false;
    }

    /** Stand-in only: what was stored, or null. */
    public Section getSection(int sectionX, int sectionY, int sectionZ) { return sections.get(new Position(sectionX, sectionY, sectionZ)); }

    /** Stand-in only. */
    public int sectionCount() { return sections.size(); }
}
