// Stand-in for Minecraft's Property (boolean, integer and enum kinds in one class): a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.IntStream;

public final class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    private Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    static Property<Boolean> bool(String name) { return new Property<>(name, List.of(true, false)); }

    static Property<Integer> integer(String name, int min, int max) {
        return new Property<>(name, IntStream.rangeClosed(min, max).boxed().toList());
    }

    static <E extends Enum<E>> Property<E> enumeration(String name, Class<E> type) {
        return new Property<>(name, List.of(type.getEnumConstants()));
    }

    public String getName() { return name; }

    public List<T> getPossibleValues() { return values; }

    /** Parses a value as DH and the game write it: true, 7, x. */
    public Optional<T> getValue(String text) {
        return values.stream().filter(v -> v.toString().toLowerCase(Locale.ROOT).equals(text)).findFirst();
    }
}
