package dev.vox.lss.compat;

import dev.vox.lss.api.VoxelColumnData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Pure encoder: serializes a {@link VoxelColumnData} plus the dimension's
 * {@link JourneyMapLineSurface.LevelFacts} into one self-contained binary entry,
 * and derives the per-column world-surface height grid stored with it.
 *
 * <p>Sections wholly below a fixed depth under the column's lowest visible
 * surface are dropped, as are all-air sections and all-zero block light.
 */
final class JourneyMapSnapshotEncoder {

    private JourneyMapSnapshotEncoder() {}

    static final int MAGIC = 0x4A4D4353; // "JMCS"
    static final int FORMAT = 2;

    static final int SECTION_BLOCKS = 16 * 16 * 16;
    static final int SECTION_BIOMES = 4 * 4 * 4;
    static final int LIGHT_BYTES = 2048;
    /** A section index is written as one byte, so the count must fit in one. */
    static final int MAX_SECTIONS = 255;
    /**
     * Only sections reaching within {@code SURFACE_DEPTH_BLOCKS} below the
     * column's lowest visible surface are kept; a section wholly below that
     * floor is dropped before encoding.
     */
    static final int SURFACE_DEPTH_BLOCKS = 64;

    /**
     * Encodes {@code data} into a wire-framed snapshot record, or {@code null}
     * when the dimension's section count is zero or does not fit in one byte.
     */
    static byte[] encode(int chunkX, int chunkZ, VoxelColumnData data,
                         JourneyMapLineSurface.LevelFacts level) {
        int count = level.sectionCount();
        // Returns null when the count is zero or negative, or above 255. A section index is
        // written as one byte, and so is the count of kept sections, so both must fit.
        if (count > MAX_SECTIONS || count <= 0) return null;
        // Index captured sections by their offset from the dimension's bottom
        // section; sections outside the dimension's range are skipped.
        LevelChunkSection[] sections = new LevelChunkSection[count];
        DataLayer[] emission = new DataLayer[count];
        for (VoxelColumnData.SectionData sd : data.sections()) {
            if (sd == null) continue;
            int offset = sd.sectionY() - level.minSectionY();
            if (offset < 0 || offset >= count) continue;
            // All-air sections are never stored. From here on they count the same as absent
            // sections, both for the height grids and for encoding.
            if (sd.section() != null && !sd.section().hasOnlyAir()) sections[offset] = sd.section();
            // Only real emission is worth keeping; an all-zero buffer would
            // waste 2 KB per section.
            if (sd.blockLight() != null && !allZero(sd.blockLight())) emission[offset] = sd.blockLight();
        }

        // WORLD_SURFACE is the highest non-air block, taken over all captured
        // sections before any are dropped.
        int[] surface = worldSurface(sections, level);

        // Drop wholly-buried sections before encoding: floorY lies
        // SURFACE_DEPTH_BLOCKS below the lowest visible surface.
        int solidY = lowestVisibleSurface(sections, level);
        // When no column has a visible surface, nothing is dropped.
        if (solidY != Integer.MAX_VALUE) {
            // solidY is a height above minY, so minY + solidY is an absolute y. Example: minY -64
            // and solidY 100 give a top at y 36 and floorY -28. The section at -48..-33 is then
            // dropped, and the one at -32..-17 is kept.
            int floorY = level.minY() + solidY - SURFACE_DEPTH_BLOCKS;
            for (int i = 0; i < count; i++) {
                int secMinY = (level.minSectionY() + i) * 16;
                // Emission is dropped together with its section, so no light is written for a
                // removed section.
                if (secMinY + 15 < floorY) { sections[i] = null; emission[i] = null; }
            }
        }

        try {
            ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream(16 * 1024);
            DataOutputStream out = new DataOutputStream(bodyBuffer);
            out.writeInt(MAGIC);
            out.writeByte(FORMAT);
            out.writeInt(level.minSectionY());
            out.writeInt(level.minY());
            out.writeInt(level.maxYExclusive());

            // Sections in ascending index order, each prefixed by its index.
            out.writeByte(nonNull(sections));
            for (int i = 0; i < count; i++) {
                if (sections[i] == null) continue;
                out.writeByte(i);
                writeBlockStates(out, sections[i]);
                writeBiomes(out, sections[i]);
            }

            // One heightmap.
            out.writeByte(1);
            // Readers map this ordinal back through Heightmap.Types, so reordering that enum
            // changes what the byte means.
            out.writeByte(Heightmap.Types.WORLD_SURFACE.ordinal());
            int height = level.maxYExclusive() - level.minY();
            // Heights run from 0 to height inclusive, which is height + 1 distinct values.
            // Example: height 384 needs ceillog2(385) = 9 bits, and 256 heights × 9 bits = 36
            // longs. The max(0, ...) guards a zero-height dimension.
            writePacked(out, surface, Math.max(0, Mth.ceillog2(height + 1)));

            out.writeByte(nonNull(emission));
            for (int i = 0; i < count; i++) {
                if (emission[i] == null) continue;
                out.writeByte(i);
                // DataLayer is LIGHT_BYTES long; written raw.
                out.write(emission[i].getData());
            }
            out.flush();
            byte[] body = bodyBuffer.toByteArray();

            // The extra 13 bytes cover two ints and a varint length of at most 5 bytes.
            ByteArrayOutputStream framed = new ByteArrayOutputStream(body.length + 13);
            DataOutputStream head = new DataOutputStream(framed);
            head.writeInt(chunkX);
            head.writeInt(chunkZ);
            // The frame is chunkX, chunkZ, the body length as a varint, then the body. A reader
            // can skip a record without parsing its body.
            writeVarInt(head, body.length);
            head.write(body);
            head.flush();
            return framed.toByteArray();
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
    }

    /**
     * Builds the per-column WORLD_SURFACE height grid: the height above the
     * dimension's min y of the top of the highest non-air block, or 0 when a
     * column has no non-air block in the given sections.
     */
    static int[] worldSurface(LevelChunkSection[] sections, JourneyMapLineSurface.LevelFacts level) {
        int[] heights = new int[256];
        int remaining = 256;
        boolean[] resolved = new boolean[256];
        // The walk goes top-down from the highest section. It stops once every one of the 256
        // columns has found its block.
        for (int i = sections.length - 1; i >= 0 && remaining > 0; i--) {
            LevelChunkSection section = sections[i];
            if (section == null) continue;
            int secMinY = (level.minSectionY() + i) * 16;
            for (int y = 15; y >= 0 && remaining > 0; y--) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Column index x + z*16 runs 0..255 with x fastest. Decoders must use the
                        // same order.
                        int col = x + (z << 4);
                        if (resolved[col]) continue;
                        if (!section.getBlockState(x, y, z).isAir()) {
                            resolved[col] = true;
                            // This is the top face of the block, hence the + 1. Example: minY -64
                            // and a block at y 70 give 135.
                            heights[col] = secMinY + y + 1 - level.minY();
                            remaining--;
                        }
                    }
                }
            }
        }
        return heights;
    }

    /**
     * The lowest, over all columns, of each column's topmost visible surface
     * (a block with a visible render shape or a fluid), as height above the
     * dimension's min y, or {@link Integer#MAX_VALUE} when no column has one.
     * The walk runs top-down and stops per column at the first such block.
     */
    static int lowestVisibleSurface(LevelChunkSection[] sections,
                                    JourneyMapLineSurface.LevelFacts level) {
        int lowest = Integer.MAX_VALUE;
        int remaining = 256;
        boolean[] resolved = new boolean[256];
        for (int i = sections.length - 1; i >= 0 && remaining > 0; i--) {
            LevelChunkSection section = sections[i];
            if (section == null) continue;
            int secMinY = (level.minSectionY() + i) * 16;
            for (int y = 15; y >= 0 && remaining > 0; y--) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int col = x + (z << 4);
                        if (resolved[col]) continue;
                        BlockState state = section.getBlockState(x, y, z);
                        // Blocks with an invisible render shape are skipped unless they hold
                        // fluid, so water still counts as a surface.
                        if (state.getRenderShape() == RenderShape.INVISIBLE && state.getFluidState().isEmpty()) continue;
                        resolved[col] = true;
                        lowest = Math.min(lowest, secMinY + y + 1 - level.minY());
                        remaining--;
                    }
                }
            }
        }
        return lowest;
    }

    // --- Palettes + packing ---

    private static void writeBlockStates(DataOutputStream out, LevelChunkSection section) throws IOException {
        ArrayList<BlockState> palette = new ArrayList<>();
        // The map is keyed by instance. Each distinct BlockState object gets its own palette slot.
        IdentityHashMap<BlockState, Integer> ids = new IdentityHashMap<>();
        int[] indices = new int[SECTION_BLOCKS];
        int n = 0;
        // The y, z, x loop order with x fastest fixes the index order that decoders rely on.
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    BlockState state = section.getBlockState(x, y, z);
                    Integer id = ids.get(state);
                    if (id == null) {
                        id = palette.size();
                        palette.add(state);
                        ids.put(state, id);
                    }
                    indices[n++] = id;
                }
        writeVarInt(out, palette.size());
        // A negative registry id is written as 0, which keeps the varint non-negative.
        for (BlockState state : palette) writeVarInt(out, Math.max(0, Block.BLOCK_STATE_REGISTRY.getId(state)));
        // A single-entry palette writes 0 bits and no packed data, so every block is entry 0.
        // Example: 5 entries need 3 bits.
        int bits = palette.size() <= 1 ? 0 : Mth.ceillog2(palette.size());
        out.writeByte(bits);
        writePacked(out, indices, bits);
    }

    private static void writeBiomes(DataOutputStream out, LevelChunkSection section) throws IOException {
        ArrayList<String> palette = new ArrayList<>();
        // Lookup works in two levels, by holder identity and then by biome id string. Distinct
        // holders with the same id share one palette entry.
        IdentityHashMap<Holder<Biome>, Integer> ids = new IdentityHashMap<>();
        HashMap<String, Integer> byId = new HashMap<>();
        int[] indices = new int[SECTION_BIOMES];
        int n = 0;
        for (int y = 0; y < 4; y++)
            for (int z = 0; z < 4; z++)
                for (int x = 0; x < 4; x++) {
                    Holder<Biome> holder = section.getNoiseBiome(x, y, z);
                    Integer id = ids.get(holder);
                    if (id == null) {
                        String key = JourneyMapLineSurface.biomeId(holder);
                        id = byId.get(key);
                        if (id == null) {
                            id = palette.size();
                            palette.add(key);
                            byId.put(key, id);
                        }
                        ids.put(holder, id);
                    }
                    indices[n++] = id;
                }
        writeVarInt(out, palette.size());
        // writeUTF writes a 2-byte length prefix, then modified UTF-8.
        for (String key : palette) out.writeUTF(key);
        int bits = palette.size() <= 1 ? 0 : Mth.ceillog2(palette.size());
        out.writeByte(bits);
        writePacked(out, indices, bits);
    }

    /** Dense bit packing into longs (a value may span two longs), 0 bits -> nothing. */
    static void writePacked(DataOutputStream out, int[] indices, int bits) throws IOException {
        if (bits == 0) return;
        // The long multiply avoids int overflow. Example: 4096 indices at 5 bits = 20480 bits =
        // 320 longs.
        long[] data = new long[(int) (((long) indices.length * bits + 63L) / 64L)];
        long mask = (1L << bits) - 1L;
        for (int i = 0; i < indices.length; i++) {
            // Any bits above the width are masked off, so one value never corrupts its neighbour.
            long value = indices[i] & mask;
            int start = i * bits;
            int longIndex = start >>> 6;
            int offset = start & 63;
            data[longIndex] |= value << offset;
            // A value that crosses a word boundary is split. Example: 5 bits at i = 12 starts at
            // offset 60, putting 4 bits in this long and 1 in the next.
            if (offset + bits > 64) data[longIndex + 1] |= value >>> (64 - offset);
        }
        for (long word : data) out.writeLong(word);
    }

    static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Each byte carries 7 bits, low bits first, with the high bit marking that more bytes
        // follow. Example: 300 becomes 0xAC 0x02. The unsigned shift makes a negative value take 5
        // bytes.
        while ((value & -128) != 0) {
            out.writeByte((value & 127) | 128);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int nonNull(Object[] array) {
        int n = 0;
        for (Object o : array) if (o != null) n++;
        return n;
    }

    private static boolean allZero(DataLayer layer) {
        for (byte b : layer.getData()) if (b != 0) return false;
        return true;
    }
}
