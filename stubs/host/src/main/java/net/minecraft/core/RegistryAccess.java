// Stand-in for Minecraft's RegistryAccess: the registries a level or connection knows.
package net.minecraft.core;

import java.util.List;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    class ImmutableRegistryAccess implements RegistryAccess {
        private final List<? extends Registry<?>> registries;

        /**
         * A duplicated key resolves to the first registry here; the game's constructor throws
         * instead.
         */
        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) { this.registries = List.copyOf(registries); }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            for (Registry<?> registry : registries) if (registry.key().equals(key)) return (Registry<E>) registry;
            throw new IllegalStateException("Missing registry: " + key);
        }
    }
}
