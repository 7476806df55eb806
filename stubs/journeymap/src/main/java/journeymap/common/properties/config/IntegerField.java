// Stand-in for JourneyMap's IntegerField: one number setting.
package journeymap.common.properties.config;

public class IntegerField {
    private final int value;

    public IntegerField(int value) { this.value = value; }

    public Integer get() { return value; }
}
