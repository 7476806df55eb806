/*
 * Decodes one serialized terrain tile. The header holds a packed position, a hash, eight
 * length-prefixed blobs, format and compression bytes, flags and two timestamps. Each blob is
 * opened through Reads and Stream as raw, XZ or Zstd data, and all of them charge one decoded-byte
 * counter. The blobs supply the material mappings, per-column generation and compression bytes,
 * and span columns in format 1 or format 2, which are then stripped of a ceiling span and
 * validated. Every memory reservation is collected in one lease list, which is handed to the tile
 * on success or closed on any failure.
 */
package dev.vox.lss.common.dh;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdException;

import org.tukaani.xz.MemoryLimitException;
import org.tukaani.xz.XZInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class DhTerrainDecoder {
    private final DhLimits limits;

    public DhTerrainDecoder(DhLimits limits) {
        this.limits = Objects.requireNonNull(limits);
    }

    public DhTerrainTile decode(byte[] dto, DhProfile profile, DhPosition expected,
            DhTerrainTile.WorldShape world, DhMemoryBudget budget) throws DhCodecException {
        // Checked before anything is reserved, so oversized input is rejected without touching the
        // budget.
        if (dto.length > limits.tileBytes() || world.height() > limits.worldHeight())
            throw DhInput.malformed("DH tile or world height exceeds limit");
        List<DhMemoryBudget.Lease> leases = new ArrayList<>();
        try {
            // Reserves the input size plus 524288 bytes of headroom. Because each lease is added
            // to leases, every failure path below can release them all.
            hold(leases, budget, dto.length + 524288L);
            DhInput in = new DhInput(dto);
            DhPosition pos = DhPosition.unpack(in.i64());
            if (!pos.equals(expected)) throw DhInput.malformed("Unexpected returned DH position");
            if (pos.detail() != 6) throw unsupported("Only network-detail-6 terrain is supported");

            int hash = in.i32();
            Slice[] blobs = new Slice[8]; int compressed = 0;
            for (int i = 0; i < blobs.length; i++) {
                int size = in.i32();
                if (size < 0) throw DhInput.malformed("Negative DH blob length");
                // Comparing against the remaining allowance instead of summing avoids int
                // overflow, and it caps the eight blob lengths together at tileBytes.
                if (size > limits.tileBytes() - compressed) throw DhInput.malformed("DH blob exceeds tile budget");
                // Each slice refers into dto by offset and size, so no blob bytes are copied here.
                in.require(size); blobs[i] = new Slice(dto, in.offset, size);
                in.offset += size; compressed += size;
            }
            int format = in.u8(), mode = in.u8();
            if (format != 1 && format != 2) throw unsupported("Unknown DH terrain format");
            if (mode != 0 && mode != 3 && mode != 4) throw unsupported("DH compression mode is unsupported");
            boolean parent = in.bool(), children = in.bool();
            // The regeneration byte exists only for profiles with that flag; for other profiles no
            // byte is read and regenerate is false.
            boolean regenerate = profile.regenerationFlag() && in.bool();
            long firstTimestamp = in.i64(), secondTimestamp = in.i64();
            // Support profiles store the two timestamps in the opposite order.
            long modified = profile.support() ? secondTimestamp : firstTimestamp;
            long created = profile.support() ? firstTimestamp : secondTimestamp;
            in.exhausted();

            // A single Reads per tile, so every blob stream charges the same decoded-byte total.
            Reads reads = new Reads(mode, profile.support(), budget);
            // Blob 7 holds the material mappings, blobs 5 and 6 the per-column generation and
            // compression bytes, and blobs 0 to 4 the span columns.
            List<DhMaterial> materials = mappings(blobs[7], reads, profile, budget, leases);
            byte[] generation = metadata(blobs[5], reads), compression = metadata(blobs[6], reads);
            long[][] columns = new long[4096][];
            Counter spans = new Counter();
            if (format == 1) {
                // Format 1 keeps every column in blob 0, each as an unsigned-short span count
                // followed by that many raw 64-bit span words.
                for (int i = 1; i <= 4; i++) if (blobs[i].size != 0)
                    throw unsupported("Format 1 adjacent terrain is unsupported");
                try (Stream stream = reads.open(blobs[0])) {
                    for (int c = 0; c < columns.length; c++) {
                        int count = stream.data.readUnsignedShort();
                        // Limits and the reservation are applied before the array is created, so a
                        // huge count fails before any allocation.
                        allocate(count, world, spans, budget, leases);
                        columns[c] = new long[count];
                        for (int i = 0; i < count; i++) columns[c][i] = stream.data.readLong();
                    }
                    stream.finish();
                }
            } else {
                // Interior block followed by the four edge strips; corners appear in two strips.
                int[][] bounds = {{1, 63, 1, 63}, {0, 64, 0, 1}, {0, 64, 63, 64}, {63, 64, 0, 64}, {0, 1, 0, 64}};
                for (int b = 0; b < bounds.length; b++) {
                    if (blobs[b].size == 0) throw DhInput.malformed("Missing format-2 interior or edge blob");
                    int[] indices = rectangle(bounds[b]);
                    try (Stream stream = reads.open(blobs[b])) {
                        long[][] local = new long[indices.length][];
                        for (int c = 0; c < local.length; c++) {
                            // Each format-2 blob is laid out field by field across all its
                            // columns: span counts, then one varint per span for id and flags,
                            // then heights, then bottom corrections, then optional light bytes.
                            int count = varint(stream.data);
                            if (count < 0) throw DhInput.malformed("Invalid column span count");
                            allocate(count, world, spans, budget, leases);
                            local[c] = new long[count];
                        }
                        for (long[] col : local) for (int i = 0; i < col.length; i++)
                            col[i] = varint(stream.data) & 0xFFFF_FFFFL;
                        for (long[] col : local) for (int i = 0; i < col.length; i++) {
                            int height = varint(stream.data);
                            if (height < 1 || height > 0xFFF)
                                throw DhInput.malformed("Invalid format-2 height");
                            // Height is parked in bits 32 to 43 until the word is rebuilt.
                            col[i] |= (long) height << 32;
                        }
                        // Bottoms are predicted from the previous span, with an optional zigzag correction.
                        int predicted = 0;
                        for (long[] col : local) for (int i = 0; i < col.length; i++) {
                            long point = col[i]; int error = 0;
                            if ((point & 1L) != 0) {
                                int zigzag = varint(stream.data);
                                // Zigzag decoding maps 0, 1, 2, 3 to 0, -1, 1, -2.
                                error = (zigzag >>> 1) ^ -(zigzag & 1);
                            }
                            // With predicted 100, height 20 and no flag, the bottom is 80,
                            // directly under the previous span; a zigzag value of 3 (error -2)
                            // gives 78. Because predicted starts at 0 and height is at least 1,
                            // the first span of a blob always needs a correction to stay
                            // non-negative. Prediction carries across column boundaries.
                            long bottom = (long) predicted - DhTerrainTile.height(point) + error;
                            if (bottom < 0 || bottom > 0xFFF)
                                throw DhInput.malformed("Invalid format-2 bottom");
                            // Bottom is parked in bits 44 to 55 for the light pass.
                            predicted = (int) bottom; col[i] |= bottom << 44;
                        }
                        for (long[] col : local) for (int i = 0; i < col.length; i++) {
                            long point = col[i];
                            // Light bytes appear only for spans whose bit 1 was set, in the same
                            // span order.
                            int light = (point & 2L) == 0 ? 0 : stream.data.readUnsignedByte();
                            col[i] = DhTerrainTile.word(
                                    (int) (point & 0xFFFF_FFFFL) >>> 2,
                                    DhTerrainTile.height(point),
                                    DhTerrainTile.bottom(point), light);
                        }
                        stream.finish();
                        for (int c = 0; c < local.length; c++) {
                            int index = indices[c];
                            // Each corner column is decoded by two strips, and both copies must be
                            // identical.
                            if (columns[index] != null && !Arrays.equals(columns[index], local[c]))
                                throw DhInput.malformed("Inconsistent repeated format-2 corner");
                            columns[index] = local[c];
                        }
                    }
                }
            }
            DhTerrainTile.Coverage[] coverage = new DhTerrainTile.Coverage[4096];
            for (int c = 0; c < columns.length; c++) {
                // Removing the sentinel comes first because validate would reject a one-block span
                // starting at the world height as outside the world.
                columns[c] = withoutCeilingSentinel(columns[c], materials, world, profile,
                        budget, leases);
                coverage[c] = validate(columns[c], materials, world, profile, generation[c] & 0xFF);
            }
            return new DhTerrainTile(pos, world, format, mode, hash, parent, children, regenerate,
                    modified, created, columns, materials, generation, compression, coverage, leases);
        } catch (DhCodecException failure) {
            leases.forEach(DhMemoryBudget.Lease::close); throw failure;
        } catch (MemoryLimitException failure) {
            leases.forEach(DhMemoryBudget.Lease::close);
            throw new DhCodecException(DhCodecException.Kind.RESOURCE_LIMIT,
                    "XZ dictionary exceeds memory limit", failure);
        } catch (IOException | IllegalArgumentException failure) {
            leases.forEach(DhMemoryBudget.Lease::close);
            throw new DhCodecException(DhCodecException.Kind.MALFORMED, "Invalid DH terrain data", failure);
        } catch (RuntimeException | Error failure) {
            leases.forEach(DhMemoryBudget.Lease::close); throw failure;
        }
    }

    private static int[] rectangle(int[] range) {
        // Indices run x outer and z inner, matching the stream order. For example, {0, 64, 0, 1}
        // yields the 64 indices 0, 64, 128 and so on up to 4032.
        int[] result = new int[(range[1] - range[0]) * (range[3] - range[2])];
        int offset = 0;
        for (int x = range[0]; x < range[1]; x++) for (int z = range[2]; z < range[3]; z++)
            result[offset++] = x * 64 + z;
        return result;
    }

    private static DhTerrainTile.Coverage validate(
            long[] column, List<DhMaterial> mappings, DhTerrainTile.WorldShape world,
            DhProfile profile, int generation) throws DhCodecException {
        if (column == null) throw DhInput.malformed("Missing DH column");
        // An empty column skips every check and reports unknown coverage.
        if (column.length == 0) return DhTerrainTile.Coverage.UNKNOWN;
        BitSet occupied = new BitSet(world.height());
        for (int i = 0; i < column.length; i++) {
            long point = column[i]; int id = DhTerrainTile.id(point);
            int low = DhTerrainTile.bottom(point), height = DhTerrainTile.height(point), high = low + height;
            if (id >= mappings.size() || height == 0)
                throw DhInput.malformed("Invalid span material or height");
            // For these profiles an air span reaching one level past the top is shortened by one:
            // with height 384, a span from 380 to 385 becomes 380 to 384.
            if ((profile.support() || profile == DhProfile.OFFICIAL_15
                    || profile == DhProfile.OFFICIAL_16) && high == world.height() + 1
                    && low < world.height() && mappings.get(id).air()) {
                height--; high--;
                point = (point & ~(0xFFFL << 32)) | ((long) height << 32);
            }
            // Official profile 16 at generation 5 with a negative minY may end an air span at
            // height - minY, which is clipped to the top: with height 384 and minY -64, an end of
            // 448 becomes 384.
            if (profile == DhProfile.OFFICIAL_16 && generation == 5 && world.minY() < 0
                    && low < world.height() && high == (long) world.height() - world.minY()
                    && mappings.get(id).air()) {
                height = world.height() - low; high = world.height();
                point = (point & ~(0xFFFL << 32)) | ((long) height << 32);
            }
            if (height == 0 || high > world.height())
                throw DhInput.malformed("DH span outside world height");
            // Any level already claimed inside [low, high) means two spans overlap.
            int next = occupied.nextSetBit(low);
            if (next >= 0 && next < high)
                throw DhInput.malformed("Overlapping DH spans");
            occupied.set(low, high);
            point &= ~(1L << 31);
            // Worlds without sky get their sky-light field zeroed.
            if (!world.sky()) point &= 0xF0FF_FFFF_FFFF_FFFFL;
            column[i] = point;
        }
        // Coverage is complete only when every level from 0 to height - 1 is occupied.
        return occupied.cardinality() == world.height() ? DhTerrainTile.Coverage.COMPLETE
                : DhTerrainTile.Coverage.PARTIAL;
    }

    // Drops the one-block air span that official profiles place just above the world top.
    private static long[] withoutCeilingSentinel(
            long[] column, List<DhMaterial> materials, DhTerrainTile.WorldShape world,
            DhProfile profile, DhMemoryBudget budget, List<DhMemoryBudget.Lease> leases)
            throws DhCodecException {
        // Only the two official profiles carry the sentinel; other columns are returned unchanged.
        if (column == null || (profile != DhProfile.OFFICIAL_16 && profile != DhProfile.OFFICIAL_15)) return column;
        int kept = 0;
        for (long point : column) {
            int id = DhTerrainTile.id(point);
            // The column is compacted in place, keeping every span that is not a one-high air span
            // starting at the world height. Unknown ids are kept for validate to reject.
            if (DhTerrainTile.bottom(point) != world.height() || DhTerrainTile.height(point) != 1
                    || id >= materials.size() || !materials.get(id).air()) column[kept++] = point;
        }
        if (kept == column.length) return column;
        // The shorter copy is reserved at the same per-span rate as allocate.
        hold(leases, budget, kept * 8L + 64L);
        return Arrays.copyOf(column, kept);
    }

    private void allocate(int count, DhTerrainTile.WorldShape world, Counter spans,
            DhMemoryBudget budget, List<DhMemoryBudget.Lease> leases) throws DhCodecException {
        // Spans are at least one level high and may not overlap, so a column cannot validly hold
        // more spans than the world has levels.
        if (count > world.height()) throw DhInput.malformed("DH column has more spans than world height");
        // Written as a subtraction so the running total cannot overflow.
        if (count > limits.spans() - spans.value) throw DhInput.malformed("DH span count exceeds tile limit");
        spans.value += count; hold(leases, budget, count * 8L + 64L);
    }

    private List<DhMaterial> mappings(Slice slice, Reads reads, DhProfile profile,
            DhMemoryBudget budget, List<DhMemoryBudget.Lease> leases) throws IOException {
        try (Stream stream = reads.open(slice)) {
            int count = stream.data.readInt();
            if (count < 0) throw DhInput.malformed("Negative DH mapping count");
            if (count > limits.mappings()) throw DhInput.malformed("DH mapping count exceeds limit");
            // A fixed 512 bytes per mapping is reserved before any string is read, and 32 bytes
            // more for each declared string byte.
            hold(leases, budget, count * 512L);
            ArrayList<DhMaterial> result = new ArrayList<>(count);
            int textBytes = 0;
            for (int i = 0; i < count; i++) {
                int length = stream.data.readUnsignedShort();
                // Each string is capped individually, and all strings together are capped by
                // mappingBytes.
                if (length > limits.stringBytes() || length > limits.mappingBytes() - textBytes)
                    throw DhInput.malformed("DH mapping strings exceed limit");
                hold(leases, budget, length * 32L);
                String value;
                if (reads.support) {
                    DhInput.Text text;
                    try {
                        // The remaining allowance is passed as the cap, and a resource-limit
                        // failure from it is reported as malformed, the same as the check above.
                        text = DhInput.supportText(stream.data, length,
                                Math.min(limits.stringBytes(), limits.mappingBytes() - textBytes));
                    } catch (DhCodecException failure) {
                        if (failure.kind() == DhCodecException.Kind.RESOURCE_LIMIT)
                            throw DhInput.malformed("DH mapping strings exceed limit");
                        throw failure;
                    }
                    value = text.value(); textBytes += text.bytes();
                } else {
                    textBytes += length;
                    // Rebuilds the two-byte length prefix that DataInputStream.readUTF expects, so
                    // exactly length bytes are decoded as Java modified UTF-8.
                    byte[] utf = new byte[length + 2];
                    utf[0] = (byte) (length >> 8); utf[1] = (byte) length;
                    stream.data.readFully(utf, 2, length);
                    value = new DataInputStream(new ByteArrayInputStream(utf)).readUTF();
                }
                result.add(DhMaterial.parse(value, profile));
            }
            stream.finish(); return result;
        }
    }

    private static byte[] metadata(Slice slice, Reads reads) throws IOException {
        try (Stream stream = reads.open(slice)) {
            // Exactly 4096 bytes, one per column; finish rejects any extra.
            byte[] result = new byte[4096];
            stream.data.readFully(result); stream.finish(); return result;
        }
    }

    private static int varint(DataInputStream in) throws IOException {
        int value = 0;
        // Little-endian groups of 7 bits, at most five bytes; for example 0xAC 0x02 decodes to 44
        // + 2 * 128 = 300.
        for (int shift = 0; shift < 35; shift += 7) {
            int next = in.readUnsignedByte();
            // The fifth byte may use only its low 4 bits so the result fits in 32 bits. Bit 31 can
            // still be set, giving a negative value that callers check.
            if (shift == 28 && (next & 0xF0) != 0) throw DhInput.malformed("Overflowing DH varint");
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                // A final zero group after the first byte, as in 0x80 0x00, is rejected so each
                // value has a single encoding.
                if (shift > 0 && (next & 0x7F) == 0) throw DhInput.malformed("Noncanonical DH varint");
                return value;
            }
        }
        throw DhInput.malformed("Overlong DH varint");
    }

    private static void hold(List<DhMemoryBudget.Lease> leases, DhMemoryBudget budget, long amount)
            throws DhCodecException {
        leases.add(budget.reserve(amount));
    }
    private static DhCodecException unsupported(String message) {
        return new DhCodecException(DhCodecException.Kind.UNSUPPORTED, message);
    }

    private record Slice(byte[] bytes, int offset, int size) {
    }

    private static final class Counter { int value; }

    private final class Reads {
        /**
         * consumed is the decoded-byte total shared by every stream this Reads opens.
         */
        final int mode; final boolean support; final DhMemoryBudget budget; long consumed;
        Reads(int mode, boolean support, DhMemoryBudget budget) {
            this.mode = mode; this.support = support; this.budget = budget;
        }
        Stream open(Slice slice) throws IOException {
            DhMemoryBudget.Lease work = null, output = null;
            try {
                InputStream raw = new ByteArrayInputStream(slice.bytes, slice.offset, slice.size);
                // Only XZ under support profiles is inexact, which lets finish accept a truncated
                // end.
                boolean exact = mode != 3 || !support;
                if (mode == 3) {
                    work = budget.reserve(limits.decompressorKiB() * 1024L);
                    // The XZ memory limit is given in KiB, and the third argument verifies
                    // integrity checks only for non-support profiles.
                    raw = new XZInputStream(raw, limits.decompressorKiB(), !support);
                } else if (mode == 4) {
                    // The frame must declare its content size; a negative result, whether unknown
                    // or an error, is rejected.
                    long size = Zstd.getFrameContentSize(slice.bytes, slice.offset, slice.size);
                    if (size < 0) throw DhInput.malformed("Invalid or sizeless Zstd block");
                    // The declared size is checked against the remaining decoded allowance before
                    // the output array is allocated.
                    if (size > limits.decodedBytes() - consumed)
                        throw DhInput.malformed("Zstd output exceeds decoded limit");
                    work = budget.reserve(limits.decompressorKiB() * 1024L);
                    output = budget.reserve(size);
                    byte[] data = new byte[(int) size];
                    long written;
                    try {
                        written = Zstd.decompressByteArray(data, 0, data.length,
                                slice.bytes, slice.offset, slice.size);
                    } catch (ZstdException corrupt) {
                        throw new DhCodecException(DhCodecException.Kind.MALFORMED,
                                "Invalid Zstd block", corrupt);
                    }
                    // The written count must match the declared size exactly.
                    if (Zstd.isError(written) || written != size)
                        throw DhInput.malformed("Invalid Zstd block");
                    raw = new ByteArrayInputStream(data);
                }
                return new Stream(raw, work, output, exact, this);
            } catch (IOException | RuntimeException | Error failure) {
                // No Stream exists yet to release these leases, so they are closed here.
                if (work != null) work.close();
                if (output != null) output.close();
                if (failure instanceof MemoryLimitException)
                    throw new DhCodecException(DhCodecException.Kind.RESOURCE_LIMIT,
                            "XZ dictionary exceeds memory limit", failure);
                throw failure;
            }
        }
    }

    private final class Stream implements AutoCloseable {
        final InputStream raw; final DataInputStream data; final DhMemoryBudget.Lease work;
        final DhMemoryBudget.Lease output; final boolean exact;
        Stream(InputStream raw, DhMemoryBudget.Lease work, DhMemoryBudget.Lease output,
                boolean exact, Reads reads) {
            this.raw = raw; this.work = work; this.output = output; this.exact = exact;
            // Every byte read through data is charged to the shared counter, so the decoded limit
            // spans all blobs of a tile.
            data = new DataInputStream(new FilterInputStream(raw) {
                private void charge(int bytes) throws DhCodecException {
                    if (bytes > limits.decodedBytes() - reads.consumed)
                        throw DhInput.malformed("DH decoded-byte limit exceeded");
                    reads.consumed += bytes;
                }
                @Override public int read() throws IOException {
                    int value = in.read(); if (value >= 0) charge(1); return value;
                }
                @Override public int read(byte[] bytes, int offset, int count) throws IOException {
                    // Asks for at most one byte more than remains. With a limit of 1000, 998
                    // consumed and a request of 4096, only 3 bytes are read, and if all 3 arrive,
                    // charge throws.
                    int bounded = (int) Math.min(count, limits.decodedBytes() - reads.consumed + 1L);
                    int value = in.read(bytes, offset, bounded);
                    if (value > 0) charge(value);
                    return value;
                }
            });
        }
        void finish() throws IOException {
            try {
                // One more read must report end of data. An EOFException from the decompressor is
                // tolerated only for inexact streams.
                if (data.read() != -1) throw DhInput.malformed("Trailing decompressed terrain bytes");
            } catch (EOFException acceptedTruncation) {
                if (exact) throw acceptedTruncation;
            }
        }
        @Override public void close() throws IOException {
            // The leases are released even when closing the stream throws.
            try { data.close(); } finally {
                if (work != null) work.close(); if (output != null) output.close();
            }
        }
    }
}
