package dev.vox.lss.compat;

import dev.vox.lss.api.VoxelColumnData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Builds Xaero map tiles from a column: per target, the top block and its height in each of the chunk's 256 columns. */
final class XaeroTileExtractor {
    /** The level's height range (topY exclusive) and whether it has a ceiling. */
    record LevelFacts(int minY, int topY, boolean ceiling) {}

    /**
     * A scan from startY down at most depth blocks (0 or less: to the bottom). A cave band (any layer but
     * Integer.MIN_VALUE) first passes the solid blocks it starts in, so under a roof it shows the floor below.
     */
    record LayerTarget(int layer, int startY, int depth) {
        static LayerTarget full(int depth) { return new LayerTarget(Integer.MIN_VALUE, Integer.MAX_VALUE, depth); }

        static LayerTarget band(int layer, int topYInclusive, int depth) {
            return new LayerTarget(layer, Math.min(layer, topYInclusive), depth);
        }
    }

    /** Columns (index x + 16 z) where the scan found nothing hold air at minY - 1. */
    record PreparedTile(int chunkX, int chunkZ, int layer, BlockState[] blocks, int[] heights) {}

    private XaeroTileExtractor() {}

    static List<PreparedTile> extract(int chunkX, int chunkZ, LevelFacts facts, VoxelColumnData data,
                                      List<LayerTarget> targets, boolean ignoreHeightmaps) {
        int minSection = facts.minY() >> 4;
        LevelChunkSection[] sections = new LevelChunkSection[Math.max(0, (facts.topY() - facts.minY()) >> 4)];
        // A heightmap would start a scan just above the highest section holding blocks, not at the level's top.
        int surface = facts.minY();
        for (VoxelColumnData.SectionData s : data.sections()) {
            int i = s == null || s.section() == null ? -1 : s.sectionY() - minSection;
            if (i < 0 || i >= sections.length) continue;
            sections[i] = s.section();
            if (!s.section().hasOnlyAir()) surface = Math.max(surface, (s.sectionY() << 4) + 16);
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        List<PreparedTile> tiles = new ArrayList<>(targets.size());
        for (LayerTarget t : targets) {
            int start = Math.min(Math.min(t.startY(), facts.topY() - 1), ignoreHeightmaps ? Integer.MAX_VALUE : surface);
            int bottom = t.depth() > 0 ? Math.max(facts.minY(), start - t.depth() + 1) : facts.minY();
            BlockState[] blocks = new BlockState[256];
            int[] heights = new int[256];
            for (int c = 0; c < 256; c++) {
                blocks[c] = air;
                heights[c] = facts.minY() - 1;
                boolean open = t.layer() == Integer.MIN_VALUE;
                for (int y = start; y >= bottom; y--) {
                    LevelChunkSection section = sections[(y >> 4) - minSection];
                    BlockState state = section == null ? air : section.getBlockState(c & 15, y & 15, c >> 4);
                    if (state.isAir()) open = true;
                    else if (open) { blocks[c] = state; heights[c] = y; break; }
                }
            }
            tiles.add(new PreparedTile(chunkX, chunkZ, t.layer(), blocks, heights));
        }
        return tiles;
    }
}
