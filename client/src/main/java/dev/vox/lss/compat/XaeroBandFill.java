package dev.vox.lss.compat;

import dev.vox.lss.api.VoxelColumnData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.level.chunk.PalettedContainerFactory;

/**
 * Persists captured columns in the column store and replays them into Xaero's map
 * around the player through a cancellable background fill job.
 * Columns are stored per dimension and world namespace. Without a world identity
 * the namespace is unknown: captures are held in a bounded queue until it is known
 * (or dropped when the queue is full), and fills wait.
 *
 * <p>A finished fill revisits its window once if some of its columns are still
 * not covered.
 */
final class XaeroBandFill {

    /** Facts and storage identity of the level a fill reads and captures for. */
    record FillLevel(Object dimension, String dimKey, XaeroTileExtractor.LevelFacts facts,
                     PalettedContainerFactory factory, long fingerprint) {}

    /**
     * Coverage is keyed by dimension identity and layer, so each layer of a dimension tracks its
     * own set of held columns.
     */
    private record CoverKey(Object dimension, int layer) {}

    /** One pass over the radius for a specific store namespace and level state. */
    final class Job {
        final Object dimension;
        final int layer;
        final XaeroTileExtractor.LayerTarget target;
        final FillLevel level;
        final String bucket;
        final String storeKey;
        final boolean ignoreHeightmaps;
        final int centerX;
        final int centerZ;
        final int radius;
        final long startedMillis;
        volatile boolean cancelled;
        volatile boolean done;
        volatile long doneMillis;
        /** True for a re-arm pass over an unchanged window. */
        final boolean rearm;
        /** Stored positions this pass walks; used for progress accounting. */
        volatile long[] positions = new long[0];
        /** Columns not yet read. */
        volatile int remaining;
        /** Revoked when the job is cancelled. */
        final XaeroSession.Receipt receipt;

        Job(Object dimension, int layer, XaeroTileExtractor.LayerTarget target, FillLevel level,
            String bucket, String storeKey, boolean ignoreHeightmaps,
            int centerX, int centerZ, int radius, long startedMillis, boolean rearm) {
            // Each job gets its own receipt, so revoking it on cancel affects only the tiles this
            // job offered.
            this.receipt = session.new Receipt();
            this.rearm = rearm;
            this.dimension = dimension;
            this.layer = layer;
            this.target = target;
            this.level = level;
            this.bucket = bucket;
            this.storeKey = storeKey;
            this.ignoreHeightmaps = ignoreHeightmaps;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.startedMillis = startedMillis;
        }
    }

    private final XaeroSession session;
    volatile XaeroColumnStore store;
    volatile boolean enabled;

    /** Time a dimension and layer must stay unchanged before a fill starts. */
    long debounceMillis = DEFAULT_DEBOUNCE_MILLIS;
    /** Fill radius (chunks); capped at the server's Lod Distance at job start. */
    int radiusChunks = DEFAULT_RADIUS_CHUNKS;
    /** Local queue depth the fill throttles to. */
    volatile int queueHigh = DEFAULT_QUEUE_HIGH;
    /** Columns per store read. */
    int batch = DEFAULT_BATCH;

    static final long DEFAULT_DEBOUNCE_MILLIS = 1500L;
    static final int DEFAULT_RADIUS_CHUNKS = 128;
    static final int DEFAULT_QUEUE_HIGH = 128;
    static final int DEFAULT_BATCH = 64;
    /** A fill still waiting for queue room after this long cancels itself. */
    static final long PACING_GIVE_UP_MILLIS = 120_000L;
    /** Delay after which a finished fill retries once if its window is not fully covered. */
    static final long REARM_AFTER_MILLIS = 30_000L;

    /** Reads the fill tunables and enable flag from system properties. */
    void configureFromSystemProperties() {
        // Any value other than "true" (case-insensitive) turns the fill off. A missing or
        // unparsable numeric property falls back to its default, and the clamps keep the debounce
        // at 0 or more and the other tunables at 1 or more.
        this.enabled = Boolean.parseBoolean(System.getProperty("lss.xaero.bandFill", "true"));
        this.debounceMillis = Math.max(0, Long.getLong("lss.xaero.bandFill.debounceMillis", DEFAULT_DEBOUNCE_MILLIS));
        this.radiusChunks = Math.max(1, Integer.getInteger("lss.xaero.bandFill.radiusChunks", DEFAULT_RADIUS_CHUNKS));
        this.queueHigh = Math.max(1, Integer.getInteger("lss.xaero.bandFill.queueHigh", DEFAULT_QUEUE_HIGH));
        this.batch = Math.max(1, Integer.getInteger("lss.xaero.bandFill.batch", DEFAULT_BATCH));
    }

    final java.util.concurrent.atomic.AtomicLong started = new java.util.concurrent.atomic.AtomicLong();
    final java.util.concurrent.atomic.AtomicLong completed = new java.util.concurrent.atomic.AtomicLong();
    final java.util.concurrent.atomic.AtomicLong cancelled = new java.util.concurrent.atomic.AtomicLong();
    final java.util.concurrent.atomic.AtomicLong failed = new java.util.concurrent.atomic.AtomicLong();
    /** Tiles offered to the core queue and committed into Xaero's cache. */
    final java.util.concurrent.atomic.AtomicLong tilesOffered = new java.util.concurrent.atomic.AtomicLong();
    final java.util.concurrent.atomic.AtomicLong tilesCommitted = new java.util.concurrent.atomic.AtomicLong();
    /** Columns skipped because Xaero already holds them. */
    final java.util.concurrent.atomic.AtomicLong skippedCovered = new java.util.concurrent.atomic.AtomicLong();
    final java.util.concurrent.atomic.AtomicLong skippedQueued = new java.util.concurrent.atomic.AtomicLong();
    final java.util.concurrent.atomic.AtomicLong captureFailures = new java.util.concurrent.atomic.AtomicLong();
    /** Stored columns that failed to decode and were dropped by the fill path. */
    final java.util.concurrent.atomic.AtomicLong badColumns = new java.util.concurrent.atomic.AtomicLong();
    /** Fills cancelled and restarted because the player moved too far from their center. */
    final java.util.concurrent.atomic.AtomicLong movedPasses = new java.util.concurrent.atomic.AtomicLong();
    /** Retries of a finished fill whose window was not fully covered. */
    final java.util.concurrent.atomic.AtomicLong rearms = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Stays -1 until a pass completes without being cancelled.
     */
    volatile long lastFillMillis = -1;
    /** Columns Xaero definitely holds at a layer, for the current dimension. */
    private final java.util.concurrent.ConcurrentHashMap<CoverKey, it.unimi.dsi.fastutil.longs.LongOpenHashSet>
            coverage = new java.util.concurrent.ConcurrentHashMap<>();
    /** Dimension of the live coverage; foreign-dimension commits must not mark it. */
    volatile Object coverDimension;
    /** Store namespace the coverage describes; a change empties it. */
    private String coverBucket;
    /** Xaero world the current coverage belongs to. */
    private String world;

    private Object seenDimension;
    private int seenLayer = Integer.MAX_VALUE;
    private long seenSinceMillis;
    private boolean rearmUsed;
    volatile Job job;
    private ExecutorService worker;

    XaeroBandFill(XaeroSession session) {
        this.session = session;
    }

    /**
     * Marks a column as definitely present in Xaero's cache at one layer. Ignored for
     * any dimension other than the one coverage is currently tracked for.
     */
    void markCovered(Object dimension, int layer, long pos) {
        // Dimensions are compared by reference, so only the exact instance in coverDimension is
        // marked.
        if (dimension != coverDimension) return;
        it.unimi.dsi.fastutil.longs.LongOpenHashSet set =
                coverage.computeIfAbsent(new CoverKey(dimension, layer),
                        k -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
        // The map is concurrent but the sets are not, so every read and write of a set locks on
        // that set.
        synchronized (set) { set.add(pos); }
    }

    /** Tests presence at one layer for the current dimension. */
    boolean covered(Object dimension, int layer, long pos) {
        it.unimi.dsi.fastutil.longs.LongOpenHashSet set = coverage.get(new CoverKey(dimension, layer));
        if (set == null) return false;
        synchronized (set) { return set.contains(pos); }
    }

    /** Forgets coverage for the column at every layer, after live data supersedes it. */
    void invalidate(Object dimension, long pos) {
        // Walks every layer of the dimension, because a live capture changes the column at all
        // layers.
        for (Map.Entry<CoverKey, it.unimi.dsi.fastutil.longs.LongOpenHashSet> e : coverage.entrySet()) {
            if (e.getKey().dimension() != dimension) continue;
            it.unimi.dsi.fastutil.longs.LongOpenHashSet set = e.getValue();
            synchronized (set) { set.remove(pos); }
        }
    }

    /** Columns whose latest capture was not stored, mapped to that capture's sequence number. */
    private final it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap stale =
            new it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap();
    private Object staleDimension;
    private final java.util.concurrent.atomic.AtomicLong captureSeq =
            new java.util.concurrent.atomic.AtomicLong();

    /** Records whether one capture of a column was stored. */
    private void captureOutcome(Object dimension, long pos, long seq, boolean stored) {
        synchronized (stale) {
            // Only one dimension's outcomes are kept; switching dimension forgets the previous
            // one's.
            if (dimension != staleDimension) { stale.clear(); staleDimension = dimension; }
            if (stored) {
                // A "stored" result clears the mark only if it comes from a newer capture than the
                // failed one. A late success from an older capture must not hide a newer failure.
                if (stale.containsKey(pos) && stale.get(pos) < seq) stale.remove(pos);
            } else if (!stale.containsKey(pos) || stale.get(pos) < seq) {
                // Keeps the highest failed sequence number, so an older failure reported late
                // cannot lower it.
                stale.put(pos, seq);
            }
        }
    }

    /** True if the column's latest capture was not stored, so its stored copy is out of date. */
    boolean stale(Object dimension, long pos) {
        synchronized (stale) {
            return dimension == staleDimension && stale.containsKey(pos);
        }
    }

    /** Store/read namespace: dimension plus a 64-bit FNV-1a hash of the world. */
    static String storeKey(String dimKey, String xaeroWorld) {
        // FNV-1a is applied to UTF-16 chars rather than bytes. The hash is printed as unsigned hex
        // without leading zeros, giving for example "<dimKey>.w" followed by up to 16 hex digits.
        long h = 0xCBF29CE484222325L;
        for (int i = 0; i < xaeroWorld.length(); i++) {
            h = (h ^ xaeroWorld.charAt(i)) * 0x100000001B3L;
        }
        return dimKey + ".w" + Long.toHexString(h);
    }

    /**
     * A capture held back because no world identity existed yet to key it to.
     * Bounded; released (written) in arrival order once the world is known, or
     * dropped when full or on reset.
     */
    private record Unkeyed(String bucket, FillLevel level, Object dimension, long pos,
                           long seq, byte[] raw) {}
    /**
     * Guarded by its own lock, and unkeyedBytes is updated under the same lock.
     */
    private final java.util.ArrayDeque<Unkeyed> unkeyed = new java.util.ArrayDeque<>();
    private long unkeyedBytes;
    static final int MAX_UNKEYED = 512;
    /**
     * 16L << 20 = 16,777,216 bytes. A capture is queued only if both the count and the byte limit
     * still hold.
     */
    static final long MAX_UNKEYED_BYTES = 16L << 20;

    /**
     * Handle on the volatile job field for compare-and-set in cancel(), so cancelling an old job
     * never clears a newer one.
     */
    private static final java.lang.invoke.VarHandle JOB;
    static {
        try {
            JOB = java.lang.invoke.MethodHandles.lookup()
                    .findVarHandle(XaeroBandFill.class, "job", Job.class);
        } catch (ReflectiveOperationException e) { throw new ExceptionInInitializerError(e); }
    }

    /** The most recently started job, kept for the dashboard after {@code job} is cleared. */
    volatile Job lastJob;

    /** Persists one freshly converted column's state. */
    void capture(FillLevel level, String bucket, String xaeroWorld, Object dimension,
                 int chunkX, int chunkZ, VoxelColumnData columnData) {
        XaeroColumnStore store = this.store;
        if (!enabled || store == null || level == null || bucket == null) return;
        // chunkX goes in the high 32 bits and chunkZ in the low 32. The mask stops a negative Z
        // from sign-extending over X, e.g. (1, -1) becomes 0x00000001FFFFFFFF. run() and
        // offerOne() undo this with >> 32 and an int cast.
        final long pos = (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
        // Every capture attempt opens a new cycle: a cycle that encodes but cannot
        // write isn't allowed to leave a previous cycle's "stored" outcome behind.
        final long seq = captureSeq.incrementAndGet();
        // A live capture supersedes any stored copy: drop the column's coverage at
        // every layer so the fill may re-read it.
        invalidate(dimension, pos);
        final byte[] raw;
        try {
            // When encoding fails the capture counts as not stored. Once the world is known, the
            // stored row is forgotten so an out-of-date copy is not replayed.
            raw = XaeroColumnCodec.encode(columnData, level.facts());
        } catch (RuntimeException e) {
            captureFailures.incrementAndGet();
            store.captureDrops.incrementAndGet();
            captureOutcome(dimension, pos, seq, false);
            if (xaeroWorld != null) {
                store.forget(bucket, storeKey(level.dimKey(), xaeroWorld), level.fingerprint(), pos);
            }
            return;
        }
        synchronized (unkeyed) {
            if (xaeroWorld == null) {
                // When either bound is reached the capture is dropped and marked stale rather than
                // evicting older queued captures.
                if (unkeyed.size() < MAX_UNKEYED && unkeyedBytes + raw.length <= MAX_UNKEYED_BYTES) {
                    unkeyed.add(new Unkeyed(bucket, level, dimension, pos, seq, raw));
                    unkeyedBytes += raw.length;
                } else {
                    store.captureDrops.incrementAndGet();
                    captureOutcome(dimension, pos, seq, false);
                }
                return;
            }
            releaseUnkeyedLocked(store, xaeroWorld); // keep arrival order ahead of this one
        }
        store.capture(bucket, storeKey(level.dimKey(), xaeroWorld), level.fingerprint(), pos, raw,
                stored -> captureOutcome(dimension, pos, seq, stored));
    }

    /** Releases queued no-identity captures to the now-known world namespace. */
    void releaseUnkeyed(String xaeroWorld) {
        XaeroColumnStore store = this.store;
        if (xaeroWorld == null || store == null) return;
        synchronized (unkeyed) {
            releaseUnkeyedLocked(store, xaeroWorld);
        }
    }

    private void releaseUnkeyedLocked(XaeroColumnStore store, String xaeroWorld) {
        while (!unkeyed.isEmpty()) {
            Unkeyed u = unkeyed.poll();
            unkeyedBytes -= u.raw().length;
            store.capture(u.bucket(), storeKey(u.level().dimKey(), xaeroWorld),
                    u.level().fingerprint(), u.pos(), u.raw(),
                    stored -> captureOutcome(u.dimension(), u.pos(), u.seq(), stored));
        }
    }

    /** Clears queued no-identity captures without persisting them. */
    private void dropUnkeyed() {
        synchronized (unkeyed) {
            unkeyed.clear();
            unkeyedBytes = 0;
        }
    }

    /**
     * Per render pass: aim the fill at the current state.
     *
     * @param plan   the resolved layer plan, or {@code null} while no level is active
     * @param level  the persisted state for {@code plan}'s level and dimension
     * @param open   a Xaero session is active and cleanly attached
     * @param bucket the store bucket
     */
    void tick(XaeroSession.LayerPlan plan, FillLevel level, boolean open, String bucket,
              String xaeroWorld) {
        // A null world leaves the recorded world unchanged. Only a switch between two known worlds
        // drops coverage and jobs.
        if (xaeroWorld != null && !xaeroWorld.equals(world)) {
            if (world != null) onWorldChange(); // another world's columns are foreign
            world = xaeroWorld;
        }
        releaseUnkeyed(xaeroWorld);
        Job current = job;
        // The fill needs a live session, a non-world-save plan whose dimension is the level's, a
        // level whose facts report a ceiling, and a known world.
        boolean eligible = enabled && store != null && open
                && plan != null && !plan.worldSave() && level != null
                && level.facts().ceiling() && plan.dimension() == level.dimension()
                && xaeroWorld != null;
        // Commits feed coverage only while the store can replay them.
        coverDimension = enabled && store != null && level != null
                && level.facts().ceiling() ? level.dimension() : null;
        if (!eligible) {
            cancel(current);
            seenDimension = null;
            return;
        }
        if (bucket != null && !bucket.equals(coverBucket)) {
            // The first bucket seen keeps existing coverage; only a later change clears it.
            if (coverBucket != null) coverage.clear(); // a new namespace owns no columns
            coverBucket = bucket;
        }
        int layer = plan.currentLayer();
        // A job is bound to one dimension, layer and bucket, so a change in any of them ends it.
        if (current != null && (current.dimension != plan.dimension() || current.layer != layer
                || !current.bucket.equals(bucket))) {
            cancel(current);
            current = null; // a fresh job is started below
        }
        long now = session.nowMillis();
        // The first tick in a new state only records it. A fill can start only on a later tick,
        // once the debounce has elapsed.
        if (plan.dimension() != seenDimension || layer != seenLayer) {
            // A new dimension or layer restarts the debounce.
            seenDimension = plan.dimension();
            seenLayer = layer;
            seenSinceMillis = now;
            rearmUsed = false; // each state's window gets its one retry
            return;
        }
        // Integer.MAX_VALUE is also the initial seenLayer, so nothing starts before a layer is
        // resolved.
        if (layer == Integer.MAX_VALUE) return; // unresolved band
        if (now - seenSinceMillis < debounceMillis) return; // layer changed too recently
        if (bucket == null) return; // no store bucket yet
        XaeroSession.PlayerPos pos = session.playerProbe.position();
        if (pos == null || pos.dimension() != plan.dimension()) return;
        // Flooring before >> 4 keeps negative coordinates in the right chunk: x = -0.5 floors to
        // -1, and -1 >> 4 is chunk -1. A plain cast would give chunk 0.
        int centerX = (int) Math.floor(pos.x()) >> 4;
        int centerZ = (int) Math.floor(pos.z()) >> 4;
        int radius = fillRadius();
        boolean rearm = false;
        if (current != null) {
            // Hysteresis against per-chunk churn: restart only once the player moved
            // more than a quarter of the radius.
            boolean moved = Math.max(Math.abs(centerX - current.centerX),
                    Math.abs(centerZ - current.centerZ)) > Math.max(1, current.radius / 4);
            boolean retry = false;
            // rearmUsed is set before checking coverage, so a state gets at most one retry even
            // when nothing was left uncovered.
            if (!moved && current.done && !current.cancelled
                    && !rearmUsed && now - current.doneMillis >= REARM_AFTER_MILLIS) {
                // Columns may have been committed since the pass ended; retry once
                // if some are still uncovered.
                rearmUsed = true;
                retry = unfinished(current);
            }
            if (!moved && !retry) return;
            if (moved) {
                movedPasses.incrementAndGet();
                cancel(current);
            } else {
                rearms.incrementAndGet();
                rearm = true;
                // The finished job is replaced without cancel(), so the cancelled counter is not
                // bumped for it.
                job = null; // the finished job is replaced
            }
        }
        // Integer.MIN_VALUE selects the full-column target; any other layer fills a band up to
        // topY - 1.
        XaeroTileExtractor.LayerTarget target = layer == Integer.MIN_VALUE
                ? XaeroTileExtractor.LayerTarget.full(plan.depth())
                : XaeroTileExtractor.LayerTarget.band(layer, level.facts().topY() - 1, plan.depth());
        Job next = new Job(plan.dimension(), layer, target, level, bucket,
                storeKey(level.dimKey(), xaeroWorld), plan.ignoreHeightmaps(),
                centerX, centerZ, radius, now, rearm);
        job = next;
        lastJob = next;
        started.incrementAndGet();
        submit(next);
    }

    /**
     * The fill radius in chunks: {@code radiusChunks}, capped at the server's
     * Lod Distance when that is known.
     */
    int fillRadius() {
        int radius = radiusChunks;
        // A Lod Distance of 0 or less counts as unknown and leaves the radius uncapped.
        int lod = session.serverLodDistance.getAsInt();
        return lod > 0 ? Math.min(radius, lod) : radius;
    }

    /** True while some of the job's positions are not yet covered. */
    private boolean unfinished(Job j) {
        int[] progress = progress(j);
        // A job whose positions are not fetched yet reports {0, 0} and is not unfinished.
        return progress[1] < progress[0];
    }

    /** Drops the per-world fill state: another world's coverage does not apply. */
    void onWorldChange() {
        cancel(job);
        job = null;
        lastJob = null;
        seenDimension = null;
        coverage.clear();
        synchronized (stale) { stale.clear(); }
    }

    /** Drops all fill state and closes the store's active session. */
    void reset() {
        cancel(job);
        job = null;
        lastJob = null;
        seenDimension = null;
        coverage.clear();
        coverBucket = null;
        world = null;
        dropUnkeyed();
        synchronized (stale) { stale.clear(); }
        XaeroColumnStore store = this.store;
        if (store != null) {
            store.closeActive();
            store.resetSession();
        }
    }

    void cancel(Job j) {
        if (j == null) return;
        j.receipt.revoked = true;
        // Counts a job once, and never counts one that already finished.
        if (!j.done && !j.cancelled) {
            j.cancelled = true;
            cancelled.incrementAndGet();
        }
        JOB.compareAndSet(this, j, null);
    }

    private void submit(Job j) {
        // Created lazily on first submit. A single daemon thread runs jobs one after another, so a
        // new job starts only after the previous run() returns; setting the cancelled flag makes
        // it return early.
        if (worker == null) {
            worker = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, dev.vox.lss.common.Brand.shortName() + "-XaeroBandFill");
                t.setDaemon(true);
                return t;
            });
        }
        worker.execute(() -> run(j));
    }

    /** Blocking read + decode + offer of one job's columns; returns when the set is done or cancelled. */
    void run(Job j) {
        XaeroColumnStore store = this.store;
        try {
            if (j.cancelled || store == null) return;
            FillLevel level = j.level;
            // A read that does not finish within 60 seconds throws TimeoutException. The generic
            // handler below counts that as a failed fill.
            long[] positions = store.positionsNear(j.bucket, j.storeKey, level.fingerprint(),
                    j.centerX, j.centerZ, j.radius).get(60, TimeUnit.SECONDS);
            j.positions = positions;
            // Each batch re-reads the current batch field. remaining holds the count not yet read
            // at the start of each batch.
            for (int i = 0; i < positions.length && !j.cancelled; i += batch) {
                j.remaining = positions.length - i;
                int end = Math.min(positions.length, i + batch);
                it.unimi.dsi.fastutil.longs.LongArrayList slice =
                        new it.unimi.dsi.fastutil.longs.LongArrayList(end - i);
                for (int k = i; k < end; k++) {
                    if (covered(j.dimension, j.layer, positions[k])) {
                        skippedCovered.incrementAndGet();
                    } else if (stale(j.dimension, positions[k])) {
                        // the stored copy is out of date: skip it
                    } else {
                        slice.add(positions[k]);
                    }
                }
                // Skips the store read when every position in the batch is covered or stale.
                if (slice.isEmpty()) continue;
                List<XaeroColumnStore.Column> columns =
                        store.read(j.bucket, j.storeKey, level.fingerprint(), slice.toLongArray())
                                .get(60, TimeUnit.SECONDS);
                for (XaeroColumnStore.Column column : columns) {
                    if (j.cancelled) break;
                    if (!offerOne(j, column)) return; // a wait timed out: the job cancelled itself
                }
            }
            if (!j.cancelled) {
                completed.incrementAndGet();
                lastFillMillis = session.nowMillis() - j.startedMillis;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            // VM errors are rethrown rather than counted as fill failures.
            if (t instanceof VirtualMachineError vme) throw vme;
            // A fill nobody awaits: count and log at a limited rate.
            failed.incrementAndGet();
            long n = XaeroSession.EXTRACT_FAIL_WARN.recordAndTryAcquire(System.nanoTime() / 1_000_000);
            if (n > 0) dev.vox.lss.common.LSSLogger.warn(
                    "Xaero map bridge: a band fill failed (" + n + " since the last report)", t);
        } finally {
            // Runs on every exit, including cancel, failure and timeout. doneMillis is written
            // before the volatile done flag, so a reader that sees done also sees the time.
            j.remaining = 0;
            j.doneMillis = session.nowMillis();
            j.done = true;
        }
    }

    /**
     * Decodes one column and offers it. Returns false only if the queue never
     * drained and the job cancelled itself.
     */
    private boolean offerOne(Job j, XaeroColumnStore.Column column) throws InterruptedException {
        long pos = column.pos();
        // Checked before decoding so columns that are already covered cost no decode.
        if (covered(j.dimension, j.layer, pos)) {
            skippedCovered.incrementAndGet(); // went live while reading: the map has it
            return true;
        }
        int chunkX = (int) (pos >> 32);
        int chunkZ = (int) pos;
        XaeroTileExtractor.PreparedTile tile;
        try {
            VoxelColumnData data =
                    XaeroColumnCodec.decode(column.raw(), j.level.facts(), j.level.factory());
            tile = XaeroTileExtractor.extract(chunkX, chunkZ, j.level.facts(), data,
                            List.of(j.target), j.ignoreHeightmaps)
                    .get(0);
        } catch (RuntimeException e) {
            // Corrupt bytes: drop the row once instead of every pass.
            badColumns.incrementAndGet();
            XaeroColumnStore store = this.store;
            if (store != null) store.dropCorrupt(j.bucket, j.storeKey, j.level.fingerprint(), pos);
            return true;
        }
        long waitStart = System.nanoTime();
        // Polls for queue room every 20 ms. 120,000 ms × 1,000,000 = 1.2e11 ns before the job
        // cancels itself.
        while (!j.cancelled && !session.fillRoom()) {
            if (System.nanoTime() - waitStart > PACING_GIVE_UP_MILLIS * 1_000_000) {
                cancel(j);
                return false;
            }
            Thread.sleep(20);
        }
        // A job cancelled while waiting returns false, which ends run() without counting it as
        // completed.
        if (j.cancelled) return false;
        if (covered(j.dimension, j.layer, pos)) {
            // The column may have been committed while waiting for room; never
            // enqueue a tile the map already holds.
            skippedCovered.incrementAndGet();
            return true;
        }
        if (session.offerFill(j.dimension, tile, j.receipt)) {
            tilesOffered.incrementAndGet();
        } else {
            // The session did not accept the tile.
            skippedQueued.incrementAndGet();
        }
        return true;
    }

    /** {total, covered} for the job's target set, counted against the map. */
    int[] progress(Job j) {
        if (j == null) return new int[] {0, 0};
        // A single read of the volatile array. Before run() fills it, the array is empty and
        // progress is {0, 0}.
        long[] positions = j.positions;
        int covered = 0;
        it.unimi.dsi.fastutil.longs.LongOpenHashSet set =
                coverage.get(new CoverKey(j.dimension, j.layer));
        if (set != null) {
            synchronized (set) {
                for (long pos : positions) if (set.contains(pos)) covered++;
            }
        }
        return new int[] {positions.length, covered};
    }

    /** Layer token for the dashboard: a number, {@code full}, or a dash. */
    String layerToken(Job j) {
        if (j == null) return "-";
        return j.layer == Integer.MIN_VALUE ? "full" : Integer.toString(j.layer);
    }

    String describe() {
        XaeroColumnStore store = this.store;
        if (!enabled || store == null) return "band_fill=off";
        Job j = lastJob;
        String fill = "-";
        if (j != null) {
            int[] progress = progress(j);
            fill = layerToken(j) + " " + progress[1] + "/" + progress[0]
                    + (j.cancelled ? " cancelled" : j.done ? " done" : " running");
        }
        // The byte gauge is shifted right by 20, so the MiB figure is truncated; under 1 MiB shows
        // 0.
        return "band_fill=on, store=" + store.columnsGauge + " columns/"
                + (store.bytesGauge >> 20) + " MiB"
                + (store.capturesDisabled ? " (capture off: write failures)" : "")
                + ", band_fill_last=" + fill;
    }

    /** Extension snapshot for the dashboard's metrics endpoint. */
    void putMetrics(Map<String, Object> out) {
        XaeroColumnStore store = this.store;
        Job j = lastJob;
        int[] progress = progress(j);
        out.put("fill_on", enabled && store != null);
        out.put("store_columns", store == null ? 0 : store.columnsGauge);
        out.put("store_bytes", store == null ? 0L : store.bytesGauge);
        out.put("store_evictions", store == null ? 0L : store.evictions.get());
        out.put("store_capture_drops", store == null ? 0L : store.captureDrops.get());
        out.put("store_captured", store == null ? 0L : store.captured.get());
        out.put("store_corrupt", store == null ? 0L : store.corrupt.get());
        out.put("fill_started", started.get());
        out.put("fill_completed", completed.get());
        out.put("fill_cancelled", cancelled.get());
        out.put("fill_failed", failed.get());
        out.put("fill_tiles", tilesOffered.get());
        out.put("fill_committed", tilesCommitted.get());
        out.put("fill_skipped_covered", skippedCovered.get());
        out.put("fill_skipped_queued", skippedQueued.get());
        out.put("fill_layer", layerToken(j));
        out.put("fill_target", progress[0]);
        out.put("fill_covered", progress[1]);
        // age_ms: -1 when no pass has run; fill_queue counts the columns still unread.
        out.put("fill_age_ms", j == null ? -1L : session.nowMillis() - j.startedMillis);
        out.put("fill_queue", j == null ? 0 : j.remaining);
        out.put("fill_last_ms", lastFillMillis);
        out.put("fill_bad_columns", badColumns.get());
        out.put("fill_moved_passes", movedPasses.get());
        out.put("fill_rearms", rearms.get());
    }
}
