// Stand-in for Minecraft's Direction, in the game's 3D data value order.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    public int get3DDataValue() { return ordinal(); }

    /** Opposites are neighbours in data value order: 0/1, 2/3, 4/5. */
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }

    public enum Axis { X, Y, Z }
}
