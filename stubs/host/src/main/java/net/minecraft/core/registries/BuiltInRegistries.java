// Stand-in for Minecraft's BuiltInRegistries: the block registry, filled as Blocks loads.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);

    private BuiltInRegistries() {}
}
