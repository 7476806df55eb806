// Stand-in for JourneyMap's BooleanField: one on/off setting.
package journeymap.common.properties.config;

public class BooleanField {
    private final boolean value;

    public BooleanField(boolean value) { this.value = value; }

    public Boolean get() { return value; }
}
