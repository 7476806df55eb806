// Stand-in for JourneyMap's ChunkRenderController: "renders" a chunk by recording its position, map type and surface blocks.
package journeymap.client.cartography;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.chunk.SnapshotChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkRenderController {
    /** Stand-in only: one drawn chunk; surface is the top block of each column (x + z*16), null where there is none. */
    public record Rendered(MapType mapType, int chunkX, int chunkZ, BlockState[] surface) {}

    private final List<Rendered> rendered = new CopyOnWriteArrayList<>();

    /** False when the chunk has nothing to draw for this map type's dimension. */
    public boolean renderChunk(RegionCoord region, MapType mapType, ChunkMD chunk) {
        if (!(chunk instanceof SnapshotChunkMD md) || !md.getDimension().equals(mapType.dimension())) return false;
        rendered.add(new Rendered(mapType, md.snapshot().chunkX(), md.snapshot().chunkZ(), md.snapshot().surface()));
        return true;
    }

    /** Stand-in only: every chunk drawn so far, oldest first. */
    public List<Rendered> rendered() { return rendered; }
}
