/*
 * Checks that DhReceiptStore persists receipts per key under a temporary directory. A key never
 * saved loads empty, and a second save replaces the first while keeping insertion order. A
 * different seed or server never sees another key's receipts, and each server's directory holds
 * one file per saved key.
 */
package dev.vox.lss.common.dh;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DhReceiptStoreTest {
    @TempDir Path root;

    DhReceiptStore store(String server, long seed) {
        return new DhReceiptStore(root, new DhReceiptStore.Key(server, "srv", "lvl", "minecraft:overworld", seed,
                DhProfile.OFFICIAL_16, new DhTerrainTile.WorldShape(-64, 384, true)));
    }

    @Test
    void receiptsSurviveInOrderAndStaySeparatePerKey() throws Exception {
        // b sits at the lowest x coordinate, so extreme positions must also survive storage.
        var a = new DhPosition(6, 5, -3); var b = new DhPosition(6, -(1 << 27), 7);
        var saved = new LinkedHashMap<DhPosition, DhReceiptStore.Entry>();
        saved.put(a, new DhReceiptStore.Entry(300, 6)); saved.put(b, new DhReceiptStore.Entry(100, 6));
        assertTrue(store("mc.example:25565", 42).load().isEmpty());
        store("mc.example:25565", 42).save(saved);
        // Removing a and adding it again moves it to the end of the insertion order with a new
        // stamp, and the reload must reproduce that order.
        saved.remove(a); saved.put(a, new DhReceiptStore.Entry(400, 6));
        store("mc.example:25565", 42).save(saved);
        var loaded = store("mc.example:25565", 42).load();
        assertEquals(List.copyOf(saved.entrySet()), List.copyOf(loaded.entrySet()));
        assertTrue(loaded.get(a).current());
        // Changing only the seed or only the server gives an empty store.
        assertTrue(store("mc.example:25565", 43).load().isEmpty());
        assertTrue(store("other.example", 42).load().isEmpty());
        store("mc.example:25565", 43).save(Map.of(a, new DhReceiptStore.Entry(1, 6)));
        store("other.example", 42).save(Map.of(a, new DhReceiptStore.Entry(1, 6)));
        // clearDhReceipts deletes serverDir: it must hold every world of that server and nothing else.
        try (var files = Files.list(DhReceiptStore.serverDir(root, "mc.example:25565"))) { assertEquals(2, files.count()); }
        try (var files = Files.list(DhReceiptStore.serverDir(root, "other.example"))) { assertEquals(1, files.count()); }
        // A seed of 0 is refused when the key is built.
        assertThrows(IllegalArgumentException.class, () -> store("mc.example:25565", 0));
    }
}
