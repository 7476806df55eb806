// Stand-in for Minecraft's BlockState: one state of a block, with the light properties the game derives from it.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block owner;
    private final Block.Light light;
    private final Map<Property<?>, Comparable<?>> values;
    private final FluidState fluid;

    BlockState(Block owner, Block.Light light, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.light = light;
        this.values = values;
        this.fluid = new FluidState(!light.fluid());
    }

    /** The sibling state with one property changed; throws for a property or value the block lacks. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        var wanted = new HashMap<>(values);
        wanted.put(property, value);
        for (BlockState state : owner.getStateDefinition().getPossibleStates()) if (state.values.equals(wanted)) return state;
        throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value);
    }

    public boolean isAir() { return light.air(); }

    /** Air and fluids have no block model (the game draws fluids separately). */
    public RenderShape getRenderShape() { return light.air() || light.fluid() ? RenderShape.INVISIBLE : RenderShape.MODEL; }

    public FluidState getFluidState() { return fluid; }

    public int getLightDampening() { return light.dampening(); }

    /** Same value as getLightDampening, under the name ClientSkyLightEstimator calls. */
    public int getLightBlock() { return light.dampening(); }

    public boolean canOcclude() { return light.canOcclude(); }

    public boolean propagatesSkylightDown() { return light.propagatesSkylightDown(); }

    /** The stand-in's blocks are whole cubes or see-through, so none occludes by a partial shape. */
    public boolean useShapeForLightOcclusion() { return false; }

    public VoxelShape getFaceOcclusionShape(Direction face) { return light.canOcclude() ? Shapes.block() : Shapes.empty(); }
}
