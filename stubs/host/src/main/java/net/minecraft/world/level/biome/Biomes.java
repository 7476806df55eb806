// Stand-in for Minecraft's Biomes: a handful of biome keys, and the registry a server would send.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    public static final ResourceKey<Biome> THE_VOID = key("the_void");
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> OCEAN = key("ocean");

    private Biomes() {}

    /** Stand-in only: a new biome registry holding the keys above, numbered in that order. */
    public static Registry<Biome> registry() {
        var registry = new MappedRegistry<Biome>(Registries.BIOME);
        for (var key : List.of(THE_VOID, PLAINS, DESERT, FOREST, OCEAN)) registry.register(key, new Biome());
        return registry;
    }

    private static ResourceKey<Biome> key(String name) { return ResourceKey.create(Registries.BIOME, Identifier.parse(name)); }
}
