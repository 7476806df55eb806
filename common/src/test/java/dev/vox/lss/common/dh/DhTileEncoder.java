package dev.vox.lss.common.dh;

import com.github.luben.zstd.Zstd;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Writes terrain tile payloads in the layout DhTerrainDecoder reads, as a DH server would send them. */
public final class DhTileEncoder {
    /** light holds sky light in its low nibble and block light in its high nibble. */
    public record Span(int material, int bottom, int height, int light) {}

    // Format-2 rectangles {x0, x1, z0, z1}: interior, then the four edge strips, in blob order.
    private static final int[][] BOUNDS = {{1, 63, 1, 63}, {0, 64, 0, 1}, {0, 64, 63, 64}, {63, 64, 0, 64}, {0, 1, 0, 64}};
    private final DhProfile profile; private final DhPosition position; private final List<String> materials;
    private final List<List<Span>> columns = new ArrayList<>(Collections.nCopies(4096, List.of()));
    private final byte[] generation = new byte[4096];
    private long modified;

    public DhTileEncoder(DhProfile profile, DhPosition position, List<String> materials) {
        this.profile = profile; this.position = position; this.materials = List.copyOf(materials);
    }

    /** Spans are written in the order given; a column left unset has none. */
    public DhTileEncoder column(int x, int z, int generation, List<Span> spans) {
        columns.set(x * 64 + z, List.copyOf(spans)); this.generation[x * 64 + z] = (byte) generation; return this;
    }

    public DhTileEncoder modified(long timestamp) { modified = timestamp; return this; }

    /** format 1 (raw columns) or 2 (planar varint); mode 0 (raw), 3 (XZ) or 4 (Zstd). */
    public byte[] encode(int format, int mode) {
        try {
            byte[][] blobs = new byte[8][];
            for (int b = 0; b < 5; b++) blobs[b] = format == 2 ? planar(BOUNDS[b]) : b == 0 ? raw() : new byte[0];
            blobs[5] = generation; blobs[6] = new byte[4096];
            var mappings = new ByteArrayOutputStream(); var text = new DataOutputStream(mappings);
            text.writeInt(materials.size());
            // Support profiles prefix UTF-16 units before plain UTF-8; the others use modified UTF-8.
            for (String m : materials) if (!profile.support()) text.writeUTF(m);
                else { text.writeShort(m.length()); text.write(m.getBytes(StandardCharsets.UTF_8)); }
            blobs[7] = mappings.toByteArray();
            var bytes = new ByteArrayOutputStream(); var out = new DataOutputStream(bytes);
            out.writeLong(position.packed()); out.writeInt(0);
            // Empty format-1 edge blobs stay empty under compression too.
            for (byte[] blob : blobs) { byte[] packed = blob.length == 0 ? blob : compress(blob, mode); out.writeInt(packed.length); out.write(packed); }
            out.writeByte(format); out.writeByte(mode); out.writeBoolean(false); out.writeBoolean(false);
            if (profile.regenerationFlag()) out.writeBoolean(false);
            // Support profiles write the created timestamp (0 here) first.
            out.writeLong(profile.support() ? 0 : modified); out.writeLong(profile.support() ? modified : 0);
            return bytes.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private byte[] raw() throws IOException {
        var bytes = new ByteArrayOutputStream(); var out = new DataOutputStream(bytes);
        for (List<Span> column : columns) {
            out.writeShort(column.size());
            for (Span s : column) out.writeLong(DhTerrainTile.word(s.material(), s.height(), s.bottom(), s.light()));
        }
        return bytes.toByteArray();
    }

    private byte[] planar(int[] r) {
        var out = new ByteArrayOutputStream(); var spans = new ArrayList<Span>();
        for (int x = r[0]; x < r[1]; x++) for (int z = r[2]; z < r[3]; z++) {
            varint(out, columns.get(x * 64 + z).size()); spans.addAll(columns.get(x * 64 + z));
        }
        // Each bottom is predicted as the previous bottom minus this height; only misses carry a correction.
        int[] errors = new int[spans.size()]; int predicted = 0;
        for (int i = 0; i < errors.length; i++) {
            Span s = spans.get(i); errors[i] = s.bottom() - (predicted - s.height()); predicted = s.bottom();
        }
        for (int i = 0; i < errors.length; i++)
            varint(out, spans.get(i).material() << 2 | (spans.get(i).light() != 0 ? 2 : 0) | (errors[i] != 0 ? 1 : 0));
        for (Span s : spans) varint(out, s.height());
        for (int e : errors) if (e != 0) varint(out, e << 1 ^ e >> 31);
        for (Span s : spans) if (s.light() != 0) out.write(s.light());
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        for (; (value & ~0x7F) != 0; value >>>= 7) out.write(value & 0x7F | 0x80);
        out.write(value);
    }

    private static byte[] compress(byte[] data, int mode) throws IOException {
        if (mode == 0) return data;
        // Zstd's one-shot API records the content size, which the decoder requires.
        if (mode == 4) return Zstd.compress(data);
        var out = new ByteArrayOutputStream();
        // Preset 0 keeps a 256 KiB dictionary: cheap to write, and still over a small decoder memory limit.
        try (var xz = new XZOutputStream(out, new LZMA2Options(0))) { xz.write(data); }
        return out.toByteArray();
    }
}
