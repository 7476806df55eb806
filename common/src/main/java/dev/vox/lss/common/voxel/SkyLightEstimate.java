package dev.vox.lss.common.voxel;

import java.util.Arrays;

/**
 * Sky light for a column of stacked 16x16x16 sections, slot 0 on top, solved without the game:
 * full light falls straight down through clear cells, then spreads as a flood that is bounded by a
 * work cap. Cells are indexed x | z << 4 | y << 8, as in a DataLayer.
 */
public final class SkyLightEstimate {
    /** The column being lit; descriptor and partialFacesClose are asked only of slots that are not all air. */
    public interface Column {
        boolean allAir(int section);

        /** Dampening and face bits as packed by {@link #descriptor(int, int, int)}, with an identity above them. */
        int descriptor(int section, int cell);

        /** Whether two partial faces meeting across {@code direction} (from A to B) together close it. */
        boolean partialFacesClose(int sectionA, int cellA, int sectionB, int cellB, int direction);
    }

    private static final int CELLS = 4096;
    // About 512 sections of cells visited once each.
    static final int WORK_CAP = 1 << 21;

    private int count;
    private byte[] light = new byte[0];
    private int[] descriptors = new int[0];
    private final int[][] queues = new int[16][64];
    private final int[] queued = new int[16];
    private int work;
    private boolean exhausted;

    /** The identity sits above the 16 descriptor bits with the sign bit kept clear, so the result is never -1. */
    public static int withIdentity(int descriptor, int identity) {
        return descriptor & 0xFFFF | (identity & 0x7FFF) << 16;
    }

    /** Dampening in bits 0-3, full faces in 4-9, partial faces in 10-15: 1023 is opaque on every face. */
    public static int descriptor(int dampening, int fullFaceBits, int partialFaceBits) {
        return dampening & 15 | (fullFaceBits & 63) << 4 | (partialFaceBits & 63) << 10;
    }

    public boolean estimate(Column column, int sectionCount) {
        work = 0;
        exhausted = false;
        count = 0;
        if (sectionCount <= 0) return false;
        int cells = sectionCount * CELLS;
        if (light.length < cells) {
            light = new byte[cells];
            descriptors = new int[cells];
        }
        Arrays.fill(light, 0, cells, (byte) 0);
        for (int slot = 0; slot < sectionCount; slot++) {
            int base = slot * CELLS;
            if (column.allAir(slot)) Arrays.fill(descriptors, base, base + CELLS, 0);
            else for (int cell = 0; cell < CELLS; cell++) descriptors[base + cell] = column.descriptor(slot, cell) & 0xFFFF;
        }
        count = sectionCount;
        Arrays.fill(queued, 0);
        for (int xz = 0; xz < 256; xz++) {
            // Open sky sits above the top cell; full light keeps falling only through cells that take nothing from it.
            for (int g = 15 << 8 | xz, above = -1; g < cells; above = g, g = below(g)) {
                if ((descriptors[g] & 15) != 0 || above >= 0 && blocked(column, above, g, 0)
                        || above < 0 && (descriptors[g] >> 4 & 1 << 1) != 0) break;
                light[g] = 15;
                push(15, g);
            }
        }
        // Buckets are drained brightest first, so a cell is final when its bucket is reached and
        // each step costs at least one level, pushing only into lower buckets.
        for (int level = 15; level > 1; level--) {
            for (int i = 0; i < queued[level]; i++) {
                int g = queues[level][i];
                if (light[g] != level) continue;
                if (++work > WORK_CAP) {
                    exhausted = true;
                    return true;
                }
                for (int direction = 0; direction < 6; direction++) {
                    int n = neighbour(g, direction);
                    if (n < 0) continue;
                    int lit = level - Math.max(1, descriptors[n] & 15);
                    if (lit <= light[n] || blocked(column, g, n, direction)) continue;
                    light[n] = (byte) lit;
                    push(lit, n);
                }
            }
        }
        return true;
    }

    /** The slot's light in DataLayer order, or null when the slot is wholly dark. */
    public byte[] layer(int slot) {
        if (slot < 0 || slot >= count) return null;
        byte[] out = new byte[2048];
        boolean lit = false;
        for (int cell = 0, g = slot * CELLS; cell < CELLS; cell++, g++) {
            int value = light[g];
            lit |= value != 0;
            out[cell >> 1] |= (byte) (value << ((cell & 1) << 2));
        }
        return lit ? out : null;
    }

    public int work() { return work; }

    public boolean exhausted() { return exhausted; }

    private boolean blocked(Column column, int from, int to, int direction) {
        int a = descriptors[from], b = descriptors[to], opposite = direction ^ 1;
        if ((a >> 4 & 1 << direction) != 0 || (b >> 4 & 1 << opposite) != 0) return true;
        // A partial face against an empty one never closes the gap, and air slots have no faces,
        // so the column is asked only about two partial faces in sections with content.
        return (a >> 10 & 1 << direction) != 0 && (b >> 10 & 1 << opposite) != 0
                && column.partialFacesClose(from / CELLS, from & 4095, to / CELLS, to & 4095, direction);
    }

    private void push(int level, int g) {
        if (queued[level] == queues[level].length) queues[level] = Arrays.copyOf(queues[level], queued[level] * 2);
        queues[level][queued[level]++] = g;
    }

    // Slots grow downwards while y grows upwards, so leaving a section's floor enters the next slot's ceiling.
    private int below(int g) {
        return (g & 0xF00) != 0 ? g - 256 : g + CELLS + 0xF00;
    }

    private int neighbour(int g, int direction) {
        int cell = g & 4095;
        return switch (direction) {
            case 0 -> below(g) < count * CELLS ? below(g) : -1;
            case 1 -> (cell & 0xF00) != 0xF00 ? g + 256 : g >= CELLS ? g - CELLS - 0xF00 : -1;
            case 2 -> (cell & 0xF0) != 0 ? g - 16 : -1;
            case 3 -> (cell & 0xF0) != 0xF0 ? g + 16 : -1;
            case 4 -> (cell & 15) != 0 ? g - 1 : -1;
            default -> (cell & 15) != 15 ? g + 1 : -1;
        };
    }
}
