package dev.vox.lss.compat;

import dev.vox.lss.api.LSSApi;
import dev.vox.lss.api.VoxelColumnConsumer;
import dev.vox.lss.api.VoxelColumnData;
import dev.vox.lss.common.Brand;
import dev.vox.lss.common.LSSLogger;
import dev.vox.lss.common.LogThrottle;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.client.ClientNetGlue;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The registered JourneyMap column consumer, its bounded ingestion queue, and
 * the per-tick pump that batches LOD columns into JourneyMap render jobs.
 *
 * <h3>Threading</h3>
 * {@link #consumer}'s callback encodes the column on the delivering thread and
 * only encoded bytes are enqueued. {@link #pump()} runs on the client thread.
 * {@link Batch#run} runs on JourneyMap's task thread via {@code queueOneOff}.
 *
 * <h3>Failure model</h3>
 * Entry paths catch {@code Throwable} and rethrow non-assertion errors.
 * Repeated pump or batch failures, or a batch that runs far too long, latch
 * the session dead until the next session end.
 */
final class JourneyMapSession {

    // <editor-fold desc="tunables">
    /** Queue entry cap. */
    static final int MAX_QUEUE = 8192;
    /** Encoded-byte cap on the queue (48 MiB). */
    static final long MAX_QUEUE_BYTES = 48L << 20;
    /** Batch pick used until the first batch cost has been measured
     *  ({@link #noteBatchCost}). */
    static final int INITIAL_BATCH_PICK = 256;
    static final int MIN_BATCH_PICK = 16;
    /** Upper clamp on the measured pick. */
    static final int MAX_BATCH_PICK = 2048;
    /** Fraction of the time box the adaptive pick targets. */
    static final double BATCH_BOX_FILL = 0.85;
    /** Smoothing for the cost EMA behind the adaptive pick. */
    static final double COST_EMA_ALPHA = 0.25;
    /** A batch that was not box-cut needs at least this many processed
     *  columns (or its whole pick) before it counts as a cost sample. */
    static final int COST_SAMPLE_MIN_COLUMNS = 32;

    /** At most this many regions are drawn from per batch. */
    static final int MAX_BATCH_REGIONS = 8;

    /**
     * Off-thread pre-decode (see {@link #planDecodeAhead}). It can be turned
     * off with the system property {@value #DECODE_AHEAD_PROPERTY}; then every
     * column decodes inline on the task thread.
     */
    static final int DECODE_AHEAD_THREADS = 2;
    /** Jobs submitted ahead of the column being consumed. */
    static final int DECODE_AHEAD_WINDOW = 32;
    /** Bounded queue behind the executor; a rejected job simply leaves the
     *  column to the inline decode. */
    static final int DECODE_AHEAD_QUEUE = 256;
    static final long DECODE_AHEAD_KEEP_ALIVE_SECONDS = 30;
    /** Longest wait for a started decode-ahead job before falling back to
     *  the inline decode. */
    static final long DECODE_AHEAD_WAIT_MILLIS = 5000;
    static final String DECODE_AHEAD_PROPERTY = "lss.journeymap.decodeAhead";
    /** Identity must hold still this long before the first batch. */
    static final long SETTLE_MILLIS = 3000;
    /** Throttle for the identity / render-delay poll. */
    static final long IDENTITY_POLL_MILLIS = 1000;
    /** A submitted batch that has not started within this long is abandoned
     *  and its columns reported. */
    static final long START_TIMEOUT_MILLIS = 30_000;
    /** A started batch running longer than this is counted as slow. */
    static final long SLOW_BATCH_MILLIS = 10_000;
    /** A started batch running longer than this latches the session dead
     *  ({@link #reconcileInFlight}). */
    static final long WEDGED_BATCH_MILLIS = 60_000;
    /** How long a still-playing player's held state (not mapping, no world
     *  directory) may persist before it is treated as inert. */
    static final long STUCK_HOLD_MILLIS = 30_000;
    /** Render delay used until JourneyMap's own setting is read. */
    static final long DEFAULT_RENDER_DELAY_MILLIS = 500;
    /** A batch's time box is this many render delays. */
    static final int BATCH_BOX_RENDER_DELAYS = 2;
    /** Consecutive failures that latch the dead switch. */
    static final int DEATH_LATCH = 5;
    /** Entry cap on the neighbour context pool. */
    static final int CONTEXT_CAPACITY = 4096;
    /** Encoded-byte cap on the neighbour context pool (16 MiB). */
    static final long CONTEXT_MAX_BYTES = 16L << 20;
    /** Entry cap on the replay ring of rendered columns. */
    static final int REPLAY_CAPACITY = 49_152;
    /** Rendered columns older than this are not replayed. */
    static final long REPLAY_WINDOW_MILLIS = 30_000;
    /** Interval between edge sweeps, which render live chunks just outside
     *  JourneyMap's own render range ({@link #renderEdge}). */
    static final long EDGE_SWEEP_MILLIS = 2000;
    /** Edge sweep reach beyond the game render distance, in chunks. */
    static final int EDGE_BAND_CHUNKS = 3;
    /** At most this many chunk lookups per edge sweep. */
    static final int EDGE_LOOKUPS_PER_SWEEP = 256;
    /** Null cache lookups after which a column counts as failed instead of
     *  being requeued. */
    static final int NULL_LOOKUP_LIMIT = 8;
    /** Failed columns that must accumulate before the batch latch fires. */
    static final int DEATH_LATCH_MIN_COLUMNS = 32;
    // </editor-fold>

    /** Throttle for contained failure warnings. */
    static final LogThrottle FAILURE_WARN = new LogThrottle(60_000);

    /** Production wiring to the running client. */
    static final Host PRODUCTION_HOST = new Host() {
        @Override
        public Object minecraft() {
            return Minecraft.getInstance();
        }

        @Override
        public Object level() {
            Minecraft mc = Minecraft.getInstance();
            return mc == null ? null : mc.level;
        }

        @Override
        public boolean playerInLevel() {
            Minecraft mc = Minecraft.getInstance();
            // The player must be in the client's current level, which excludes the window where
            // the player and the level disagree during a level switch.
            return mc != null && mc.player != null && mc.level != null
                    && mc.player.level() == mc.level;
        }

        @Override
        public Object dimension(Object level) {
            return ((ClientLevel) level).dimension();
        }

        @Override
        public boolean hasCeiling(Object level) {
            return ((ClientLevel) level).dimensionType().hasCeiling();
        }

        @Override
        public long playerChunk() {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc == null ? null : mc.player;
            // Block coordinates shifted right by 4 give chunk coordinates, and this rounds toward
            // negative infinity. Example: block x -1 is in chunk -1.
            return player == null ? Long.MIN_VALUE
                    : packed(player.getBlockX() >> 4, player.getBlockZ() >> 4);
        }

        @Override
        public Object liveChunk(Object level, int chunkX, int chunkZ) {
            return ((ClientLevel) level).getChunkSource()
                    .getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        }
    };

    static volatile JourneyMapSession instance;
    /** Set when JourneyMap's version is rejected by the bindings. */
    static volatile boolean unsupported;
    /** Set when JourneyMap's internals could not be resolved. */
    static volatile String unavailableReason;

    static final XaeroSession.ClassResolver PRODUCTION_RESOLVER = name -> Class.forName(name, false,
            JourneyMapSession.class.getClassLoader());

    // <editor-fold desc="wiring (injected for tests)">
    final JourneyMapBindings bindings;
    final Host host;
    final BooleanSupplier enabled;
    final BooleanSupplier sessionActive;
    final Consumer<VoxelColumnConsumer> registrar;
    final Consumer<VoxelColumnConsumer> deregistrar;
    /** Whether ingest backpressure is enabled in the client config. */
    final BooleanSupplier backpressureEnabled;
    /** Whether the server currently allows map ingestion. */
    final BooleanSupplier serverAllowsWrites;
    /** Drop report used when a receipt has no ingest failure handle. */
    final XaeroSession.DropReporter dropReporter;
    /** Shared adaptive-backpressure state; the session supplies its
     *  occupancy ({@link #occupancy}). */
    final IngestBackpressureGovernor governor;
    final VoxelColumnConsumer consumer;
    // </editor-fold>

    static boolean init() {
        return initWith(PRODUCTION_RESOLVER, PRODUCTION_HOST);
    }

    /**
     * Resolves the bindings, builds the session and registers it. Every
     * failure is contained and recorded in {@link #unsupported} or
     * {@link #unavailableReason}.
     */
    static boolean initWith(XaeroSession.ClassResolver resolver, Host host) {
        try {
            JourneyMapBindings bindings = JourneyMapBindings.resolve(resolver);
            JourneyMapSession session = new JourneyMapSession(bindings, host,
                    () -> LSSClientConfig.CONFIG.mapIngestionEnabled(),
                    LSSApi::isServerEnabled,
                    LSSApi::registerColumnConsumer,
                    LSSApi::removeColumnConsumer,
                    () -> LSSClientConfig.CONFIG.enableIngestBackpressure()
                            && LSSClientConfig.CONFIG.mapIngestionBackpressure(),
                    XaeroSession::reportDroppedProduction,
                    System::currentTimeMillis,
                    ClientNetGlue::serverAllowsMapIngestion);
            // memory and connected are set before registration and before publishing instance, so
            // the first callback or pump never uses the placeholders.
            session.memory = MapMemoryGuard.PRODUCTION;
            session.connected = XaeroSession::productionConnected;
            session.maybeRegister();
            instance = session;
            LSSLogger.info(LSSClientConfig.CONFIG.mapIngestionEnabled()
                    ? "JourneyMap detected — LOD map ingestion active"
                    : "JourneyMap detected — LOD map ingestion ready (map ingestion is disabled in the client settings)");
            return true;
        } catch (JourneyMapBindings.Unsupported e) {
            unsupported = true;
            LSSLogger.info("JourneyMap detected, but " + e.getMessage()
                    + " — LOD map ingestion is off for it");
            return false;
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
                 | IllegalAccessException e) {
            unavailableReason = e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage();
            LSSLogger.warn("JourneyMap map ingestion: this JourneyMap version has a "
                    + "different internal surface — map ingestion is off for it:", e);
            return false;
        } catch (Throwable e) {
            unavailableReason = e.getClass().getSimpleName();
            LSSLogger.error("Failed to initialize JourneyMap map ingestion", e);
            return false;
        }
    }

    /** Once per client tick. */
    static void clientTick() {
        JourneyMapSession s = instance;
        if (s != null) s.pump();
    }

    /** Disconnect: the next pump settles the session end. */
    static void onDisconnect() {
        JourneyMapSession s = instance;
        if (s != null) s.onSessionEnd();
    }

    /** Invalidates every outstanding receipt and clears the queue. */
    static void retireClientAcquisition() {
        JourneyMapSession s = instance;
        if (s != null) s.retireAcquisition();
    }

    static boolean isSupported() {
        return instance != null;
    }

    static boolean isArmed() {
        JourneyMapSession s = instance;
        return s != null && !s.dead && LSSClientConfig.CONFIG.mapIngestionEnabled();
    }

    /** Diagnostic line; null when JourneyMap was never detected. */
    static String diagLine() {
        JourneyMapSession s = instance;
        if (s != null) return s.describe();
        if (unsupported) {
            return "JourneyMap: state=unsupported (" + JourneyMapLineSurface.UNSUPPORTED_HINT + ")";
        }
        String reason = unavailableReason;
        return reason != null
                ? "JourneyMap: state=unavailable(" + reason
                + ") (unrecognized JourneyMap internals — map ingestion off)"
                : null;
    }

    /** Structured twin of {@link #diagLine}; reads are unsynchronized. */
    static Map<String, Object> metrics() {
        JourneyMapSession s = instance;
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (s == null) {
            out.put("state", unsupported ? "unsupported"
                    : unavailableReason != null ? "unavailable" : "absent");
            return out;
        }
        out.put("state", s.state());
        out.put("server_blocked", !s.serverAllowsWrites.getAsBoolean());
        out.put("queued", s.queuedGauge);
        for (String name : new String[]{"batches", "rendered", "skipped_live", "render_failed",
                "decode_failures", "column_failures", "abandoned", "replayed", "requeued",
                "dropped_overflow", "dropped_stale", "dropped_inert", "drops_reported",
                "optional_refusals", "edge_sweeps", "edge_rendered"}) {
            out.put(name, s.counterForTest(name));
        }
        out.put("slow_batches", s.slowBatches.get());
        out.put("encode_refused", s.encodeRefused.get());
        out.put("heap_holds", s.heapHolds.get());
        out.put("last_batch_ms", s.lastBatchMillis);
        long encoded = s.encodedColumns.get();
        long rendered = s.rendered.get();
        out.put("encode_us_per_column", encoded == 0 ? 0 : s.encodeNanos.get() / encoded / 1000L);
        out.put("render_us_per_column", rendered == 0 ? 0 : s.renderNanos.get() / rendered / 1000L);
        long decoded = s.decodedColumns.get();
        out.put("decode_us_per_column",
                decoded == 0 ? 0 : s.decodeNanos.get() / decoded / 1000L);
        out.put("decode_ahead", s.decodeAhead);
        out.put("decoded_ahead", s.decodedAhead.get());
        long predecoded = s.predecodedColumns.get();
        out.put("predecode_us_per_column",
                predecoded == 0 ? 0 : s.predecodeNanos.get() / predecoded / 1000L);
        out.put("batch_pick", s.batchPick);
        out.put("occupancy", s.occupancy);
        return out;
    }

    /** Cheap status snapshot; volatile reads only. */
    static ModCompat.JourneyMapStatus cachedStatus(boolean discoveryComplete) {
        JourneyMapSession s = instance;
        if (s == null) {
            String state = !unsupported && unavailableReason == null
                    ? discoveryComplete ? "absent" : "unknown"
                    : "unavailable";
            return new ModCompat.JourneyMapStatus(state, false, 0);
        }
        Batch batch = s.inFlight;
        // Queued work is hidden while a session end is pending, because the next pump discards it.
        return new ModCompat.JourneyMapStatus("available", s.dead,
                s.sessionEndPending ? 0
                        : s.queuedGauge + (batch != null ? batch.entries.size() : 0));
    }

    /** The session's consumer, or null without a session. */
    static VoxelColumnConsumer mapConsumer() {
        JourneyMapSession s = instance;
        return s == null ? null : s.consumer;
    }

    static void resetFacadeForTest() {
        instance = null;
        unsupported = false;
        unavailableReason = null;
    }

    /** Heap guard consulted before submitting work. */
    MapMemoryGuard memory = MapMemoryGuard.NEVER;
    /** Decode and wrap steps; fields so tests can replace them. */
    SnapshotDecoder decoder = this::decodeWithBindings;
    SnapshotWrapper wrapper = this::wrapWithBindings;
    /** Enables the decode-ahead executor ({@link #decodeAheadProperty}). */
    boolean decodeAhead = decodeAheadProperty();
    /** Test seam for the decode-ahead executor. */
    Executor decodeAheadExecutor = JourneyMapSession::executeDecodeAhead;
    long decodeAheadWaitMillis = DECODE_AHEAD_WAIT_MILLIS;
    boolean snapshotClassReady;

    /** Whether the client is connected; used to drop the registration offline. */
    BooleanSupplier connected = () -> true;

    boolean registered;

    // <editor-fold desc="queue + lifecycle">
    final Object queueLock = new Object();
    /** One queued column per chunk, keyed by {@link #packed}; a re-streamed
     *  chunk replaces its entry and moves to the newest end. */
    final LinkedHashMap<Long, Entry> queue = new LinkedHashMap<>();
    long queuedBytes;
    /** max(count / cap, bytes / byte cap). */
    volatile double occupancy;
    volatile int queuedGauge;
    int maxQueue = MAX_QUEUE;
    long maxQueueBytes = MAX_QUEUE_BYTES;
    /** Bumped to invalidate every receipt taken before it. */
    final AtomicLong acquisitionGeneration = new AtomicLong();

    /** Entries whose drop is reported outside the queue lock, drained by
     *  {@link #drainPendingReports}. */
    final ConcurrentLinkedQueue<Entry> pendingReports = new ConcurrentLinkedQueue<>();

    /** Non-null while JourneyMap cannot take columns (disabled, ceiling
     *  dimension, map type not allowed, stuck hold). */
    volatile String inertReason;
    /** Why the pump is idling; null when running. */
    volatile String waitingReason = "not_mapping";
    volatile boolean dead;
    /** Set on disconnect; settled by the next pump. */
    volatile boolean sessionEndPending;
    boolean heapHolding;
    int consecutiveFailedBatches;
    int consecutiveFailedColumns;
    int consecutivePumpFailures;
    /** Start of the current hold ({@link #STUCK_HOLD_MILLIS}); zero = not held. */
    long holdSinceMillis;
    /** Dimension of the level last pumped; a change sweeps foreign entries. */
    Object lastLevelDimension;
    /** Bumped by {@link #settleSessionEnd}; results of older batches are
     *  discarded ({@link #applyResult}). */
    long sessionEpoch;
    boolean wedgeWarned;
    // </editor-fold>

    // <editor-fold desc="batching state (pump thread only)">
    /** The identity last observed while mapping. */
    Identity observed;
    long identitySinceMillis;
    long lastIdentityPollMillis = Long.MIN_VALUE;
    Batch inFlight;
    long nextSubmitAfterMillis;
    long renderDelayMillis = DEFAULT_RENDER_DELAY_MILLIS;
    /** Region the last batch drew from; the next batch starts there. */
    long lastRegionKey = Long.MIN_VALUE;
    /** EMA of task milliseconds per column, input of {@link #pickFor}; NaN
     *  until the first measured batch. */
    double costPerColumnMillis = Double.NaN;
    volatile int batchPick = INITIAL_BATCH_PICK;
    final ArrayDeque<Rendered> replay = new ArrayDeque<>();
    /**
     * Access order, so the get() calls in addContext and planColumn refresh recency. Those reads
     * also reorder the map, which is why every access holds the context monitor.
     */
    final LinkedHashMap<Long, ContextColumn> context = new LinkedHashMap<>(16, 0.75f, true);
    long contextBytes;
    // </editor-fold>

    // <editor-fold desc="counters (diag)">
    final AtomicLong batches = new AtomicLong();
    final AtomicLong rendered = new AtomicLong();
    final AtomicLong skippedLive = new AtomicLong();
    final AtomicLong renderFailed = new AtomicLong();
    final AtomicLong decodeFailures = new AtomicLong();
    final AtomicLong columnFailures = new AtomicLong();
    final AtomicLong abandoned = new AtomicLong();
    final AtomicLong replayed = new AtomicLong();
    final AtomicLong requeued = new AtomicLong();
    final AtomicLong slowBatches = new AtomicLong();
    final AtomicLong droppedOverflow = new AtomicLong();
    final AtomicLong droppedStale = new AtomicLong();
    final AtomicLong droppedInert = new AtomicLong();
    final AtomicLong encodeRefused = new AtomicLong();
    final AtomicLong encodeNanos = new AtomicLong();
    final AtomicLong encodedColumns = new AtomicLong();
    final AtomicLong renderNanos = new AtomicLong();
    final AtomicLong decodeNanos = new AtomicLong();
    final AtomicLong decodedColumns = new AtomicLong();
    final AtomicLong decodedAhead = new AtomicLong();
    final AtomicLong predecodedColumns = new AtomicLong();
    final AtomicLong predecodeNanos = new AtomicLong();
    final AtomicLong dropsReported = new AtomicLong();
    final AtomicLong heapHolds = new AtomicLong();
    final AtomicLong optionalRefusals = new AtomicLong();
    final AtomicLong edgeSweeps = new AtomicLong();
    final AtomicLong edgeRendered = new AtomicLong();
    volatile long lastBatchMillis;
    /** Time of the last edge sweep submission. */
    long lastEdgeSweepMillis;
    // </editor-fold>

    // <editor-fold desc="seams and records">
    /** Task-thread edge sweep done-set: chunk key → the live chunk object it
     *  was rendered from. Cleared when the identity changes ({@link #edgeKey}). */
    final HashMap<Long, WeakReference<Object>> edgeDone = new HashMap<>();
    /** The identity the edge done-set belongs to. */
    EdgeKey edgeKey;

    JourneyMapSession(JourneyMapBindings bindings, Host host, BooleanSupplier enabled, BooleanSupplier sessionActive,
                      Consumer<VoxelColumnConsumer> registrar, Consumer<VoxelColumnConsumer> deregistrar,
                      BooleanSupplier backpressureEnabled, XaeroSession.DropReporter dropReporter, LongSupplier clock) {
        this(bindings, host, enabled, sessionActive, registrar, deregistrar, backpressureEnabled, dropReporter,
                clock, () -> true);
    }

    JourneyMapSession(JourneyMapBindings bindings, Host host, BooleanSupplier enabled, BooleanSupplier sessionActive,
                      Consumer<VoxelColumnConsumer> registrar, Consumer<VoxelColumnConsumer> deregistrar,
                      BooleanSupplier backpressureEnabled, XaeroSession.DropReporter dropReporter, LongSupplier clock,
                      BooleanSupplier serverAllowsWrites) {
        this.serverAllowsWrites = serverAllowsWrites;
        this.bindings = bindings;
        this.host = host;
        this.enabled = enabled;
        this.sessionActive = sessionActive;
        this.registrar = registrar;
        this.deregistrar = deregistrar;
        this.backpressureEnabled = backpressureEnabled;
        this.dropReporter = dropReporter;
        governor = new IngestBackpressureGovernor("JourneyMap map ingestion", clock);
        consumer = buildConsumer();
    }

    long now() {
        return governor.now();
    }

    /** Client access, replaceable in tests. */
    interface Host {
        Object minecraft();

        Object level();

        boolean playerInLevel();

        Object dimension(Object level);

        boolean hasCeiling(Object level);

        long playerChunk();

        Object liveChunk(Object level, int chunkX, int chunkZ);
    }

    @FunctionalInterface
    interface SnapshotDecoder {
        Object decode(byte[] bytes, Object level) throws Throwable;
    }

    @FunctionalInterface
    interface SnapshotWrapper {
        Object wrap(Object level, Object snapshot) throws Throwable;
    }

    /** Holds one column's ingest acceptance until it is closed or reported. */
    final class Receipt {
        /**
         * The generation is captured at construction. A later bump in onSessionEnd or
         * retireAcquisition makes the receipt inactive, so its column is neither queued nor
         * reported.
         */
        final long generation = acquisitionGeneration.get();
        final LSSApi.IngestFailureHandle handle;
        final Runnable release;
        final AtomicBoolean closed = new AtomicBoolean();

        Receipt() {
            LSSApi.IngestFailureHandle live = LSSApi.captureIngestFailureHandle();
            handle = live;
            // Without a live handle there is nothing to defer, and release does nothing.
            release = live == null ? () -> {} : live.deferAcceptance();
        }

        boolean active() {
            return !closed.get() && generation == acquisitionGeneration.get()
                    && (handle == null || handle.isActive());
        }

        void close() {
            // The compare-and-set makes release run at most once, however many close or report
            // paths reach it.
            if (closed.compareAndSet(false, true)) release.run();
        }

        /** Contained, at-most-once drop report; always closes the receipt. */
        void report(Object dimension, int chunkX, int chunkZ) {
            try {
                // A receipt that went inactive is closed without a report, which keeps drops from
                // a retired acquisition from being reported.
                if (!active()) return;
                if (handle != null) handle.report();
                else dropReporter.report(dimension, chunkX, chunkZ);
                dropsReported.incrementAndGet();
            } catch (Throwable t) {
                if (t instanceof Error e && !(t instanceof AssertionError)) throw e;
                warn("a drop report threw (contained)", t);
            } finally {
                close();
            }
        }
    }

    /** One queued column: the encoded bytes plus its receipt. */
    static final class Entry {
        final ResourceKey<Level> dimension;
        final int chunkX;
        final int chunkZ;
        final byte[] bytes;
        final Receipt receipt;
        int nullLookups;

        Entry(ResourceKey<Level> dimension, int chunkX, int chunkZ,
              byte[] bytes, Receipt receipt) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.bytes = bytes;
            this.receipt = receipt;
        }

        long key() {
            return packed(chunkX, chunkZ);
        }
    }

    /** Mapping identity: controller and level compare by reference, the
     *  rest by value. */
    record Identity(Object controller, Object level, Object dimension,
                    File worldDir, String worldId) {
        @Override
        public boolean equals(Object o) {
            // Controller and level must be the same objects, not equal ones. A new controller or
            // level object counts as a new identity even when every value field is equal.
            return o instanceof Identity i
                    && i.controller == controller && i.level == level
                    && Objects.equals(i.dimension, dimension)
                    && Objects.equals(i.worldDir, worldDir)
                    && Objects.equals(i.worldId, worldId);
        }

        @Override
        public int hashCode() {
            // The hash leaves out controller and level. It stays consistent with equals, because
            // identities with the same controller and level references and equal values also have
            // equal hashes.
            return Objects.hash(dimension, worldDir, worldId);
        }
    }

    /** Identity key for the edge done-set; controller and level are held
     *  weakly. */
    record EdgeKey(WeakReference<Object> controller,
                   WeakReference<Object> level,
                   Object dimension, File worldDir, String worldId) {
        static EdgeKey of(Identity id) {
            // Controller and level are held weakly so an old done-set does not keep them
            // reachable. Once one is collected, get() returns null and matches() fails against any
            // live identity.
            return new EdgeKey(new WeakReference<>(id.controller()),
                    new WeakReference<>(id.level()),
                    id.dimension(), id.worldDir(), id.worldId());
        }

        boolean matches(Identity id) {
            return controller.get() == id.controller()
                    && level.get() == id.level()
                    && Objects.equals(dimension, id.dimension())
                    && Objects.equals(worldDir, id.worldDir())
                    && Objects.equals(worldId, id.worldId());
        }
    }

    /** A rendered column, kept for replay after a world directory change. */
    record Rendered(Object dimension, int chunkX, int chunkZ,
                    File worldDir, long atMillis) {
    }

    /** Encoded bytes of a rendered column, kept as neighbour context. */
    record ContextColumn(Object dimension, File worldDir, byte[] bytes) {
    }
    // </editor-fold>

    static long packed(int chunkX, int chunkZ) {
        // Queue key with x in the high 32 bits and z in the low 32. z is masked so its sign does
        // not spill into x. Example: packed(1, -1) = 0x00000001_FFFFFFFF. This is the key for the
        // queue, context pool, byKey, edgeDone and playerChunk. It is not interchangeable with
        // mcChunkKey.
        return (long) chunkX << 32 | chunkZ & 0xffffffffL;
    }

    /** Minecraft's chunk position key (x low, z high). */
    static long mcChunkKey(int chunkX, int chunkZ) {
        // The reverse layout of packed, used only for lookups in JourneyMap's data cache. Example:
        // mcChunkKey(1, -1) = 0xFFFFFFFF_00000001, while packed(1, -1) = 0x00000001_FFFFFFFF.
        return chunkX & 0xffffffffL | (chunkZ & 0xffffffffL) << 32;
    }

    static long regionKeyOf(int chunkX, int chunkZ) {
        return XaeroSession.regionKeyOf(chunkX, chunkZ);
    }

    void maybeRegister() {
        if (!registered && !dead && enabled.getAsBoolean()) {
            registrar.accept(consumer);
            registered = true;
        }
    }

    void settleOfflineRegistration() {
        // The registration is dropped only when the config disables ingestion and the client is
        // offline, so toggling the setting mid-game keeps the consumer registered until
        // disconnect.
        if (registered && !enabled.getAsBoolean() && !connected.getAsBoolean()) {
            deregistrar.accept(consumer);
            registered = false;
        }
    }

    void onSessionEnd() {
        acquisitionGeneration.incrementAndGet();
        sessionEndPending = true;
    }

    void retireAcquisition() {
        acquisitionGeneration.incrementAndGet();
        clearQueue();
    }

    /** Resets all per-session state on the pump thread. */
    void settleSessionEnd() {
        sessionEndPending = false;
        clearQueue();
        Batch batch = inFlight;
        // Only an unstarted batch can be taken back. A batch already running keeps inFlight set
        // and finishes later; its receipts are then closed by applyResult, because its epoch no
        // longer matches after sessionEpoch is bumped below.
        if (batch != null && batch.state.compareAndSet(Batch.QUEUED, Batch.ABANDONED)) {
            batch.entries.forEach(e -> e.receipt.close());
            inFlight = null;
        }
        observed = null;
        waitingReason = "not_mapping";
        inertReason = null;
        governor.reset();
        heapHolding = false;
        dead = false;
        consecutiveFailedBatches = 0;
        consecutiveFailedColumns = 0;
        consecutivePumpFailures = 0;
        holdSinceMillis = 0;
        lastLevelDimension = null;
        sessionEpoch++;
        wedgeWarned = false;
        lastRegionKey = Long.MIN_VALUE;
        replay.clear();
        synchronized (context) {
            context.clear();
            contextBytes = 0;
        }
        // A disabled config deregisters at session end. Otherwise registration is re-attempted,
        // which also re-registers after the dead latch is cleared.
        if (registered && !enabled.getAsBoolean()) {
            deregistrar.accept(consumer);
            registered = false;
        } else {
            maybeRegister();
        }
    }

    VoxelColumnConsumer buildConsumer() {
        return new VoxelColumnConsumer() {
            @Override
            public int pendingIngestBacklog() {
                return JourneyMapSession.this.reportBackpressure();
            }

            @Override
            public void onVoxelColumnReceived(ClientLevel level, ResourceKey<Level> dimension, int chunkX, int chunkZ,
                                              VoxelColumnData columnData) {
                try {
                    JourneyMapSession.this.offerColumn(JourneyMapLineSurface.facts(level), dimension, chunkX, chunkZ,
                            columnData);
                } catch (Throwable t) {
                    JourneyMapSession.warn("column encoding failed", t);
                }
            }
        };
    }

    /** Encodes a received column and queues it. */
    void offerColumn(JourneyMapLineSurface.LevelFacts facts, ResourceKey<Level> dimension,
                     int chunkX, int chunkZ, VoxelColumnData data) {
        Receipt receipt = new Receipt();
        // These checks run before encoding, so a column that would be refused costs only the
        // receipt.
        if (!receipt.active() || dead || !enabled.getAsBoolean() || !sessionActive.getAsBoolean()
                || !serverAllowsWrites.getAsBoolean()) {
            receipt.close();
            return;
        }
        // While inert the column is counted and discarded without encoding.
        if (inertReason != null) {
            droppedInert.incrementAndGet();
            receipt.close();
            return;
        }
        long now = System.nanoTime();
        byte[] bytes;
        try {
            bytes = JourneyMapSnapshotEncoder.encode(
                    chunkX, chunkZ, data, facts);
        } catch (Throwable t) {
            receipt.close();
            // The receipt is closed before rethrowing, so an encoder failure cannot leave an
            // acceptance held open. The consumer callback then logs it.
            throw t;
        }
        encodeNanos.addAndGet(System.nanoTime() - now);
        encodedColumns.incrementAndGet();
        if (bytes == null) {
            encodeRefused.incrementAndGet();
            receipt.close();
            return;
        }
        offerEncoded(new Entry(dimension, chunkX, chunkZ, bytes, receipt));
    }

    /**
     * Queues an encoded column. Replaced entries of another dimension and
     * entries evicted past the caps are reported through
     * {@link #pendingReports}.
     */
    void offerEncoded(Entry entry) {
        ArrayList<Entry> evicted = new ArrayList<>(0);
        ArrayList<Entry> stale = new ArrayList<>(0);
        synchronized (queueLock) {
            if (!entry.receipt.active()) {
                entry.receipt.close();
                return;
            }
            if (!serverAllowsWrites.getAsBoolean()) {
                entry.receipt.close();
                return;
            }
            // Re-check under the queue lock so nothing is queued after the
            // session went inert, dead or disabled.
            if (inertReason != null || dead || !enabled.getAsBoolean()) {
                droppedInert.incrementAndGet();
                entry.receipt.close();
                return;
            }
            // remove-then-put moves a re-streamed chunk to the newest end. A plain put would keep
            // its old insertion position.
            Entry previous = queue.remove(entry.key());
            if (previous != null) {
                queuedBytes -= previous.bytes.length;
                // A same-dimension replacement is a supersede and is closed. A different dimension
                // means the old column was never rendered, so it is reported.
                if (Objects.equals(previous.dimension, entry.dimension)) {
                    // Superseded by newer bytes of the same chunk.
                    previous.receipt.close();
                } else {
                    droppedStale.incrementAndGet();
                    stale.add(previous);
                }
            }
            queue.put(entry.key(), entry);
            queuedBytes += entry.bytes.length;
            // Evict the oldest entries until both the count and byte caps hold.
            Iterator<Entry> it = queue.values().iterator();
            // The new entry is the newest, so it goes last. It can still be evicted itself: a
            // single entry larger than 48 MiB leaves the queue empty again.
            while ((queue.size() > maxQueue || queuedBytes > maxQueueBytes) && it.hasNext()) {
                Entry oldest = it.next();
                it.remove();
                queuedBytes -= oldest.bytes.length;
                evicted.add(oldest);
            }
            updateOccupancyLocked();
        }
        // Reports run outside queueLock. This method runs on the delivering thread, and the pump
        // drains them in its finally block.
        pendingReports.addAll(stale);
        // Overflow is reported only while backpressure is on and not wedged.
        for (Entry e : evicted) {
            droppedOverflow.incrementAndGet();
            // Overflow is reported only while backpressure is on and the governor is not wedged.
            // Otherwise the receipt is closed silently.
            if (backpressureEnabled.getAsBoolean() && !governor.wedged) {
                pendingReports.add(e);
            } else {
                e.receipt.close();
            }
        }
    }

    /** Caller holds {@link #queueLock}. */
    private void updateOccupancyLocked() {
        queuedGauge = queue.size();
        // Example: 4096 entries holding 12 MiB give max(4096 / 8192, 12 / 48) = 0.5.
        occupancy = Math.max((double) queue.size() / maxQueue,
                (double) queuedBytes / maxQueueBytes);
    }

    void clearQueue() {
        List<Entry> cleared;
        synchronized (queueLock) {
            cleared = new ArrayList<>(queue.values());
            queue.clear();
            queuedBytes = 0;
            updateOccupancyLocked();
        }
        cleared.forEach(e -> e.receipt.close());
    }

    int reportBackpressure() {
        return governor.report(backpressureEnabled.getAsBoolean(),
                active() && serverAllowsWrites.getAsBoolean(), occupancy, false, heapHolding);
    }

    boolean active() {
        return !dead && enabled.getAsBoolean() && sessionActive.getAsBoolean() && inertReason == null;
    }

    // <editor-fold desc="pump (client thread)">
    /**
     * Client-tick session machine: settle a pending session end, keep the
     * registration in line with the config, and submit at most one batch.
     */
    void pump() {
        // A pending session end is settled first, so nothing below sees the previous session's
        // queue, batch or latches.
        if (sessionEndPending) settleSessionEnd();
        maybeRegister();
        settleOfflineRegistration();
        governor.notePump();
        try {
            if (dead) return;
            // Disabled or blocked by the server: drop queued work.
            if (!enabled.getAsBoolean() || !serverAllowsWrites.getAsBoolean()) {
                // On a server deny, only an unstarted batch is taken back here. A running batch
                // sees notAllowed at render time, or is closed when it finishes.
                if (!serverAllowsWrites.getAsBoolean()) abandonQueuedForDeny();
                reconcileInFlight();
                clearQueue();
                return;
            }
            pumpInner();
            consecutivePumpFailures = 0;
        } catch (Throwable t) {
            // Non-assertion errors propagate. Everything else is contained and counts toward the
            // pump latch, and the counter resets on the next clean pump.
            if (t instanceof Error e && !(t instanceof AssertionError)) throw e;
            warn("pump failed (contained)", t);
            if (++consecutivePumpFailures >= DEATH_LATCH && !dead) {
                dead = true;
                clearQueue();
                LSSLogger.error("JourneyMap map ingestion: " + DEATH_LATCH
                        + " consecutive pump failures — disabling it for this session "
                        + "(LODs are unaffected)", t);
            }
        } finally {
            // Reports are drained in finally, so reports queued by other threads are drained on
            // every pump, including early returns and a dead session.
            drainPendingReports();
        }
    }

    /** Abandons a batch that has not started yet, closing its receipts. */
    void abandonQueuedForDeny() {
        Batch batch = inFlight;
        if (batch != null && batch.state.compareAndSet(Batch.QUEUED, Batch.ABANDONED)) {
            batch.entries.forEach(e -> e.receipt.close());
            inFlight = null;
        }
    }

    void pumpInner() throws Throwable {
        reconcileInFlight();
        heapHolding = false;
        // Any exit that does not call holdStuck clears the hold age.
        long holdSince = holdSinceMillis;
        holdSinceMillis = 0;
        long now = now();

        Object client = bindings.getInstance.invoke();
        Object level = host.level();
        if (client == null || level == null || !host.playerInLevel()) {
            waitingReason = "no_world";
            return;
        }
        Object levelDimension = host.dimension(level);
        if (lastLevelDimension != null && !Objects.equals(levelDimension, lastLevelDimension)) {
            sweepForeignDimensions(levelDimension);
        }
        lastLevelDimension = levelDimension;
        if (!(boolean) bindings.enabled.invoke(client)) {
            inert("journeymap_disabled", null);
            return;
        }
        Object coreProperties = bindings.getCoreProperties.invoke(client);
        if (coreProperties != null
                && Boolean.FALSE.equals(bindings.booleanFieldGet.invoke(
                        bindings.mappingEnabled.invoke(coreProperties)))) {
            inert("mapping_disabled", null);
            return;
        }
        if (host.hasCeiling(level)) {
            inert("ceiling_dimension", host.dimension(level));
            return;
        }
        boolean mapping = Boolean.TRUE.equals(bindings.isMapping.invoke(client))
                && (bindings.isMappingSuspended == null
                || !(boolean) bindings.isMappingSuspended.invoke(client));
        if (!mapping) {
            if (holdStuck(now, holdSince)) {
                inert("not_mapping", null);
                return;
            }
            inertReason = null;
            waitingReason = "not_mapping";
            observed = null;
            return;
        }
        // The identity is re-read on the first pump, when the level object changes, and otherwise
        // at most once per IDENTITY_POLL_MILLIS.
        if (observed == null || observed.level() != level
                || now - lastIdentityPollMillis >= IDENTITY_POLL_MILLIS) {
            lastIdentityPollMillis = now;
            Object dimension = host.dimension(level);
            Object dayMapType = bindings.mapTypeDay.invoke(dimension);
            if (!(boolean) bindings.isAllowed.invoke(dayMapType)) {
                inert("mapping_not_allowed", dimension);
                return;
            }
            inertReason = null;
            Identity id = new Identity(
                    bindings.getMultithreadTaskController.invoke(client), level,
                    dimension,
                    (File) bindings.getJMWorldDir.invoke(host.minecraft()),
                    (String) bindings.getCurrentWorldId.invoke(client));
            if (!id.equals(observed)) {
                onIdentityChange(observed, id);
                observed = id;
                identitySinceMillis = now;
            }
            Object delay = coreProperties == null ? null
                    : bindings.integerFieldGet.invoke(bindings.renderDelay.invoke(coreProperties));
            // Only a positive Integer replaces the default. A missing or non-positive setting
            // falls back to 500 ms.
            renderDelayMillis = (delay instanceof Integer d && d > 0) ? d : DEFAULT_RENDER_DELAY_MILLIS;
        }
        Object worldDir = observed.worldDir();
        if (worldDir == null) {
            if (holdStuck(now, holdSince)) {
                inert("no_world_dir", null, /*forgetIdentity=*/false);
                return;
            }
            waitingReason = "no_world_dir";
            return;
        }
        // A new identity must be unchanged for 3 s before the first batch, and any identity change
        // restarts that wait.
        if (now - identitySinceMillis < SETTLE_MILLIS) {
            waitingReason = "settle";
            return;
        }
        waitingReason = null;
        // Heap pressure holds submission while backpressure is enabled.
        boolean heapHalt = backpressureEnabled.getAsBoolean() && memory.halted();
        heapHolding = heapHalt;
        if (heapHalt) {
            heapHolds.incrementAndGet();
            return;
        }
        // At most one batch is in flight. The pause set after the last batch also has to have
        // passed.
        if (inFlight != null || now < nextSubmitAfterMillis) return;

        Batch batch = null;
        // Edge sweeps take priority once per EDGE_SWEEP_MILLIS.
        if (now - lastEdgeSweepMillis >= EDGE_SWEEP_MILLIS
                && sessionActive.getAsBoolean()) {
            // Long.MIN_VALUE means no player. The sweep is then skipped without advancing
            // lastEdgeSweepMillis, so it is tried again on the next pump.
            long player = host.playerChunk();
            if (player != Long.MIN_VALUE) {
                lastEdgeSweepMillis = now;
                // An edge batch has no entries and carries the player chunk instead. It is counted
                // under edge_sweeps, not batches.
                batch = new Batch(List.of(), observed, renderDelayMillis, true, player);
                edgeSweeps.incrementAndGet();
            }
        }
        if (batch == null) {
            batch = buildBatch(observed);
            if (batch == null) return;
            batches.incrementAndGet();
        }
        inFlight = batch;
        // The submit time is set before queueing, so the start timeout in reconcileInFlight
        // measures from here.
        batch.submittedAtMillis = now;
        synchronized (client) {
            bindings.queueOneOff.invoke(client, (Runnable) batch::run);
        }
    }
    // </editor-fold>

    // <editor-fold desc="partitions (pump thread)">
    private void inert(String reason, Object dimension) {
        inert(reason, dimension, true);
    }

    /**
     * Marks the session inert and drains the queue. With a non-null
     * {@code dimension}, entries of other dimensions are reported as stale;
     * the rest are closed.
     */
    private void inert(String reason, Object dimension, boolean forgetIdentity) {
        // The queue is drained only when the reason changes. Repeated pumps under the same reason
        // leave entries offered since then to be refused by offerEncoded's checks.
        if (!reason.equals(inertReason)) {
            inertReason = reason;
            List<Entry> cleared;
            synchronized (queueLock) {
                cleared = new ArrayList<>(queue.values());
                queue.clear();
                queuedBytes = 0;
                updateOccupancyLocked();
            }
            for (Entry e : cleared) {
                if (dimension != null && !Objects.equals(e.dimension, dimension)) {
                    droppedStale.incrementAndGet();
                    pendingReports.add(e);
                } else {
                    e.receipt.close();
                }
            }
        }
        waitingReason = null;
        if (forgetIdentity) observed = null;
    }

    /** Starts or continues the hold age; true once it exceeds
     *  {@link #STUCK_HOLD_MILLIS}. Never stuck without an active session. */
    private boolean holdStuck(long now, long holdSince) {
        if (!sessionActive.getAsBoolean()) return false;
        holdSinceMillis = holdSince == 0 ? now : holdSince;
        // Example: a hold first seen at t=10 000 ms reaches stuck at t=40 000 ms. pumpInner zeroes
        // holdSinceMillis on every pass, so any pump that does not reach holdStuck restarts the
        // age.
        return now - holdSinceMillis >= STUCK_HOLD_MILLIS;
    }

    /** Removes queued entries of other dimensions and reports them as stale. */
    private void sweepForeignDimensions(Object dimension) {
        ArrayList<Entry> foreign = new ArrayList<>();
        synchronized (queueLock) {
            Iterator<Entry> it = queue.values().iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                if (!Objects.equals(e.dimension, dimension)) {
                    it.remove();
                    queuedBytes -= e.bytes.length;
                    foreign.add(e);
                }
            }
            updateOccupancyLocked();
        }
        droppedStale.addAndGet(foreign.size());
        pendingReports.addAll(foreign);
    }

    /**
     * Abandons an unstarted batch, replays recent renders made under another
     * world directory, clears the context and sweeps foreign dimensions.
     */
    void onIdentityChange(Identity previous, Identity next) {
        Batch batch = inFlight;
        if (batch != null && batch.state.compareAndSet(Batch.QUEUED, Batch.ABANDONED)) {
            abandoned.incrementAndGet();
            batch.entries.forEach(entry -> entry.receipt.report(
                    entry.dimension, entry.chunkX, entry.chunkZ));
            inFlight = null;
        }
        if (next.worldDir() != null) {
            long now = now();
            Iterator<Rendered> it = replay.iterator();
            while (it.hasNext()) {
                Rendered r = it.next();
                // Renders made under another world directory within the replay window are reported
                // as drops through dropReporter. Older ones are only forgotten. Entries for the
                // new directory stay.
                if (r.worldDir().equals(next.worldDir())) continue;
                it.remove();
                if (now - r.atMillis() > REPLAY_WINDOW_MILLIS) continue;
                dropReporter.report(r.dimension(), r.chunkX(), r.chunkZ());
                replayed.incrementAndGet();
            }
        }
        synchronized (context) {
            context.clear();
            contextBytes = 0;
        }
        // Sweeping on the first identity as well as on a dimension change ensures nothing queued
        // for another dimension outlives the switch.
        if (previous == null
                || !Objects.equals(previous.dimension(), next.dimension())) {
            sweepForeignDimensions(next.dimension());
        }
    }

    /**
     * Takes up to {@link #pickFor} columns of the identity's dimension from
     * at most {@link #MAX_BATCH_REGIONS} regions, starting with the region
     * the last batch drew from. Inactive entries are closed and
     * other-dimension entries reported as stale.
     */
    Batch buildBatch(Identity identity) {
        // Example: a 500 ms render delay gives a 1000 ms box.
        long boxMillis = renderDelayMillis * BATCH_BOX_RENDER_DELAYS;
        int pick = pickFor(boxMillis);
        batchPick = pick;
        ArrayList<Entry> taken = new ArrayList<>();
        ArrayList<Entry> stale = new ArrayList<>();
        ArrayList<Entry> inactive = new ArrayList<>(0);
        synchronized (queueLock) {
            if (queue.isEmpty()) return null;
            LinkedHashMap<Long, List<Entry>> regions = new LinkedHashMap<>();
            Iterator<Entry> it = queue.values().iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                if (!e.receipt.active()) {
                    it.remove();
                    queuedBytes -= e.bytes.length;
                    inactive.add(e);
                } else if (!Objects.equals(e.dimension, identity.dimension())) {
                    it.remove();
                    queuedBytes -= e.bytes.length;
                    stale.add(e);
                } else {
                    regions.computeIfAbsent(regionKeyOf(e.chunkX, e.chunkZ),
                            k -> new ArrayList<>()).add(e);
                }
            }
            // The last region first, then the rest in queue order.
            ArrayList<Long> ordered = new ArrayList<>(MAX_BATCH_REGIONS);
            // ordered holds at most MAX_BATCH_REGIONS regions. If the last region still has
            // entries, it takes the first slot and the other slots follow queue order.
            if (regions.containsKey(lastRegionKey)) ordered.add(lastRegionKey);
            for (long region : regions.keySet()) {
                if (ordered.size() >= MAX_BATCH_REGIONS) break;
                if (region != lastRegionKey) {
                    ordered.add(region);
                }
            }
            long lastRegion = lastRegionKey;
            for (long region : ordered) {
                if (taken.size() >= pick) break;
                // The last region drawn from is recorded, so a region cut off by the pick is
                // finished first by the next batch.
                lastRegion = region;
                for (Entry e : regions.get(region)) {
                    if (taken.size() >= pick) break;
                    queue.remove(e.key());
                    queuedBytes -= e.bytes.length;
                    taken.add(e);
                }
            }
            updateOccupancyLocked();
            lastRegionKey = lastRegion;
        }
        inactive.forEach(e -> e.receipt.close());
        droppedStale.addAndGet(stale.size());
        pendingReports.addAll(stale);
        if (taken.isEmpty()) return null;
        Batch batch = new Batch(taken, identity, boxMillis);
        batch.pick = pick;
        return batch;
    }

    /** pick = box × fill ÷ cost EMA, clamped; the initial pick until a cost
     *  has been measured. */
    int pickFor(long boxMillis) {
        double cost = costPerColumnMillis;
        if (Double.isNaN(cost)) return INITIAL_BATCH_PICK;
        // A cost of zero or less (loopMillis is whole milliseconds, so a fast batch can measure 0)
        // means the maximum pick rather than a division by zero.
        double fit = cost <= 0 ? MAX_BATCH_PICK
                : boxMillis * BATCH_BOX_FILL / cost;
        // Example: a render delay of 500 ms gives a 1000 ms box, and 1000 × 0.85 = 850 ms. At a
        // cost of 2 ms per column the pick is 425; at 0.1 ms, 8500 is clamped to 2048; at 100 ms,
        // 8.5 is raised to 16.
        return (int) Math.max(MIN_BATCH_PICK, Math.min(MAX_BATCH_PICK, fit));
    }

    /** Folds one measured, non-edge, successful batch into the cost EMA.
     *  Small batches without a box cut are skipped; samples are clamped to
     *  the time box. */
    void noteBatchCost(Batch batch, Result r) {
        if (batch.edge || r == null || r.failure != null || r.abandoned
                || r.notAllowed || r.processed == 0) return;
        // Without a box cut, a small batch is skipped when it is under 32 columns or under its own
        // pick, whichever is smaller. Example: a pick of 16 lets a 16-column batch count, and a
        // pick of 256 needs at least 32.
        if (r.boxCut == 0 && r.processed < Math.min(COST_SAMPLE_MIN_COLUMNS, batch.pick)) return;
        // Per-column milliseconds, capped at the whole box so one pathological batch cannot drive
        // the pick to its floor. EMA example: a cost of 2.0 and a sample of 4.0 give 2.0 + 0.25 ×
        // 2.0 = 2.5.
        double sample = Math.min(batch.timeBoxMillis, Math.max(0, r.loopMillis) / (double) r.processed);
        double cost = costPerColumnMillis;
        costPerColumnMillis = Double.isNaN(cost) ? sample
                : cost + COST_EMA_ALPHA * (sample - cost);
    }

    /** Settles the in-flight batch: times out unstarted batches, counts
     *  slow ones, latches dead on a wedged one, and applies finished results. */
    void reconcileInFlight() {
        Batch batch = inFlight;
        if (batch == null) return;
        long now = now();
        switch (batch.state.get()) {
            case Batch.QUEUED -> {
                // The timeout and run() race on the same compare-and-set, so a batch is either
                // reported as abandoned here or it runs, never both.
                if (now - batch.submittedAtMillis > START_TIMEOUT_MILLIS
                        && batch.state.compareAndSet(Batch.QUEUED, Batch.ABANDONED)) {
                    abandoned.incrementAndGet();
                    batch.entries.forEach(entry -> entry.receipt.report(
                            entry.dimension, entry.chunkX, entry.chunkZ));
                    inFlight = null;
                }
            }
            case Batch.STARTED -> {
                if (!batch.slowCounted && batch.startedAtMillis != 0
                        && now - batch.startedAtMillis > SLOW_BATCH_MILLIS) {
                    batch.slowCounted = true;
                    slowBatches.incrementAndGet();
                }
                // The dead latch leaves inFlight in place, so nothing new is submitted while
                // JourneyMap's task thread is stuck. If the batch ever finishes, DONE settles it
                // normally. dead is cleared only by settleSessionEnd.
                if (batch.startedAtMillis != 0
                        && now - batch.startedAtMillis > WEDGED_BATCH_MILLIS
                        && !dead) {
                    dead = true;
                    clearQueue();
                    if (!wedgeWarned) {
                        wedgeWarned = true;
                        LSSLogger.error("JourneyMap map ingestion: a map batch has run for " +
                                (now - batch.startedAtMillis) / 1000 + " s — JourneyMap's task " +
                                "thread looks stuck; disabling map ingestion for this session " +
                                "(LODs are unaffected)");
                    }
                }
            }
            case Batch.DONE -> {
                inFlight = null;
                applyResult(batch, batch.result);
                noteBatchCost(batch, batch.result);
                // This is the JourneyMap task thread's time, not time spent waiting in its queue.
                // It is clamped at zero.
                long taskMillis = Math.max(0, batch.finishedAtMillis - batch.startedAtMillis);
                // Edge sweeps that rendered nothing do not delay the next submission.
                boolean noop = batch.edge && (batch.result == null
                        || batch.result.edgeRendered == 0);
                if (!batch.edge) lastBatchMillis = taskMillis;
                // After a batch that did work, the next submission waits half a render delay.
                // Example: a 500 ms delay gives 250 ms. An edge sweep that rendered nothing does
                // not delay the next batch.
                nextSubmitAfterMillis = noop ? now
                        : now + renderDelayMillis / 2;
            }
            default -> {}
        }
    }

    /** Settles every entry of a finished batch: rendered and skipped
     *  columns close, failures report, and unreached columns are requeued. */
    void applyResult(Batch batch, Result r) {
        // This makes a batch built before the last session end inert. Its receipts are closed
        // without reports or counters, so a new session is not charged for it.
        if (batch.epoch != sessionEpoch) {
            // From a previous session: close without counting.
            batch.entries.forEach(e -> e.receipt.close());
            return;
        }
        if (r != null) {
            optionalRefusals.addAndGet(r.optionalRefusals);
            edgeRendered.addAndGet(r.edgeRendered);
        }
        if (batch.edge) {
            // Edge sweeps carry no entries.
            if (r == null || r.failure != null) noteBatchFailure(r == null ? null : r.failure);
            return;
        }
        if (r == null || r.failure != null || r.abandoned) {
            if (r != null && r.abandoned) abandoned.incrementAndGet();
            batch.entries.forEach(e -> e.receipt.report(e.dimension, e.chunkX, e.chunkZ));
            if (r == null || r.failure != null) noteBatchFailure(r == null ? null : r.failure);
            return;
        }
        // The server or JourneyMap refused writes at render time, so the entries are closed
        // without a report. Clearing observed forces a fresh identity poll, including the map-type
        // check, on the next pump.
        if (r.notAllowed) {
            batch.entries.forEach(e -> e.receipt.close());
            observed = null;
            return;
        }
        long now = now();
        // The replay ring is trimmed by age first and then by count, so at most REPLAY_CAPACITY
        // renders from the last REPLAY_WINDOW_MILLIS are kept.
        while (!replay.isEmpty() && now - replay.peekFirst().atMillis() > REPLAY_WINDOW_MILLIS) {
            replay.removeFirst();
        }
        for (Entry e : r.rendered) {
            e.receipt.close();
            if (replay.size() >= REPLAY_CAPACITY) replay.removeFirst();
            replay.addLast(new Rendered(e.dimension, e.chunkX, e.chunkZ,
                    batch.identity.worldDir(), now));
        }
        rendered.addAndGet(r.rendered.size());
        r.skippedLive.forEach(e -> e.receipt.close());
        skippedLive.addAndGet(r.skippedLive.size());
        r.renderFailed.forEach(e -> e.receipt.report(e.dimension, e.chunkX, e.chunkZ));
        renderFailed.addAndGet(r.renderFailed.size());
        r.columnFailures.forEach(e -> e.receipt.report(e.dimension, e.chunkX, e.chunkZ));
        columnFailures.addAndGet(r.columnFailures.size());
        // Columns that fail to decode are closed, not reported. Column and render failures are
        // reported.
        r.decodeFailures.forEach(e -> e.receipt.close());
        decodeFailures.addAndGet(r.decodeFailures.size());
        renderNanos.addAndGet(r.renderNanos);
        decodeNanos.addAndGet(r.decodeNanos);
        decodedColumns.addAndGet(r.decoded);
        decodedAhead.addAndGet(r.decodedAhead);
        requeue(r.requeued);
        // A batch with only failures counts toward the latch; any render resets it.
        if (r.rendered.isEmpty() && (!r.decodeFailures.isEmpty() || !r.renderFailed.isEmpty())) {
            // Skipped, requeued and column-failure-only outcomes neither count toward the latch
            // nor reset it.
            noteBatchFailure(null, r.decodeFailures.size() + r.renderFailed.size());
        } else if (!r.rendered.isEmpty()) {
            consecutiveFailedBatches = 0;
            consecutiveFailedColumns = 0;
        }
    }

    void requeue(List<Entry> entries) {
        if (entries.isEmpty()) return;
        requeued.addAndGet(entries.size());
        ArrayList<Entry> stale = new ArrayList<>(0);
        ArrayList<Entry> overflow = new ArrayList<>(0);
        synchronized (queueLock) {
            for (Entry e : entries) {
                if (!e.receipt.active()) {
                    e.receipt.close();
                    continue;
                }
                // An entry queued while this one was in the batch holds newer bytes for the chunk
                // and wins. If it is for another dimension, the requeued entry is reported as
                // stale.
                Entry newer = queue.get(e.key());
                if (newer != null) {
                    if (Objects.equals(newer.dimension, e.dimension)) {
                        // Superseded by newer bytes of the same dimension.
                        e.receipt.close();
                    } else {
                        stale.add(e);
                    }
                } else if (queue.size() < maxQueue
                        && queuedBytes + e.bytes.length <= maxQueueBytes) {
                    queue.put(e.key(), e);
                    queuedBytes += e.bytes.length;
                } else {
                    // Unlike offerEncoded, a requeue never evicts. It is accepted only if it fits
                    // under both caps, and otherwise is treated as overflow itself.
                    overflow.add(e);
                }
            }
            updateOccupancyLocked();
        }
        droppedStale.addAndGet(stale.size());
        pendingReports.addAll(stale);
        for (Entry e : overflow) {
            droppedOverflow.incrementAndGet();
            if (backpressureEnabled.getAsBoolean() && !governor.wedged) {
                pendingReports.add(e);
            } else {
                e.receipt.close();
            }
        }
    }

    /** A whole failed batch counts as {@link #DEATH_LATCH_MIN_COLUMNS}
     *  failed columns. */
    void noteBatchFailure(Throwable failure) {
        noteBatchFailure(failure, DEATH_LATCH_MIN_COLUMNS);
    }

    /**
     * Latches dead after {@link #DEATH_LATCH} consecutive failed batches that
     * together failed at least {@link #DEATH_LATCH_MIN_COLUMNS} columns.
     */
    void noteBatchFailure(Throwable failure, int failedColumns) {
        if (failure != null) warn("a map batch failed", failure);
        consecutiveFailedColumns += failedColumns;
        // Both thresholds must hold. A whole-batch failure adds 32 columns, so five of them in a
        // row latch. Five batches failing 1 column each reach only 5 columns, and the latch waits
        // until the column total reaches 32. Any batch that renders something resets both counts.
        if (++consecutiveFailedBatches >= DEATH_LATCH
                && consecutiveFailedColumns >= DEATH_LATCH_MIN_COLUMNS && !dead) {
            dead = true;
            clearQueue();
            LSSLogger.error("JourneyMap map ingestion: " + DEATH_LATCH
                    + " consecutive failed map batches — disabling it for this session "
                    + "(LODs are unaffected)", failure);
        }
    }

    void drainPendingReports() {
        Entry e;
        while ((e = pendingReports.poll()) != null) e.receipt.report(e.dimension, e.chunkX, e.chunkZ);
    }
    // </editor-fold>

    /** Task-thread outcome of one batch. */
    static final class Result {
        final List<Entry> rendered = new ArrayList<>();
        final List<Entry> skippedLive = new ArrayList<>();
        final List<Entry> renderFailed = new ArrayList<>();
        final List<Entry> decodeFailures = new ArrayList<>();
        final List<Entry> columnFailures = new ArrayList<>();
        final List<Entry> requeued = new ArrayList<>();
        boolean abandoned;
        boolean notAllowed;
        Throwable failure;
        long renderNanos;
        /** Columns the loop processed and its wall time, for
         *  {@link #noteBatchCost}. */
        int processed;
        /** Columns requeued because the time box was spent. */
        int boxCut;
        long loopMillis;
        /** Optional map type renders (topography, biome) JourneyMap refused. */
        long optionalRefusals;
        /** Chunks rendered by an edge sweep. */
        long edgeRendered;
        long decodeNanos;
        long decoded;
        /** Batch columns that used a decode-ahead result. */
        long decodedAhead;
    }

    /** One render job with its identity and time box. */
    final class Batch {
        static final int QUEUED = 0;
        static final int STARTED = 1;
        static final int DONE = 2;
        static final int ABANDONED = 3;

        final List<Entry> entries;
        final Identity identity;
        final long timeBoxMillis;
        /** Edge sweeps carry no entries and render live chunks. */
        final boolean edge;
        final long playerChunk;
        final AtomicInteger state = new AtomicInteger(QUEUED);
        /** Session epoch at build time ({@link #applyResult}). */
        final long epoch;
        long submittedAtMillis;
        /** Pick this batch was built with. */
        int pick;

        volatile long startedAtMillis;
        volatile long finishedAtMillis;
        volatile Result result;
        boolean slowCounted;

        Batch(List<Entry> entries, Identity identity, long timeBoxMillis) {
            this(entries, identity, timeBoxMillis, false, 0);
        }

        Batch(List<Entry> entries, Identity identity, long timeBoxMillis, boolean edge,
              long playerChunk) {
            this.entries = entries;
            this.identity = identity;
            this.timeBoxMillis = timeBoxMillis;
            this.edge = edge;
            this.playerChunk = playerChunk;
            epoch = sessionEpoch;
        }

        /** Task body; publishes the result and moves to DONE. */
        void run() {
            // Only one side wins the QUEUED→STARTED race against the pump's QUEUED→ABANDONED. A
            // batch the pump abandoned returns here without a result, and a started batch can no
            // longer be abandoned.
            if (!state.compareAndSet(QUEUED, STARTED)) return;
            startedAtMillis = now();
            Result out = new Result();
            Error fatal = null;
            try {
                render(this, out);
            } catch (Throwable t) {
                out.failure = t;
                if (t instanceof Error e && !(t instanceof AssertionError)) fatal = e;
            } finally {
                finishedAtMillis = now();
                // The result is published before state becomes DONE. reconcileInFlight reads the
                // result only after seeing DONE, so it sees the completed Result.
                result = out;
                state.set(DONE);
            }
            // A fatal error is rethrown only after the result and DONE are published, so the pump
            // still settles this batch and its receipts.
            if (fatal != null) throw fatal;
        }
    }

    // <editor-fold desc="render task (JourneyMap task thread)">
    /** Whether JourneyMap is still mapping the captured identity. */
    boolean identityStillMatches(Identity identity) throws Throwable {
        Object client = bindings.getInstance.invoke();
        if (client == null || !Boolean.TRUE.equals(bindings.isMapping.invoke(client))) return false;
        if (bindings.getMultithreadTaskController.invoke(client) != identity.controller()) return false;
        Object level = host.level();
        if (level != identity.level()
                || !Objects.equals(host.dimension(level), identity.dimension())) return false;
        Object dir = bindings.getJMWorldDir.invoke(host.minecraft());
        return dir != null && dir.equals(identity.worldDir());
    }

    /** Day map type plus enabled and allowed topography/biome types; null
     *  when the day type is not allowed. */
    private List<Object> mapTypes(Object client, Object dimension) throws Throwable {
        Object day = bindings.mapTypeDay.invoke(dimension);
        if (!(boolean) bindings.isAllowed.invoke(day)) return null;
        Object props = bindings.getCoreProperties.invoke(client);
        ArrayList<Object> types = new ArrayList<>(3);
        types.add(day);
        if (props != null && Boolean.TRUE.equals(
                bindings.booleanFieldGet.invoke(bindings.mapTopography.invoke(props)))) {
            Object topo = bindings.mapTypeTopo.invoke(dimension);
            if ((boolean) bindings.isAllowed.invoke(topo)) types.add(topo);
        }
        if (props != null && Boolean.TRUE.equals(
                bindings.booleanFieldGet.invoke(bindings.mapBiome.invoke(props)))) {
            Object biome = bindings.mapTypeBiome.invoke(dimension);
            if ((boolean) bindings.isAllowed.invoke(biome)) types.add(biome);
        }
        return types;
    }

    /** Renders the day type (its refusal fails the column) and then the
     *  optional types (their refusals are only counted). */
    private boolean renderTypes(Object controller, Identity id, List<Object> types, int chunkX, int chunkZ,
                                Object md, Result out) throws Throwable {
        Object day = types.getFirst();
        if (!(boolean) bindings.renderChunk.invoke(controller,
                bindings.fromChunkPos.invoke(id.worldDir(), day, chunkX, chunkZ), day, md)) {
            return false;
        }
        for (int t = 1; t < types.size(); t++) {
            Object type = types.get(t);
            if (!(boolean) bindings.renderChunk.invoke(controller,
                    bindings.fromChunkPos.invoke(id.worldDir(), type, chunkX, chunkZ), type, md)) {
                out.optionalRefusals++;
            }
        }
        return true;
    }

    /**
     * Renders one batch on the task thread: re-checks the identity, places
     * decoded columns (and cached neighbour context) into JourneyMap's data
     * cache, renders them within the time box, removes them again and
     * updates the region textures.
     */
    void render(Batch batch, Result out) throws Throwable {
        Identity id = batch.identity;
        if (!serverAllowsWrites.getAsBoolean()) {
            out.notAllowed = true;
            return;
        }
        if (!identityStillMatches(id)) {
            out.abandoned = true;
            return;
        }
        Object client = bindings.getInstance.invoke();
        Object controller = bindings.getChunkRenderController.invoke(client);
        List<Object> types = mapTypes(client, id.dimension());
        if (types == null) {
            out.notAllowed = true;
            return;
        }
        if (batch.edge) {
            renderEdge(batch, out, client, controller, types);
            return;
        }
        Object dataCache = bindings.dataCache.invoke();
        Object allowCached = bindings.allowCached.invoke();
        long deadline = batch.startedAtMillis + batch.timeBoxMillis;
        // Row-major order so the forward neighbours in AHEAD come next.
        ArrayList<Entry> ordered = new ArrayList<>(batch.entries);
        // Sorted by z, then x. After each column, its AHEAD neighbours come later in this order
        // and its CONTEXT_NEIGHBOURS come earlier. So an earlier neighbour in the batch is already
        // placed, and one outside the batch comes from the context pool.
        ordered.sort(Comparator.comparingInt((Entry e) -> e.chunkZ).thenComparingInt(e -> e.chunkX));
        HashSet<Long> batchKeys = new HashSet<>();
        HashMap<Long, Entry> byKey = new HashMap<>();
        for (Entry e : ordered) {
            batchKeys.add(e.key());
            byKey.put(e.key(), e);
        }
        HashSet<Long> present = new HashSet<>();
        ArrayList<Object> ours = new ArrayList<>();
        ArrayList<Long> oursKeys = new ArrayList<>();
        HashMap<Long, Object> prepared = new HashMap<>();
        DecodeAhead ahead = null;
        boolean stopped = false;
        try {
            ahead = planDecodeAhead(id, ordered, byKey, batchKeys);
            // This primes the first window before the render loop, so the earliest columns are
            // likely decoded by the time they are taken.
            if (ahead != null) ahead.topUp(-1);
            Prepare work = new Prepare(id, dataCache, batchKeys, present, ours, oursKeys, prepared, out, ahead);
            for (Entry e : ordered) {
                // Once a stop is seen, it is not checked again; every remaining column is set
                // aside.
                if (!stopped && stopRequested(client, id)) stopped = true;
                if (stopped || !sessionActive.getAsBoolean()) {
                    out.requeued.add(e);
                    continue;
                }
                // The deadline counts from the task start, so time spent queued on JourneyMap's
                // thread does not shrink the box.
                if (now() > deadline) {
                    out.requeued.add(e);
                    out.boxCut++;
                    continue;
                }
                out.processed++;
                long key = mcChunkKey(e.chunkX, e.chunkZ);
                try {
                    Object md = prepare(e, work);
                    if (md == PREPARED_LIVE) {
                        out.skippedLive.add(e);
                        continue;
                    }
                    if (md == PREPARED_FAILED) {
                        out.decodeFailures.add(e);
                        continue;
                    }
                    // Place the forward neighbours too, so edges render against them.
                    for (int[] d : AHEAD) {
                        Entry next = byKey.get(packed(e.chunkX + d[0], e.chunkZ + d[1]));
                        if (next == null) continue;
                        try {
                            // A throw leaves nothing recorded in the prepared map, so the
                            // neighbour is tried again on its own turn. A null decode is recorded
                            // as PREPARED_FAILED and is not retried.
                            prepare(next, work);
                        } catch (Throwable t) {
                            if (t instanceof Error err && !(t instanceof AssertionError)) throw err;
                        }
                    }
                    long t1 = System.nanoTime();
                    Object current = bindings.getChunkMDWithIntent.invoke(dataCache, key, allowCached);
                    // Another entry, or none, now sits at this key in the data cache. A non-null
                    // one is treated as live. A null one is requeued until the entry has seen
                    // NULL_LOOKUP_LIMIT nulls across requeues (the count lives on the Entry), and
                    // then it counts as a column failure.
                    if (current != md) {
                        if (current != null) {
                            out.skippedLive.add(e);
                        } else {
                            (++e.nullLookups >= NULL_LOOKUP_LIMIT ? out.columnFailures : out.requeued).add(e);
                        }
                        continue;
                    }
                    boolean ok = renderTypes(controller, id, types, e.chunkX, e.chunkZ, md, out);
                    // The block data is cleared right after rendering, and before the next column
                    // is prepared.
                    bindings.clearAll.invoke(bindings.getBlockData.invoke(md));
                    out.renderNanos += System.nanoTime() - t1;
                    (ok ? out.rendered : out.renderFailed).add(e);
                } catch (Throwable t) {
                    if (t instanceof Error err && !(t instanceof AssertionError)) throw err;
                    out.columnFailures.add(e);
                }
            }
            out.loopMillis = now() - batch.startedAtMillis;
        } finally {
            // Every chunk data object placed in the cache, including context neighbours, is
            // released even when the loop throws. removeIfOurs leaves a live chunk that has since
            // taken the key untouched.
            if (ahead != null) ahead.close();
            for (int i = 0; i < ours.size(); i++) {
                release(dataCache, allowCached, oursKeys.get(i), ours.get(i));
            }
        }
        // A stopped batch reports as abandoned, and applyResult then reports every one of its
        // entries. The requeue list is not used.
        if (stopped) {
            out.abandoned = true;
            return;
        }
        // Region textures are updated once per batch, after the cache has been restored.
        bindings.updateTextures.invoke(bindings.regionImageCache.invoke(), false, true);
        // If the identity changed during the render, nothing from this batch becomes context.
        if (!identityStillMatches(id)) {
            out.abandoned = true;
            return;
        }
        // Rendered columns become neighbour context for later batches.
        synchronized (context) {
            for (Entry e : out.rendered) {
                ContextColumn previous = context.put(e.key(),
                        new ContextColumn(id.dimension(), id.worldDir(), e.bytes));
                // The byte total is adjusted by the difference when a chunk's context is replaced.
                // Example: replacing 3000 bytes with 3200 adds 200.
                contextBytes += e.bytes.length - (previous == null ? 0 : previous.bytes().length);
                // The iterator starts at the least recently used entry, so eviction drops the
                // coldest context first until both the count cap and the byte cap hold.
                Iterator<ContextColumn> it = context.values().iterator();
                while ((context.size() > CONTEXT_CAPACITY || contextBytes > CONTEXT_MAX_BYTES) && it.hasNext()) {
                    contextBytes -= it.next().bytes().length;
                    it.remove();
                }
            }
        }
    }

    private boolean stopRequested(Object client, Identity id) throws Throwable {
        return Thread.currentThread().isInterrupted()
                || bindings.getMultithreadTaskController.invoke(client) != id.controller();
    }

    /** Neighbours placed after a column: the ones later in row-major order. */
    private static final int[][] AHEAD = {{1, 0}, {-1, 1}, {0, 1}, {1, 1}};
    /** Earlier neighbours filled from the context pool when outside the batch. */
    private static final int[][] CONTEXT_NEIGHBOURS = {{0, -1}, {-1, -1}, {-1, 0}};
    private static final Object PREPARED_LIVE = new Object();
    private static final Object PREPARED_FAILED = new Object();

    private record Prepare(Identity id, Object dataCache, Set<Long> batchKeys, Set<Long> present, List<Object> ours,
                           List<Long> oursKeys, Map<Long, Object> prepared, Result out, DecodeAhead ahead) {
    }

    /** Decodes a batch column into the data cache once; returns the chunk
     *  data, {@link #PREPARED_LIVE} or {@link #PREPARED_FAILED}. */
    private Object prepare(Entry e, Prepare w) throws Throwable {
        Object done = w.prepared().get(e.key());
        if (done != null) return done;
        long key = mcChunkKey(e.chunkX, e.chunkZ);
        Object live = bindings.getChunkMD.invoke(w.dataCache(), key);
        // A chunk with a live level chunk is never overwritten. Its decode-ahead job is claimed so
        // no pool thread decodes it for nothing.
        if (live != null && (boolean) bindings.hasLevelChunk.invoke(live)) {
            if (w.ahead() != null) w.ahead().drop(e.key());
            w.prepared().put(e.key(), PREPARED_LIVE);
            return PREPARED_LIVE;
        }
        long t0 = System.nanoTime();
        addContext(e, w);
        Object md = decodeAndWrap(e.key(), e.bytes, w, true);
        w.out().decodeNanos += System.nanoTime() - t0;
        w.out().decoded++;
        if (md == null) {
            w.prepared().put(e.key(), PREPARED_FAILED);
            return PREPARED_FAILED;
        }
        bindings.addChunkMD.invoke(w.dataCache(), md);
        w.ours().add(md);
        w.oursKeys().add(key);
        w.present().add(e.key());
        w.prepared().put(e.key(), md);
        return md;
    }

    /** Places cached context columns for the earlier neighbours that are
     *  neither in the batch nor live. Failures are ignored. */
    private void addContext(Entry e, Prepare w) {
        Identity id = w.id();
        for (int[] d : CONTEXT_NEIGHBOURS) {
            int x = e.chunkX + d[0];
            int z = e.chunkZ + d[1];
            long key = packed(x, z);
            // present.add also records neighbours that turn out to have no usable context, so each
            // neighbour key is examined at most once per batch.
            if (w.batchKeys().contains(key) || !w.present().add(key)) continue;
            ContextColumn column;
            synchronized (context) {
                column = context.get(key);
            }
            if (column == null || !Objects.equals(column.dimension(), id.dimension())
                    || !Objects.equals(column.worldDir(), id.worldDir())) {
                if (w.ahead() != null) w.ahead().drop(key);
                continue;
            }
            try {
                long mcKey = mcChunkKey(x, z);
                Object live = bindings.getChunkMD.invoke(bindings.dataCache.invoke(), mcKey);
                if (live != null && (boolean) bindings.hasLevelChunk.invoke(live)) {
                    if (w.ahead() != null) w.ahead().drop(key);
                } else {
                    // Context decodes do not count toward decodedAhead, which covers batch columns
                    // only.
                    Object md = decodeAndWrap(key, column.bytes(), w, false);
                    if (md != null) {
                        bindings.addChunkMD.invoke(w.dataCache(), md);
                        w.ours().add(md);
                        w.oursKeys().add(mcKey);
                    }
                }
            } catch (Throwable t) {
                if (t instanceof Error err && !(t instanceof AssertionError)) throw err;
            }
        }
    }

    /** Uses the decode-ahead result when there is one, else decodes inline. */
    private Object decodeAndWrap(long key, byte[] bytes, Prepare w, boolean batchColumn) throws Throwable {
        Object level = w.id().level();
        Object snapshot = w.ahead() == null ? NOT_AHEAD : w.ahead().take(key, bytes);
        if (snapshot == NOT_AHEAD) {
            snapshot = decoder.decode(bytes, level);
        } else if (batchColumn) {
            w.out().decodedAhead++;
        }
        return snapshot == null ? null : wrapper.wrap(level, snapshot);
    }

    private static final Object NOT_AHEAD = new Object();
    private static ThreadPoolExecutor decodeAheadPool;

    static boolean decodeAheadProperty() {
        return Boolean.parseBoolean(System.getProperty(DECODE_AHEAD_PROPERTY, "true"));
    }

    private static final AtomicInteger DECODE_AHEAD_THREAD_IDS = new AtomicInteger();

    static void executeDecodeAhead(Runnable job) {
        decodeAheadPool().execute(job);
    }

    /** Lazily created daemon pool; idle threads time out. */
    static synchronized ThreadPoolExecutor decodeAheadPool() {
        if (decodeAheadPool == null) {
            ThreadPoolExecutor pool = new ThreadPoolExecutor(DECODE_AHEAD_THREADS, DECODE_AHEAD_THREADS,
                    DECODE_AHEAD_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<>(DECODE_AHEAD_QUEUE),
                    runnable -> {
                        Thread t = new Thread(null, runnable,
                                Brand.shortName() + "-JM-DecodeAhead-" + DECODE_AHEAD_THREAD_IDS.incrementAndGet(),
                                0L, false);
                        t.setDaemon(true);
                        // Pool threads get this class's loader as their context class loader.
                        t.setContextClassLoader(JourneyMapSession.class.getClassLoader());
                        return t;
                    });
            // Core threads also time out, so the two decode threads exit after 30 s idle and the
            // pool costs nothing between batches.
            pool.allowCoreThreadTimeOut(true);
            decodeAheadPool = pool;
        }
        return decodeAheadPool;
    }

    /**
     * Plans decode jobs in the order the render loop will consume them:
     * each column's context neighbours, the column, then its forward
     * neighbours. Null when decode-ahead is off, the batch is empty, or the
     * snapshot class cannot be initialized.
     */
    private DecodeAhead planDecodeAhead(Identity id, List<Entry> ordered, Map<Long, Entry> byKey,
                                        Set<Long> batchKeys) {
        if (!decodeAhead || ordered.isEmpty()) return null;
        if (!snapshotClassReady) {
            // The snapshot class is initialized on the task thread before any pool thread decodes.
            // A linkage failure leaves snapshotClassReady false, so this batch runs without
            // decode-ahead and the next batch tries again.
            try {
                Class<?> snapshot = bindings.decode.type().returnType();
                Class.forName(snapshot.getName(), true, snapshot.getClassLoader());
            } catch (LinkageError | ClassNotFoundException e) {
                return null;
            }
            snapshotClassReady = true;
        }
        ArrayList<AheadJob> plan = new ArrayList<>();
        HashSet<Long> planned = new HashSet<>();
        Object level = id.level();
        for (Entry e : ordered) {
            planColumn(e, id, level, batchKeys, planned, plan);
            for (int[] d : AHEAD) {
                Entry next = byKey.get(packed(e.chunkX + d[0], e.chunkZ + d[1]));
                if (next != null) planColumn(next, id, level, batchKeys, planned, plan);
            }
        }
        return new DecodeAhead(plan, decodeAheadExecutor);
    }

    private void planColumn(Entry e, Identity id, Object level, Set<Long> batchKeys, Set<Long> planned,
                            List<AheadJob> plan) {
        if (!planned.add(e.key())) return;
        for (int[] d : CONTEXT_NEIGHBOURS) {
            long key = packed(e.chunkX + d[0], e.chunkZ + d[1]);
            if (batchKeys.contains(key) || planned.contains(key)) continue;
            ContextColumn column;
            synchronized (context) {
                column = context.get(key);
            }
            if (column != null && Objects.equals(column.dimension(), id.dimension())
                    && Objects.equals(column.worldDir(), id.worldDir())) {
                planned.add(key);
                plan.add(new AheadJob(plan.size(), key, column.bytes(), level, decoder));
            }
        }
        plan.add(new AheadJob(plan.size(), e.key(), e.bytes, level, decoder));
    }

    /** Per-batch decode-ahead window over the planned jobs. */
    final class DecodeAhead {
        private final List<AheadJob> plan;
        private final HashMap<Long, AheadJob> pending = new HashMap<>();
        private final Executor executor;
        private int submitted;
        private boolean rejected;

        DecodeAhead(List<AheadJob> plan, Executor executor) {
            this.plan = plan;
            this.executor = executor;
            for (AheadJob job : plan) pending.put(job.key, job);
        }

        /** Submits jobs up to {@link #DECODE_AHEAD_WINDOW} past {@code index};
         *  stops for good after a rejection. */
        void topUp(int index) {
            // The window reaches DECODE_AHEAD_WINDOW jobs past the one just consumed. Example:
            // topUp(-1) submits indices 0..31, and taking index 10 submits up to index 42.
            int limit = Math.min(plan.size(), index + 1 + DECODE_AHEAD_WINDOW);
            // After one rejection no more jobs are submitted for this batch. Every unsubmitted job
            // is later claimed by take() or close(), so those columns decode inline.
            while (submitted < limit && !rejected) {
                try {
                    executor.execute(plan.get(submitted));
                    submitted++;
                } catch (RejectedExecutionException e) {
                    rejected = true;
                }
            }
        }

        /** The job's snapshot, or {@link #NOT_AHEAD} when the column must be
         *  decoded inline (no job, other bytes, never started, or timed out). */
        Object take(long key, byte[] bytes) throws Throwable {
            AheadJob job = pending.remove(key);
            if (job == null) return NOT_AHEAD;
            topUp(job.index);
            // The job decoded a different byte array than the one being asked for (compared by
            // reference), so its result cannot stand in for these bytes. Claiming it stops it if
            // it has not started; a running job finishes and its result is ignored.
            if (job.source != bytes) {
                job.claim();
                return NOT_AHEAD;
            }
            // A true claim means the job was still waiting in the pool and now never runs, so
            // decoding inline is faster than waiting for a pool thread.
            if (job.claim()) return NOT_AHEAD;
            try {
                // On timeout the job keeps running and its snapshot is discarded. Example: with
                // the default 5000 ms, a job stuck behind slow decodes falls back to the inline
                // decode after 5 s.
                if (!job.finished.await(decodeAheadWaitMillis, TimeUnit.MILLISECONDS)) return NOT_AHEAD;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return NOT_AHEAD;
            }
            // A failure on the pool thread is rethrown here as though the decode had run inline,
            // so the caller's handling is the same either way.
            if (job.failure != null) throw job.failure;
            return job.snapshot;
        }

        void drop(long key) {
            AheadJob job = pending.remove(key);
            if (job != null) job.claim();
        }

        void close() {
            for (AheadJob job : pending.values()) job.claim();
            pending.clear();
        }
    }

    /** One off-thread decode; a job claimed before it starts never runs. */
    final class AheadJob implements Runnable {
        static final int QUEUED = 0;
        static final int RUNNING = 1;
        static final int DONE = 2;
        static final int CLAIMED = 3;
        final int index;
        final long key;
        final byte[] source;
        final AtomicInteger state = new AtomicInteger(QUEUED);
        final CountDownLatch finished = new CountDownLatch(1);
        private final SnapshotDecoder snapshots;
        private byte[] bytes;
        private Object level;
        private Object snapshot;
        private Throwable failure;

        AheadJob(int index, long key, byte[] bytes, Object level, SnapshotDecoder snapshots) {
            this.index = index;
            this.key = key;
            source = bytes;
            this.bytes = bytes;
            this.level = level;
            this.snapshots = snapshots;
        }

        @Override
        public void run() {
            if (!state.compareAndSet(QUEUED, RUNNING)) return;
            byte[] in = bytes;
            Object at = level;
            // The inputs are dropped as soon as the job owns them, so a job object still
            // referenced by the pool or the pending map does not keep the bytes or the level
            // alive.
            bytes = null;
            level = null;
            long t0 = System.nanoTime();
            try {
                snapshot = snapshots.decode(in, at);
            } catch (Throwable t) {
                failure = t;
            } finally {
                predecodeNanos.addAndGet(System.nanoTime() - t0);
                predecodedColumns.incrementAndGet();
                state.set(DONE);
                // The snapshot and failure fields are plain, not volatile. The countDown/await
                // pair on the latch is what makes them visible to the task thread, so they must be
                // written before this call.
                finished.countDown();
            }
        }

        /** True when the job had not started and now never will. */
        boolean claim() {
            if (!state.compareAndSet(QUEUED, CLAIMED)) return false;
            // The same release as in run(), for a job that will never run.
            bytes = null;
            level = null;
            return true;
        }

        boolean holdsLevelForTest() {
            return level != null;
        }
    }

    private void release(Object dataCache, Object allowCached, long mcKey, Object md) {
        try {
            bindings.stopChunkRetention.invoke(md);
        } catch (Throwable t) {
            if (t instanceof Error err && !(t instanceof AssertionError)) throw err;
        }
        removeIfOurs(dataCache, allowCached, mcKey, md);
    }

    /**
     * Edge sweep: renders live chunks just outside JourneyMap's render range
     * (up to the game render distance plus {@link #EDGE_BAND_CHUNKS}),
     * skipping chunks already rendered from the same chunk object.
     */
    void renderEdge(Batch batch, Result out, Object client, Object controller, List<Object> types) throws Throwable {
        Identity id = batch.identity;
        // The done-set is only touched on the task thread. It is keyed to the identity, so a new
        // controller, level, dimension or world discards it.
        if (edgeKey == null || !edgeKey.matches(id)) {
            edgeDone.clear();
            edgeKey = EdgeKey.of(id);
        }
        int game = (int) bindings.getGameRenderDistance.invoke(client);
        Object props = bindings.getCoreProperties.invoke(client);
        Object cap = props == null ? null
                : bindings.integerFieldGet.invoke(bindings.renderDistanceSurfaceMax.invoke(props));
        // JourneyMap's surface render cap applies only when it is a positive Integer. Otherwise
        // the game render distance is used unchanged.
        int range = cap instanceof Integer c && c > 0 ? Math.min(game, c) : game;
        // This unpacks batch.playerChunk by inverting packed: the high half is x, and the
        // truncating cast yields the low half, z.
        int px = (int) (batch.playerChunk >> 32);
        int pz = (int) batch.playerChunk;
        // The scan square runs from -reach to reach on both axes. Example: a game distance of 12
        // gives reach 15 and 31 × 31 = 961 cells, but at most EDGE_LOOKUPS_PER_SWEEP of them reach
        // the data cache.
        int reach = game + EDGE_BAND_CHUNKS;
        double inside = range + 0.5;
        Object dataCache = bindings.dataCache.invoke();
        long deadline = batch.startedAtMillis + batch.timeBoxMillis;
        HashMap<Long, WeakReference<Object>> keep = new HashMap<>();
        int lookups = 0;
        boolean stopped = false;
        scan:
        for (int dz = -reach; dz <= reach; dz++) {
            for (int dx = -reach; dx <= reach; dx++) {
                // Cells inside JourneyMap's own circle are skipped. Example: with range 12, inside
                // = 12.5. Cell (12, 3) is at about 12.37 and is skipped, while (12, 4) is at about
                // 12.65 and is swept.
                if (Math.sqrt(dx * dx + dz * dz) <= inside) continue;
                int x = px + dx;
                int z = pz + dz;
                long key = packed(x, z);
                Object chunk = host.liveChunk(id.level(), x, z);
                if (chunk == null) continue;
                WeakReference<Object> done = edgeDone.get(key);
                // A chunk counts as done only while it is the same object that was rendered. A
                // reloaded chunk object is a new object and is rendered again.
                if (done != null && done.get() == chunk) {
                    keep.put(key, done);
                    continue;
                }
                // Past the deadline or the lookup cap the loop continues instead of breaking.
                // Cells already rendered from the same chunk object must still be copied into
                // keep, or they would be forgotten and rendered again. Skipped cells are not kept,
                // so the next sweep retries them.
                if (now() > deadline || lookups >= EDGE_LOOKUPS_PER_SWEEP) continue;
                if (stopRequested(client, id)) {
                    stopped = true;
                    break scan;
                }
                lookups++;
                Object live = bindings.getChunkMD.invoke(dataCache, mcChunkKey(x, z));
                if (live != null && (boolean) bindings.hasLevelChunk.invoke(live)
                        && Objects.equals(bindings.getDimension.invoke(live), id.dimension())) {
                    try {
                        boolean ok = renderTypes(controller, id, types, x, z, live, out);
                        bindings.clearAll.invoke(bindings.getBlockData.invoke(live));
                        if (ok) {
                            keep.put(key, new WeakReference<>(chunk));
                            out.edgeRendered++;
                        }
                    } catch (Throwable t) {
                        if (t instanceof Error err && !(t instanceof AssertionError)) throw err;
                    }
                }
            }
        }
        // The done-set is rebuilt from this sweep alone. Chunks that left reach, unloaded, or
        // whose object was collected drop out.
        edgeDone.clear();
        edgeDone.putAll(keep);
        if (stopped) {
            // A stopped sweep forgets everything, so the next sweep under the new controller
            // starts from scratch.
            edgeDone.clear();
            out.abandoned = true;
            return;
        }
        if (out.edgeRendered > 0) {
            bindings.updateTextures.invoke(bindings.regionImageCache.invoke(), false, true);
        }
        if (!identityStillMatches(id)) {
            edgeDone.clear();
            out.abandoned = true;
        }
    }

    private Object decodeWithBindings(byte[] bytes, Object level) throws Throwable {
        // The buffer wraps the queued bytes without copying and is released even when decode
        // throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        try {
            return bindings.decode.invoke(buf, level);
        } finally {
            buf.release();
        }
    }

    private Object wrapWithBindings(Object level, Object snapshot) throws Throwable {
        return bindings.newSnapshotChunkMD.invoke(level, snapshot, true);
    }

    /** Removes {@code md} from the data cache only if it is still the entry there. */
    private void removeIfOurs(Object dataCache, Object allowCached, long mcKey, Object md) {
        try {
            Object current = bindings.getChunkMDWithIntent.invoke(dataCache, mcKey, allowCached);
            // Only the exact object placed here is removed. If JourneyMap has stored another chunk
            // data object under the key since then, it stays.
            if (current == md) bindings.removeChunkMD.invoke(dataCache, md);
        } catch (Throwable t) {
            if (t instanceof Error err && !(t instanceof AssertionError)) throw err;
        }
    }
    // </editor-fold>

    // <editor-fold desc="diag">
    String state() {
        if (dead) return "dead";
        if (!enabled.getAsBoolean()) return "disabled";
        if (!serverAllowsWrites.getAsBoolean()) return "blocked_by_server";
        if (inertReason != null) return "inert(" + inertReason + ")";
        String waiting = waitingReason;
        return waiting != null ? "waiting(" + waiting + ")" : "active";
    }

    String describe() {
        long avgEncode = encodedColumns.get() == 0 ? 0
                : encodeNanos.get() / encodedColumns.get() / 1000;
        long avgRender = rendered.get() == 0 ? 0
                : renderNanos.get() / rendered.get() / 1000;
        long avgDecode = decodedColumns.get() == 0 ? 0
                : decodeNanos.get() / decodedColumns.get() / 1000;
        long avgPredecode = predecodedColumns.get() == 0 ? 0
                : predecodeNanos.get() / predecodedColumns.get() / 1000;
        int contextColumns;
        synchronized (context) { contextColumns = context.size(); }
        return "JourneyMap: state=" + state()
                + ", queued=" + queuedGauge
                + ", batches=" + batches.get()
                + ", rendered=" + rendered.get()
                + ", skipped_live=" + skippedLive.get()
                + ", render_failed=" + renderFailed.get()
                + ", optional_refusals=" + optionalRefusals.get()
                + ", edge_rendered=" + edgeRendered.get()
                + ", decode_failures=" + decodeFailures.get()
                + ", column_failures=" + columnFailures.get()
                + ", abandoned=" + abandoned.get()
                + ", replayed=" + replayed.get()
                + ", requeued=" + requeued.get()
                + ", slow_batches=" + slowBatches.get() + inFlightAge()
                + ", dropped_overflow=" + droppedOverflow.get()
                + ", dropped_stale=" + droppedStale.get()
                + ", dropped_inert=" + droppedInert.get()
                + ", encode_refused=" + encodeRefused.get()
                + ", drops_reported=" + dropsReported.get()
                + ", context=" + contextColumns
                + ", last_batch_ms=" + lastBatchMillis
                + ", batch_pick=" + batchPick
                + ", encode_us_per_column=" + avgEncode
                + ", decode_us_per_column=" + avgDecode
                + ", decode_ahead=" + (decodeAhead ? "on" : "off")
                + ", decoded_ahead=" + decodedAhead.get()
                + ", predecode_us_per_column=" + avgPredecode
                + ", render_us_per_column=" + avgRender
                + ", bp=" + governor.token(backpressureEnabled.getAsBoolean(),
                    active() && serverAllowsWrites.getAsBoolean(), occupancy)
                + ", heap=" + memory.token()
                + (bindings.version != null ? ", version=" + bindings.version : "");
    }

    /** Age of a started in-flight batch, for the diagnostic line. */
    private String inFlightAge() {
        Batch batch = inFlight;
        if (batch == null || batch.state.get() != Batch.STARTED || batch.startedAtMillis == 0) return "";
        return ", inflight_ms=" + Math.max(0, now() - batch.startedAtMillis);
    }

    long counterForTest(String name) {
        return switch (name) {
            case "batches" -> batches.get();
            case "rendered" -> rendered.get();
            case "skipped_live" -> skippedLive.get();
            case "render_failed" -> renderFailed.get();
            case "decode_failures" -> decodeFailures.get();
            case "column_failures" -> columnFailures.get();
            case "abandoned" -> abandoned.get();
            case "replayed" -> replayed.get();
            case "requeued" -> requeued.get();
            case "dropped_overflow" -> droppedOverflow.get();
            case "dropped_stale" -> droppedStale.get();
            case "dropped_inert" -> droppedInert.get();
            case "drops_reported" -> dropsReported.get();
            case "optional_refusals" -> optionalRefusals.get();
            case "edge_sweeps" -> edgeSweeps.get();
            case "edge_rendered" -> edgeRendered.get();
            default -> throw new IllegalArgumentException(name);
        };
    }
    // </editor-fold>

    private static void warn(String what, Throwable cause) {
        // n is the number of failures since the last logged one. A zero means the throttle
        // suppressed this warning.
        long n = FAILURE_WARN.recordAndTryAcquire(System.nanoTime() / 1_000_000);
        if (n > 0) LSSLogger.warn("JourneyMap map ingestion: " + what
                + " (" + n + " since the last report)", cause);
    }
}
