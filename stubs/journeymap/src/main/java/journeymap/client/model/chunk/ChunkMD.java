// Stand-in for JourneyMap's ChunkMD: the data of one chunk as JourneyMap renders it.
package journeymap.client.model.chunk;

import journeymap.client.model.block.BlockDataArrays;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ChunkMD {
    private final ResourceKey<Level> dimension;
    private final int chunkX, chunkZ;
    private final BlockDataArrays blockData = new BlockDataArrays();

    protected ChunkMD(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        this.dimension = dimension;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** The stand-in makes chunk data only from snapshots, never from a loaded chunk. */
    public boolean hasLevelChunk() { return false; }

    public BlockDataArrays getBlockData() { return blockData; }

    public ResourceKey<Level> getDimension() { return dimension; }

    /** The stand-in holds no loaded chunk, so there is nothing to let go of. */
    public void stopChunkRetention() {}

    /** Stand-in only: the data cache key, chunk x in the low half and z in the high half. */
    public long key() { return chunkX & 0xFFFFFFFFL | (chunkZ & 0xFFFFFFFFL) << 32; }
}
