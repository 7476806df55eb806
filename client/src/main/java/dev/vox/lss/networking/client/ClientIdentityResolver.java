package dev.vox.lss.networking.client;

import dev.vox.lss.common.config.ClientSettings;
import dev.vox.lss.common.dh.DhMaterial;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Maps DH block and biome identities to this client's ids. Every answer is a valid id: a block or
 * property this client does not know goes through the user's fallback setting, an unknown biome
 * becomes plains.
 */
final class ClientIdentityResolver {
    private final Registry<Biome> biomes;
    private final IdMap<Holder<Biome>> biomeIds;
    private final ClientSettings.CompatibilityBlockFallbacks fallback;
    private final int defaultBiome;
    private final BlockState air = Blocks.AIR.defaultBlockState();
    private final BlockState stone = Blocks.STONE.defaultBlockState();

    ClientIdentityResolver(Registry<Biome> biomes, IdMap<Holder<Biome>> biomeIds, ClientSettings.CompatibilityBlockFallbacks fallback) {
        this.biomes = biomes;
        this.biomeIds = biomeIds;
        this.fallback = fallback;
        // Id 0 stands in for a registry without plains.
        defaultBiome = biomes.get(Biomes.PLAINS.identifier()).map(biomeIds::getId).orElse(0);
    }

    int blockIdForDh(DhMaterial material) {
        boolean enabled = fallback == ClientSettings.CompatibilityBlockFallbacks.ENABLED;
        Block block = BuiltInRegistries.BLOCK.get(Identifier.parse(material.block())).map(Holder::value).orElse(null);
        // An unknown block keeps its place in the terrain as solid stone rather than leaving a hole.
        if (block == null) return Block.BLOCK_STATE_REGISTRY.getId(enabled ? stone : air);
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> property : material.properties().entrySet()) {
            state = with(state, block.getStateDefinition().getProperty(property.getKey()), property.getValue());
            if (state == null) return Block.BLOCK_STATE_REGISTRY.getId(enabled ? block.defaultBlockState() : air);
        }
        return Block.BLOCK_STATE_REGISTRY.getId(state);
    }

    int biomeIdFor(String biomeId) {
        return biomes.get(Identifier.parse(biomeId)).map(biomeIds::getId).orElse(defaultBiome);
    }

    /** Null when the block has no such property, or the property no such value. */
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property == null ? null : property.getValue(value).map(v -> state.setValue(property, v)).orElse(null);
    }
}
