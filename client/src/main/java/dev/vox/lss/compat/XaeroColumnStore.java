/*
 * Keeps columns (a position and its raw bytes) in append-only segment files, one set per
 * dimension, and serves them back in batches. Every disk operation runs on one single-threaded
 * executor, so the active store, the deferred forgets, othersBytes and the failure streak are
 * touched by that thread alone, while callers only bump atomic counters and submit work. open
 * rebuilds a dimension's index with scan and scanRecords, writeRecord appends through
 * resumeOrRotate or rotate and then runs enforceCap, and reads verify each frame before decoding
 * it. suspendForClear and resumeAfterClear bracket a clear, and flush waits for the queue to
 * drain.
 */
package dev.vox.lss.compat;

import dev.vox.lss.common.Brand;
import dev.vox.lss.common.LSSLogger;
import dev.vox.lss.common.LogThrottle;
import dev.vox.lss.common.store.StoreCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * The column disk store: append-only "segment" files per dimension, kept in a
 * bucket directory under the cache root. Payloads are optionally compressed
 * with {@link StoreCodec}.
 *
 * <p>Captures append records and update a position index; reads take a batch
 * of positions in one call; when the disk use nears the cap, records read from
 * the older half of the segments are copied to the newest one. Eviction is
 * segment-granular: while the total disk use (this store plus the other stores
 * under the cache root) is over the cap, other stores go first, oldest first,
 * then this store's oldest segment. Segments written under another registries
 * fingerprint are discarded on write paths and never decoded.
 */
final class XaeroColumnStore {
    /**
     * Checked at header offset 0 by scan: a file whose first int differs is kept apart as
     * unparsed, not treated as another fingerprint's segment.
     */
    static final int SEGMENT_MAGIC = 0x4C58_4653;       // "LXFS"
    /**
     * Starts every record frame; scanRecords stops at the first frame without it, and readRecord
     * tombstones a position whose frame lacks it.
     */
    static final int RECORD_MAGIC = 0x4C58_4652;       // "LXFR"
    /**
     * Written at header offset 4; a segment with the segment magic but another version counts as a
     * mismatch, just like a foreign fingerprint.
     */
    static final int VERSION = 1;
    /**
     * Header layout written by rotate: magic (4), version (4), fingerprint (8), then 8 zero bytes;
     * the first record starts at offset 24.
     */
    static final int HEADER_BYTES = 24;
    /**
     * The CRC covers only the body, so damage to the magic or length fields is caught by the
     * bounds checks in scanRecords and readRecord instead.
     */
    static final int RECORD_HEADER_BYTES = 12;           // magic, body length, CRC
    /**
     * Codec id byte follows the position in each body; a raw payload must be exactly the raw
     * length to be served.
     */
    static final byte CODEC_RAW = 0;
    /**
     * Compressed by codec; decoding needs a non-null codec, otherwise payload returns null and the
     * position is tombstoned.
     */
    static final byte CODEC_ZSTD = 1;
    /**
     * Only counts as a tombstone when the body is exactly TOMBSTONE_BODY_BYTES long, as checked in
     * scanRecords.
     */
    static final byte CODEC_TOMBSTONE = 2;
    // pos (8) + codec id (1) + raw length (4): a body with an empty payload.
    static final int TOMBSTONE_BODY_BYTES = 13;

    /**
     * Only a default for callers; the constructor always takes the cap as an argument and passes
     * it through setCapBytes.
     */
    static final long DEFAULT_CAP_BYTES = 256L * 1024 * 1024;
    /**
     * Captures queued but not yet run on the IO thread; the 1025th queued capture is dropped at
     * the door.
     */
    static final int MAX_PENDING_CAPTURES = 1024;
    /**
     * Sum of raw lengths of queued captures, before any compression.
     */
    static final long MAX_PENDING_BYTES = 32L * 1024 * 1024;
    // Bound on queued forgets, and on forgets held while suspended.
    static final int MAX_PENDING_FORGETS = 4096;
    /**
     * Initial value of maxOpenReaders; trimReaders never lets the LRU fall below one channel.
     */
    static final int MAX_OPEN_READERS = 8;
    // Consecutive failed captures after which captures stop for the session.
    static final int MAX_CONSECUTIVE_FAILURES = 8;
    // Upper bound on eviction rounds per enforceCap call.
    static final int MAX_EVICTION_ROUNDS = 256;

    /**
     * Returned by read; raw is the decoded payload, already checked against the stored raw length.
     */
    record Column(long pos, byte[] raw) {}

    /**
     * offset is where the record frame starts in the segment, and length covers the 12-byte record
     * header plus the body, so readRecord reads exactly one frame.
     */
    private record Loc(int segment, long offset, int length) {}

    /**
     * Names look like "<dimKey>.xfill.<seq>"; group 1 must equal a store's dimKey exactly for scan
     * to take the file, and the digits may overflow an int.
     */
    private static final Pattern SEGMENT_NAME = Pattern.compile("^(.+)\\.xfill\\.(\\d+)$");

    /**
     * One segment file. Its seq orders it within the dimension: a lower seq is older and is
     * evicted first.
     */
    private static final class Segment {
        final int seq;
        final Path path;
        // Open while the segment is the append target or sits in the reader
        // LRU; null otherwise.
        FileChannel channel;
        /**
         * Bytes in the file; for the append target this is also the offset at which the next
         * record is written.
         */
        long size;
        /**
         * End of the valid record prefix found by scanRecords, -1 until scanned; resumeOrRotate
         * resumes a segment only when this equals size, meaning no torn tail.
         */
        long scannedEnd = -1L;

        Segment(int seq, Path path) {
            this.seq = seq;
            this.path = path;
        }
    }

    /**
     * A queued or deferred invalidation of one position in one store.
     */
    private record Forget(String bucket, String dimKey, long fingerprint, long pos) {}

    /**
     * In-memory state of one dimension's files. Only one instance is kept in active at a time, and
     * opening another closes it.
     */
    private final class Active {
        final String bucket;
        final String dimKey;
        final long fingerprint;
        final Path dir;
        /**
         * Ascending by seq, so firstEntry is the eviction candidate and lastKey the newest
         * segment.
         */
        final TreeMap<Integer, Segment> segments = new TreeMap<>();
        /**
         * Position to its latest live record. Writers remove the key before putting it back, so a
         * rewritten position moves to the end of the insertion order, and a tombstone leaves no
         * entry.
         */
        final LinkedHashMap<Long, Loc> index = new LinkedHashMap<>();
        // Open read channels, LRU-ordered (access order).
        final LinkedHashMap<Integer, Segment> readers = new LinkedHashMap<>(16, 0.75f, true);
        // Files of this dimension without a valid header, seen on a read-only
        // scan. They are never parsed and get deleted before the next write.
        // Not counted in diskBytes.
        final List<Path> unparsed = new ArrayList<>();
        /**
         * Highest seq seen on disk, including files later skipped or deleted, so rotate never
         * reuses a number.
         */
        int maxSeq = -1;
        /**
         * Append target, open read-write; null until the first write after open, and again after
         * enforceCap evicts the only segment.
         */
        Segment current;
        /**
         * Bytes of the parsed segments plus everything appended since; compared with capBytes
         * together with othersBytes.
         */
        long diskBytes;

        Active(String bucket, String dimKey, long fingerprint, Path dir) {
            this.bucket = bucket;
            this.dimKey = dimKey;
            this.fingerprint = fingerprint;
            this.dir = dir;
        }

        /**
         * A store matches only when bucket, dimension and fingerprint are all the same.
         */
        boolean is(String bucket, String dimKey, long fingerprint) {
            return this.bucket.equals(bucket) && this.dimKey.equals(dimKey)
                    && this.fingerprint == fingerprint;
        }
    }

    /**
     * Called exactly once per capture call, either on the caller's thread (dropped or rejected) or
     * on the IO thread when the task ends.
     */
    @FunctionalInterface
    interface CaptureOutcome { void done(boolean stored); }

    final AtomicLong captured = new AtomicLong();
    final AtomicLong captureDrops = new AtomicLong();
    final AtomicLong evictions = new AtomicLong();
    final AtomicLong corrupt = new AtomicLong();
    final AtomicLong copiedForward = new AtomicLong();
    final AtomicLong forgotten = new AtomicLong();
    /**
     * Incremented by callers before a task is submitted and decremented inside the task, so this
     * counts work still queued.
     */
    final AtomicInteger pendingCaptures = new AtomicInteger();
    final AtomicInteger pendingForgets = new AtomicInteger();
    // Forgets arriving while suspended are deferred here (up to
    // MAX_PENDING_FORGETS) and replayed once resumed. IO-thread only.
    private final ArrayDeque<Forget> heldForgets = new ArrayDeque<>();
    // IO-thread only.
    private int consecutiveFailures;
    /**
     * Set by the IO thread after a failure streak; besides dropping captures it also stops
     * tombstone writes. Only resetSession clears it.
     */
    volatile boolean capturesDisabled;

    // Test hooks: fail the next N segment header writes / appends.
    volatile int failWritesForTest;
    /**
     * Each positive count makes the next append throw after compression, before any byte is
     * written.
     */
    volatile int failAppendsForTest;
    /**
     * Read by trimReaders each time, so a change applies at the next reader open or rotation.
     */
    volatile int maxOpenReaders = MAX_OPEN_READERS;
    final AtomicLong pendingBytes = new AtomicLong();
    /**
     * Published by the IO thread from the active store: its indexed column count and disk bytes;
     * both drop to 0 when it closes.
     */
    volatile int columnsGauge;
    volatile long bytesGauge;
    // While suspended (during a clear), captures are dropped at the door and
    // forgets are deferred; deferred forgets replay on the first op after resume.
    volatile boolean suspended;

    /**
     * Resolves a bucket name to the directory whose segment files open scans.
     */
    private final Function<String, Path> bucketDir;
    private final Supplier<Path> root;
    private final StoreCodec codec;
    /**
     * Both are set together by setCapBytes and read on the IO thread; volatile so a change made
     * from another thread is seen there.
     */
    volatile long capBytes;
    volatile long segmentBytes;
    /**
     * Single worker thread: every task runs in submission order, which is what lets the
     * IO-thread-only fields go without locks.
     */
    private final ExecutorService io;
    /**
     * The one open store; replaced by open and cleared by closeActiveNow.
     */
    private Active active;
    // Bytes of the other stores under the cache root, counted against the cap.
    // IO-thread only.
    private long othersBytes;

    /** @param bucketDir maps a bucket name to its directory under the cache
     *  root; @param root that root, whose subdirectories are scanned for other
     *  stores counted against the cap; @param codec null → raw payloads. */
    XaeroColumnStore(Function<String, Path> bucketDir, Supplier<Path> root,
                     StoreCodec codec, long capBytes) {
        this.bucketDir = bucketDir;
        this.root = root;
        this.codec = codec;
        setCapBytes(capBytes);
        // A daemon thread, so a pending queue never keeps the JVM alive on exit.
        io = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, Brand.shortName() + "-XaeroColumnStore");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Fire-and-forget append; drops (without blocking) over the pending limits. */
    boolean capture(String bucket, String dimKey, long fingerprint, long pos, byte[] raw) {
        // Same limits and drop behaviour as the variant with an outcome.
        return capture(bucket, dimKey, fingerprint, pos, raw, null);
    }

    /** Append with completion feedback: the outcome is told whether the column
     *  was stored. A dropped capture also forgets any column stored at that
     *  position, so an older one is not served. */
    boolean capture(String bucket, String dimKey, long fingerprint, long pos, byte[] raw,
                    CaptureOutcome outcome) {
        // Checked before any counter is touched: suspension, the failure brake, and raw data over
        // 2097152 bytes. Each such drop still forgets the position.
        if (suspended || capturesDisabled || raw.length > 2097152) {
            droppedAtTheDoor(bucket, dimKey, fingerprint, pos, outcome);
            return false;
        }
        // Increment first, then undo on overflow, so concurrent callers can never push more than
        // MAX_PENDING_CAPTURES into the queue.
        if (pendingCaptures.incrementAndGet() > MAX_PENDING_CAPTURES) {
            pendingCaptures.decrementAndGet();
            droppedAtTheDoor(bucket, dimKey, fingerprint, pos, outcome);
            return false;
        }
        // Same reserve-then-undo pattern on bytes; the capture count taken just above is given
        // back too.
        if (pendingBytes.addAndGet(raw.length) > MAX_PENDING_BYTES) {
            pendingBytes.addAndGet(-raw.length);
            pendingCaptures.decrementAndGet();
            droppedAtTheDoor(bucket, dimKey, fingerprint, pos, outcome);
            return false;
        }
        try {
            io.execute(() -> {
                boolean stored = false;
                try {
                    // Rechecked on the IO thread, since a clear may have started or the brake
                    // tripped after this task was queued.
                    if (suspended || capturesDisabled) {
                        return; // accounting + drop stats + outcome in finally
                    }
                    // Deferred forgets run before the append; replayed after it, a forget for this
                    // same position would tombstone the new column.
                    replayHeldForgets();
                    // A write open deletes segments written under another fingerprint; it returns
                    // null only when bucket or dimKey is null, which counts as a drop.
                    Active store = open(bucket, dimKey, fingerprint, true);
                    if (store != null) {
                        append(store, pos, raw);
                        // Any stored capture ends the failure streak.
                        consecutiveFailures = 0;
                        stored = true;
                    }
                } catch (Throwable t) {
                    // Rethrown after the finally block below has released the pending counts and
                    // told the outcome.
                    if (t instanceof VirtualMachineError vme) {
                        throw vme; // never swallow VM errors — accounting runs in finally
                    }
                    warn("capture", t);
                    // The brake trips once, when the streak reaches 8; the log line is written
                    // only on that transition.
                    if (++consecutiveFailures >= MAX_CONSECUTIVE_FAILURES && !capturesDisabled) {
                        capturesDisabled = true;
                        LSSLogger.warn("Xaero column store: " + consecutiveFailures
                                + " writes failed in a row (is the disk full or read-only?)"
                                + " — not keeping columns for the rest of this session");
                    }
                } finally {
                    // Runs on every exit path, including the early return and a rethrown error, so
                    // the pending counters always balance.
                    pendingCaptures.decrementAndGet();
                    pendingBytes.addAndGet(-raw.length);
                    if (stored) {
                        if (outcome != null) {
                            outcome.done(true);
                        }
                    } else {
                        captureDrops.incrementAndGet();
                        if (outcome != null) {
                            outcome.done(false);
                        }
                        // A failed append may leave an older column indexed
                        // under this position — invalidate it.
                        forgetOnIo(new Forget(bucket, dimKey, fingerprint, pos));
                    }
                }
            });
            // True means queued, not stored; the outcome reports whether the column was actually
            // kept.
            return true;
        } catch (RejectedExecutionException e) {
            pendingCaptures.decrementAndGet();
            pendingBytes.addAndGet(-raw.length);
            captureDrops.incrementAndGet();
            if (outcome != null) {
                outcome.done(false);
            }
            return false;
        }
    }

    /** A capture that will not be stored: count and report the drop, and
     *  forget the position so an older column is not served for it. */
    private void droppedAtTheDoor(String bucket, String dimKey, long fingerprint, long pos,
                                  CaptureOutcome outcome) {
        captureDrops.incrementAndGet();
        if (outcome != null) {
            outcome.done(false);
        }
        // Goes through the queue and may itself be dropped when too many forgets are pending.
        forget(bucket, dimKey, fingerprint, pos);
    }

    /** Invalidate a position: a tombstone if the index still serves it.
     *  Best-effort: dropped when too many forgets are already pending. */
    void forget(String bucket, String dimKey, long fingerprint, long pos) {
        if (bucket == null || dimKey == null) {
            return;
        }
        // Reserve-then-undo as in capture: over 4096 queued forgets the request is silently
        // dropped.
        if (pendingForgets.incrementAndGet() > MAX_PENDING_FORGETS) {
            pendingForgets.decrementAndGet();
            return;
        }
        final Forget forget = new Forget(bucket, dimKey, fingerprint, pos);
        try {
            io.execute(() -> {
                // Released at the start of the task, so the counter bounds only forgets still
                // waiting in the queue.
                pendingForgets.decrementAndGet();
                forgetOnIo(forget);
            });
        } catch (RejectedExecutionException e) {
            pendingForgets.decrementAndGet();
        }
    }

    /** IO-thread gate for a forget: deferred while suspended, otherwise run
     *  after any deferred ones. */
    private void forgetOnIo(Forget forget) {
        // While suspended the forget is held rather than run; the held queue is also capped at
        // 4096.
        if (suspended) {
            if (heldForgets.size() < MAX_PENDING_FORGETS) {
                heldForgets.add(forget);
            }
            return; // beyond the cap: dropped
        }
        // Held forgets go first, so forgets still apply in arrival order.
        replayHeldForgets();
        forgetNow(forget);
    }

    /** Run deferred forgets, oldest first, until suspended again. IO-thread only. */
    private void replayHeldForgets() {
        // Stops as soon as another clear suspends the store, leaving the rest held.
        while (!suspended && !heldForgets.isEmpty()) {
            forgetNow(heldForgets.poll());
        }
    }

    /** The forget proper: tombstone if the index serves the position. IO only. */
    private void forgetNow(Forget f) {
        // Reuses the active store when it matches; otherwise a read-only open, which never deletes
        // files but replaces the active store when it succeeds.
        Active store = (active != null && active.is(f.bucket(), f.dimKey(), f.fingerprint()))
                ? active
                : open(f.bucket(), f.dimKey(), f.fingerprint(), /* forWrite */ false);
        // A position not in the index writes nothing, so forgetting an unknown or
        // already-forgotten position costs no disk space.
        if (store != null && store.index.containsKey(f.pos())) {
            tombstone(store, f.pos());
        }
    }

    /**
     * Re-arm the store for a new session: clear the consecutive-failure brake,
     * which otherwise stays set for as long as this instance lives.
     */
    void resetSession() {
        // The brake is a volatile flag and is cleared directly; the streak counter is IO-thread
        // only, so its reset is queued.
        capturesDisabled = false;
        try {
            io.execute(() -> consecutiveFailures = 0);
        } catch (RejectedExecutionException e) {
            // closing
        }
    }

    /** Indexed positions within a square radius (chunks) around a center, nearest first. */
    CompletableFuture<long[]> positionsNear(String bucket, String dimKey, long fingerprint,
                                            int centerX, int centerZ, int radius) {
        // Runs on the IO thread behind any queued captures, so positions captured earlier are
        // included.
        return CompletableFuture.supplyAsync(() -> {
            replayHeldForgets();
            // While suspended nothing is opened and the result is empty.
            Active store = suspended ? null : open(bucket, dimKey, fingerprint, false);
            if (store == null) {
                return new long[0];
            }
            ArrayList<long[]> near = new ArrayList<>();
            for (long pos : store.index.keySet()) {
                // A position keeps x in its high 32 bits and z in its low 32 bits; the int casts
                // recover the signed values, and the long deltas keep squares from overflowing.
                long dx = (int) (pos >> 32) - centerX;
                long dz = (int) pos - centerZ;
                // Square filter on both axes; for center (0,0) and radius 2, x=3 z=0 is excluded
                // while x=2 z=2 is kept with distance 8.
                if (Math.abs(dx) <= radius && Math.abs(dz) <= radius) {
                    near.add(new long[] {dx * dx + dz * dz, pos});
                }
            }
            // Sorted by squared distance; List.sort is stable, so ties keep index order.
            near.sort((a, b) -> Long.compare(a[0], b[0]));
            long[] out = new long[near.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = near.get(i)[1];
            }
            return out;
        }, io);
    }

    /** Batch read (order of the given positions preserved); corrupt records are dropped. */
    CompletableFuture<List<Column>> read(String bucket, String dimKey, long fingerprint,
                                         long[] positions) {
        return CompletableFuture.supplyAsync(() -> {
            // Sized for the request, though positions not indexed or failing checks are skipped,
            // so the result may be shorter.
            ArrayList<Column> out = new ArrayList<>(positions.length);
            replayHeldForgets();
            Active store = suspended ? null : open(bucket, dimKey, fingerprint, false);
            if (store == null) {
                return out;
            }
            for (long pos : positions) {
                // The index is looked up each time, so a duplicate position in the request reads
                // the copy written by an earlier copy-forward.
                Loc loc = store.index.get(pos);
                if (loc == null) {
                    continue;
                }
                // readRecord verifies magic, CRC and position and tombstones on failure.
                byte[] record = readRecord(store, pos, loc);
                if (record == null) {
                    continue; // unreadable or corrupt: already tombstoned
                }
                byte[] raw = payload(record);
                if (raw == null) {
                    // Wrong raw length or undecodable payload the CRC did not
                    // catch: tombstone it so it is not offered again.
                    corrupt.incrementAndGet();
                    tombstone(store, pos);
                    continue;
                }
                out.add(new Column(pos, raw));
                // Done after the column is added; it may append a copy of this record and trigger
                // eviction.
                maybeCopyForward(store, pos, loc, record);
            }
            // Gauges are published once per batch rather than per column.
            gauges(store);
            return out;
        }, io);
    }

    /** The caller found a read column bad: count it and forget the position. */
    void dropCorrupt(String bucket, String dimKey, long fingerprint, long pos) {
        corrupt.incrementAndGet();
        // Goes through the queued forget, so it respects suspension and the forget limit.
        forget(bucket, dimKey, fingerprint, pos);
    }

    void setCapBytes(long capBytes) {
        // The cap is at least 1 MiB; segments are an eighth of it, clamped
        // between 64 KiB and 8 MiB.
        long cap = Math.max(1L << 20, capBytes);
        this.segmentBytes = Math.max(64L << 10, Math.min(8L << 20, cap / 8));
        this.capBytes = cap;
    }

    /**
     * Delete the segment files in every bucket under the cache root, on the IO
     * thread behind earlier ops. Only files named like segments go. Closes the
     * active store first so no channel keeps a file open. Failures are logged
     * and skip the bucket.
     */
    void purgeAll() {
        try {
            io.execute(() -> {
                // Channels are closed before any file is deleted; the next operation opens a fresh
                // store.
                closeActiveNow();
                Path rootDir = root.get();
                // NOFOLLOW_LINKS: a root that is a symbolic link is not purged, and neither are
                // bucket links below.
                if (rootDir == null || !Files.isDirectory(rootDir, LinkOption.NOFOLLOW_LINKS)) {
                    return;
                }
                try (DirectoryStream<Path> buckets = Files.newDirectoryStream(rootDir)) {
                    for (Path bucket : buckets) {
                        if (!Files.isDirectory(bucket, LinkOption.NOFOLLOW_LINKS)) {
                            continue;
                        }
                        try (DirectoryStream<Path> files = Files.newDirectoryStream(bucket)) {
                            for (Path file : files) {
                                // Only regular files named like segments are deleted; anything
                                // else in a bucket stays.
                                if (SEGMENT_NAME.matcher(file.getFileName().toString()).matches()
                                        && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                                    Files.deleteIfExists(file);
                                }
                            }
                        } catch (IOException e) {
                            warn("purge a bucket", e);
                        }
                    }
                } catch (IOException e) {
                    warn("purge the cache root", e);
                }
                // The other stores' files are gone, and held forgets are dropped because the
                // positions they target no longer exist.
                othersBytes = 0;
                heldForgets.clear();
            });
        } catch (RejectedExecutionException e) {
            // closing
        }
    }

    /** Release channels so the directory can be removed (submitted behind any
     *  in-flight work; the next op simply reopens). */
    void closeActive() {
        try {
            // Queued behind earlier work, so a pending capture is written before its channel
            // closes.
            io.execute(this::closeActiveNow);
        } catch (RejectedExecutionException e) {
            // closing
        }
    }

    /** Starts a clear: suspend (captures are dropped at the door and forgets
     *  deferred), then close the active store on the IO thread, waiting at
     *  most IO_WAIT_SECONDS. */
    void suspendForClear() {
        // Set before the wait, so captures arriving during it are dropped at once; the wait also
        // covers all work queued earlier.
        suspended = true;
        awaitIo(this::closeActiveNow);
    }

    /** Ends a clear; deferred forgets replay on the next IO op. */
    void resumeAfterClear() {
        // Held forgets are not replayed here; the next capture, read or forget on the IO thread
        // replays them.
        suspended = false;
    }

    /**
     * Drain the IO queue: everything queued ahead is applied. The wait is
     * bounded so a wedged disk cannot hang the caller; throws on timeout or
     * interrupt.
     */
    void flush() {
        // The drain task itself replays held forgets, so after a resume flush also applies them.
        if (!awaitIo(this::replayHeldForgets)) {
            throw new IllegalStateException(
                    "Xaero column store: the IO queue did not drain within "
                            + IO_WAIT_SECONDS + " s");
        }
    }

    /** Longest any IO-thread wait may block a caller. */
    private static final long IO_WAIT_SECONDS = 5;

    /** Submit work to the IO thread and await it, boundedly (see flush()). */
    private boolean awaitIo(Runnable task) {
        try {
            // On timeout the task stays queued and still runs later; only the caller stops
            // waiting.
            io.submit(task).get(IO_WAIT_SECONDS, TimeUnit.SECONDS);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag the caught exception cleared.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            LSSLogger.warn("Xaero column store: IO wait failed or timed out", e);
            return false;
        }
    }

    // --- IO-thread only from here ---

    /** @param forWrite a write open discards segments written under another
     *  fingerprint; a read open leaves them on disk and gets nothing. */
    private Active open(String bucket, String dimKey, long fingerprint, boolean forWrite) {
        // Null bucket or dimension never opens a store.
        if (bucket == null || dimKey == null) {
            return null;
        }
        if (active != null && active.is(bucket, dimKey, fingerprint)) {
            return active;
        }
        // A read under another fingerprint of the open dimension returns nothing at once, without
        // touching disk or closing the active store.
        if (!forWrite && active != null && active.bucket.equals(bucket)
                && active.dimKey.equals(dimKey)) {
            // Same dimension open under another fingerprint: a read serves nothing.
            return null;
        }
        Path dir = bucketDir.apply(bucket);
        Active store = new Active(bucket, dimKey, fingerprint, dir);
        try {
            // False only on a read open that met a segment of another version or fingerprint; an
            // IOException is logged and the partly scanned store is still used.
            if (!scan(store, forWrite)) {
                // Segments of another fingerprint on a read-only open.
                for (Segment seg : store.segments.values()) {
                    closeQuietly(seg);
                }
                return null;
            }
        } catch (IOException e) {
            warn("open", e);
        }
        // Only one store is open at a time.
        closeActiveNow();
        active = store;
        // Other stores are recounted on every open, since their files may have changed.
        othersBytes = scanOthers(store);
        // An open can evict at once when the cache is already over the cap.
        enforceCap(store);
        gauges(store);
        return store;
    }

    /**
     * Reconstruct the segment list and position index from this dimension's
     * files. A segment with our magic but another version or fingerprint
     * returns false on the read path; on the write path it and every other
     * segment of the dimension are deleted. Files without a valid header are
     * deleted on the write path and remembered in {@code unparsed} otherwise
     * (see {@link #deleteUnparsed}).
     */
    private boolean scan(Active store, boolean discardMismatch) throws IOException {
        // A missing directory yields an empty store; rotate creates it on the first write.
        if (!Files.isDirectory(store.dir)) {
            return true;
        }
        TreeMap<Integer, Path> found = new TreeMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(store.dir)) {
            for (Path file : files) {
                Matcher m = SEGMENT_NAME.matcher(file.getFileName().toString());
                // Dimension names match case-sensitively here; other dimensions sharing the bucket
                // are ignored.
                if (m.matches() && m.group(1).equals(store.dimKey)
                        && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    try {
                        found.put(Integer.parseInt(m.group(2)), file);
                    } catch (NumberFormatException ignored) {
                        if (discardMismatch) {
                            // A sequence number that does not fit an int is deleted on the write
                            // path and ignored otherwise.
                            Files.deleteIfExists(file); // overflow — cannot be ours
                        }
                    }
                }
            }
        }
        if (!found.isEmpty()) {
            // Taken before any file is checked, so rotate skips even numbers whose files are later
            // deleted.
            store.maxSeq = found.lastKey();
        }
        boolean mismatch = false;
        for (var e : found.entrySet()) {
            Segment seg = new Segment(e.getKey(), e.getValue());
            // Once a mismatch is found on the write path, every later segment is deleted unread
            // too.
            if (mismatch) {
                Files.deleteIfExists(seg.path); // another fingerprint's residue (write path only)
                continue;
            }
            try {
                // Opened read-only only for the scan; closed again below and reopened lazily by
                // readChannel.
                seg.channel = FileChannel.open(seg.path, StandardOpenOption.READ);
                seg.size = seg.channel.size();
            } catch (IOException openFailed) {
                // Vanished or unreadable file: skip it.
                closeQuietly(seg);
                warn("open a segment", openFailed);
                continue;
            }
            ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
            boolean ours;
            try {
                // Ours only when the file holds a full 24-byte header and the segment magic matches.
                ours = seg.size >= HEADER_BYTES
                        && readFully(seg.channel, header, 0)
                        && header.getInt(0) == SEGMENT_MAGIC;
            } catch (IOException readFailed) {
                // The segment is recorded nowhere yet, so its channel is closed before scan leaves.
                closeQuietly(seg);
                throw readFailed;
            }
            // Our magic but another version or fingerprint: not decodable here.
            boolean otherVersion = ours && header.getInt(4) != VERSION;
            boolean ok = ours && !otherVersion && header.getLong(8) == store.fingerprint;
            if (ours && !ok) {
                // On a read open the whole open fails, leaving every file in place.
                if (!discardMismatch) {
                    // The read path never deletes.
                    closeQuietly(seg);
                    return false;
                }
                mismatch = true;
                LSSLogger.info("Xaero column store for " + store.dimKey
                        + " was written with other registries — discarding it");
                closeQuietly(seg);
                // Segments already accepted are deleted as well and the index emptied, so the
                // dimension restarts from nothing.
                for (Segment s : store.segments.values()) {
                    closeAndDelete(s);
                }
                store.segments.clear();
                store.index.clear();
                store.diskBytes = 0;
                Files.deleteIfExists(seg.path);
                continue;
            }
            if (!ok) {
                // No valid header: deleted on the write path, left for the
                // next write otherwise.
                closeQuietly(seg);
                // A file without a valid header is never parsed; it is deleted now on a write
                // open, or later by deleteUnparsed.
                if (discardMismatch) {
                    Files.deleteIfExists(seg.path);
                } else {
                    store.unparsed.add(seg.path);
                }
                continue;
            }
            try {
                scanRecords(store, seg);
            } finally {
                closeQuietly(seg);
            }
            store.segments.put(seg.seq, seg);
            // Only parsed segments count toward diskBytes.
            store.diskBytes += seg.size;
        }
        return true;
    }

    private static void closeQuietly(Segment seg) {
        try {
            if (seg.channel != null) {
                seg.channel.close();
            }
        } catch (IOException ignored) {
        }
        // Cleared even when close fails, so the segment counts as closed.
        seg.channel = null;
    }

    /** Record headers only: bodies and CRCs are checked on read. A torn final
     *  record simply ends this segment's valid prefix. */
    private void scanRecords(Active store, Segment seg) throws IOException {
        // Records start right after the segment header.
        long offset = HEADER_BYTES;
        // Enough for the record header (12), the position (8) and the codec id (1).
        ByteBuffer head = ByteBuffer.allocate(21);
        // Stops once fewer than those 21 bytes remain, so a tail shorter than a record header ends
        // the scan.
        while (offset + RECORD_HEADER_BYTES + 9L <= seg.size) { // 9 = pos + codec id
            head.clear();
            if (!readFully(seg.channel, head, offset)) {
                break;
            }
            int magic = head.getInt(0);
            int bodyLen = head.getInt(4);
            // Tombstones have a 13-byte body with the tombstone codec id; a
            // later record for the same position replaces an earlier one.
            if (magic != RECORD_MAGIC || bodyLen < TOMBSTONE_BODY_BYTES
                    || bodyLen > 2097152 + TOMBSTONE_BODY_BYTES
                    || offset + RECORD_HEADER_BYTES + bodyLen > seg.size) {
                break; // not a record, or torn tail
            }
            long pos = head.getLong(12);
            // Removed before any put, so a later record moves the position to the end and a
            // tombstone leaves it unindexed.
            store.index.remove(pos);
            // The CRC is not checked here; a tombstone is recognized by its exact body length plus
            // the codec byte.
            boolean tombstone = bodyLen == TOMBSTONE_BODY_BYTES && head.get(20) == CODEC_TOMBSTONE;
            if (!tombstone) {
                store.index.put(pos, new Loc(seg.seq, offset, RECORD_HEADER_BYTES + bodyLen));
            }
            offset += RECORD_HEADER_BYTES + bodyLen;
        }
        // The end of the last whole record; equal to size only when nothing trails it.
        seg.scannedEnd = offset;
    }

    // Disk faults propagate to the caller.
    private void append(Active store, long pos, byte[] raw) throws IOException {
        byte codecId = CODEC_RAW;
        byte[] payload = raw;
        if (codec != null) {
            try {
                // Compression is attempted on every capture; the codec id changes only when it
                // succeeds.
                payload = codec.compress(raw);
                codecId = CODEC_ZSTD;
            } catch (Throwable t) {
                if (t instanceof VirtualMachineError vme) {
                    throw vme;
                }
                // Any codec failure other than a VM error falls back to the raw bytes with the raw
                // codec id.
                payload = raw; // codec trouble: store raw
            }
        }
        if (failAppendsForTest > 0) {
            failAppendsForTest--;
            throw new IOException("injected append failure");
        }
        // The raw length always records the uncompressed size, which payload later checks.
        writeRecord(store, pos, record(pos, codecId, raw.length, payload), true);
        captured.incrementAndGet();
    }

    /** Frames a record: magic, body length and a CRC over the body. */
    private static ByteBuffer record(long pos, byte codecId, int rawLen, byte[] payload) {
        // Body: position (8), codec id (1), raw length (4), payload; a 100-byte payload gives a
        // 113-byte body and a 125-byte frame.
        int bodyLen = TOMBSTONE_BODY_BYTES + payload.length;
        ByteBuffer buf = ByteBuffer.allocate(RECORD_HEADER_BYTES + bodyLen);
        // Zero placeholder at offset 8; it is overwritten once the body is in the buffer.
        buf.putInt(RECORD_MAGIC).putInt(bodyLen).putInt(0); // crc backfilled
        buf.putLong(pos).put(codecId).putInt(rawLen).put(payload);
        CRC32 crc = new CRC32();
        // The CRC covers bytes 12 to the end, the body only.
        crc.update(buf.array(), RECORD_HEADER_BYTES, bodyLen);
        buf.putInt(8, (int) crc.getValue());
        // Position back to 0 and limit at the frame length, ready for writeRecord.
        return buf.flip();
    }

    private void tombstone(Active store, long pos) {
        // Drop the index entry first, so the position is not served even when
        // the tombstone write fails.
        store.index.remove(pos);
        // With the brake set, no tombstone is written and only the in-memory index entry goes.
        if (!capturesDisabled) {
            try {
                writeRecord(store, pos, record(pos, CODEC_TOMBSTONE, 0, new byte[0]), false);
                forgotten.incrementAndGet();
            } catch (IOException | RuntimeException e) {
                warn("forget a column", e);
            }
        }
        // Gauges are refreshed even when nothing was written.
        gauges(store);
    }

    /** Appends a framed record to the current segment (resuming or rotating
     *  as needed), updates the index and enforces the cap. Unparsed leftovers
     *  are deleted first. */
    private void writeRecord(Active store, long pos, ByteBuffer record, boolean indexed)
            throws IOException {
        int length = record.remaining();
        // Leftovers from a read-only scan are deleted before the first byte this store writes.
        deleteUnparsed(store);
        Segment seg = store.current;
        // First write since open: resume the last segment or create a new one.
        if (seg == null) {
            seg = resumeOrRotate(store, length);
        } else if (seg.size + length > segmentBytes) {
            seg = rotate(store);
        }
        long offset = seg.size;
        while (record.hasRemaining()) {
            // Positional writes that keep the channel position unchanged; the offset advances by
            // the bytes already written, until the whole frame is on disk.
            seg.channel.write(record, offset + (length - record.remaining()));
        }
        seg.size += length;
        store.diskBytes += length;
        // Remove-then-put moves the position to the end of the index; an unindexed tombstone
        // simply leaves it removed.
        store.index.remove(pos);
        if (indexed) {
            store.index.put(pos, new Loc(seg.seq, offset, length));
        }
        // Checked after every write; when the store has a single segment, this can evict the
        // record just written.
        enforceCap(store);
        gauges(store);
    }

    /** Unknown-format leftovers go when this store writes its first record. */
    private void deleteUnparsed(Active store) {
        if (store.unparsed.isEmpty()) {
            return;
        }
        for (Path path : store.unparsed) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                warn("delete an unreadable segment", e);
            }
        }
        store.unparsed.clear();
    }

    /** First append after open: keep appending to the last segment on disk
     *  when its tail is clean — its index entries are already loaded — so
     *  reopening doesn't create a file each time. */
    private Segment resumeOrRotate(Active store, int length) throws IOException {
        Segment last = store.segments.isEmpty() ? null : store.segments.lastEntry().getValue();
        // Resumes only when the scan reached the file end cleanly and the record still fits.
        if (last != null && last.scannedEnd == last.size && last.size + length <= segmentBytes) {
            // The read-only channel left from a reader is closed before the file is reopened for
            // writing.
            closeReader(store, last); // reopen it writable below
            FileChannel channel = null;
            try {
                channel = FileChannel.open(last.path, StandardOpenOption.READ, StandardOpenOption.WRITE);
                // Resumes only if the file has not changed length since it was scanned.
                if (channel.size() == last.size) {
                    last.channel = channel;
                    store.current = last;
                    return last;
                }
            } catch (IOException e) {
                // Could not reopen it: rotate instead.
                warn("reopen a segment", e);
            }
            // A channel that was opened but not adopted is closed before rotating.
            if (channel != null) {
                channel.close();
            }
        }
        return rotate(store);
    }

    /** Creates the next segment with a fresh header and makes it the append
     *  target; the previous one moves to the reader LRU. Sequence numbers
     *  already taken on disk are skipped, up to 16 times. */
    private Segment rotate(Active store) throws IOException {
        Segment previous = store.current;
        // One past both the highest seq seen on disk and the highest parsed segment.
        int seq = Math.max(store.maxSeq,
                store.segments.isEmpty() ? -1 : store.segments.lastKey()) + 1;
        Files.createDirectories(store.dir);
        Segment seg;
        for (int attempt = 0; ; attempt++) {
            Segment candidate = new Segment(seq, store.dir.resolve(store.dimKey + ".xfill." + seq));
            try {
                // CREATE_NEW never overwrites an existing file; a taken name is retried with the
                // next seq, and the 17th collision rethrows.
                candidate.channel = FileChannel.open(candidate.path, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.READ, StandardOpenOption.WRITE);
                seg = candidate;
                break;
            } catch (FileAlreadyExistsException taken) {
                if (attempt >= 16) {
                    throw taken;
                }
                seq++;
            }
        }
        // Recorded before the header write, so even a failed rotation advances the sequence.
        store.maxSeq = seq;
        try {
            if (failWritesForTest > 0) {
                failWritesForTest--;
                throw new IOException("injected write failure");
            }
            ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
            // Layout: magic, version, fingerprint, then 8 zero bytes, 24 in all.
            header.putInt(SEGMENT_MAGIC).putInt(VERSION).putLong(store.fingerprint).putLong(0);
            header.flip();
            while (header.hasRemaining()) {
                seg.channel.write(header, HEADER_BYTES - header.remaining());
            }
            // No force(): a torn tail is cut off by scanRecords.
        } catch (IOException | RuntimeException e) {
            // A file whose header write failed is deleted, and the error still reaches the caller.
            closeAndDelete(seg); // leave no headerless file behind
            throw e;
        }
        // size starts at the header, so the first record goes at offset 24.
        seg.size = HEADER_BYTES;
        store.diskBytes += HEADER_BYTES;
        store.segments.put(seq, seg);
        store.current = seg;
        // The previous target's read-write channel stays open as a reader; trimReaders may close
        // the least recently used one.
        if (previous != null && previous.channel != null) {
            store.readers.put(previous.seq, previous);
            trimReaders(store);
        }
        return seg;
    }

    private FileChannel readChannel(Active store, Segment seg) throws IOException {
        if (seg == store.current) {
            return seg.channel; // the append target is already open read-write
        }
        if (seg.channel != null) {
            // get on the access-ordered map marks this reader most recently used.
            store.readers.get(seg.seq); // touch
            return seg.channel;
        }
        // A closed segment is reopened read-only and joins the LRU, which may close another
        // reader.
        seg.channel = FileChannel.open(seg.path, StandardOpenOption.READ);
        store.readers.put(seg.seq, seg);
        trimReaders(store);
        return seg.channel;
    }

    private void trimReaders(Active store) {
        // Any setting below 1 still keeps one reader open.
        int cap = Math.max(1, maxOpenReaders);
        Iterator<Segment> it = store.readers.values().iterator();
        while (store.readers.size() > cap && it.hasNext()) {
            Segment eldest = it.next();
            it.remove();
            // A reader that has meanwhile become the append target leaves the LRU but keeps its
            // channel open.
            if (eldest != store.current) {
                closeQuietly(eldest);
            }
        }
    }

    private static void closeReader(Active store, Segment seg) {
        // Removed from the LRU before its channel closes, so trimReaders never closes it a second
        // time.
        store.readers.remove(seg.seq);
        closeQuietly(seg);
    }

    /** While over cap, evict other stores first (oldest first), then this
     *  store's oldest segment. Another store that frees nothing is skipped for
     *  the rest of this call so the rounds are not spent re-picking it. */
    private void enforceCap(Active store) {
        // Stores that freed nothing are skipped only for this call; a later call tries them again.
        HashSet<String> stuck = new HashSet<>();
        // Each round evicts at most one store or segment, and the loop ends once usage falls to
        // the cap or after 256 rounds.
        for (int round = 0; round < MAX_EVICTION_ROUNDS && store.diskBytes + othersBytes > capBytes; round++) {
            if (othersBytes > 0) {
                long freed = evictOldestOther(store, stuck);
                // Non-negative means another store was picked, even one that freed 0 bytes and is
                // now stuck; -1 means none is left, so this store's own segments go next.
                if (freed >= 0) {
                    continue;
                }
            }
            Map.Entry<Integer, Segment> oldest = store.segments.firstEntry();
            if (oldest == null) {
                return;
            }
            // The append target is evicted only when it is the last segment; current is then
            // cleared so the next write rotates.
            if (oldest.getValue() == store.current) {
                if (store.segments.size() != 1) {
                    return;
                }
                store.current = null; // the only segment: evict it; the next write rotates
            }
            evictSegment(store, oldest.getValue());
        }
    }

    private void evictSegment(Active store, Segment seg) {
        int dropped = 0;
        Iterator<Map.Entry<Long, Loc>> it = store.index.entrySet().iterator();
        while (it.hasNext()) {
            // Every index entry in the segment is dropped, so evictions counts columns, not
            // segments.
            if (it.next().getValue().segment() == seg.seq) {
                it.remove();
                dropped++;
            }
        }
        evictions.addAndGet(dropped);
        store.segments.remove(seg.seq);
        store.readers.remove(seg.seq);
        // Size is subtracted before the file is deleted; a failed delete is logged, but the bytes
        // are no longer counted.
        store.diskBytes -= seg.size;
        closeAndDelete(seg);
    }

    // --- Other stores under the cache root share the budget ---

    /** Segment files of another store, their total size and newest modification time. */
    private record OtherStore(List<Path> files, long bytes, long newestMillis) {}

    /** Groups the segment files under the cache root by bucket and dimension,
     *  leaving out the active store's own. Sizes are read without opening files. */
    private Map<String, OtherStore> listOthers(Active store) {
        HashMap<String, OtherStore> out = new HashMap<>();
        Path rootDir = root.get();
        if (rootDir == null || !Files.isDirectory(rootDir, LinkOption.NOFOLLOW_LINKS)) {
            return out;
        }
        // Used to recognize the active bucket even when it is reached through another path.
        Object activeKey = identity(store.dir);
        try (DirectoryStream<Path> buckets = Files.newDirectoryStream(rootDir)) {
            for (Path bucket : buckets) {
                if (!Files.isDirectory(bucket, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                // Matches on equal paths or, failing that, on equal file identity.
                boolean activeBucket = bucket.equals(store.dir)
                        || (activeKey != null && activeKey.equals(identity(bucket)));
                try (DirectoryStream<Path> files = Files.newDirectoryStream(bucket)) {
                    for (Path file : files) {
                        Matcher m = SEGMENT_NAME.matcher(file.getFileName().toString());
                        if (m.matches() && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                                && !(activeBucket && m.group(1).equalsIgnoreCase(store.dimKey))) {
                            // Key "bucket/dimension": every file of one store, under one name.
                            String key = bucket.getFileName() + "/" + m.group(1);
                            long size = Files.size(file);
                            long mtime = Files.getLastModifiedTime(file).toMillis();
                            OtherStore prev = out.get(key);
                            // The list is copied on each added file, since the record holds it as
                            // a field.
                            ArrayList<Path> storeFiles = prev == null
                                    ? new ArrayList<>() : new ArrayList<>(prev.files());
                            storeFiles.add(file);
                            out.put(key, new OtherStore(storeFiles,
                                    (prev == null ? 0 : prev.bytes()) + size,
                                    Math.max(prev == null ? Long.MIN_VALUE
                                            : prev.newestMillis(), mtime)));
                        }
                    }
                } catch (IOException ignored) {
                    // An unreadable or vanishing bucket is skipped.
                }
            }
        } catch (IOException e) {
            warn("scan the cache root", e);
        }
        return out;
    }

    /** File key (or real path) of a directory, so the active bucket is
     *  recognized under another path and not counted as another store. Null
     *  when unreadable. */
    private static Object identity(Path dir) {
        try {
            Object key = Files.readAttributes(dir, BasicFileAttributes.class).fileKey();
            // Some file systems give no file key; the real path is used instead.
            return key != null ? key : dir.toRealPath();
        } catch (IOException e) {
            return null;
        }
    }

    /** Total bytes of the other stores. */
    private long scanOthers(Active store) {
        long total = 0;
        // Sums every other store found, including ones a previous eviction call marked stuck.
        for (var other : listOthers(store).values()) {
            total += other.bytes();
        }
        return total;
    }

    /** Deletes the other store whose newest file is oldest, skipping stuck
     *  ones; a store that frees nothing becomes stuck. Returns the bytes freed,
     *  or -1 when there is nothing left to evict. */
    private long evictOldestOther(Active store, Set<String> stuck) {
        Map<String, OtherStore> others = listOthers(store);
        String oldestKey = null;
        OtherStore oldest = null;
        for (var e : others.entrySet()) {
            if (stuck.contains(e.getKey())) {
                continue;
            }
            // The store whose newest file is oldest goes first, so a recently written store
            // survives longest.
            if (oldest == null || e.getValue().newestMillis() < oldest.newestMillis()) {
                oldest = e.getValue();
                oldestKey = e.getKey();
            }
        }
        // No candidate left: other stores stop counting toward the cap and enforceCap moves on to
        // its own segments.
        if (oldest == null) {
            othersBytes = 0;
            return -1;
        }
        long freed = 0;
        // Each size is read before deletion, and only files actually deleted count as freed.
        for (Path file : oldest.files()) {
            try {
                long size = Files.size(file);
                if (Files.deleteIfExists(file)) {
                    freed += size;
                }
            } catch (IOException e) {
                warn("evict another store", e);
            }
        }
        if (freed == 0) {
            stuck.add(oldestKey); // nothing deletable: skip it from now on
        }
        // Recount what is left; stuck stores are not counted.
        long left = 0;
        // Recounted from disk without the stuck stores; if a 10 MiB store cannot be deleted,
        // othersBytes drops by those 10 MiB and enforceCap moves on to its own segments.
        for (var e : listOthers(store).entrySet()) {
            if (!stuck.contains(e.getKey())) {
                left += e.getValue().bytes();
            }
        }
        othersBytes = left;
        return freed;
    }

    // --- Reads ---

    private byte[] readRecord(Active store, long pos, Loc loc) {
        Segment seg = store.segments.get(loc.segment());
        // The record's segment was already evicted, so the stale entry goes.
        if (seg == null) {
            store.index.remove(pos);
            return null;
        }
        try {
            FileChannel channel = readChannel(store, seg);
            // Reads exactly the frame length recorded in the index.
            ByteBuffer buf = ByteBuffer.allocate(loc.length());
            if (!readFully(channel, buf, loc.offset())) {
                throw new IOException("short read");
            }
            byte[] record = buf.array();
            CRC32 crc = new CRC32();
            crc.update(record, RECORD_HEADER_BYTES, record.length - RECORD_HEADER_BYTES);
            // Magic, CRC and the stored position must all match; a frame from another position
            // also counts as corrupt.
            if (buf.getInt(0) != RECORD_MAGIC
                    || buf.getInt(8) != (int) crc.getValue()
                    || buf.getLong(12) != pos) {
                corrupt.incrementAndGet();
                tombstone(store, pos);
                return null;
            }
            return record;
        } catch (IOException e) {
            // A failed or short read is treated like corruption: counted and tombstoned.
            corrupt.incrementAndGet();
            tombstone(store, pos);
            return null;
        }
    }

    private byte[] payload(byte[] record) {
        ByteBuffer buf = ByteBuffer.wrap(record);
        // Offsets follow the body layout: codec id at byte 20, raw length at bytes 21 to 24,
        // payload from byte 25.
        byte codecId = buf.get(RECORD_HEADER_BYTES + 8);
        int rawLen = buf.getInt(RECORD_HEADER_BYTES + 9);
        int start = RECORD_HEADER_BYTES + TOMBSTONE_BODY_BYTES;
        byte[] payload = Arrays.copyOfRange(record, start, record.length);
        // A raw length of 0 or above 2097152 is rejected before any decoding.
        if (rawLen <= 0 || rawLen > 2097152) {
            return null;
        }
        if (codecId == CODEC_RAW) {
            return payload.length == rawLen ? payload : null;
        }
        // Compressed payloads need a codec; without one the column is dropped and tombstoned by
        // read.
        if (codecId == CODEC_ZSTD && codec != null) {
            try {
                byte[] raw = codec.decompress(payload, rawLen);
                // The decoded size must equal the stored raw length.
                return raw.length == rawLen ? raw : null;
            } catch (Throwable t) {
                if (t instanceof VirtualMachineError vme) {
                    throw vme; // never swallow VM errors
                }
                return null;
            }
        }
        // Any other codec id, the tombstone id included, yields nothing.
        return null;
    }

    /** Records read from the older half of the segments are copied to the
     *  newest one, so evicting the oldest segment approximates LRU. Dormant
     *  until the disk use reaches three quarters of the cap. */
    private void maybeCopyForward(Active store, long pos, Loc loc, byte[] record) {
        // Needs two segments and usage of at least three quarters of the cap; with a 1 MiB cap
        // that means 786432 bytes.
        if (store.segments.size() < 2 || store.diskBytes + othersBytes < capBytes / 4 * 3) {
            return;
        }
        int oldest = store.segments.firstKey();
        int newest = store.segments.lastKey();
        // Older half: with oldest 4 and newest 10 the limit is 7, so records in segments 4 to 7
        // are copied.
        if (loc.segment() > oldest + (newest - oldest) / 2) {
            return; // only records in the older half are copied
        }
        try {
            // The verified frame is appended unchanged and the index moves to the copy; the old
            // bytes stay until their segment is evicted. The write can rotate and evict.
            writeRecord(store, pos, ByteBuffer.wrap(record), true);
            copiedForward.incrementAndGet();
        } catch (IOException e) {
            warn("copy forward", e);
        }
    }

    // --- helpers ---

    private void closeActiveNow() {
        Active store = active;
        // Cleared before the channels close, so nothing can pick up the store being closed.
        active = null;
        if (store == null) {
            return;
        }
        // Closes every channel, the append target's included.
        for (Segment seg : store.segments.values()) {
            try {
                if (seg.channel != null) {
                    seg.channel.close();
                }
            } catch (IOException ignored) {
            }
            seg.channel = null;
        }
        store.readers.clear();
        // Gauges read 0 while no store is open.
        columnsGauge = 0;
        bytesGauge = 0;
    }

    private void closeAndDelete(Segment seg) {
        try {
            if (seg.channel != null) {
                seg.channel.close();
            }
        } catch (IOException ignored) {
        }
        // Cleared even when close fails, before the file is deleted.
        seg.channel = null;
        try {
            Files.deleteIfExists(seg.path);
        } catch (IOException e) {
            warn("delete a segment", e);
        }
    }

    private void gauges(Active store) {
        columnsGauge = store.index.size();
        bytesGauge = store.diskBytes;
    }

    /**
     * Positional reads leave the channel position unchanged; false means end of file came before
     * the buffer filled.
     */
    private static boolean readFully(FileChannel channel, ByteBuffer buf, long position)
            throws IOException {
        long at = position;
        while (buf.hasRemaining()) {
            int n = channel.read(buf, at);
            if (n < 0) {
                return false;
            }
            at += n;
        }
        return true;
    }

    private static final LogThrottle WARN = new LogThrottle(60_000L);

    // Throttled warning: at most one per minute, with the count since the last.
    private static void warn(String what, Throwable t) {
        // A positive count means a warning may go out now; it includes the failures skipped since
        // the last one.
        long n = WARN.recordAndTryAcquire(System.nanoTime() / 1_000_000L);
        if (n > 0) {
            LSSLogger.warn("Xaero column store: failed to " + what
                    + " (" + n + " since the last warning)", t);
        }
    }

    /** Test access to the bytes of the other stores, computed on the IO thread. */
    long othersBytesForTest() {
        // -1 when no store is open; otherwise a fresh scan, which can differ from the cached
        // othersBytes.
        try {
            return CompletableFuture.supplyAsync(
                    () -> active == null ? -1L : scanOthers(active), io)
                    .get(IO_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test access: the active store's open segment channels right now. */
    int openChannelsForTest() {
        try {
            // Counts channels of segments the store knows; unparsed files are never left open.
            return CompletableFuture.supplyAsync(() -> {
                int open = 0;
                if (active != null) {
                    for (Segment s : active.segments.values()) {
                        if (s.channel != null) {
                            open++;
                        }
                    }
                }
                return open;
            }, io).get(IO_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test access: hold the IO thread until released (at most 30 s), so
     *  submitters keep queueing and the pending limits are reached. */
    void stallIoForTest(CountDownLatch release) {
        // Occupies the single worker thread, so every later task waits behind it.
        io.execute(() -> {
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Test access: the active store's segment files. */
    List<Path> segmentsForTest() {
        try {
            // In ascending sequence order, as the segment map keeps them.
            return CompletableFuture.supplyAsync(() -> {
                ArrayList<Path> out = new ArrayList<>();
                if (active != null) {
                    for (Segment s : active.segments.values()) {
                        out.add(s.path);
                    }
                }
                return out;
            }, io).get(IO_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
