// Stand-in for Xaero's World Map's map session: the world it maps, the dimension and cave layer it shows,
// and its region cells, kept per dimension.
package xaero.map;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import xaero.map.region.MapRegion;

public class WorldMapSession {
    private static volatile WorldMapSession current;

    private final String worldId;
    private final Map<List<Object>, MapRegion> regions = new ConcurrentHashMap<>();
    /** Stand-in only: Xaero's cave settings, how many blocks a cave layer reaches down and whether heightmaps are ignored. */
    public volatile int caveDepth = 64;
    public volatile boolean ignoreHeightmaps;

    private WorldMapSession(String worldId) { this.worldId = worldId; }

    /** Stand-in only: the game joined a world and Xaero maps it; its world id is known from the start. */
    public static WorldMapSession start(String worldId) { return current = new WorldMapSession(worldId); }

    /** Stand-in only: Xaero stops mapping. */
    public static void stop() { current = null; }

    public static WorldMapSession getCurrentSession() { return current; }

    public String getWorldId() { return worldId; }

    /** The map follows the player's dimension. */
    public ResourceKey<Level> getMapDimension() {
        var level = Minecraft.getInstance().level;
        return level == null ? null : level.dimension();
    }

    /** Under a ceiling the map shows the cave layer that starts at the player's feet; elsewhere the surface (Integer.MIN_VALUE). */
    public int getCaveStart() {
        var player = Minecraft.getInstance().player;
        var level = player == null ? null : player.level();
        return level != null && level.dimensionType().hasCeiling() ? (int) Math.floor(player.position().y) : Integer.MIN_VALUE;
    }

    public int getCaveDepth() { return caveDepth; }

    public boolean getIgnoreHeightmaps() { return ignoreHeightmaps; }

    /** The region in this cell of the shown dimension, or null while the cell holds none. */
    public MapRegion getRegion(int regionX, int regionZ) { return regions.get(List.of(getMapDimension(), regionX, regionZ)); }

    /** The region in this cell; a new one starts loading. */
    public MapRegion requestRegion(int regionX, int regionZ) {
        return regions.computeIfAbsent(List.of(getMapDimension(), regionX, regionZ), key -> new MapRegion());
    }

    /** Stand-in only: Xaero drops a region from memory. */
    public void unloadRegion(int regionX, int regionZ) { regions.remove(List.of(getMapDimension(), regionX, regionZ)); }

    /** Stand-in only: every tile the shown dimension holds at a cave layer. */
    public List<MapRegion.Tile> tiles(int caveLayer) {
        return regions.entrySet().stream().filter(e -> e.getKey().getFirst().equals(getMapDimension()))
                .flatMap(e -> e.getValue().tiles(caveLayer).stream()).toList();
    }
}
