// Stand-in for Minecraft's IdMap: values numbered from 0.
package net.minecraft.core;

public interface IdMap<T> {
    /** Null for an id that maps to nothing. */
    T byId(int id);

    /** -1 for a value that has no id. */
    int getId(T value);
}
