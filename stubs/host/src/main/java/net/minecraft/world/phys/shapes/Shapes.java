// Stand-in for Minecraft's Shapes, over the full block and the empty shape only.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(false);
    private static final VoxelShape EMPTY = new VoxelShape(true);

    private Shapes() {}

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape empty() { return EMPTY; }

    /** Two faces close the shared face when together they cover it; any non-empty face here is whole. */
    public static boolean faceShapeOccludes(VoxelShape a, VoxelShape b) { return !a.isEmpty() || !b.isEmpty(); }
}
