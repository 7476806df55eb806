package dev.vox.lss.common.dh;

import java.util.HashMap;
import java.util.Map;

/**
 * DH acquisition and authority state of one dimension on one connection, for detail-6 tiles (4 x
 * 4 chunks, chunk c at (c / 4, c % 4)). Only the client thread touches it.
 */
public final class DhSessionPolicy {
    /** Acquisition priorities as DhClientSession scans them; NONE means nothing to request. */
    static final int FIRST = 0, RETRY = 1, REVALIDATE = 2, NONE = -1;
    /** Same pause DhClientSession puts on a request kind after a reason-0 refusal. */
    static final long DEFER_NANOS = 1_000_000_000L;
    static final long COOLDOWN_NANOS = 60_000_000_000L;
    static final long ABSENT_NANOS = 30_000_000_000L;
    static final int MAX_RETRIES = 3;

    private static final class Entry {
        boolean snapshot, restored, generation, outOfRange, refusedGeneration;
        long stamp, due, refused;
        int priority = FIRST, retries;
    }

    /** Read-only stand-in for tiles without an entry; never mutated. */
    private static final Entry UNSEEN = new Entry();
    private final Map<DhPosition, Entry> tiles = new HashMap<>();
    /** Vanilla-owned chunks as a 16-bit mask per tile. Each key is one region of the connection cap. */
    private final Map<DhPosition, Integer> vanilla = new HashMap<>();

    public boolean eligible(int chunkX, int chunkZ) {
        return (vanilla.getOrDefault(DhPosition.tileForChunk(chunkX, chunkZ), 0) & bit(chunkX, chunkZ)) == 0;
    }

    public boolean hasVanillaRegion(int chunkX, int chunkZ) {
        return vanilla.containsKey(DhPosition.tileForChunk(chunkX, chunkZ));
    }

    public boolean vanilla(int chunkX, int chunkZ) {
        var tile = DhPosition.tileForChunk(chunkX, chunkZ);
        return vanilla.put(tile, vanilla.getOrDefault(tile, 0) | bit(chunkX, chunkZ)) == null;
    }

    /**
     * The receipts behind restored snapshots are gone, so those tiles are acquired afresh. Tiles
     * accepted on this connection keep their snapshot and are revalidated by stamp.
     */
    public void clearReceipts() { tiles.values().removeIf(e -> e.restored); }

    public boolean hasSnapshot(DhPosition p) { return read(p).snapshot; }
    public boolean contains(DhPosition p) { return tiles.containsKey(p); }
    public long timestamp(DhPosition p) { var e = read(p); return e.snapshot ? e.stamp : 0; }
    public long syncTimestamp(DhPosition p) { var e = read(p); return e.snapshot && e.stamp > 0 ? e.stamp : 0; }

    public int acquisitionPriority(DhPosition p) {
        var e = read(p);
        return e.outOfRange || e.refused != 0 && e.refusedGeneration ? NONE : e.priority;
    }

    public boolean due(DhPosition p, long now) { return now - read(p).due >= 0; }
    public long dueNanos(DhPosition p) { return read(p).due; }

    /** Revalidation is the sync-on-load request, so it needs sync on both sides. */
    public boolean syncAllowed(DhPosition p, boolean syncAvailable, int syncRate) {
        return acquisitionPriority(p) != REVALIDATE || syncAvailable && syncRate > 0;
    }

    public boolean generationNeeded(DhPosition p) { return read(p).generation || rangeNeedsGeneration(p); }
    public boolean rangeNeedsGeneration(DhPosition p) { var e = read(p); return e.refused != 0 && !e.refusedGeneration; }

    public void reconcileRange(DhPosition p, long rangeEpoch, boolean reachable, long now) {
        if (!reachable) { entry(p).outOfRange = true; return; }
        var e = tiles.get(p);
        if (e == null) return;
        e.outOfRange = false;
        // A refusal answered the context it was asked under; a newer context that reaches the
        // tile asks again.
        if (e.refused != 0 && e.refused < rangeEpoch) { e.refused = 0; e.due = now; }
        // An entry that only marked the tile out of range is dropped, so a receipt for it is
        // probed like any unseen tile.
        if (e.priority == FIRST && !e.snapshot && e.refused == 0) tiles.remove(p);
    }

    /** A tile given up while generation could not reach it gets a generation attempt once it can. */
    public void reconcileGeneration(DhPosition p, boolean generationAvailable, long now) {
        var e = tiles.get(p);
        if (e == null || !generationAvailable || e.priority != NONE || e.snapshot || e.retries < MAX_RETRIES) return;
        e.generation = true; e.retries = 0; e.priority = RETRY; e.due = now;
    }

    public void rangeRefused(DhPosition p, long rangeEpoch, boolean generation) {
        var e = entry(p); e.refused = rangeEpoch; e.refusedGeneration = generation; retry(e);
    }

    public void defer(DhPosition p, long now) { var e = entry(p); retry(e); e.due = now + DEFER_NANOS; }
    public void cooldown(DhPosition p, long now) { var e = entry(p); retry(e); e.due = now + COOLDOWN_NANOS; }

    /** The "unchanged" reply named a stamp the tile no longer holds, so its snapshot is asked about again. */
    public void deferUnverified(DhPosition p, long now) {
        defer(p, now);
        var e = tiles.get(p);
        if (e.snapshot && e.stamp > 0) e.priority = REVALIDATE;
    }

    /**
     * Generation, when it can reach the tile, is tried at once. Otherwise the tile waits and is
     * given up after MAX_RETRIES answers without data.
     */
    public void absent(DhPosition p, long now, boolean generationAvailable) {
        var e = entry(p);
        e.retries++;
        if (generationAvailable) e.generation = true;
        if (!generationAvailable && e.retries >= MAX_RETRIES) e.priority = NONE;
        else if (e.priority != REVALIDATE) e.priority = RETRY;
        e.due = generationAvailable ? now : now + ABSENT_NANOS;
    }

    public boolean retryExhausted(DhPosition p) { return read(p).retries >= MAX_RETRIES; }

    public void revalidate(DhPosition p, long now) { var e = entry(p); e.priority = REVALIDATE; e.due = now; }

    /** A snapshot taken on this connection is newer than any receipt, so it is kept. */
    public boolean restore(DhPosition p, long timestamp, long now, boolean revalidate) {
        var e = entry(p);
        if (e.snapshot) return false;
        e.snapshot = e.restored = true; e.stamp = timestamp; e.generation = false; e.retries = 0;
        e.priority = revalidate ? REVALIDATE : NONE; e.due = now;
        return true;
    }

    public void invalidate(DhPosition p) { tiles.remove(p); }

    public void refetchAfterPush(DhPosition p, long now) {
        var e = entry(p); e.snapshot = e.restored = false; e.priority = RETRY; e.due = now + DEFER_NANOS;
    }

    /**
     * The tile is whole once every eligible chunk was accepted. Otherwise it is retried, unless
     * its retries are spent.
     */
    public boolean accepted(DhPosition p, int eligibleMask, int acceptedMask, long stamp, long now) {
        var e = entry(p);
        boolean whole = (acceptedMask & eligibleMask) == eligibleMask;
        e.snapshot = whole; e.restored = false; e.stamp = stamp;
        if (whole) { e.generation = false; e.retries = 0; }
        e.priority = whole || e.retries >= MAX_RETRIES ? NONE : RETRY;
        e.due = whole ? now : now + DEFER_NANOS;
        return whole;
    }

    /**
     * The border is a square of borderRadius blocks around (centerX, centerZ), and a tile counts
     * when any block of it lies inside. A radius of 0 means no border, as the client itself
     * announces. Every profile uses the same block units.
     */
    public static boolean inBorder(DhProfile profile, DhPosition p, int centerX, int centerZ, int borderRadius) {
        if (borderRadius == 0) return true;
        long size = 1L << p.detail(), x = p.x() * size, z = p.z() * size;
        return Math.max(x - centerX, centerX - (x + size - 1)) <= borderRadius
                && Math.max(z - centerZ, centerZ - (z + size - 1)) <= borderRadius;
    }

    private static int bit(int chunkX, int chunkZ) { return 1 << (Math.floorMod(chunkX, 4) * 4 + Math.floorMod(chunkZ, 4)); }
    private Entry read(DhPosition p) { return tiles.getOrDefault(p, UNSEEN); }
    private Entry entry(DhPosition p) { return tiles.computeIfAbsent(p, ignored -> new Entry()); }
    /** A failed first acquisition becomes a retry; revalidation and given-up tiles keep their state. */
    private static void retry(Entry e) { if (e.priority == FIRST) e.priority = RETRY; }
}
