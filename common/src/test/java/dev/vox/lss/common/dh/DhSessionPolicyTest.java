/*
 * Drives one DhSessionPolicy per test through a sequence of calls. After each step it checks what
 * the policy reports: whether a position has an entry or a snapshot, its acquisition priority,
 * when it is next due and which timestamps it holds. The sequences cover vanilla-chunk regions,
 * acceptance and revalidation, receipts, absence retries, range refusals and the border square.
 * Every time is NOW plus one of the policy's own nanosecond constants, so the checks hold whatever
 * values those constants take.
 */
package dev.vox.lss.common.dh;

import org.junit.jupiter.api.Test;

import static dev.vox.lss.common.dh.DhSessionPolicy.*;
import static org.junit.jupiter.api.Assertions.*;

class DhSessionPolicyTest {
    static final long NOW = 1_000;
    final DhSessionPolicy policy = new DhSessionPolicy();
    /**
     * Both positions share the same first coordinate. Steps on other check that an entry for tile
     * leaves it alone, or that a position never touched still gets the defaults.
     */
    final DhPosition tile = new DhPosition(6, 2, -3), other = new DhPosition(6, 0, 0);

    @Test
    void vanillaRegionIsTheTileAndOwnsSingleChunks() {
        assertTrue(policy.vanilla(-1, 5), "chunk (3, 1) of tile (-1, 1) opens a region");
        // Chunk (-4, 4) falls in the same tile (-1, 1) as (-1, 5), so that tile already has a
        // region.
        assertTrue(policy.hasVanillaRegion(-4, 4));
        assertFalse(policy.vanilla(-4, 4), "another chunk of the same tile adds no region");
        assertFalse(policy.vanilla(-1, 5));
        // Eligibility is decided per chunk: both chunks passed to vanilla lose it. Chunk (-2, 5)
        // in the same tile keeps it, and so does (0, 5) in tile (0, 1).
        assertFalse(policy.eligible(-1, 5)); assertFalse(policy.eligible(-4, 4));
        assertTrue(policy.eligible(-2, 5)); assertTrue(policy.eligible(0, 5));
        assertFalse(policy.hasVanillaRegion(0, 5));
    }

    @Test
    void acceptanceSnapshotsAndRevalidation() {
        assertFalse(policy.contains(tile)); assertEquals(FIRST, policy.acquisitionPriority(tile)); assertTrue(policy.due(tile, NOW));
        // Acceptance needs every bit of the second argument to be set in the third. Here 0b01
        // misses bit 1 of 0b11; at the next acceptance 0b111 covers it, and the extra bit does no
        // harm.
        assertFalse(policy.accepted(tile, 0b11, 0b01, 7, NOW), "an eligible chunk was not accepted");
        assertFalse(policy.hasSnapshot(tile)); assertEquals(RETRY, policy.acquisitionPriority(tile));
        // A refused acceptance defers the next attempt by exactly DEFER_NANOS from NOW.
        assertFalse(policy.due(tile, NOW)); assertTrue(policy.due(tile, NOW + DEFER_NANOS));
        assertTrue(policy.accepted(tile, 0b11, 0b111, 7, NOW));
        assertTrue(policy.hasSnapshot(tile)); assertEquals(7, policy.syncTimestamp(tile)); assertEquals(7, policy.timestamp(tile));
        assertEquals(NONE, policy.acquisitionPriority(tile));
        assertFalse(policy.restore(tile, 3, NOW, false), "a live snapshot outranks a receipt");
        policy.revalidate(tile, NOW);
        // Revalidation makes the entry due at NOW, ahead of any deferral.
        assertEquals(REVALIDATE, policy.acquisitionPriority(tile)); assertEquals(NOW, policy.dueNanos(tile));
        // Under revalidation a sync needs the flag set; a position with no entry is allowed even
        // with the flag clear and a zero last argument.
        assertFalse(policy.syncAllowed(tile, false, 50)); assertTrue(policy.syncAllowed(tile, true, 50));
        assertTrue(policy.syncAllowed(other, false, 0));
        policy.deferUnverified(tile, NOW);
        // The deferral moves only the due time; the priority stays REVALIDATE.
        assertEquals(REVALIDATE, policy.acquisitionPriority(tile)); assertFalse(policy.due(tile, NOW));
        policy.invalidate(tile);
        // Invalidation removes the entry itself, so the sync timestamp falls back to 0 and the
        // position starts over at FIRST.
        assertFalse(policy.contains(tile)); assertEquals(0, policy.syncTimestamp(tile)); assertEquals(FIRST, policy.acquisitionPriority(tile));
    }

    @Test
    void clearReceiptsForgetsOnlyRestoredSnapshots() {
        // With the last argument true, a restore onto an empty position succeeds. It leaves the
        // entry at REVALIDATE priority rather than NONE.
        assertTrue(policy.restore(tile, 5, NOW, true));
        assertEquals(5, policy.syncTimestamp(tile)); assertEquals(REVALIDATE, policy.acquisitionPriority(tile));
        policy.accepted(other, 1, 1, 9, NOW);
        // Only the restored entry goes; the snapshot accepted from the server survives.
        policy.clearReceipts();
        assertFalse(policy.contains(tile)); assertTrue(policy.hasSnapshot(other));
        // A push drops the snapshot and queues a fetch at RETRY priority.
        policy.refetchAfterPush(other, NOW);
        assertFalse(policy.hasSnapshot(other)); assertEquals(RETRY, policy.acquisitionPriority(other));
    }

    @Test
    void absenceRetriesThenGivesUpUntilGenerationReaches() {
        // Records MAX_RETRIES - 1 absences, one short of the limit.
        for (int i = 1; i < MAX_RETRIES; i++) policy.absent(tile, NOW, false);
        assertEquals(RETRY, policy.acquisitionPriority(tile)); assertFalse(policy.retryExhausted(tile));
        // An absence defers the next try by ABSENT_NANOS: one nanosecond earlier the entry is
        // still not due.
        assertFalse(policy.due(tile, NOW + ABSENT_NANOS - 1)); assertFalse(policy.generationNeeded(tile));
        policy.absent(tile, NOW, false);
        assertTrue(policy.retryExhausted(tile)); assertEquals(NONE, policy.acquisitionPriority(tile));
        // Once retries run out, only a true generation flag revives the entry; a false one leaves
        // it at NONE.
        policy.reconcileGeneration(tile, false, NOW);
        assertEquals(NONE, policy.acquisitionPriority(tile));
        policy.reconcileGeneration(tile, true, NOW);
        assertEquals(RETRY, policy.acquisitionPriority(tile)); assertTrue(policy.generationNeeded(tile)); assertTrue(policy.due(tile, NOW));
        // An absence reported with the flag set marks generation as needed and is due at once,
        // with no ABSENT_NANOS wait.
        policy.absent(other, NOW, true);
        assertTrue(policy.generationNeeded(other)); assertTrue(policy.due(other, NOW));
        policy.cooldown(other, NOW);
        // The cooldown outlasts DEFER_NANOS and has ended by COOLDOWN_NANOS.
        assertFalse(policy.due(other, NOW + DEFER_NANOS)); assertTrue(policy.due(other, NOW + COOLDOWN_NANOS));
    }

    @Test
    void rangeRefusalsHoldUntilANewerEpochReachesTheTile() {
        policy.rangeRefused(tile, 5, false);
        assertTrue(policy.rangeNeedsGeneration(tile)); assertTrue(policy.generationNeeded(tile));
        assertEquals(RETRY, policy.acquisitionPriority(tile));
        // A refusal holds until an epoch greater than the recorded one arrives: epoch 5 again
        // keeps it, epoch 6 clears it.
        policy.reconcileRange(tile, 5, true, NOW);
        assertTrue(policy.rangeNeedsGeneration(tile), "the same epoch keeps the refusal");
        policy.reconcileRange(tile, 6, true, NOW);
        assertFalse(policy.rangeNeedsGeneration(tile));
        // With the flag set, the refused tile gets NONE instead of RETRY. Epoch 7 with the flag
        // clear still leaves it at NONE, and epoch 8 with the flag set brings RETRY back.
        policy.rangeRefused(tile, 6, true);
        assertEquals(NONE, policy.acquisitionPriority(tile));
        policy.reconcileRange(tile, 7, false, NOW);
        assertEquals(NONE, policy.acquisitionPriority(tile));
        policy.reconcileRange(tile, 8, true, NOW);
        assertEquals(RETRY, policy.acquisitionPriority(tile));
        // For a position with no refusal, a clear flag adds a mark that yields NONE. A later true
        // flag removes that mark, and with it the whole entry.
        policy.reconcileRange(other, 8, false, NOW);
        assertEquals(NONE, policy.acquisitionPriority(other));
        policy.reconcileRange(other, 8, true, NOW);
        assertFalse(policy.contains(other), "an out-of-range mark alone leaves no entry");
        assertEquals(FIRST, policy.acquisitionPriority(other));
    }

    @Test
    void borderIsABlockSquareAndZeroMeansNone() {
        // A last argument of zero takes in any position, even tile (100, 100).
        assertTrue(inBorder(DhProfile.OFFICIAL_16, new DhPosition(6, 100, 100), 0, 0, 0));
        // Tile (1, 0) is inside at 64 and outside at 63, so 64 is the smallest square that reaches
        // it from centre (0, 0).
        assertTrue(inBorder(DhProfile.OFFICIAL_16, new DhPosition(6, 1, 0), 0, 0, 64));
        assertFalse(inBorder(DhProfile.OFFICIAL_16, new DhPosition(6, 1, 0), 0, 0, 63));
        // On the negative side, tile (-2, 0) is inside at 65, while (0, -2) is still outside at
        // 64.
        assertTrue(inBorder(DhProfile.OFFICIAL_16, new DhPosition(6, -2, 0), 0, 0, 65));
        assertFalse(inBorder(DhProfile.OFFICIAL_16, new DhPosition(6, 0, -2), 0, 0, 64));
    }
}
