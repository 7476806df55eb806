// Stand-in for JourneyMap's CoreProperties: the settings the mod reads.
package journeymap.client.properties;

import journeymap.common.properties.config.BooleanField;
import journeymap.common.properties.config.IntegerField;

public class CoreProperties {
    public final BooleanField mappingEnabled = new BooleanField(true);
    public final BooleanField mapTopography = new BooleanField(true);
    public final BooleanField mapBiome = new BooleanField(false);
    /** Milliseconds between render passes. */
    public final IntegerField renderDelay = new IntegerField(500);
    public final IntegerField renderDistanceSurfaceMax = new IntegerField(12);
}
