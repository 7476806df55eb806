// Stand-in for Minecraft's Level: a world's dimension, height, registries and hashed seed.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.parse("overworld"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registries;
    private final BiomeManager biomeManager;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registries, long hashedSeed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registries = registries;
        // This biome manager keeps only the seed, while the game's also takes the level as its
        // biome source.
        biomeManager = new BiomeManager(hashedSeed);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public int getMinY() { return dimensionType.minY(); }

    public int getHeight() { return dimensionType.height(); }

    /** The highest block y, inclusive. */
    public int getMaxY() { return getMinY() + getHeight() - 1; }

    public int getMinSectionY() { return getMinY() >> 4; }

    public int getSectionsCount() { return getHeight() >> 4; }

    public RegistryAccess registryAccess() { return registries; }

    public BiomeManager getBiomeManager() { return biomeManager; }
}
