package dev.vox.lss.networking.server;

import net.minecraft.class_1923;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A chunk is saved after any write, also one that leaves its blocks as they were; only a change of
 * content is worth an LOD resend.
 */
public final class DirtyContentFilter {
    /** Dimension to packed chunk position (x low, z high) to the content hash last seen there. */
    private final Map<String, Map<Long, Integer>> seen = new HashMap<>();

    /** Called on the server thread for each saved level chunk; a position not seen yet counts as changed, as the chunk was written since it loaded. */
    public boolean contentChanged(class_3218 level, class_2818 chunk, String dimension) {
        class_1923 pos = chunk.method_12004();
        long key = (long) pos.field_9180 << 32 | (pos.field_9181 & 0xFFFFFFFFL);
        Integer hash = Arrays.hashCode(chunk.blocks());
        return !hash.equals(seen.computeIfAbsent(dimension, d -> new HashMap<>()).put(key, hash));
    }
}
