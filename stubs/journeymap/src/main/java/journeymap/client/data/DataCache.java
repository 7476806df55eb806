// Stand-in for JourneyMap's DataCache: the chunk data JourneyMap renders from, keyed by chunk position (x low, z high).
package journeymap.client.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import journeymap.client.model.chunk.ChunkMD;

public class DataCache {
    public static final DataCache INSTANCE = new DataCache();

    public enum ChunkQueryIntent { ALLOW_CACHED }

    private final Map<Long, ChunkMD> chunks = new ConcurrentHashMap<>();

    public void addChunkMD(ChunkMD chunk) { chunks.put(chunk.key(), chunk); }

    public void removeChunkMD(ChunkMD chunk) { chunks.remove(chunk.key(), chunk); }

    public ChunkMD getChunkMD(long key) { return chunks.get(key); }

    public ChunkMD getChunkMD(long key, ChunkQueryIntent intent) { return chunks.get(key); }
}
