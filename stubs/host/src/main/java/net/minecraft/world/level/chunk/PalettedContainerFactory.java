// Stand-in for Minecraft's PalettedContainerFactory: makes a section's containers, air and the default biome.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PalettedContainerFactory {
    private final Holder<Biome> defaultBiome;
    private final IdMap<Holder<Biome>> biomeIds;

    private PalettedContainerFactory(Holder<Biome> defaultBiome, IdMap<Holder<Biome>> biomeIds) {
        this.defaultBiome = defaultBiome;
        this.biomeIds = biomeIds;
    }

    /** New sections get plains, which the biome registry must hold. */
    public static PalettedContainerFactory create(RegistryAccess registries) {
        var biomes = registries.lookupOrThrow(Registries.BIOME);
        return new PalettedContainerFactory(biomes.get(Biomes.PLAINS.identifier()).orElseThrow(), biomes.asHolderIdMap());
    }

    public PalettedContainer<BlockState> createForBlockStates() { return new PalettedContainer<>(16, Blocks.AIR.defaultBlockState(), Block.BLOCK_STATE_REGISTRY); }

    public PalettedContainer<Holder<Biome>> createForBiomes() { return new PalettedContainer<>(4, defaultBiome, biomeIds); }
}
