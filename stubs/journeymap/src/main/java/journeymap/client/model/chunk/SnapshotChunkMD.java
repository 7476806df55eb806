// Stand-in for JourneyMap's SnapshotChunkMD: chunk data made from a chunk snapshot instead of a loaded chunk.
package journeymap.client.model.chunk;

import journeymap.common.chunk.JMChunkSnapshot;
import net.minecraft.client.multiplayer.ClientLevel;

public class SnapshotChunkMD extends ChunkMD {
    private final JMChunkSnapshot snapshot;

    /** The stand-in keeps the snapshot whatever the flag says. */
    public SnapshotChunkMD(ClientLevel level, JMChunkSnapshot snapshot, boolean retain) {
        super(level.dimension(), snapshot.chunkX(), snapshot.chunkZ());
        this.snapshot = snapshot;
    }

    /** Stand-in only. */
    public JMChunkSnapshot snapshot() { return snapshot; }
}
