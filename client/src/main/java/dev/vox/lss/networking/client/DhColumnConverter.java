/*
 * Builds vanilla chunk sections from a Distant Horizons terrain tile, with block states, biomes,
 * and block and sky light, for each 16×16 column of a 64×64 tile. Tile materials are resolved once
 * per call into block states and biomes, and spans refer to them by index. Each column is then
 * filled span by span, and air spans that rest on a solid span get a corrected floor light.
 * Columns whose cells are not all complete come back as null.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.api.VoxelColumnData;
import dev.vox.lss.common.config.ClientSettings;
import dev.vox.lss.common.dh.DhMaterial;
import dev.vox.lss.common.dh.DhTerrainTile;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.platform.SectionConstruction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

final class DhColumnConverter {
    /**
     * One resolved tile material; waterSkyLoss is the sky light lost per block of depth, 0 for
     * non-fluids and at least 1 for fluids.
     */
    private record Material(BlockState state, Holder<Biome> biome, int waterSkyLoss) {
    }

    private final Registry<Biome> biomes;
    private final PalettedContainerFactory factory;
    private final ClientIdentityResolver resolver;

    /**
     * Uses the level's own registries, so biome holders and paletted containers match the
     * connected world.
     */
    DhColumnConverter(ClientLevel level) {
        this(level.registryAccess().lookupOrThrow(Registries.BIOME), PalettedContainerFactory.create(level.registryAccess()));
    }

    /**
     * Builds a registry access holding only the given biome registry, enough for the container
     * factory.
     */
    DhColumnConverter(Registry<Biome> biomes) {
        this(biomes, PalettedContainerFactory.create(new RegistryAccess.ImmutableRegistryAccess(List.of(biomes))));
    }

    private DhColumnConverter(Registry<Biome> biomes, PalettedContainerFactory factory) {
        this.biomes = biomes;
        this.factory = factory;
        // The block fallback setting is read once here, so this converter keeps the setting in
        // force at construction.
        ClientSettings.CompatibilityBlockFallbacks fallback = LSSClientConfig.CONFIG.snapshot().compatibility().blockFallbacks();
        this.resolver = new ClientIdentityResolver(biomes, biomes.asHolderIdMap(), fallback);
    }

    VoxelColumnData[] convertTile(DhTerrainTile tile, int columnMask) {
        return convertTile(tile, columnMask, false);
    }

    VoxelColumnData[] convertTile(DhTerrainTile tile, int columnMask, boolean bakeSkyLight) {
        List<Material> materials = materials(tile);
        // Sky light is baked only when a column is requested, using per-material opacity indexed
        // the same way as the tile's material list.
        if (bakeSkyLight && columnMask != 0) {
            int[] opacity = new int[materials.size()];
            for (int i = 0; i < opacity.length; i++) opacity[i] = dhOpacity(materials.get(i).state);
            tile.bakeSkyLight(opacity);
        }
        VoxelColumnData[] out = new VoxelColumnData[16];
        // Bit c of columnMask selects column c; unselected slots stay null, and so do incomplete
        // columns.
        for (int c = 0; c < 16; c++) if ((columnMask & (1 << c)) != 0) out[c] = convert(tile, c, materials);
        return out;
    }

    VoxelColumnData convert(DhTerrainTile tile, int column) {
        return convert(tile, column, materials(tile));
    }

    private VoxelColumnData convert(DhTerrainTile tile, int column, List<Material> materials) {
        int height = tile.world().height();
        // Sections are indexed by y / 16 with span y measured from the world bottom, so both
        // height and minY must be multiples of 16.
        if ((height & 15) != 0 || (tile.world().minY() & 15) != 0) throw new IllegalArgumentException("Unaligned world height");
        // Columns form a 4×4 grid over the tile; for example column 6 gives tx = 16, tz = 32.
        int tx = column / 4 * 16, tz = column % 4 * 16;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            // A single cell without COMPLETE coverage rejects the whole column.
            if (tile.coverage((tx + x) * 64 + tz + z) != DhTerrainTile.Coverage.COMPLETE) return null;
        }
        VoxelColumnData.SectionData[] sections = new VoxelColumnData.SectionData[height / 16];
        for (int sy = 0; sy < sections.length; sy++) {
            sections[sy] = new VoxelColumnData.SectionData(tile.world().minY() / 16 + sy,
                    SectionConstruction.empty(factory), new DataLayer(), new DataLayer());
        }
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            int index = (tx + x) * 64 + tz + z;
            for (int i = 0; i < tile.spanCount(index); i++) {
                DhTerrainTile.Span span = tile.span(index, i);
                Material material = materials.get(span.material());
                // A non-negative value packs sky light in the low 4 bits and block light above
                // them.
                int floor = floorLight(tile, index, span, materials);
                for (int y = span.bottom(); y < span.bottom() + span.height(); y++) {
                    var section = sections[y / 16];
                    section.section().setBlockState(x, y & 15, z, material.state, false);
                    section.blockLight().set(x, y & 15, z, span.blockLight());
                    // The bottom cell of an air span on solid ground uses the floor sky light;
                    // every other cell dims with depth inside its span.
                    section.skyLight().set(x, y & 15, z, y == span.bottom() && floor >= 0 ? floor & 15 : sky(tile, span, material, y));
                    // Biomes are stored per 4×4×4 cell, so each cell takes the material at its
                    // (2,2,2) position.
                    if ((x & 3) == 2 && (z & 3) == 2 && (y & 3) == 2) {
                        var biomes = (PalettedContainer<Holder<Biome>>) section.section().getBiomes();
                        biomes.set(x / 4, (y & 15) / 4, z / 4, material.biome);
                    }
                }
            }
            // The bottom cell of an air span resting on a solid span takes that span's floor light.
            for (int i = 0; i < tile.spanCount(index); i++) {
                DhTerrainTile.Span span = tile.span(index, i);
                int light = floorLight(tile, index, span, materials);
                if (light < 0) continue;
                int y = span.bottom();
                var section = sections[y / 16];
                section.blockLight().set(x, y & 15, z, light >>> 4);
                section.skyLight().set(x, y & 15, z, light & 15);
            }
        }
        return new VoxelColumnData(sections, 0L);
    }

    private List<Material> materials(DhTerrainTile tile) {
        ArrayList<Material> materials = new ArrayList<>();
        for (DhMaterial m : tile.materials()) {
            BlockState state = Block.BLOCK_STATE_REGISTRY.byId(resolver.blockIdForDh(m));
            // Fluids always lose at least 1 per block, even when their light dampening is 0.
            int waterSkyLoss = !state.getFluidState().isEmpty() ? Math.max(1, state.getLightDampening()) : 0;
            // List position must match the tile's material index, because spans look materials up
            // by that index.
            materials.add(new Material(state, biomes.asHolderIdMap().byId(resolver.biomeIdFor(m.biome())), waterSkyLoss));
        }
        return materials;
    }

    /**
     * Maps a block to the opacity scale used for sky baking: 0 for air or sky-transparent
     * non-occluders, 1 for non-occluding fluids, 16 otherwise.
     */
    static int dhOpacity(BlockState state) {
        if (state.isAir()) return 0;
        boolean occludes = state.canOcclude();
        if (!state.getFluidState().isEmpty() && !occludes) return 1;
        if (state.propagatesSkylightDown() && !occludes) return 0;
        return 16;
    }

    private static int sky(DhTerrainTile tile, DhTerrainTile.Span span, Material material, int y) {
        // Loss counts from the span top; for skyLight 15, loss 1, bottom 60, height 4, y = 63
        // gives 14 and y = 60 gives 11.
        return tile.world().sky() ? Math.max(0, span.skyLight() - material.waterSkyLoss * (span.bottom() + span.height() - y)) : 0;
    }

    /**
     * Returns -1 unless the span is air and a non-air span ends exactly at its bottom.
     */
    private static int floorLight(DhTerrainTile tile, int column, DhTerrainTile.Span air, List<Material> materials) {
        if (!materials.get(air.material()).state.isAir()) return -1;
        for (int i = 0; i < tile.spanCount(column); i++) {
            DhTerrainTile.Span lower = tile.span(column, i);
            Material material = materials.get(lower.material());
            if (lower.bottom() + lower.height() == air.bottom() && !material.state.isAir())
                return (tile.world().sky() ? material.waterSkyLoss == 0 ? lower.skyLight() : air.skyLight() : 0)
                        | (lower.blockLight() << 4);
        }
        return -1;
    }

}
