// Stand-in for a region of Xaero's World Map: a 32x32-chunk cell that finishes loading a while after it was
// asked for, and keeps the chunk tiles written into it, per cave layer.
package xaero.map.region;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;

public class MapRegion {
    /** Stand-in only: how long a region takes to load from Xaero's files. */
    public static final long LOAD_NANOS = 200_000_000L;

    /** Stand-in only: one chunk's tile, the top block and its height in each of its 256 columns (x + 16 z). */
    public record Tile(int chunkX, int chunkZ, int caveLayer, BlockState[] blocks, int[] heights) {}

    private final long loadedAt = System.nanoTime() + LOAD_NANOS;
    private final Map<List<Integer>, Tile> tiles = new ConcurrentHashMap<>();

    /** 1 while loading, 2 once loaded. */
    public byte getLoadState() { return (byte) (System.nanoTime() - loadedAt >= 0 ? 2 : 1); }

    /** Writes one chunk's tile at a cave layer (Integer.MIN_VALUE: the surface); the region must be loaded. */
    public void putChunk(int chunkX, int chunkZ, int caveLayer, BlockState[] blocks, int[] heights) {
        if (getLoadState() != 2) throw new IllegalStateException("region still loading");
        tiles.put(List.of(chunkX, chunkZ, caveLayer), new Tile(chunkX, chunkZ, caveLayer, blocks, heights));
    }

    /** Stand-in only: the tiles kept at a cave layer. */
    public List<Tile> tiles(int caveLayer) { return tiles.values().stream().filter(t -> t.caveLayer() == caveLayer).toList(); }
}
