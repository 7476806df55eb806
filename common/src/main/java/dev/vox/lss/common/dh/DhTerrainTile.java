/*
 * Holds one DH terrain tile, made of fixed header values and an owned payload. The payload has
 * per-column arrays of spans, each span packed into one long, plus per-column generation,
 * world-compression and coverage values and a material list. Every payload accessor calls open()
 * first, so once close() nulls the payload they throw IllegalStateException instead of reading
 * released data. close() also closes each memory-budget lease once, and normalizedSha256 digests
 * the payload into a hex string.
 */
package dev.vox.lss.common.dh;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/** Exclusively owns one bounded DH terrain payload until close. */
public final class DhTerrainTile implements AutoCloseable {
    public enum Coverage { UNKNOWN, PARTIAL, COMPLETE }
    public record WorldShape(int minY, int height, boolean sky) {
        public WorldShape {
            // Heights must be 1..4096, and minY plus height may not exceed Integer.MAX_VALUE. The
            // sum is taken as a long so it cannot wrap: minY = Integer.MAX_VALUE - 10 with height
            // 16 is refused rather than overflowing to a negative top.
            if (height < 1 || height > 4096 || (long) minY + height > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid DH world height");
            }
        }
    }
    /**
     * Unpacked view of one column word, built by span(). skyLight and blockLight are the low and
     * high nibbles of the word's top byte.
     */
    public record Span(int material, int bottom, int height, int skyLight, int blockLight) {}

    private final DhPosition position; private final WorldShape world; private final int format, compression,
        dataHash; private final boolean parent, children, regenerate; private final long modified, created;
    /**
     * These payload fields are non-final so close() can null them, and columns == null is the
     * released marker that open() checks.
     */
    private long[][] columns; private List<DhMaterial> materials; private byte[] generation, worldCompression;
    private Coverage[] coverage; private final List<DhMemoryBudget.Lease> leases;

    /**
     * The arrays and the leases list are stored as given, so ownership passes to the tile; only
     * materials is copied. The leases list must support clear(), which close() calls.
     */
    DhTerrainTile(DhPosition position, WorldShape world, int format, int compression, int dataHash, boolean parent,
                  boolean children, boolean regenerate, long modified, long created, long[][] columns,
                  List<DhMaterial> materials, byte[] generation, byte[] worldCompression,
                  Coverage[] coverage, List<DhMemoryBudget.Lease> leases) {
        this.position = position; this.world = world; this.format = format; this.compression = compression;
        this.dataHash = dataHash; this.parent = parent; this.children = children; this.regenerate = regenerate;
        this.modified = modified; this.created = created; this.columns = columns; this.materials = List.copyOf(materials);
        this.generation = generation; this.worldCompression = worldCompression; this.coverage = coverage;
        this.leases = leases;
    }

    public DhPosition position() { return position; }
    public WorldShape world() { return world; }
    public int format() { return format; }
    public int compression() { return compression; }
    public int upstreamDataHash() { return dataHash; }
    public boolean applyToParent() { return parent; }
    public boolean applyToChildren() { return children; }
    public boolean regenerate() { return regenerate; }
    public long modifiedTimestamp() { return modified; }
    public long createdTimestamp() { return created; }
    public List<DhMaterial> materials() { open(); return materials; }
    public int spanCount(int column) { open(); return columns[column].length; }
    public Span span(int column, int index) {
        open(); long word = columns[column][index];
        // Example: a word from word(5, 16, 64, 0x0F) decodes to material 5, bottom 64, height 16,
        // skyLight 15 and blockLight 0.
        return new Span(id(word), bottom(word), height(word), (int) ((word >>> 56) & 0xF), (int) ((word >>> 60) & 0xF));
    }
    public Coverage coverage(int column) { open(); return coverage[column]; }
    /**
     * The generation and world-compression bytes are read as unsigned values, 0..255.
     */
    public int generation(int column) { open(); return generation[column] & 0xFF; }
    public int worldCompression(int column) { open(); return worldCompression[column] & 0xFF; }

    /**
     * The column arrays go to the bake with 15 when the world has a sky and 0 otherwise.
     */
    public void bakeSkyLight(int[] opacity) { open(); DhSkyLightBake.bake(columns, opacity, world.sky() ? 15 : 0); }

    /**
     * These helpers share one layout: id in bits 0-30, height in bits 32-43, bottom in bits 44-55
     * and the light byte in bits 56-63. The 12-bit masks cap height and bottom at 0..4095.
     */
    static int id(long value) { return (int) (value & 0x7FFF_FFFFL); }
    static int height(long value) { return (int) ((value >>> 32) & 0xFFF); }
    static int bottom(long value) { return (int) ((value >>> 44) & 0xFFF); }
    static long word(int id, int height, int bottom, int light) {
        return id | ((long) height << 32) | ((long) bottom << 44) | ((long) light << 56);
    }

    /**
     * The digest input is a leading 1, then position, world shape and serialized materials. For
     * columns 0..4095 it adds both per-column bytes, the span count and each span word in order.
     * Format, compression, upstream hash, flags, timestamps and coverage are not included, so
     * tiles differing only in those give the same hash.
     */
    public String normalizedSha256() {
        open();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DataOutputStream out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
                out.writeInt(1); out.writeLong(position.packed()); out.writeInt(world.minY());
                out.writeInt(world.height()); out.writeBoolean(world.sky()); out.writeInt(materials.size());
                for (DhMaterial material : materials) out.writeUTF(material.serialized());
                for (int col = 0; col < 4096; col++) {
                    out.writeByte(generation[col]); out.writeByte(worldCompression[col]); out.writeInt(columns[col].length);
                    for (long point : columns[col]) out.writeLong(point);
                }
            }
            // The digest is read after try-with-resources has closed the stream, so every written
            // byte has reached it.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException | IOException e) { throw new IllegalStateException(e); }
    }

    private void open() {
        if (columns == null) throw new IllegalStateException("DH terrain ownership released");
    }

    @Override public void close() {
        // A repeated close() returns here, so each lease is closed only once.
        if (columns == null) return;
        columns = null; materials = null; generation = null; worldCompression = null; coverage = null;
        leases.forEach(DhMemoryBudget.Lease::close); leases.clear();
    }
}
