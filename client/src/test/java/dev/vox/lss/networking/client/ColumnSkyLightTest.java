/*
 * Covers two client paths for terrain columns. One estimates sky light for fetched sections that
 * carry none and decides which sections are lit, left as they are or added. The other decodes a
 * serialized column's byte layout back into sections with their palettes, biomes and light arrays.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.api.VoxelColumnData.SectionData;
import io.netty.buffer.Unpooled;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ColumnSkyLightTest {
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private final Registry<Biome> biomes = Biomes.registry();
    private final PalettedContainerFactory factory = PalettedContainerFactory.create(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)));

    /**
     * Sets every x and z of each listed local y to the state, so each entry in layers becomes a
     * whole horizontal layer.
     */
    private LevelChunkSection section(BlockState state, int... layers) {
        var section = new LevelChunkSection(factory);
        for (int y : layers) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) section.setBlockState(x, y, z, state, false);
        return section;
    }

    @Test
    void estimatesSkyForColumnsWithoutIt() {
        // Section 0: a stone floor at y 0 and a roof at y 8 over x 0-7; section -1 is sealed under that floor.
        var ground = section(STONE, 0);
        for (int x = 0; x < 8; x++) for (int z = 0; z < 16; z++) ground.setBlockState(x, 8, z, STONE, false);
        SectionData[] fetched = {new SectionData(0, ground, null, null), new SectionData(-1, section(STONE, 0), null, null)};
        // Both sections were built with null light arrays, and the check reports the column as
        // lacking sky light.
        assertTrue(ClientSkyLightEstimator.lacksSkyLight(fetched));

        // Expect sections 0 and -1 back plus one added above them; section 0 and the new one are
        // lit, and -1 is not.
        var result = new ClientSkyLightEstimator().estimate(fetched, 24, -4, factory);
        assertEquals(3, result.sections().length);
        assertEquals(2, result.litSections());
        assertEquals(1, result.addedSections());
        assertFalse(result.capped());
        DataLayer sky = result.sections()[0].skyLight();
        assertEquals(15, sky.get(12, 1, 5), "open sky reaches the ground");
        assertEquals(15, sky.get(3, 9, 5), "and the top of the roof");
        // At x 3, y 8 is the stone roof itself, which holds no sky light.
        assertEquals(0, sky.get(3, 8, 5));
        // Sky light drops by one per sideways step from the open columns at x 8 and up. x 7 is one
        // step in, giving 14, and x 0 is eight steps in, giving 15 - 8 = 7.
        assertEquals(14, sky.get(7, 4, 5), "one step in under the overhang");
        assertEquals(7, sky.get(0, 4, 5), "eight steps in");
        assertSame(fetched[1], result.sections()[1], "a wholly dark section is left as fetched");
        var added = result.sections()[2];
        assertEquals(1, added.sectionY(), "air above content gets a new section; the dark one below does not");
        assertTrue(added.section().hasOnlyAir());
        // 2048 bytes hold 4096 four-bit values, one per block of a 16x16x16 section; 0xFF sets
        // both values in each byte to 15, so the new section is fully lit.
        byte[] full = new byte[2048];
        Arrays.fill(full, (byte) 0xFF);
        assertArrayEquals(full, added.skyLight().getData());

        // Glass modelled with whole faces shuts sky light out although it takes none away.
        var byFaces = new ClientSkyLightEstimator(new ClientSkyLightEstimator.StateLight() {
            @Override public int dampening(BlockState state) { return state.getLightBlock(); }
            @Override public boolean occludesByShape(BlockState state) { return !state.isAir(); }
            @Override public VoxelShape faceShape(BlockState state, Direction face) { return Shapes.block(); }
        });
        var roofed = byFaces.estimate(new SectionData[] {new SectionData(0, section(Blocks.GLASS.defaultBlockState(), 8), null, null)}, 24, -4, factory);
        // Above the glass layer at y 8 the sky is full; below it, at y 7, nothing gets through.
        assertEquals(15, roofed.sections()[0].skyLight().get(3, 9, 5));
        assertEquals(0, roofed.sections()[0].skyLight().get(3, 7, 5));
    }

    @Test
    @SuppressWarnings("unchecked")
    void decodesWhatTheColumnCodecWrites() {
        Holder<Biome> forest = biomes.get(Biomes.FOREST.identifier()).orElseThrow();
        // Stone fills local y 2, and a forest biome is set at biome cell 1, 2, 3, so both palettes
        // are checked after decoding.
        var low = section(STONE, 2);
        ((PalettedContainer<Holder<Biome>>) low.getBiomes()).set(1, 2, 3, forest);
        byte[] light = new byte[2048];
        light[5] = 0x3C;
        // The layout XaeroColumnCodec.encode writes: count, then Y byte, section, block and sky light each.
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(2);
        buf.writeByte(-4);
        low.write(buf);
        // First section: block light flag true followed by its 2048 bytes, then sky light flag
        // false with nothing after it.
        buf.writeBoolean(true).writeBytes(light).writeBoolean(false);
        buf.writeByte(3);
        new LevelChunkSection(factory).write(buf);
        // Second section: block light absent, then sky light present with its bytes.
        buf.writeBoolean(false).writeBoolean(true).writeBytes(light);
        byte[] raw = new byte[buf.readableBytes()];
        buf.readBytes(raw);

        SectionData[] sections = ColumnSections.decode(raw, 24, factory);
        assertEquals(2, sections.length);
        assertEquals(-4, sections[0].sectionY());
        assertSame(STONE, sections[0].section().getBlockState(7, 2, 9));
        assertTrue(sections[0].section().getBlockState(7, 3, 9).isAir());
        assertFalse(sections[0].section().hasOnlyAir());
        assertSame(forest, sections[0].section().getBiomes().get(1, 2, 3));
        assertArrayEquals(light, sections[0].blockLight().getData());
        assertNull(sections[0].skyLight());
        assertEquals(3, sections[1].sectionY());
        assertTrue(sections[1].section().hasOnlyAir());
        assertNull(sections[1].blockLight());
        assertArrayEquals(light, sections[1].skyLight().getData());

        // The encoded count of 2 exceeds a level of one section, so decoding rejects it.
        assertThrows(IllegalArgumentException.class, () -> ColumnSections.decode(raw, 1, factory), "more sections than the level holds");
        // Dropping the last byte cuts the final sky light array short; the test accepts any
        // runtime exception for that.
        assertThrows(RuntimeException.class, () -> ColumnSections.decode(Arrays.copyOf(raw, raw.length - 1), 24, factory), "truncated");
    }
}
