// Stand-in for Minecraft's Block: a block type with its states, numbered in the global block state registry.
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    /** Filled as blocks are made; touch {@link Blocks} before reading it. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final StateDefinition stateDefinition;

    public Block(Light light, Property<?>... properties) {
        stateDefinition = new StateDefinition(this, light, properties);
        stateDefinition.getPossibleStates().forEach(BLOCK_STATE_REGISTRY::add);
    }

    /** The first combination of the property values. */
    public BlockState defaultBlockState() { return stateDefinition.getPossibleStates().getFirst(); }

    public StateDefinition getStateDefinition() { return stateDefinition; }

    /** Stand-in only: how light passes the block, the same for all its states. */
    public record Light(boolean air, int dampening, boolean canOcclude, boolean propagatesSkylightDown, boolean fluid) {}
}
