package dev.vox.lss.networking.client;

import dev.vox.lss.common.dh.DhReceiptStore;
import net.minecraft.client.Minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Stream;

/** The root of the LSS on-disk cache: the native column caches per server key and the DH receipts. */
public final class ColumnCacheStore {
    private ColumnCacheStore() {}

    public static Path cacheRoot() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("lss").resolve("cache");
    }

    static Path serverDir(String serverKey) {
        return cacheRoot().resolve("servers").resolve(serverKey);
    }

    /** Clears the native caches of these server keys; a failure throws, so the caller does not ingest over stale data. */
    public static void clearForServersStrict(Collection<String> serverKeys) {
        for (String key : serverKeys) delete(serverDir(key));
    }

    public static void clearDhReceipts(String serverIp) {
        delete(DhReceiptStore.serverDir(cacheRoot(), serverIp));
    }

    private static void delete(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException("LSS cache not cleared: " + dir, e);
        }
    }
}
