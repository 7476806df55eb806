// Stand-in for Minecraft's ClientChunkCache: the loaded chunks of a client level.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();

    /** The loaded chunk, or null; the client never loads or generates one on request. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunks.get(new ChunkPos(x, z));
    }

    /** Stand-in only: the chunk arrived from the server. */
    public void put(LevelChunk chunk) { chunks.put(chunk.getPos(), chunk); }
}
