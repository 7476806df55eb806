/*
 * Fills two stores that share one cache root past a 1 MiB cap. It then checks that eviction drops
 * the oldest segments across both stores, so the earlier store empties while the later one keeps
 * its newest positions.
 */
package dev.vox.lss.compat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The column store's cap, 1 MiB here, counted over every store under the cache root. */
class XaeroColumnStoreTest {
    @TempDir Path root;

    @Test
    void capturesPastTheCapEvictTheOldestSegmentsAcrossStores() throws Exception {
        var store = new XaeroColumnStore(root::resolve, () -> root, null, 1L << 20);
        byte[] raw = new byte[100_000];
        for (int i = 0; i < 3; i++) store.capture("other", "overworld", 7L, i, raw);
        // These thirty 100,000-byte captures alone come to nearly three times the 1,048,576-byte
        // cap, on top of the three earlier ones in "other".
        for (int i = 0; i < 30; i++) store.capture("server", "overworld", 7L, i, raw);
        store.flush();
        long[] kept = store.positionsNear("server", "overworld", 7L, 0, 0, 64).get();
        assertTrue(kept.length > 0 && kept.length < 30, "kept " + kept.length);
        // Position 29, captured last, must survive, and position 0, the first, must not.
        assertTrue(Arrays.stream(kept).anyMatch(pos -> pos == 29) && Arrays.stream(kept).noneMatch(pos -> pos == 0));
        assertEquals(0, store.positionsNear("other", "overworld", 7L, 0, 0, 64).get().length);
        long bytes;
        try (var files = Files.walk(root)) { bytes = files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum(); }
        assertTrue(bytes <= 1L << 20, bytes + " bytes on disk");
    }
}
