// Stand-in for Minecraft's BiomeManager: only the hashed world seed the server sends every client.
package net.minecraft.world.level.biome;

public class BiomeManager {
    private final long zoomSeed;

    public BiomeManager(long zoomSeed) { this.zoomSeed = zoomSeed; }

    public long getZoomSeed() { return zoomSeed; }
}
