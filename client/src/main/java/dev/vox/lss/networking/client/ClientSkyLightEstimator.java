/*
 * Estimates sky light for a fetched column of chunk sections and writes the result back as sky
 * light layers. estimate lays the sections into top-down slots, hands this object to
 * SkyLightEstimate as its Column view, then copies each estimated layer onto the matching section
 * or onto a new air section placed beside content. During the solve, allAir, descriptor and
 * partialFacesClose read block states from the slots and reduce them to cached integer descriptors
 * through a StateLight model. The slots, descriptor map and last-state memo are instance state
 * reset on each call, so an instance serves one estimate at a time.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.api.VoxelColumnData;
import dev.vox.lss.common.voxel.SkyLightEstimate;
import dev.vox.lss.platform.SectionConstruction;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Adapter from fetched sections to {@link SkyLightEstimate}.
 */
final class ClientSkyLightEstimator implements SkyLightEstimate.Column {
    /**
     * Outcome of estimate: the rewritten section array, how many sections got an estimated layer,
     * how many of those are new air sections, and the solver's work counter and exhausted flag.
     */
    record Result(VoxelColumnData.SectionData[] sections, int litSections, int addedSections,
                  int work, boolean capped) {
    }

    private static final Predicate<BlockState> NOT_AIR = state -> !state.isAir();
    /**
     * All-zero nibble array the size of a full 16x16x16 layer (4096 cells at 4 bits is 2048
     * bytes); a sky layer whose bytes equal it counts as dark.
     */
    private static final byte[] DARK_LAYER = new byte[2048];

    private final SkyLightEstimate estimate = new SkyLightEstimate();
    /**
     * Keyed by reference, with -1 (set in the constructor) marking a miss; cleared at the start of
     * each estimate because ids are per column.
     */
    private final Reference2IntOpenHashMap<BlockState> descriptors = new Reference2IntOpenHashMap<>();
    /**
     * Scratch arrays indexed by slot, slot 0 being the topmost section; they only grow, and each
     * call resets the first count entries before use.
     */
    private LevelChunkSection[] slots = new LevelChunkSection[32];
    private boolean[] present = new boolean[32];
    /**
     * One-entry memo in front of descriptors, reset with the map so a state from an earlier column
     * cannot return an id from the old map.
     */
    private BlockState lastState;
    private int lastDescriptor;

    // True when no section carries a non-dark sky light layer while the column still
    // holds at least one section that is not air-only.
    static boolean lacksSkyLight(VoxelColumnData.SectionData[] sections) {
        boolean content = false;
        for (VoxelColumnData.SectionData s : sections) {
            DataLayer sky = s.skyLight();
            // Returns false at the first layer that differs from all-zero; a missing layer is
            // treated like a dark one, and an empty array yields false.
            if (sky != null && !Arrays.equals(sky.getData(), DARK_LAYER)) return false;
            content |= !holdsOnlyAir(s.section());
        }
        return content;
    }

    // Air-only test that also asks the paletted container whether any non-air state may be present.
    static boolean holdsOnlyAir(LevelChunkSection section) {
        // Both checks must agree on air; a section counted as air whose palette may still hold a
        // non-air state is treated as content.
        return section.hasOnlyAir() && !section.getStates().maybeHas(NOT_AIR);
    }

    /**
     * Returns null when the range exceeds 512 sections or is not positive, when the solver reports
     * no solution, or when no section receives a layer.
     */
    Result estimate(
            VoxelColumnData.SectionData[] sections,
            int levelSectionCount,
            int minSectionY,
            PalettedContainerFactory factory
    ) {
        // Example: a content section at Y 3 and an air section at Y 4 give upper 4 and lower 2, so
        // count is 3 with slots 0, 1, 2 for Y 4, 3, 2.
        int upper = Integer.MIN_VALUE;
        int lower = Integer.MAX_VALUE;
        for (VoxelColumnData.SectionData section : sections) {
            int y = section.sectionY();
            // Sections with content widen the range by one on each side so the empty
            // neighbours above and below them can be estimated too.
            boolean content = !holdsOnlyAir(section.section());
            upper = Math.max(upper, content ? y + 1 : y);
            lower = Math.min(lower, content ? y - 1 : y);
        }
        int count = upper - lower + 1;
        if (count <= 0 || count > 512) return null;
        if (slots.length < count) {
            slots = new LevelChunkSection[count];
            present = new boolean[count];
        }
        // Air-only sections stay null in slots but are marked present, so allAir reports them as
        // air and the later pass adds no duplicate section at their Y.
        Arrays.fill(slots, 0, count, null);
        Arrays.fill(present, 0, count, false);
        for (VoxelColumnData.SectionData section : sections) {
            int slot = upper - section.sectionY();
            present[slot] = true;
            if (!holdsOnlyAir(section.section())) slots[slot] = section.section();
        }
        descriptors.clear();
        lastState = null;
        try {
            boolean solved = estimate.estimate(this, count);
            if (!solved) return null;
            int lit = 0;
            int added = 0;
            ArrayList<VoxelColumnData.SectionData> out = new ArrayList<>(sections.length + 2);
            for (VoxelColumnData.SectionData section : sections) {
                // Existing sections keep their block light and take the estimated sky layer when
                // the solver produced one; otherwise they pass through unchanged.
                byte[] bytes = estimate.layer(upper - section.sectionY());
                if (bytes == null) {
                    out.add(section);
                } else {
                    out.add(new VoxelColumnData.SectionData(section.sectionY(), section.section(), section.blockLight(), new DataLayer(bytes)));
                    lit++;
                }
            }
            // Highest section Y of the level; added sections are only created within
            // minSectionY..levelUpper.
            int levelUpper = minSectionY + levelSectionCount - 1;
            for (int slot = 0; slot < count; slot++) {
                if (present[slot]) continue;
                // Only absent slots directly above or below a content slot get a section, matching
                // the one-section widening of the range.
                boolean beside = slot + 1 < count && slots[slot + 1] != null
                        || slot > 0 && slots[slot - 1] != null;
                int y = upper - slot;
                if (!beside || y < minSectionY || y > levelUpper) continue;
                byte[] bytes = estimate.layer(slot);
                if (bytes != null) {
                    var air = SectionConstruction.empty(factory);
                    out.add(new VoxelColumnData.SectionData(y, air, null, new DataLayer(bytes)));
                    lit++;
                    added++;
                }
            }
            // The output keeps input order and then appends added sections from the top down.
            return lit == 0 ? null : new Result(out.toArray(new VoxelColumnData.SectionData[0]),
                    lit, added, estimate.work(), estimate.exhausted());
        } finally {
            // Drops the section references so the reused instance does not hold the column;
            // present and the map are reset at the next call instead.
            Arrays.fill(slots, 0, count, null);
            lastState = null;
        }
    }

    @Override
    public boolean allAir(int section) {
        // Absent and air-only slots are both null, so both read as all air.
        return slots[section] == null;
    }

    @Override
    public int descriptor(int section, int cell) {
        // The cell packs y from bit 8 up, z in bits 4 to 7 and x in bits 0 to 3; for example cell
        // 0x123 is x 3, z 2, y 1. The slot must be non-null.
        BlockState state = slots[section].getBlockState(cell & 15, cell >> 8, cell >> 4 & 15);
        if (state == lastState) return lastDescriptor;
        int descriptor = descriptors.getInt(state);
        if (descriptor == -1) {
            // New states get identity ids counting up from 1 in order of first sight, so the first
            // distinct state in a column gets 1 and the second 2.
            descriptor = SkyLightEstimate.withIdentity(describe(state, stateLight), descriptors.size() + 1);
            descriptors.put(state, descriptor);
        }
        lastState = state;
        return lastDescriptor = descriptor;
    }

    @Override
    public boolean partialFacesClose(int sectionA, int cellA, int sectionB, int cellB, int direction) {
        try {
            BlockState a = slots[sectionA].getBlockState(cellA & 15, cellA >> 8, cellA >> 4 & 15);
            BlockState b = slots[sectionB].getBlockState(cellB & 15, cellB >> 8, cellB >> 4 & 15);
            Direction face = DIRECTIONS[direction];
            // Compares a's face in the given direction against b's opposite face; direction
            // indexes DIRECTIONS by 3D data value.
            return Shapes.faceShapeOccludes(stateLight.faceShape(a, face), stateLight.faceShape(b, face.getOpposite()));
        } catch (RuntimeException unexpected) {
            // Treat faces whose geometry cannot be read as closed.
            return true;
        }
    }

    // Directions indexed by their 3D data value.
    private static final Direction[] DIRECTIONS = directionsByDataValue();
    /**
     * Default model that reads light blocking, occlusion and face shapes straight from the block
     * state.
     */
    static final StateLight VANILLA = new StateLight() {
        @Override public int dampening(BlockState state) { return state.getLightBlock(); }
        @Override public boolean occludesByShape(BlockState state) {
            return state.canOcclude() && state.useShapeForLightOcclusion();
        }
        @Override public VoxelShape faceShape(BlockState state, Direction direction) {
            return state.getFaceOcclusionShape(direction);
        }
    };

    interface StateLight {
        int dampening(BlockState state);
        boolean occludesByShape(BlockState state);
        VoxelShape faceShape(BlockState state, Direction direction);
    }

    /**
     * Model used by descriptor and partialFacesClose; the package-private constructor accepts
     * another.
     */
    private final StateLight stateLight;

    ClientSkyLightEstimator() {
        this(VANILLA);
    }

    ClientSkyLightEstimator(StateLight lightModel) {
        stateLight = lightModel;
        // Needed so getInt reports a miss as -1, which descriptor checks, rather than 0.
        descriptors.defaultReturnValue(-1);
    }

    /**
     * Packs a state's dampening with two six-bit face masks, bit n standing for the direction
     * whose 3D data value is n.
     */
    static int describe(BlockState state, StateLight lightModel) {
        try {
            int dampening = lightModel.dampening(state);
            int full = 0;
            int partial = 0;
            // Faces are only examined for states that occlude by shape; other states get empty
            // masks and rely on dampening alone.
            if (lightModel.occludesByShape(state)) {
                for (int axis = 0; axis < 6; axis++) {
                    VoxelShape shape = lightModel.faceShape(state, DIRECTIONS[axis]);
                    if (shape.isEmpty()) continue;
                    // A face that still occludes against an empty opposite face covers the whole
                    // face and counts as full; any other non-empty face is partial.
                    if (Shapes.faceShapeOccludes(shape, Shapes.empty())) full |= 1 << axis;
                    else partial |= 1 << axis;
                }
            }
            return SkyLightEstimate.descriptor(dampening, full, partial);
        } catch (RuntimeException unexpected) {
            // Fallback descriptor for states whose geometry throws.
            return 1023;
        }
    }

    /**
     * Placing each direction at its get3DDataValue makes the table order independent of the order
     * of Direction.values().
     */
    private static Direction[] directionsByDataValue() {
        Direction[] out = new Direction[6];
        for (Direction d :
                Direction.values()) out[d.get3DDataValue()] = d;
        return out;
    }
}
