/*
 * Builds terrain tiles with DhTileEncoder, decodes them with DhTerrainDecoder and compares every
 * column with what was written. It does this for every profile, both payload formats and three
 * compression modes. Damaged or oversized payloads must fail with the right DhCodecException kind.
 * In the round-trip and failure tests, the DhMemoryBudget must end with nothing used. Two more
 * tests check that the sky-light bake orders spans top-down and spreads light sideways from an
 * opening.
 */
package dev.vox.lss.common.dh;

import dev.vox.lss.common.dh.DhTerrainTile.Coverage;
import dev.vox.lss.common.dh.DhTileEncoder.Span;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DhTerrainDecoderTest {
    /**
     * The encoder and the decoder are both given this position.
     */
    private static final DhPosition AT = new DhPosition(6, -3, 5);
    /**
     * Spans are checked against this shape: a span starting at 380 with height 8 is refused as
     * past the top.
     */
    private static final DhTerrainTile.WorldShape WORLD = new DhTerrainTile.WorldShape(-64, 384, true);
    /**
     * A span's material field indexes this list: 0, 1 and 2 are valid, and 3 is unknown.
     */
    private static final List<String> MATERIALS = List.of("minecraft:plains_DH-BSW_minecraft:air",
            "minecraft:plains_DH-BSW_minecraft:stone", "minecraft:forest_DH-BSW_minecraft:oak_log_STATE_{axis:y}");

    // Top-down like DH: lit air, a log, then stone down to 0, which column (5, 7) lacks.
    private static List<Span> column(int x, int z) {
        // x * z % 3 groups as (x * z) % 3, so the log is 1 to 3 blocks tall. For column (2, 3):
        // top is 69, the log is 1 tall, the air runs from 70 for 314 blocks, and the spans cover
        // all 384 blocks.
        int top = 64 + x + z, log = 1 + x * z % 3;
        // 0x2F gives the air sky light 15 and block light 2.
        var spans = new ArrayList<>(List.of(new Span(0, top + log, 384 - top - log, 0x2F), new Span(2, top, log, 0)));
        // Without the floor span, column (5, 7) decodes with PARTIAL coverage.
        if (x != 5 || z != 7) spans.add(new Span(1, 0, top, 0));
        return spans;
    }

    // Column (0, 0) stays empty; official profiles get the ceiling sentinel in column (9, 9).
    private static DhTileEncoder tile(DhProfile profile) {
        var tile = new DhTileEncoder(profile, AT, MATERIALS).modified(1234L);
        // Only x + z = 0, that is column (0, 0), is skipped.
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) if (x + z > 0) {
            var spans = column(x, z);
            // The decoder must drop this extra span: the round-trip check compares decoded column
            // (9, 9) with column(9, 9), which lacks it.
            if (x == 9 && z == 9 && !profile.support()) spans.add(new Span(0, 384, 1, 0));
            // Generation is stored as a byte; the largest value, 63 + 63 = 126, still fits.
            tile.column(x, z, x + z, spans);
        }
        return tile;
    }

    @Test
    void decodesEveryFormatCompressionAndProfile() throws DhCodecException {
        for (DhProfile profile : DhProfile.values()) for (int format = 1; format <= 2; format++) for (int mode : new int[] {0, 3, 4}) {
            String at = profile + " format " + format + " mode " + mode;
            // Each combination gets a fresh budget, so a lease left behind shows up in that
            // combination's own check.
            var budget = new DhMemoryBudget(1L << 30);
            // Closing the tile at the end of the try block is what must return its lease to the
            // budget.
            try (var tile = new DhTerrainDecoder(DhLimits.DEFAULT).decode(tile(profile).encode(format, mode), profile, AT, WORLD, budget)) {
                assertEquals(MATERIALS, tile.materials().stream().map(DhMaterial::serialized).toList(), at);
                assertEquals(1234L, tile.modifiedTimestamp(), at);
                for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) {
                    // The index c = x * 64 + z matches the encoder's column layout.
                    int c = x * 64 + z; List<Span> want = c == 0 ? List.of() : column(x, z);
                    assertEquals(want.size(), tile.spanCount(c), at);
                    for (int i = 0; i < want.size(); i++) {
                        var s = tile.span(c, i);
                        // The decoded light parts are packed back as block << 4 | sky, to compare
                        // with Span's light field.
                        assertEquals(want.get(i), new Span(s.material(), s.bottom(), s.height(), s.blockLight() << 4 | s.skyLight()), at);
                    }
                    assertEquals(c == 0 ? Coverage.UNKNOWN : x == 5 && z == 7 ? Coverage.PARTIAL : Coverage.COMPLETE, tile.coverage(c), at);
                    assertEquals(x + z, tile.generation(c), at);
                }
            }
            assertEquals(0, budget.used(), at);
        }
    }

    @Test
    void rejectsBadTilesByKindAndReleasesTheirLeases() {
        var kind = DhCodecException.Kind.MALFORMED;
        // A blob cut short, the size prefix shrunk with it, ends each decompressor's stream early.
        for (int mode : new int[] {0, 3, 4}) {
            // The payload opens with a long position and an int, so the first blob's size sits at
            // offset 12 and its bytes start at 16. For a size of 100, bytes 0 to 107 are kept (the
            // header and 92 blob bytes), everything from 116 on follows, and the prefix becomes
            // 92. The first blob thus loses its last 8 bytes.
            byte[] whole = tile(DhProfile.OFFICIAL_16).encode(1, mode), cut = new byte[whole.length - 8];
            int size = ByteBuffer.wrap(whole).getInt(12);
            System.arraycopy(whole, 0, cut, 0, 8 + size);
            System.arraycopy(whole, 16 + size, cut, 8 + size, whole.length - 16 - size);
            ByteBuffer.wrap(cut).putInt(12, size - 8);
            assertFails(kind, cut, DhLimits.DEFAULT, 1L << 30);
        }
        byte[] raw = tile(DhProfile.OFFICIAL_16).encode(2, 0);
        // Every column is empty, and the encoded position (6, 0, 0) differs from AT.
        assertFails(kind, new DhTileEncoder(DhProfile.OFFICIAL_16, new DhPosition(6, 0, 0), MATERIALS).encode(1, 0), DhLimits.DEFAULT, 1L << 30);
        // A decoded-size cap of 20,000 bytes on the full uncompressed format-2 tile is reported as
        // MALFORMED, not as RESOURCE_LIMIT.
        assertFails(kind, raw, limits(32 * 1024, 20_000), 1L << 30);
        // Overlapping spans, an unknown material, and a span past the world top.
        for (var bad : List.of(List.of(new Span(1, 0, 10, 0), new Span(0, 5, 10, 0)), List.of(new Span(3, 0, 1, 0)), List.of(new Span(1, 380, 8, 0))))
            assertFails(kind, tile(DhProfile.OFFICIAL_16).column(0, 0, 0, bad).encode(2, 4), DhLimits.DEFAULT, 1L << 30);
        kind = DhCodecException.Kind.RESOURCE_LIMIT;
        // A budget only 100,000 bytes larger than the payload plus 524288 bytes is too small to
        // decode this tile.
        assertFails(kind, raw, DhLimits.DEFAULT, raw.length + 524288L + 100_000);
        // A 64 KiB decompressor limit sits below the 256 KiB dictionary that the encoder's XZ
        // preset keeps for mode 3.
        assertFails(kind, tile(DhProfile.OFFICIAL_16).encode(2, 3), limits(64, 64 << 20), 1L << 30);
    }

    @Test
    void bakesSkyLightDarkUnderARoofAndSpreadsItSidewaysFromAnOpening() throws DhCodecException {
        // Spans go bottom-up so the bake must reorder them, and the cave air starts at 15 so stale light must go.
        var encoder = new DhTileEncoder(DhProfile.OFFICIAL_16, AT, MATERIALS);
        // Column (32, 32) is open from 64 to the top. Every other column has cave air from 64 to
        // 100, a one-block stone roof at 100, and air from 101.
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) encoder.column(x, z, 1, x == 32 && z == 32
                ? List.of(new Span(1, 0, 64, 0), new Span(0, 64, 320, 15))
                : List.of(new Span(1, 0, 64, 0), new Span(0, 64, 36, 15), new Span(1, 100, 1, 0), new Span(0, 101, 283, 15)));
        try (var tile = new DhTerrainDecoder(DhLimits.DEFAULT).decode(encoder.encode(1, 0), DhProfile.OFFICIAL_16, AT, WORLD, new DhMemoryBudget(1L << 30))) {
            // The array holds one value per material index: air 0, stone and log 15.
            tile.bakeSkyLight(new int[] {0, 15, 15});
            // After the bake, both spans of the opening column (air above, stone below) read 15.
            assertEquals(List.of(15, 15), List.of(tile.span(32 * 64 + 32, 0).skyLight(), tile.span(32 * 64 + 32, 1).skyLight()));
            // Roofed columns now read top air, roof, cave air, floor; the cave and floor take 15 less the distance to the opening.
            for (int[] at : new int[][] {{32, 33, 14}, {34, 31, 12}, {20, 30, 1}, {0, 0, 0}, {63, 63, 0}}) {
                int c = at[0] * 64 + at[1];
                // After reordering, span 0 is the top air starting at 101 and span 2 is the cave
                // starting at 64.
                assertEquals(List.of(101, 15, 15, 64, at[2], at[2]), List.of(tile.span(c, 0).bottom(), tile.span(c, 0).skyLight(),
                        tile.span(c, 1).skyLight(), tile.span(c, 2).bottom(), tile.span(c, 2).skyLight(), tile.span(c, 3).skyLight()));
            }
        }
    }

    @Test
    void bakeKeepsTheLightANeighbourSpreadIntoASpanUnderADimmerTransparentOne() throws DhCodecException {
        // Roofed to the top but for the opening at (30, 32); at (32, 32) the cave lies under a pocket of the log,
        // transparent here, that no light reaches, so only the cave gets light, 13 from two cells away.
        var encoder = new DhTileEncoder(DhProfile.OFFICIAL_16, AT, MATERIALS);
        // Column (30, 32) is open from 64 up. Column (32, 32) has the log from 100 to 110 under
        // stone from 110 to the top. All other columns have a cave from 64 to 100, roofed by stone
        // from 100.
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) encoder.column(x, z, 1, z != 32 || x != 30 && x != 32
                ? List.of(new Span(1, 0, 64, 0), new Span(0, 64, 36, 0), new Span(1, 100, 284, 0))
                : x == 30 ? List.of(new Span(1, 0, 64, 0), new Span(0, 64, 320, 0))
                : List.of(new Span(1, 0, 64, 0), new Span(0, 64, 36, 0), new Span(2, 100, 10, 0), new Span(1, 110, 274, 0)));
        try (var tile = new DhTerrainDecoder(DhLimits.DEFAULT).decode(encoder.encode(1, 0), DhProfile.OFFICIAL_16, AT, WORLD, new DhMemoryBudget(1L << 30))) {
            // Here the log gets 0, the same value as air.
            tile.bakeSkyLight(new int[] {0, 15, 0});
            int c = 32 * 64 + 32;
            // Span 1 is the log pocket and span 2 the cave. The cave lies 2 cells from (30, 32),
            // so its light is 15 - 2 = 13.
            assertEquals(List.of(0, 13), List.of(tile.span(c, 1).skyLight(), tile.span(c, 2).skyLight()));
        }
    }

    /**
     * Each failure is decoded against its own budget, so a nonzero used() after the throw means
     * the failing decode kept a lease.
     */
    private static void assertFails(DhCodecException.Kind kind, byte[] dto, DhLimits limits, long capacity) {
        var budget = new DhMemoryBudget(capacity);
        var failure = assertThrows(DhCodecException.class,
                () -> new DhTerrainDecoder(limits).decode(dto, DhProfile.OFFICIAL_16, AT, WORLD, budget));
        assertEquals(kind, failure.kind(), failure.getMessage());
        assertEquals(0, budget.used(), failure.getMessage());
    }

    /**
     * Copies DEFAULT, changing only two fields: in the constructor, decodedBytes is the third
     * argument and decompressorKiB the fifth.
     */
    private static DhLimits limits(int decompressorKiB, int decodedBytes) {
        var d = DhLimits.DEFAULT;
        return new DhLimits(d.frameBytes(), d.tileBytes(), decodedBytes, d.ownedBytes(), decompressorKiB, d.buffers(),
                d.spans(), d.mappings(), d.mappingBytes(), d.stringBytes(), d.worldHeight(), d.idleNanos(), d.lifetimeNanos());
    }
}
