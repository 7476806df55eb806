// Stand-in for JourneyMap's BlockDataArrays: per-chunk render scratch data; the stand-in renders from the snapshot and keeps none.
package journeymap.client.model.block;

public class BlockDataArrays {
    public void clearAll() {}
}
