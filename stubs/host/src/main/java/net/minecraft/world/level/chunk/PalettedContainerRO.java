// Stand-in for Minecraft's PalettedContainerRO: the read side of a section's block state or biome grid.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    boolean maybeHas(Predicate<T> predicate);
}
