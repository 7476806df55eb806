// Stand-in for Minecraft's StateDefinition: a block's properties and every state they combine into.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    /**
     * Properties keep the order they were passed in, whereas the game's state definition sorts
     * them by name, and that order also sets its state order.
     */
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final List<BlockState> states = new ArrayList<>();

    public StateDefinition(Block owner, Block.Light light, Property<?>... properties) {
        List<Map<Property<?>, Comparable<?>>> combinations = List.of(Map.of());
        for (Property<?> property : properties) {
            this.properties.put(property.getName(), property);
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (var combination : combinations) for (Comparable<?> value : property.getPossibleValues()) {
                var values = new HashMap<>(combination);
                values.put(property, value);
                next.add(values);
            }
            combinations = next;
        }
        for (var values : combinations) states.add(new BlockState(owner, light, values));
    }

    /** Null when the block has no property of that name. */
    public Property<?> getProperty(String name) { return properties.get(name); }

    public List<BlockState> getPossibleStates() { return states; }
}
