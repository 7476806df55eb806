/*
 * Turns a DH tile built in the test into chunk columns and checks which chunks come out and what
 * block states, light and biomes they carry. It also checks how the identity resolver maps DH
 * block and biome names it does not know under each fallback setting.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.common.config.ClientSettings.CompatibilityBlockFallbacks;
import dev.vox.lss.common.dh.DhLimits;
import dev.vox.lss.common.dh.DhMaterial;
import dev.vox.lss.common.dh.DhMemoryBudget;
import dev.vox.lss.common.dh.DhPosition;
import dev.vox.lss.common.dh.DhProfile;
import dev.vox.lss.common.dh.DhTerrainDecoder;
import dev.vox.lss.common.dh.DhTerrainTile;
import dev.vox.lss.common.dh.DhTileEncoder;
import dev.vox.lss.common.dh.DhTileEncoder.Span;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.StandInClient;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DhColumnConverterTest {
    @TempDir Path dir;

    @Test
    void convertsOnlyCompleteChunksWithStatesBiomesAndLight() throws Exception {
        var level = new StandInClient(dir).mc.level;
        var position = new DhPosition(6, 0, 0);
        var encoder = new DhTileEncoder(DhProfile.OFFICIAL_16, position, List.of(
                "minecraft:desert_DH-BSW_minecraft:oak_log_STATE_{axis:y}", "minecraft:desert_DH-BSW_minecraft:air"));
        // Stone-like log up to y 64 (offset 128 from -64) with sky light 5 on its top, air with sky light 15 above it.
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++)
            if (x >= 16 || z >= 16) encoder.column(x, z, 1, List.of(new Span(0, 0, 128, 0x25), new Span(1, 128, 256, 15)));
        byte[] bytes = encoder.encode(2, 0);
        try (DhTerrainTile tile = new DhTerrainDecoder(DhLimits.DEFAULT).decode(bytes, DhProfile.OFFICIAL_16, position,
                new DhTerrainTile.WorldShape(-64, 384, true), new DhMemoryBudget(1L << 30))) {
            // The 0xffff mask asks for all sixteen chunks of the tile; a chunk with empty cells
            // still comes back null.
            var columns = new DhColumnConverter(level).convertTile(tile, 0xffff, false);
            assertNull(columns[0], "chunk 0,0 has empty cells, so it is left out");
            var column = columns[5];
            // Offset 128 from -64 puts the log's top block at y 63. Section index 7 spans y 48 to
            // 63, which is section y 3, and y 63 sits at local y 15.
            var top = column.sections()[7];
            assertEquals(3, top.sectionY());
            assertSame(Blocks.OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y),
                    top.section().getBlockState(4, 15, 4));
            // Index 8 is section y 4, which starts at y 64 where the air begins.
            assertTrue(column.sections()[8].section().getBlockState(4, 0, 4).isAir());
            // The air's bottom cell, resting on the log, takes the light DH records on the log's top; the cells above keep the air's own.
            assertEquals(List.of(2, 5, 15), List.of(column.sections()[8].blockLight().get(4, 0, 4),
                    column.sections()[8].skyLight().get(4, 0, 4), column.sections()[8].skyLight().get(4, 1, 4)));
            assertEquals(Biomes.DESERT, ((Holder.Reference<?>) top.section().getBiomes().get(1, 3, 1)).key());
        }
    }

    @Test
    void identityResolverAlwaysAnswersAValidId() throws Exception {
        var biomes = Biomes.registry();
        var enabled = new ClientIdentityResolver(biomes, biomes.asHolderIdMap(), CompatibilityBlockFallbacks.ENABLED);
        var disabled = new ClientIdentityResolver(biomes, biomes.asHolderIdMap(), CompatibilityBlockFallbacks.DISABLED);
        var unknownBlock = DhMaterial.parse("minecraft:plains_DH-BSW_mod:marble");
        var unknownValue = DhMaterial.parse("minecraft:plains_DH-BSW_minecraft:oak_log_STATE_{axis:w}");
        // Under ENABLED an unknown block becomes stone, and an unknown axis value falls back to
        // the log's default state.
        assertSame(Blocks.STONE.defaultBlockState(), Block.BLOCK_STATE_REGISTRY.byId(enabled.blockIdForDh(unknownBlock)));
        assertSame(Blocks.OAK_LOG.defaultBlockState(), Block.BLOCK_STATE_REGISTRY.byId(enabled.blockIdForDh(unknownValue)));
        // Under DISABLED both cases become air instead.
        assertTrue(Block.BLOCK_STATE_REGISTRY.byId(disabled.blockIdForDh(unknownBlock)).isAir());
        assertTrue(Block.BLOCK_STATE_REGISTRY.byId(disabled.blockIdForDh(unknownValue)).isAir());
        // An unknown biome takes the plains id, while known biomes keep ids distinct from each
        // other.
        assertEquals(enabled.biomeIdFor("minecraft:plains"), enabled.biomeIdFor("mod:crystal_wastes"));
        assertNotEquals(enabled.biomeIdFor("minecraft:plains"), enabled.biomeIdFor("minecraft:ocean"));
    }
}
