// Stand-in for JourneyMap's RegionImageCache: the region images; the stand-in draws none, so there is nothing to update.
package journeymap.client.model.region;

public class RegionImageCache {
    public static final RegionImageCache INSTANCE = new RegionImageCache();

    public void updateTextures(boolean forceFlush, boolean async) {}
}
