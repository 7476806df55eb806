package dev.vox.lss.networking.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Columns whose content changed, per dimension, until the service takes them to resend their LODs. */
public final class DirtyTracker {
    public record Column(int x, int z) {}

    private final Map<String, Set<Column>> dirty = new HashMap<>();

    // Synchronized: chunk saves mark on the server thread, the service may drain from another.
    public synchronized void markDirty(String dimension, int x, int z) {
        dirty.computeIfAbsent(dimension, d -> new HashSet<>()).add(new Column(x, z));
    }

    /** The columns marked in the dimension since the last drain. */
    public synchronized Set<Column> drain(String dimension) {
        Set<Column> marked = dirty.remove(dimension);
        return marked == null ? Set.of() : marked;
    }
}
