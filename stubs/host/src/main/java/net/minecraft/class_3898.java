// Stand-in for Minecraft's ChunkMap under its Fabric intermediary name: the level it serves and the save of one chunk.
package net.minecraft;

public class class_3898 {
    private final class_3218 field_17214;

    public class_3898(class_3218 level) { field_17214 = level; }

    /** Writes the chunk if it has unsaved changes; true when it did. */
    public boolean method_17228(class_2791 chunk) {
        if (!chunk.unsaved) return false;
        chunk.unsaved = false;
        return true;
    }
}
