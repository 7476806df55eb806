// Stand-in for Minecraft's Registry: named values of one kind, with numeric ids.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    Optional<Holder.Reference<T>> get(Identifier id);

    IdMap<Holder<T>> asHolderIdMap();
}
