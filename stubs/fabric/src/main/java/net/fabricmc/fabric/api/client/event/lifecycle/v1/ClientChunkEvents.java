// Stand-in for Fabric API's ClientChunkEvents.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Fabric API also has CHUNK_UNLOAD, which this stub lacks.
 */
public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(all -> (level, chunk) -> all.forEach(l -> l.onChunkLoad(level, chunk)));

    private ClientChunkEvents() {}

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }
}
