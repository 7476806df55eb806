// Stand-in for Minecraft's MappedRegistry: a registry filled by register calls, ids in that order.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byName = new HashMap<>();
    private final IdMapper<Holder<T>> holders = new IdMapper<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * A repeated key replaces the name entry and takes a second id here; the game's registry
     * throws instead.
     */
    public Holder.Reference<T> register(ResourceKey<T> key, T value) {
        var holder = new Holder.Reference<>(key, value);
        byName.put(key.identifier(), holder);
        holders.add(holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byName.get(id)); }

    @Override
    public IdMap<Holder<T>> asHolderIdMap() { return holders; }
}
