package dev.vox.lss.common.dh;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persistent record of the DH tiles already ingested for one world, kept in LRU order. Each key
 * gets its own file, grouped by server address so all of a server's receipts can be cleared at once.
 */
public final class DhReceiptStore {
    private static final int MAGIC = 0x4C445243, VERSION = 1;

    public record Key(String serverAddress, String serverKey, String levelKey, String dimension, long seed,
                      DhProfile profile, DhTerrainTile.WorldShape shape) {}

    /** Only detail-6 receipts with a real DH timestamp can be restored. */
    public record Entry(long timestamp, int detail) {
        public boolean current() { return detail == 6 && timestamp > 0; }
    }

    private final Path file;

    public DhReceiptStore(Path root, Key key) {
        // The server and level keys arrive with the DH level init; a zero seed cannot tell worlds apart.
        if (key.serverAddress() == null || key.serverAddress().isBlank() || key.serverKey() == null || key.levelKey() == null || key.seed() == 0)
            throw new IllegalArgumentException("Incomplete DH receipt key");
        file = serverDir(root, key.serverAddress()).resolve(hash(key) + ".bin");
    }

    /** The directory holding every receipt store of one server address. */
    public static Path serverDir(Path root, String serverAddress) {
        // Letters are lowercased, as host names ignore case and some filesystems do too. Anything but
        // ASCII letters, digits and '-' is hex-escaped, so "a.b:1" and "a_b_1" stay apart
        // and no address can name "..", a drive or a reserved character; the prefix keeps clear of
        // reserved device names such as "CON".
        var name = new StringBuilder("s");
        for (byte b : serverAddress.getBytes(StandardCharsets.UTF_8)) {
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-') name.append(Character.toLowerCase((char) b));
            else name.append('_').append(HexFormat.of().toHexDigits(b));
        }
        return root.resolve("dh-receipts").resolve(name.toString());
    }

    private static String hash(Key key) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            for (String part : new String[] {key.serverAddress(), key.serverKey(), key.levelKey(), key.dimension(), key.profile().name()}) {
                // Length prefixes keep ("ab", "c") and ("a", "bc") apart.
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                digest.update(longBytes(bytes.length)); digest.update(bytes);
            }
            digest.update(longBytes(key.seed()));
            digest.update(longBytes((long) key.shape().minY() << 32 | key.shape().height() & 0xFFFFFFFFL));
            digest.update((byte) (key.shape().sky() ? 1 : 0));
            return HexFormat.of().formatHex(digest.digest(), 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] longBytes(long value) { return ByteBuffer.allocate(Long.BYTES).putLong(value).array(); }

    public LinkedHashMap<DhPosition, Entry> load() throws IOException {
        var result = new LinkedHashMap<DhPosition, Entry>();
        try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("Unknown DH receipt format");
            int count = in.readInt();
            if (count < 0) throw new IOException("Corrupt DH receipt count");
            for (int i = 0; i < count; i++) result.put(DhPosition.unpack(in.readLong()), new Entry(in.readLong(), in.readInt()));
        } catch (NoSuchFileException missing) {
            // Nothing saved yet for this world.
        }
        return result;
    }

    /** Rewrites the whole store; a crash mid-write leaves the previous file intact. */
    public void save(Map<DhPosition, Entry> snapshot) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
                out.writeInt(MAGIC); out.writeInt(VERSION); out.writeInt(snapshot.size());
                for (var e : snapshot.entrySet()) {
                    out.writeLong(e.getKey().packed()); out.writeLong(e.getValue().timestamp()); out.writeInt(e.getValue().detail());
                }
            }
            try { Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
