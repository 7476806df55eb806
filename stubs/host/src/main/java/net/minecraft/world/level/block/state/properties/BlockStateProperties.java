// Stand-in for Minecraft's BlockStateProperties: the properties of the stand-in's blocks.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Only five of the game's many properties are defined here.
 */
public final class BlockStateProperties {
    public static final Property<Direction.Axis> AXIS = Property.enumeration("axis", Direction.Axis.class);
    public static final Property<Integer> LEVEL = Property.integer("level", 0, 15);
    public static final Property<Integer> DISTANCE = Property.integer("distance", 1, 7);
    public static final Property<Boolean> PERSISTENT = Property.bool("persistent");
    public static final Property<Boolean> SNOWY = Property.bool("snowy");

    private BlockStateProperties() {}
}
