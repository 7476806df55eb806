// Stand-in for JourneyMap's MapType: a kind of map (day, topography, biome) of one dimension.
package journeymap.client.model.map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record MapType(String name, ResourceKey<Level> dimension) {
    public static MapType day(ResourceKey<Level> dimension) { return new MapType("day", dimension); }

    public static MapType topo(ResourceKey<Level> dimension) { return new MapType("topo", dimension); }

    public static MapType biome(ResourceKey<Level> dimension) { return new MapType("biome", dimension); }

    /** The stand-in servers restrict no map type. */
    public boolean isAllowed() { return true; }
}
