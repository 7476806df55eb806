/*
 * Computes a 4-bit sky-light level, kept in bits 56 to 59 of each span word, for a 64 by 64 grid
 * of columns of vertical spans. Each column is cleared of old light and sorted highest span first.
 * Transparent spans are then seeded from above and flooded sideways, one level dimmer per step.
 * Finally, each opaque span takes light from the span above it, minus that span's absorption.
 * Every recursive spread shares one budget counter, and once it runs out the spreading stops and
 * the negative remainder reports it.
 */
package dev.vox.lss.common.dh;

import java.util.Arrays;

final class DhSkyLightBake {
    private static final int WIDTH = 64;
    /**
     * Pairs of x and z steps for the four horizontal neighbours: (-1,0), (1,0), (0,-1) and (0,1).
     */
    private static final int[] OFFSETS = {-1,0,1,0,0,-1,0,1};
    private static final long SKY = 0x0F00_0000_0000_0000L;
    /**
     * Maximum number of neighbour-span visits that propagate may make during one bake.
     */
    static final long SPREAD_BUDGET = 16_000_000L;

    private DhSkyLightBake() {}

    /**
     * Returns false when the default budget was used up, meaning some light was left unspread.
     */
    static boolean bake(long[][] columns, int[] opacity, int maxSkyLight) {
        return bake(columns, opacity, maxSkyLight, SPREAD_BUDGET) >= 0;
    }

    /**
     * Columns must hold 4096 entries indexed x * 64 + z, with null meaning no column. Returns the
     * budget left; a negative result means spreading was cut short.
     */
    static long bake(long[][] columns, int[] opacity, int maxSkyLight,
            long spreadBudget) {
        for (long[] column : columns) if (column != null && column.length != 0) {
            // Clearing the old light first lets the max taken below and the brightness comparison
            // in propagate start from zero.
            for (int i = 0; i < column.length; i++) column[i] &= 0xF0FF_FFFF_FFFF_FFFFL;
            // The "span above" lookups and the early break in propagate both rely on index order
            // running from top to bottom.
            topDown(column);
        }
        // A one-element array so that every nested propagate call decrements the same counter.
        long[] budget = {spreadBudget};

        for (int z = 0; z < WIDTH; z++) for (int x = 0; x < WIDTH; x++) {
            long[] column = columns[x * WIDTH + z]; if (column == null) continue;
            for (int i = 0; i < column.length; i++) {
                // Only transparent spans are lit here. The top one gets full sky; a lower one
                // copies the light of the span above only when that span is transparent too, and
                // keeps brighter light a neighbour already spread into it.
                if (!transparent(column[i], opacity)) continue;
                int light;
                if (i == 0) light = maxSkyLight;
                else {
                    long above = column[i - 1]; if (!transparent(above, opacity)) continue;
                    light = sky(above);
                }
                column[i] = withSky(column[i], Math.max(light, sky(column[i])));
                propagate(columns, opacity, x, z, column[i], budget);
            }
        }
        // Opaque spans below the top take the level of a transparent span above them unchanged.
        // Below an opaque span they get its level minus opacity times height: with a level of 15,
        // opacity 2 and height 3, the result is 15 - 6 = 9. When the absorption reaches the level,
        // the span keeps the zero it was cleared to.
        for (long[] column : columns) if (column != null) for (int i = 0; i < column.length; i++) {
            if (i == 0) column[i] = withSky(column[i], maxSkyLight);
            else if (!transparent(column[i], opacity)) {
                long above = column[i - 1]; int light = sky(above);
                if (transparent(above, opacity)) column[i] = withSky(column[i], light);
                else {
                    int absorption = opacity(above, opacity) * DhTerrainTile.height(above);
                    if (absorption < light) column[i] = withSky(column[i], light - absorption);
                }
            }
        }
        return budget[0];
    }

    private static void propagate(long[][] columns, int[] opacity, int x, int z,
            long point, long[] budget) {
        // From level 1 a neighbour would receive 0, so there is nothing to spread.
        int light = sky(point); if (light <= 1) return;
        // Neighbour spans overlapping the half-open range [minY, maxY) of the source span are the
        // ones that receive light.
        int minY = DhTerrainTile.bottom(point), maxY = minY + DhTerrainTile.height(point);
        for (int o = 0; o < OFFSETS.length;) {
            int ax = x + OFFSETS[o++], az = z + OFFSETS[o++];
            if (ax < 0 || ax >= WIDTH || az < 0 || az >= WIDTH) continue;
            long[] column = columns[ax * WIDTH + az]; if (column == null) continue;
            for (int i = 0; i < column.length; i++) {
                // Once the counter goes negative each call returns at its next visit, so callers
                // unwind and the counter keeps falling below zero.
                if (--budget[0] < 0) return;
                long adjacent = column[i]; int low = DhTerrainTile.bottom(adjacent);
                int high = low + DhTerrainTile.height(adjacent);
                if (low >= maxY) continue;
                // Spans are ordered top-down, so nothing further can overlap.
                if (high <= minY) break;
                // Light is only ever raised, so every recursion step strictly lowers the level
                // being spread, and the recursion ends.
                if (!transparent(adjacent, opacity) || light - 1 <= sky(adjacent)) continue;
                column[i] = withSky(adjacent, light - 1);
                propagate(columns, opacity, ax, az, column[i], budget);
            }
        }
    }

    // Sorts the column's spans by descending bottom, highest span first.
    private static void topDown(long[] column) {
        // Already strictly descending columns are left untouched.
        boolean ordered = true;
        for (int i = 1; i < column.length && ordered; i++)
            ordered = DhTerrainTile.bottom(column[i]) < DhTerrainTile.bottom(column[i - 1]);
        if (ordered) return;
        long[] keys = new long[column.length];
        for (int i = 0; i < keys.length; i++)
            keys[i] = ((long) DhTerrainTile.bottom(column[i]) << 32) | i;
        Arrays.sort(keys);
        long[] original = column.clone();
        for (int i = 0; i < keys.length; i++)
            column[i] = original[(int) keys[keys.length - 1 - i]];
    }
    private static int opacity(long point, int[] opacity) {
        int id = DhTerrainTile.id(point);
        // Ids past the end of the table count as opacity 16, so they are never transparent.
        return id < opacity.length ? opacity[id] : 16;
    }
    private static boolean transparent(long point, int[] opacity) {
        return opacity(point, opacity) == 0;
    }
    private static int sky(long point) {
        return (int) ((point >>> 56) & 0xF);
    }
    private static long withSky(long point, int light) {
        // Only the low 4 bits of light are stored.
        return (point & 0xF0FF_FFFF_FFFF_FFFFL) | ((long) (light & 0xF) << 56);
    }
}
