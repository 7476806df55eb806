// Stand-in for Minecraft's ClientLevel: the client's world with its chunk cache.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * A client world whose constructor needs no connection, unlike the game's ClientLevel; its chunk
 * cache starts empty.
 */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registries, long hashedSeed) {
        super(dimension, type, registries, hashedSeed);
    }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    public LevelLightEngine getLightEngine() { return lightEngine; }
}
