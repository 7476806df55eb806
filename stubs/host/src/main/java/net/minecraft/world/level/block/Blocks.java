// Stand-in for Minecraft's Blocks: a handful of real blocks, registered by name; air comes first, so state id 0 is air.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class Blocks {
    private static final Block.Light EMPTY = new Block.Light(true, 0, false, true, false);
    private static final Block.Light SOLID = new Block.Light(false, 15, true, false, false);
    private static final Block.Light CLEAR = new Block.Light(false, 0, false, true, false);
    private static final Block.Light FOLIAGE = new Block.Light(false, 1, false, false, false);
    private static final Block.Light LIQUID = new Block.Light(false, 1, false, false, true);

    /**
     * State ids follow this short list, so apart from air's id 0 they do not match the game's
     * numbering.
     */
    public static final Block AIR = register("air", new Block(EMPTY));
    public static final Block CAVE_AIR = register("cave_air", new Block(EMPTY));
    public static final Block VOID_AIR = register("void_air", new Block(EMPTY));
    public static final Block STONE = register("stone", new Block(SOLID));
    public static final Block DIRT = register("dirt", new Block(SOLID));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(SOLID, BlockStateProperties.SNOWY));
    public static final Block WATER = register("water", new Block(LIQUID, BlockStateProperties.LEVEL));
    public static final Block OAK_LOG = register("oak_log", new Block(SOLID, BlockStateProperties.AXIS));
    public static final Block GLASS = register("glass", new Block(CLEAR));
    /**
     * Oak leaves get no waterlogged property here, unlike the game's, so they have half as many
     * states.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(FOLIAGE, BlockStateProperties.DISTANCE, BlockStateProperties.PERSISTENT));

    private Blocks() {}

    private static Block register(String name, Block block) {
        BuiltInRegistries.BLOCK.register(ResourceKey.create(Registries.BLOCK, Identifier.parse(name)), block);
        return block;
    }
}
