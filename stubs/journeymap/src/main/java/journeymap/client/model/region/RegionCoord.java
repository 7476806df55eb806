// Stand-in for JourneyMap's RegionCoord: a 32x32-chunk map region of one map type in a world directory.
package journeymap.client.model.region;

import java.io.File;

import journeymap.client.model.map.MapType;

public record RegionCoord(File worldDir, MapType mapType, int regionX, int regionZ) {
    public static RegionCoord fromChunkPos(File worldDir, MapType mapType, int chunkX, int chunkZ) {
        return new RegionCoord(worldDir, mapType, chunkX >> 5, chunkZ >> 5);
    }
}
