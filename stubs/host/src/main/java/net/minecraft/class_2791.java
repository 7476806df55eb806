// Stand-in for Minecraft's ChunkAccess under its Fabric intermediary name: a chunk's position and whether it has unsaved changes.
package net.minecraft;

public abstract class class_2791 {
    private final class_1923 pos;
    /** Set by a change, cleared by the ChunkMap's save. */
    boolean unsaved;

    protected class_2791(class_1923 pos) { this.pos = pos; }

    public class_1923 method_12004() { return pos; }
}
