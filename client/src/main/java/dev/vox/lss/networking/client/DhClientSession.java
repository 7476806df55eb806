/*
 * Runs the client side of a DH terrain source. It sends protocol messages over a transport
 * installed by the loader, requests terrain tiles near the player, decodes replies off the client
 * thread and hands complete columns to Voxy for ingest. Static entry points called from the game
 * (tick, capture, vanillaLoaded, disconnect, drainForReset) drive one current Session held in a
 * volatile field. A replaced session sits in a retiring set until its decode worker has
 * terminated. Captured frames become Inbound objects limited by a memory budget and are decoded on
 * the session's single worker thread. The worker returns to the client thread through main and
 * onMain for any policy or world change, and tile receipts are loaded and saved on a shared
 * background thread.
 */
package dev.vox.lss.networking.client;

import dev.vox.lss.api.LSSApi;
import dev.vox.lss.api.VoxelColumnData;
import dev.vox.lss.common.Brand;
import dev.vox.lss.common.LSSLogger;
import dev.vox.lss.common.dh.DhAssembly;
import dev.vox.lss.common.dh.DhBandwidthRamp;
import dev.vox.lss.common.dh.DhCodecException;
import dev.vox.lss.common.dh.DhConnectionState;
import dev.vox.lss.common.dh.DhLimits;
import dev.vox.lss.common.dh.DhMemoryBudget;
import dev.vox.lss.common.dh.DhMessage;
import dev.vox.lss.common.dh.DhPosition;
import dev.vox.lss.common.dh.DhProfile;
import dev.vox.lss.common.dh.DhProtocolCodec;
import dev.vox.lss.common.dh.DhProtocolDiscovery;
import dev.vox.lss.common.dh.DhReceiptStore;
import dev.vox.lss.common.dh.DhSessionPolicy;
import dev.vox.lss.common.dh.DhTerrainDecoder;
import dev.vox.lss.common.dh.DhTerrainTile;
import dev.vox.lss.common.diagnostics.DhStatusSnapshot;
import dev.vox.lss.compat.DhVoxyBridge;
import dev.vox.lss.compat.VoxyTerrainProbe;
import dev.vox.lss.config.LSSClientConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class DhClientSession {
    /**
     * Voxy ingest backlog above which tick stops issuing requests and receiveUpdate defers live
     * updates; a backlog of 1025 reports WAITING_VOXY, while 1024 still lets work proceed.
     */
    public static final int INGEST_GATE = 1024;
    /**
     * Wait limit in milliseconds for each onMain handoff to the client thread; when it passes, a
     * TimeoutException reaches receiveUpdate or receiveResponse, which defer the tile.
     */
    static volatile long handoffTimeoutMillis = 5_000L;
    /**
     * Null until installTransport runs; while null, tick reports the unavailable text and
     * diagnostics reports NEED_TRANSPORT with transportReason.
     */
    private static Consumer<byte[]> sender;
    private static String unavailable = "DH transport is unavailable on this loader";
    private static DhStatusSnapshot.Reason transportReason = DhStatusSnapshot.Reason.TRANSPORT_UNAVAILABLE;
    /**
     * The one live session; most methods copy it into a local first so that a concurrent
     * replacement cannot change it between their null and active checks.
     */
    private static volatile Session session;
    /**
     * Shared by every session: per-dimension policy, vanilla chunk tracking, world binding, load
     * times and the blocks that stop DH until reconnect are all read through it.
     */
    private static final DhConnectionState connectionState = new DhConnectionState();
    /**
     * Request ids are global across sessions; request() fails its session once incrementAndGet
     * wraps to zero or below.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    /**
     * Global counter copied into a session whenever its RangeContext changes, so each Pending
     * records the range it was issued under for later range refusals.
     */
    private static final AtomicLong RANGE_EPOCHS = new AtomicLong();
    /**
     * Keyed weakly by the physical connection, so a bandwidth ramp outlives session replacement on
     * the same connection and is dropped along with it.
     */
    private static final java.util.Map<Object, DhBandwidthRamp> bandwidthRamps =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    /**
     * Sessions that stopped but whose worker may still run; tick closes their resources once the
     * worker terminates, and ownsWork stays true while any remain.
     */
    private static final java.util.Set<Session> retiring = ConcurrentHashMap.newKeySet();
    /**
     * One daemon thread with a 64-slot queue for receipt loads and saves; AbortPolicy makes a full
     * queue throw RejectedExecutionException, which callers turn into "unavailable" or "still
     * dirty".
     */
    private static final java.util.concurrent.ExecutorService RECEIPT_IO = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64), r -> {
        var t = new Thread(r, "LSS-DH-Receipts");
        t.setDaemon(true); return t;
    }, new ThreadPoolExecutor.AbortPolicy());
    private static String status = "DH source idle";
    /**
     * Set when drainForReset fails; tick then returns early until resumeAfterReset or a disconnect
     * clears it.
     */
    private static boolean resetFailed;
    /**
     * Both availability suppliers start as false until the loader installs real ones; a supplier
     * that throws is read as false by its callers.
     */
    private static volatile java.util.function.BooleanSupplier nativeAvailable = () -> false;
    private static volatile java.util.function.BooleanSupplier channelAvailable = () -> false;
    /**
     * Set when the server offers the native protocol; selected() then stays false until disconnect
     * clears the flag.
     */
    private static volatile boolean nativeOffered;
    /**
     * Records that a session was retired only because receiving was switched off while still
     * connected, so the next Session is created as resumed and forgets earlier load times once.
     */
    private static boolean receptionPaused;
    /**
     * Profile learned from a server advertisement for one connection; probeProfile gives it to the
     * next Session on that connection and falls back to OFFICIAL_16.
     */
    private static final java.util.Map<Object, DhProfile> discoveredProfiles =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    /**
     * putIfAbsent on this map limits notifyStopped to one chat notice per connection.
     */
    private static final java.util.Map<Object, Boolean> notified =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    /**
     * Package-private and mutable; by default the stop notice goes to the client status chat
     * feedback.
     */
    static Consumer<Component> notice =
            ClientStatusScreen::sendChatFeedback;

    private DhClientSession() {}

    public static void installTransport(Consumer<byte[]> transport, String reason) {
        installTransport(transport, reason, DhStatusSnapshot.Reason.TRANSPORT_UNAVAILABLE);
    }

    /**
     * The diagnostic reason is required non-null; the text reason becomes the status string while
     * no sender is installed.
     */
    public static void installTransport(
            Consumer<byte[]> transport, String reason, DhStatusSnapshot.Reason diagnosticReason) {
        sender = transport; unavailable = reason;
        transportReason = java.util.Objects.requireNonNull(diagnosticReason);
    }

    public static void installNativeAvailability(java.util.function.BooleanSupplier available) {
        nativeAvailable = available;
    }

    public static void installChannelAvailability(java.util.function.BooleanSupplier available) {
        channelAvailable = available;
    }

    /**
     * A supplier that throws, or a class that fails to link, counts as no advertised channel.
     */
    private static boolean hasDhChannel() {
        try { return channelAvailable.getAsBoolean(); }
        catch (RuntimeException | LinkageError unavailable) { return false; }
    }

    /**
     * True only when DH is selected, the channel is advertised, a game connection exists, and the
     * current session is active and has already received a SessionConfig.
     */
    public static boolean dhServerConnection() {
        Session s = session;
        return selected()
                && hasDhChannel()
                && Minecraft.getInstance().getConnection() != null
                && s != null && s.active && s.config != null;
    }

    public static boolean fallbackEnabled() {
        return LSSClientConfig.CONFIG.dhSourceAllowed();
    }

    /**
     * DH is chosen only when the fallback is allowed, no native offer has arrived, and native
     * support reports unavailable; if the native supplier throws, DH is not chosen.
     */
    public static boolean selected() {
        if (fallbackEnabled() && !nativeOffered) {
            try { return !nativeAvailable.getAsBoolean(); }
            catch (RuntimeException | LinkageError unavailable) { return false; }
        }
        return false;
    }

    /**
     * Retires the current session with a withdrawal of preferences, resets the shared connection
     * state and clears any earlier reset failure, then suppresses DH until disconnect.
     */
    public static void nativeOffer() {
        nativeOffered = true;
        var old = session;
        session = null;
        if (old != null) old.beginRetire();
        connectionState.disconnect(); resetFailed = false;
        status = "Native " + Brand.shortName() + " offer received; DH fallback suppressed";
    }

    /**
     * Calls disconnect(false) so the retiring session sends no withdrawal message; it also forgets
     * every learned profile and clears the paused flag.
     */
    public static void onJoin() {
        disconnect(false);
        discoveredProfiles.clear();
        receptionPaused = false;
    }

    public static boolean running() { Session s = session; return s != null && s.active; }

    public static boolean terrainSessionActive() {
        Session s = session;
        return s != null && s.active && s.config != null;
    }

    /**
     * Checks the same conditions tick depends on, plus a matching connection and level, a bound
     * level key and a healthy bridge. Terrain must then be obtainable: by sync for non-support
     * profiles with a positive sync distance, or by an enabled generator plan with positive rate
     * and distance.
     */
    public static boolean canAcquire() {
        Session s = session; var mc = Minecraft.getInstance();
        if (!selected() || !LSSClientConfig.CONFIG.receiveServerLods()
                || sender == null || !hasDhChannel()
                || s == null || !s.active || s.config == null || s.levelKey == null
                || mc.getConnection() != s.connection || mc.level != s.level || DhVoxyBridge.failed()) return false;
        var cfg = s.config;
        return (!s.profile.support() && s.syncAvailable() && cfg.syncDistance() > 0)
                || (cfg.plan() != DhMessage.GeneratorPlan.DISABLED
                && cfg.generationRate() > 0 && cfg.generationDistance() > 0);
    }

    /**
     * True while a session exists or any retired session has not yet been reaped by tick.
     */
    public static boolean ownsWork() { return session != null || !retiring.isEmpty(); }
    public static String status() { var s = session; return s == null ? status : s.describe(); }

    /**
     * Uses the profile advertised on the current connection if one was learned, otherwise
     * OFFICIAL_16.
     */
    private static DhProfile probeProfile() {
        var mc = Minecraft.getInstance();
        var known = discoveredProfiles.get(mc == null ? null : mc.getConnection());
        return known != null ? known : DhProfile.OFFICIAL_16;
    }
    /**
     * Without a session the snapshot comes from static state alone. The ternaries are checked in
     * order, so with receiving off, PAUSED wins even if no transport is installed. All counters
     * are zero and the last-reply age is -1.
     */
    public static DhStatusSnapshot diagnostics() {
        Session s = session;
        if (s != null) return s.diagnostics();
        var level = Minecraft.getInstance().level;
        String dimension = level == null ? null : level.dimension().identifier().toString();
        var block = dimension == null ? null : connectionState.blockReason(dimension);
        var state = !LSSClientConfig.CONFIG.receiveServerLods() || level == null
                ? DhStatusSnapshot.State.PAUSED
                : sender == null ? DhStatusSnapshot.State.NEED_TRANSPORT
                : block != null ? DhStatusSnapshot.State.BLOCKED
                : resetFailed ? DhStatusSnapshot.State.STOPPED
                : !DhVoxyBridge.available() ? DhStatusSnapshot.State.NEED_VOXY
                : DhStatusSnapshot.State.BETWEEN_SESSIONS;
        // The reason is chosen in its own order: a native offer outranks everything, then native
        // preference, a dimension block, a failed reset and a missing transport.
        var reason = nativeOffered ? DhStatusSnapshot.Reason.NATIVE_OFFER
                : !selected() ? DhStatusSnapshot.Reason.NATIVE_PREFERRED
                : block != null ? blockReason(block)
                : resetFailed ? DhStatusSnapshot.Reason.SOURCE_STOPPED
                : sender == null ? transportReason
                : DhStatusSnapshot.Reason.NONE;
        LSSClientConfig dh = LSSClientConfig.CONFIG;
        return new DhStatusSnapshot(probeProfile(), state, reason,
                state == DhStatusSnapshot.State.STOPPED || state == DhStatusSnapshot.State.BLOCKED
                        ? DhStatusSnapshot.Activity.STOPPED : DhStatusSnapshot.Activity.IDLE,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, DhVoxyBridge.backlog(),
                0, 0, 0, 0, dh.dhSyncOnLoad(), false, dh.dhRealTimeUpdates(), false, 0, 0, -1, 0, 0, 0);
    }

    /**
     * Maps each connection block to the diagnostic reason of the same name; the switch covers
     * every block value.
     */
    private static DhStatusSnapshot.Reason blockReason(DhConnectionState.Block block) {
        return switch (block) {
            case WORLD_CHANGED -> DhStatusSnapshot.Reason.WORLD_CHANGED;
            case VANILLA_LIMIT -> DhStatusSnapshot.Reason.VANILLA_LIMIT;
            case DIMENSION_LIMIT -> DhStatusSnapshot.Reason.DIMENSION_LIMIT;
        };
    }

    public static void disconnect() { disconnect(true); }
    /**
     * Besides retiring the session, this clears nativeOffered, so the next connection may choose
     * DH again.
     */
    private static void disconnect(boolean withdraw) {
        Session old = session;
        session = null;
        if (old != null) old.beginRetire(withdraw);
        connectionState.disconnect();
        resetFailed = false;
        status = "DH source disconnected";
        nativeOffered = false;
    }

    /**
     * Called on the client thread each tick. Order matters: trace, reap retired sessions, drop the
     * session when DH is off or there is no world, then check transport, reset failure, Voxy
     * availability, a level change and a dimension block, then create a session if needed and tick
     * it.
     */
    public static void tick() {
        if (ClientTraceLog.enabled() && selected() && DhClientTrace.sampleDue(System.nanoTime())) traceSnapshot();
        // Iterates over a copy because entries are removed inside the loop.
        for (var old : List.copyOf(retiring)) {
            if (old.worker.isTerminated()) {
                old.closeResources();
                retiring.remove(old);
            }
        }
        Minecraft mc = Minecraft.getInstance();
        if (!selected() || !LSSClientConfig.CONFIG.receiveServerLods() || mc.level == null || mc.getConnection() == null) {
            Session old = session;
            session = null;
            if (old != null) {
                // Only a still-connected, selected client with receiving switched off counts as a
                // pause; leaving the world or preferring native does not set receptionPaused.
                if (mc.getConnection() != null && selected() && !LSSClientConfig.CONFIG.receiveServerLods()) {
                    receptionPaused = true;
                }
                old.beginRetire();
            }
            resetFailed = false;
            status = nativeOffered
                    ? "Native " + Brand.shortName() + " offer received; DH fallback suppressed"
                    : selected() ? "DH source paused (receiving disabled or no world)"
                    : "DH fallback idle (native preferred)";
            return;
        }
        if (sender == null) { status = unavailable; return; }
        if (resetFailed) return;
        if (!DhVoxyBridge.available()) {
            Session old = session; session = null;
            if (old != null) old.beginRetire();
            status = "DH source requires an initialized Voxy bridge";
            return;
        }
        // A different ClientLevel object means the session was built for another level, so it is
        // retired and a new one is created below in the same tick.
        if (session != null && session.level != mc.level) {
            Session old = session; session = null; old.beginRetire();
        }
        // Once a dimension is blocked, no session is created until reconnect, because disconnect
        // resets connectionState.
        if (connectionState.blocked(mc.level.dimension().identifier().toString())) {
            status = "DH stopped for this connection; reconnect to resume";
            return;
        }
        if (session == null) {
            // If building the session throws IllegalStateException, the message becomes the status
            // and creation is tried again on the next tick.
            try {
                session = new Session(mc.level, receptionPaused);
            }
            catch (IllegalStateException e) { status = e.getMessage(); return; }
            receptionPaused = false;
            var player = mc.player;
            // Seeds vanilla-loaded chunks into connectionState for the new session. Radius is
            // render distance plus 2, capped at 64; render distance 12 gives 14, a 29 by 29 chunk
            // square around the player.
            int radius = Math.min(64, mc.options.renderDistance().get() + 2);
            if (player != null) {
                for (int x = player.chunkPosition().x() - radius; x <= player.chunkPosition().x() + radius; x++)
                    for (int z = player.chunkPosition().z() - radius; z <= player.chunkPosition().z() + radius; z++)
                        if (loaded(mc.level, x, z)) vanillaLoaded(mc.level, x, z);
            }
        }
        session.tick();
    }

    /**
     * Collects the frame count, the bytes of frames not yet picked up by the worker, the age in ms
     * of the oldest pending request and the number of generation requests, then emits the network
     * and DH trace samples.
     */
    private static void traceSnapshot() {
        Session s = session;
        int inbound = 0, generation = 0;
        long oldest = -1, losses = 0, queuedBytes = 0;
        boolean recovery = false;
        if (s != null) {
            synchronized (s.frames) {
                inbound = s.frames.size();
                for (Inbound f : s.frames) if (!f.processing && f.bytes != null) queuedBytes += f.bytes.length;
            }
            long now = System.nanoTime();
            for (Session.Pending request : s.pending.values()) {
                // Math.max keeps the largest age, that is the oldest request; clock skew below
                // zero is clamped to 0.
                oldest = Math.max(oldest, Math.max(0, (now - request.started) / 1_000_000L));
                if (request.generation) ++generation;
            }
            losses = s.rawTerrainLosses.get();
            recovery = s.pushRecovery.get();
        }
        var mc = Minecraft.getInstance();
        var player = mc.player; var chunk = player == null ? null : player.chunkPosition();
        if (player != null && mc.level != null) {
            int view = mc.options == null ? 8 : mc.options.getEffectiveRenderDistance();
            ClientNetTrace.maybeEmit(mc, player, mc.level, view,
                    s == null ? 0 : s.worker.getQueue().size(), queuedBytes, DhVoxyBridge.backlog(),
                    s == null ? 0 : s.pending.size(), -1, -1, -1.0, -1.0, ClientNetTrace.Source.DH,
                    s == null ? mc.getConnection() : s, s == null ? 0 : s.wireBytes.get(), -1);
        }
        DhClientTrace.sample(diagnostics(), inbound, losses, oldest, generation, recovery,
                chunk == null ? null : chunk.x(), chunk == null ? null : chunk.z());
    }

    /**
     * Ignored while the DH fallback is off, after a native offer, or when an integrated server is
     * running. An IllegalStateException from recording the chunk fails the current session with
     * VANILLA_LIMIT, but only if that session is active on the same level.
     */
    public static void vanillaLoaded(ClientLevel level, int x, int z) {
        if (!fallbackEnabled() || nativeOffered) return;
        if (Minecraft.getInstance().getSingleplayerServer() != null) {
            return;
        }
        Session s = session;
        try {
            connectionState.vanilla(level.dimension().identifier().toString(), x, z);
        }
        catch (IllegalStateException e) {
            if (s != null && s.level == level && s.active) {
                s.fail(e.getMessage(), DhStatusSnapshot.Reason.VANILLA_LIMIT);
            }
        }
    }

    /**
     * Passing false asks for the chunk without loading it, so only chunks already present at FULL
     * status count.
     */
    static boolean loaded(ClientLevel level, int x, int z) {
        return level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    /**
     * Any transport-level rejection stops the current session with SOURCE_STOPPED.
     */
    public static void rejectTransportFrame(String reason) {
        var s = session; if (s != null) s.fail(reason, DhStatusSnapshot.Reason.SOURCE_STOPPED);
    }

    public static Inbound capture(FriendlyByteBuf buffer) { return capture(buffer, 0, false); }

    public static Inbound capture(FriendlyByteBuf buffer, long arrivalNanos) {
        return capture(buffer, arrivalNanos, true);
    }

    /**
     * Runs on the network thread. It copies the buffer's readable bytes into an Inbound owned by
     * the current session and queued in its frames set. Oversized frames fail the session, and
     * frames arriving with no active session are skipped and dropped.
     */
    private static Inbound capture(FriendlyByteBuf buffer, long arrivalNanos, boolean explicit) {
        int size = buffer.readableBytes(); Session s = session;
        if (size > DhLimits.DEFAULT.frameBytes()) {
            buffer.skipBytes(size);
            if (s != null) s.fail("Oversized DH frame", DhStatusSnapshot.Reason.SOURCE_STOPPED);
            return null;
        }
        if (s == null || !s.active) { buffer.skipBytes(size); return null; }
        // Peeks an unsigned 16-bit kind at offset 2 without moving the reader index; frames under
        // 4 bytes get -1 and are never treated as terrain.
        int kind = size >= 4 ? buffer.getUnsignedShort(buffer.readerIndex() + 2) : -1;
        boolean terrain = kind == 9 || kind == 10;
        synchronized (s.frames) {
            // Without an explicit arrival time, the time is taken under the frames lock, so
            // arrival order matches queue order.
            if (!explicit) arrivalNanos = System.nanoTime();
            // Terrain frames are dropped as a counted loss once 24 frames are queued, while other
            // frames are still accepted up to 32; at 32 any frame fails the session. With 24
            // queued, a terrain frame is lost but a control frame still gets in.
            if (s.active && terrain && s.frames.size() >= 24) {
                DhClientTrace.pressure(DhClientTrace.Pressure.INBOUND_QUEUE);
                buffer.skipBytes(size); s.terrainLost(); return null;
            }
            if (!s.active || s.frames.size() >= 32) {
                buffer.skipBytes(size); s.fail("DH inbound queue limit reached", DhStatusSnapshot.Reason.SOURCE_STOPPED); return null;
            }
            try {
                // Each frame reserves its length plus 256 bytes of the session budget; the lease
                // is released by Inbound.close or here if copying fails.
                DhMemoryBudget.Lease lease = s.budget.reserve(size + 256L);
                try {
                    byte[] bytes = new byte[size]; buffer.readBytes(bytes);
                    // Stores the current loss count with the frame so decoding can pass it to the
                    // assembly alongside the arrival time.
                    Inbound frame = new Inbound(s, bytes, lease, arrivalNanos, s.rawTerrainLosses.get()); s.frames.add(frame);
                    s.lastInboundArrival = arrivalNanos;
                    return frame;
                } catch (RuntimeException | Error e) {
                    lease.close();
                    throw e;
                }
            } catch (DhCodecException e) {
                buffer.skipBytes(buffer.readableBytes());
                if (terrain) { DhClientTrace.pressure(DhClientTrace.Pressure.OWNED_BYTES); s.terrainLost(); }
                else s.fail(e.getMessage(), DhStatusSnapshot.Reason.SOURCE_STOPPED);
                return null;
            }
        }
    }

    /**
     * Holds one captured frame with its bytes and budget lease; bytes set to null means closed.
     * processing is set under the frames lock when the worker starts on it, so beginRetire leaves
     * such frames to close themselves.
     */
    public static final class Inbound implements AutoCloseable {
        private final Session owner; private byte[] bytes; private final DhMemoryBudget.Lease lease;
        private boolean processing;
        private final long arrivalNanos; private final long lossEpoch;
        private Inbound(Session owner, byte[] bytes, DhMemoryBudget.Lease lease, long arrivalNanos, long lossEpoch) { this.owner = owner; this.bytes = bytes; this.lease = lease; this.arrivalNanos = arrivalNanos; this.lossEpoch = lossEpoch; }
        /**
         * Queues decoding on the owner's worker. Codec errors are sorted by kind: resource limits
         * discard incomplete assemblies, expired or unowned data applies lost claims, and anything
         * else fails the session. Interrupts and cancellations caused by retirement are ignored.
         */
        public void receive() {
            try {
                owner.worker.execute(() -> {
                    synchronized (owner.frames) {
                        // A frame already closed by retirement before the task ran has null bytes
                        // and is skipped.
                        if (bytes == null) return;
                        processing = true;
                    }
                    try { if (owner.active) owner.receive(bytes, arrivalNanos, lossEpoch); }
                    catch (DhCodecException e) {
                        switch (e.kind()) {
                            case RESOURCE_LIMIT -> owner.recoverResourcePressure();
                            case EXPIRED, UNOWNED -> owner.applyLostClaims();
                            default -> owner.fail(e.getClass().getSimpleName() + ": " + e.getMessage(),
                                    DhStatusSnapshot.Reason.SOURCE_STOPPED);
                        }
                    } catch (InterruptedException | java.util.concurrent.CancellationException ignored) {
                    } catch (Exception | LinkageError e) { owner.fail(e.getClass().getSimpleName() + ": " + e.getMessage(), DhStatusSnapshot.Reason.SOURCE_STOPPED); }
                    finally {
                        // The frame is always released; if the session went inactive during
                        // decoding, the assembly is closed right after.
                        close();
                        if (!owner.active) owner.closeResources();
                    }
                });
            } catch (RejectedExecutionException e) {
                close();
                if (owner.active) owner.fail("DH worker queue full", DhStatusSnapshot.Reason.SOURCE_STOPPED);
            }
        }
        /**
         * Runs under the frames lock so capture, traceSnapshot and beginRetire see bytes, lease
         * and set membership change together.
         */
        @Override public void close() {
            synchronized (owner.frames) {
                bytes = null; lease.close(); owner.frames.remove(this);
            }
        }
    }

    /**
     * Stops everything before a cache reset. Receipts are discarded first, so the save in
     * beginRetire finds no store and writes nothing back. Each old session, then the current one,
     * is retired with a 2 s wait. After that the receipt thread is flushed and caches are cleared.
     * Any RuntimeException sets resetFailed and is rethrown.
     */
    public static void drainForReset() {
        var s = session; if (s != null) s.discardReceipts();
        for (var old : retiring) old.discardReceipts();
        for (var old : List.copyOf(retiring)) {
            // A retired session whose worker still runs after 2 s aborts the reset before any
            // cache is touched.
            if (!old.retire()) throw new IllegalStateException("Previous DH conversion did not stop; reset aborted");
        }
        if (s != null && !s.retire()) {
            s.problem = "DH conversion did not stop; reset aborted";
            throw new IllegalStateException(s.problem);
        }
        session = null;
        try {
            // The empty task finishes only after every save already queued on the single receipt
            // thread, so waiting on it flushes them; 2 s is the limit.
            try { RECEIPT_IO.submit(() -> {}).get(2, TimeUnit.SECONDS); }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("DH receipt flush interrupted", e);
            }
            catch (ExecutionException | java.util.concurrent.TimeoutException e) {
                throw new IllegalStateException("DH receipt flush did not finish; reset aborted", e);
            }
            invalidateCurrentNativeCache();
            var server = Minecraft.getInstance().getCurrentServer();
            // Also removes stored receipts for this server address after the native cache sweep.
            if (server != null && server.ip != null) ColumnCacheStore.clearDhReceipts(server.ip);
        } catch (RuntimeException e) {
            if (s != null) s.problem = "DH reset failed: " + sanitizeReason(e.getMessage());
            status = "DH reset failed: " + sanitizeReason(e.getMessage());
            resetFailed = true;
            throw e;
        }
    }

    /**
     * Called after a successful reset; clears shared receipt state and the failure flag so the
     * next tick builds a fresh session.
     */
    public static void resumeAfterReset() {
        connectionState.resetReceipts();
        session = null; resetFailed = false;
        status = "DH reset complete; reconnecting terrain source";
    }

    /**
     * Strips each section sign with the character after it, turns control characters into spaces
     * and keeps at most 512 characters; null becomes a fixed text.
     */
    private static String sanitizeReason(String text) {
        if (text == null) return "Unknown DH failure";
        text = text.replaceAll("§.", "").replaceAll("[\\p{Cntrl}]", " ");
        return text.substring(0, Math.min(512, text.length()));
    }

    /**
     * Clears native cache entries selected by ClientNetGlue.dhCacheSweep for the current server
     * address, throwing on failure through the strict clear.
     */
    private static void invalidateCurrentNativeCache() {
        var server = Minecraft.getInstance().getCurrentServer();
        if (server != null && server.ip != null) {
            ColumnCacheStore.clearForServersStrict(ClientNetGlue.dhCacheSweep(server.ip));
        }
    }

    /**
     * One DH attempt bound to one connection and one ClientLevel. Plain fields such as nextScanAt
     * and the receipt maps are changed on the client thread, either in tick or through main.
     * Values read by the worker or network thread are volatile or atomic, and frames and pending
     * are guarded by the frames lock or by ConcurrentHashMap.
     */
    private static final class Session {
        final ClientLevel level; final String dimension; final Object connection = Minecraft.getInstance().getConnection();
        /**
         * The underlying network connection is the key for the shared bandwidth ramp.
         */
        final Object physicalConnection = Minecraft.getInstance().getConnection().getConnection();
        final net.minecraft.client.multiplayer.ServerData remote = Minecraft.getInstance().getCurrentServer();
        final DhProfile profile; final DhProtocolCodec codec;
        final DhBandwidthRamp bandwidthRamp = bandwidthRamps.computeIfAbsent(
                physicalConnection, key -> new DhBandwidthRamp(
                        LSSClientConfig.CONFIG.enableAdaptiveTransferRate(),
                        LSSClientConfig.CONFIG.enableJoinSlowStart()));
        /**
         * If the ramp started slowly, request lifetimes in the session limits rise to 120 s
         * (120_000_000_000 ns).
         */
        final DhLimits sessionLimits = bandwidthRamp.startedSlow()
                ? DhLimits.DEFAULT.withLifetime(120_000_000_000L)
                : DhLimits.DEFAULT;
        final DhMemoryBudget budget = new DhMemoryBudget(sessionLimits.ownedBytes());
        /**
         * The assembly asks requestLifetime for the current lifetime rather than using a fixed
         * one.
         */
        final DhAssembly assembly = new DhAssembly(sessionLimits, budget, System::nanoTime,
                this::requestLifetime);
        final DhSessionPolicy policy; final java.util.Set<Inbound> frames = new HashSet<>();
        /**
         * Single decode thread with a 40-slot queue; the constructor below uses the executor's
         * default abort policy, so overflow throws RejectedExecutionException.
         */
        final ThreadPoolExecutor worker;
        /**
         * Request id to Pending; tick and requestNext keep at most two in flight.
         */
        final ConcurrentHashMap<Integer, Pending> pending = new ConcurrentHashMap<>();
        final DhColumnConverter converter; final boolean resumed;
        volatile boolean active = true;
        volatile DhMessage.SessionConfig config; volatile String levelKey, serverKey;
        volatile String problem = "waiting for DH config"; volatile DhStatusSnapshot.Reason reason = DhStatusSnapshot.Reason.NONE;
        volatile DhStatusSnapshot.Activity activity = DhStatusSnapshot.Activity.IDLE;
        /**
         * sentBandwidth stays 0 until preferences are first sent, and tick ignores bandwidth
         * changes while it is 0.
         */
        final long started = System.nanoTime(); int sentBandwidth;
        long probeRetryAt;
        int probeFailures; long sentAt, lastRequest, lastGenerationRequest, lastSyncRequest, maintenanceAt, nextScanAt, receiptsSavedAt;
        long generationBackoffUntil, syncBackoffUntil;
        volatile long lastInboundArrival;
        volatile long lastReply;
        /**
         * sentSync and sentUpdates start true, so if the user has turned either off, tick sends
         * preferences again right after the first announcement.
         */
        boolean sentSync = true, sentUpdates = true, announced, cacheInvalidated, resumeApplied;
        final AtomicBoolean preferencesWithdrawn = new AtomicBoolean();
        final AtomicBoolean maintenanceQueued = new AtomicBoolean();

        final AtomicBoolean pushRecovery = new AtomicBoolean(); final AtomicLong rawTerrainLosses = new AtomicLong(), droppedUpdateFrames = new AtomicLong();
        final AtomicLong receivedUpdates = new AtomicLong(); final AtomicLong deferredUpdates = new AtomicLong();
        final AtomicLong unknownControls = new AtomicLong();
        final AtomicLong tiles = new AtomicLong(), columns = new AtomicLong(), wireBytes = new AtomicLong(), requested = new AtomicLong();
        final AtomicLong incomplete = new AtomicLong(), refused = new AtomicLong(), skipped = new AtomicLong(), failedColumns = new AtomicLong();
        final AtomicLong malformedTiles = new AtomicLong();
        /**
         * Tile positions within range at the last observeLoaded, used to spot tiles that newly
         * came into view; visibleRange -1 forces the first recomputation.
         */
        java.util.Set<DhPosition> visible = new HashSet<>(); net.minecraft.world.level.ChunkPos visibleCenter; int visibleRange = -1;
        /**
         * unanswered counts consecutive timeouts and fails at 2; rejectedTiles counts consecutive
         * wholly rejected tiles and fails at 3; retryBurst counts consecutive priority-1 requests
         * up to 3.
         */
        int unanswered, rejectedTiles, retryBurst; DhReceiptStore receiptStore; boolean receiptsLoading, receiptsDirty, probeInFlight;
        /**
         * Insertion-ordered receipts; rememberReceipt re-inserts at the end, so the first key is
         * the oldest and is evicted above 65,536 entries.
         */
        final java.util.LinkedHashMap<DhPosition, DhReceiptStore.Entry> stored = new java.util.LinkedHashMap<>();
        /**
         * Receipts whose terrain has not yet been checked in Voxy; requestNext skips these
         * positions until probeReceipts settles them.
         */
        final java.util.Set<DhPosition> unprobed = new HashSet<>();
        final AtomicLong restored = new AtomicLong(); boolean receiptsUnverified, receiptsUnavailable;

        /**
         * One in-flight request. answered is set once a reply arrives so expireRequests no longer
         * times it out; rangeEpoch and lifetime are fixed when it is issued.
         */
        static final class Pending {
            final DhPosition position; final boolean generation; final long started, timestamp, rangeEpoch, lifetime;
            volatile boolean answered;
            Pending(DhPosition position, boolean generation, long started, long timestamp) {
                this(position, generation, started, timestamp, 0, DhLimits.DEFAULT.lifetimeNanos());
            }

            Pending(DhPosition position, boolean generation, long started, long timestamp, long rangeEpoch, long lifetime) {
                this.position = position; this.generation = generation; this.started = started; this.timestamp = timestamp;
                this.rangeEpoch = rangeEpoch; this.lifetime = lifetime;
            }

            boolean generation() {
                return generation;
            }
        }

        /**
         * Captures the policy for this dimension and the profile learned for the current
         * connection; the codec and converter are built for that profile and level.
         */
        Session(ClientLevel level, boolean resumed) {
            this.level = level; this.resumed = resumed; dimension = level.dimension().identifier().toString(); policy = connectionState.policy(dimension);
            profile = probeProfile(); codec = new DhProtocolCodec(profile, DhLimits.DEFAULT); converter = new DhColumnConverter(level);
            worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(40), r -> { var t = new Thread(r, "LSS-DH-Decode"); t.setDaemon(true); return t; });
        }
        /**
         * Status line used when this session is current; reads counters without locking.
         */
        String describe() { return "DH " + profile + ": " + problem + "; enqueued tiles=" + tiles + ", columns=" + columns + ", stored receipts=" + stored.size() + ", restored=" + restored + ", wire=" + wireBytes + " bytes, owned=" + budget.used() + ", requests=" + pending.size(); }
        /**
         * Range in chunks. Support profiles cap generation distance at 32; others cap sync or
         * generation distance at 128. Allowed updates can widen it up to 128, and a nonzero user
         * override can only shrink it. Example: sync distance 200 gives 128; override 48 then
         * gives 48.
         */
        int effectiveRange() {
            var cfg = config; if (cfg == null) return 0;
            int maximum = profile.support()
                    ? Math.min(32, cfg.generationDistance())
                    : Math.min(128, cfg.synchronize() ? cfg.syncDistance() : cfg.generationDistance());
            if (updatesAllowed()) maximum = Math.max(maximum, Math.min(128, cfg.updateDistance()));
            int override = LSSClientConfig.CONFIG.lodDistanceChunks();
            return override == 0 ? maximum : Math.min(override, maximum);
        }
        /**
         * quiet means announced but no config for over 15 s; noChannel means not yet announced 15
         * s after creation. State and reason are each picked by the first true condition in order.
         */
        DhStatusSnapshot diagnostics() {
            var cfg = config;
            var block = connectionState.blockReason(dimension);
            boolean quiet = announced && cfg == null && System.nanoTime() - sentAt > 15_000_000_000L;
            boolean noChannel = !announced && System.nanoTime() - started > 15_000_000_000L;
            var state = !LSSClientConfig.CONFIG.receiveServerLods() ? DhStatusSnapshot.State.PAUSED
                    : block != null ? DhStatusSnapshot.State.BLOCKED
                    : !active ? DhStatusSnapshot.State.STOPPED
                    : noChannel || quiet ? DhStatusSnapshot.State.NO_SERVICE
                    : cfg == null || levelKey == null ? DhStatusSnapshot.State.CONNECTING
                    : !DhVoxyBridge.ready(level) ? DhStatusSnapshot.State.NEED_VOXY
                    : DhStatusSnapshot.State.READY;
            var why = block != null ? DhClientSession.blockReason(block)
                    : !active ? reason
                    : noChannel ? DhStatusSnapshot.Reason.NO_DH_CHANNEL
                    : quiet ? DhStatusSnapshot.Reason.NO_DH_REPLY
                    : receiptsUnavailable ? DhStatusSnapshot.Reason.RECEIPTS_UNAVAILABLE
                    : receiptsUnverified ? DhStatusSnapshot.Reason.RECEIPTS_UNVERIFIED
                    : cfg != null && cfg.synchronize() && !LSSClientConfig.CONFIG.dhSyncOnLoad()
                    ? DhStatusSnapshot.Reason.SYNC_DISABLED_LOCALLY : DhStatusSnapshot.Reason.NONE;
            // Activity is only reported as the session's own value when READY; otherwise it
            // follows the state.
            var act = state == DhStatusSnapshot.State.STOPPED || state == DhStatusSnapshot.State.BLOCKED
                    ? DhStatusSnapshot.Activity.STOPPED
                    : state == DhStatusSnapshot.State.NEED_VOXY ? DhStatusSnapshot.Activity.WAITING_VOXY
                    : state == DhStatusSnapshot.State.READY ? activity : DhStatusSnapshot.Activity.WAITING_SERVER;
            return new DhStatusSnapshot(profile, state, why, act, requested.get(), tiles.get(),
                    incomplete.get(), refused.get(), columns.get(), skipped.get(), failedColumns.get(),
                    wireBytes.get(), budget.used(), worker.getQueue().size(), pending.size(),
                    DhVoxyBridge.backlog(), effectiveRange(), cfg == null ? 0 : cfg.generationRate(),
                    cfg == null ? 0 : cfg.syncRate(), cfg == null ? 0 : cfg.bandwidthKB(),
                    LSSClientConfig.CONFIG.dhSyncOnLoad(), syncAvailable(),
                    LSSClientConfig.CONFIG.dhRealTimeUpdates(), updatesAllowed(), receivedUpdates.get(),
                    deferredUpdates.get(), lastReply == 0 ? -1 : Math.max(0, (System.nanoTime() - lastReply) / 1_000_000L),
                    stored.size(), restored.get(), droppedUpdateFrames.get());
        }
        /**
         * Releases the assembly; called once the worker has stopped, or by the last frame after
         * the session went inactive.
         */
        void closeResources() {
            assembly.close();
        }
        /**
         * Only the first call acts. The session goes inactive at once, so capture and the worker
         * see it. The notice and full retirement are posted to the client thread.
         */
        void fail(String text, DhStatusSnapshot.Reason why) {
            if (!active) return;
            problem = sanitizeReason(text); reason = why; active = false; activity = DhStatusSnapshot.Activity.STOPPED;
            LSSLogger.warn("DH source stopped: " + problem + " (ordinary Minecraft remains connected)");
            Minecraft.getInstance().execute(() -> {
                notifyStopped(why);
                retire();
            });
        }

        /**
         * Posts the chat notice only while the same connection is current, and only once per
         * connection; the reason name, lowercased, selects the translation key.
         */
        void notifyStopped(DhStatusSnapshot.Reason why) {
            var mc = Minecraft.getInstance();
            if (mc.getConnection() == connection
                    && notified.putIfAbsent(connection, Boolean.TRUE) == null) {
                notice.accept(Component.translatable(
                        "lss.status.dh.notice.stopped",
                                Component.translatable("lss.status.dh.reason." + why.name().toLowerCase(Locale.ROOT))));
            }
        }

        void beginRetire() {
            beginRetire(true);
        }

        /**
         * withdraw false marks preferences as already withdrawn so nothing is sent later. When
         * withdrawing on the same connection, preferences with sync and updates off are sent once,
         * using the last bandwidth or OPEN_KB. Non-support profiles also cancel each pending
         * generation request.
         */
        void beginRetire(boolean withdraw) {
            if (!withdraw) preferencesWithdrawn.set(true);
            if (withdraw && announced && Minecraft.getInstance().getConnection() == connection
                    && preferencesWithdrawn.compareAndSet(false, true)) {
                try {
                    sender.accept(codec.encode(preferences(false, false, sentBandwidth > 0
                            ? sentBandwidth : DhBandwidthRamp.OPEN_KB)));
                } catch (Exception | LinkageError ignored) {}
            }
            if (withdraw && !profile.support()
                    && Minecraft.getInstance().getConnection() == connection) {
                for (var entry : pending.entrySet()) {
                    if (entry.getValue().generation) {
                        try { sender.accept(codec.encode(new DhMessage.Cancel(entry.getKey()))); }
                        catch (Exception | LinkageError ignored) {}
                    }
                }
            }
            // After clearing requests, the receipt save is queued while the store is still set,
            // then the worker is interrupted; frames that are not being processed are closed here,
            // and processing ones close in their own finally.
            pending.clear(); active = false; saveReceipts(true); worker.shutdownNow();
            synchronized (frames) {
                for (Inbound f : List.copyOf(frames)) if (!f.processing) f.close();
            }
            retiring.add(this);
        }
        /**
         * Waits up to 2 s for the worker. On success resources are closed and the session leaves
         * retiring; on timeout or interrupt it stays there for tick to reap.
         */
        boolean retire() {
            beginRetire();
            try {
                if (worker.awaitTermination(2, TimeUnit.SECONDS)) {
                    closeResources();
                    retiring.remove(this);
                    return true;
                }
            }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            retiring.add(this); return false;
        }
        /**
         * Encoding or transport exceptions stop the session instead of propagating.
         */
        void send(DhMessage message) {
            if (!active) return;
            try { sender.accept(codec.encode(message)); }
            catch (Exception e) { fail("DH send failed: " + e.getMessage(), DhStatusSnapshot.Reason.SOURCE_STOPPED); }
        }
        /**
         * Advances the session one step on the client thread. It announces after 1 s once the
         * channel is advertised, resends preferences when local settings or bandwidth change, then
         * waits for config and level key. It expires requests, runs maintenance and receipt saves,
         * checks Voxy, and finally issues at most one request per scan.
         */
        void tick() {
            if (!active) return;
            long now = System.nanoTime();
            if (!announced) {
                if (now - started < 1_000_000_000L || !hasDhChannel()) {
                    problem = "waiting for an advertised DH server channel";
                    activity = DhStatusSnapshot.Activity.WAITING_SERVER;
                    return;
                }
                announced = true; sentAt = now; sendPreferences();
                send(new DhMessage.RequestLevelInit(dimension));
            }
            // Sync switched on since the last send: forgetting load times and the visible set lets
            // observeLoaded revalidate every tile in view.
            boolean syncActivated = !sentSync && LSSClientConfig.CONFIG.dhSyncOnLoad();
            boolean sourcePrefsChanged = sentSync != LSSClientConfig.CONFIG.dhSyncOnLoad()
                    || sentUpdates != LSSClientConfig.CONFIG.dhRealTimeUpdates();
            boolean bandwidthChanged = !profile.support() && sentBandwidth != 0
                    && sentBandwidth != bandwidthLimit();
            if (sourcePrefsChanged || bandwidthChanged) {
                sendPreferences(); nextScanAt = 0;
                if (syncActivated) {
                    connectionState.forgetLoads(dimension); visibleCenter = null; visible = new HashSet<>();
                }
            }
            if (config == null) {
                activity = DhStatusSnapshot.Activity.WAITING_SERVER;
                // After 15 s without a SessionConfig, the status explains that the server did not
                // answer this protocol version.
                problem = now - sentAt > 15_000_000_000L
                        ? "no DH reply to protocol " + profile.version() + "; the server may run an older DH or have networking disabled"
                        : "waiting for DH config";
                return;
            }
            if (levelKey == null) { activity = DhStatusSnapshot.Activity.WAITING_SERVER; problem = "waiting for DH world initialization"; return; }
            // A session created after a pause forgets earlier load times once, so tiles in view
            // revalidate.
            if (resumed && !resumeApplied) { resumeApplied = true; connectionState.forgetLoads(dimension); }
            expireRequests(now);
            // Two consecutive timeouts of counted requests end the session; see expireRequests for
            // which requests count.
            if (unanswered >= 2) { fail("The DH server stopped answering terrain requests (two in a row); reconnect to resume", DhStatusSnapshot.Reason.SOURCE_STOPPED); return; }
            // At most one maintenance task is queued per second, guarded by maintenanceQueued; if
            // submission is rejected, the flag is cleared so the next second tries again.
            if (now - maintenanceAt > 1_000_000_000L && maintenanceQueued.compareAndSet(false, true)) {
                maintenanceAt = now;
                try {
                    worker.execute(() -> {
                        try {
                            if (pushRecovery.get()) recoverLoss();
                            expireAssembly();
                        } catch (Exception error) {
                            if (active) fail("DH maintenance failed: " + error.getClass().getSimpleName(), DhStatusSnapshot.Reason.SOURCE_STOPPED);
                        } finally {
                            maintenanceQueued.set(false);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    maintenanceQueued.set(false);
                }
            }
            // Receipts are saved every 10 s if they changed.
            if (now - receiptsSavedAt > 10_000_000_000L) { receiptsSavedAt = now; saveReceipts(false); }
            if (DhVoxyBridge.failed()) { fail("Voxy DH bridge is incompatible; restart with a compatible Voxy build", DhStatusSnapshot.Reason.SOURCE_STOPPED); return; }
            if (!DhVoxyBridge.ready(level)) { activity = DhStatusSnapshot.Activity.WAITING_VOXY; problem = "waiting for Voxy world/ingest service"; return; }
            // The native cache for this server is cleared once per session before any terrain is
            // requested; a failure stops the session.
            if (!cacheInvalidated) {
                try {
                    invalidateNativeCache();
                } catch (RuntimeException e) {
                    fail(e.getMessage(), DhStatusSnapshot.Reason.SOURCE_STOPPED);
                    return;
                }
            }
            var player = Minecraft.getInstance().player;
            if (player == null) { activity = DhStatusSnapshot.Activity.IDLE; return; }
            var center = player.chunkPosition(); observeLoaded(now, center); pruneGeneration(now, center);
            // Acquisition pauses while Voxy's backlog exceeds INGEST_GATE or more than 4 tasks
            // wait on the worker, and stays busy while two requests are pending.
            if (DhVoxyBridge.backlog() > INGEST_GATE || worker.getQueue().size() > 4) {
                activity = DhStatusSnapshot.Activity.WAITING_VOXY; return;
            }
            if (pending.size() >= 2) { activity = DhStatusSnapshot.Activity.WORKING; return; }
            // Scans run every 500 ms; if requestNext just issued a request (lastRequest equals
            // now), the next scan comes after 50 ms.
            if (now < nextScanAt) return;
            nextScanAt = now + 500_000_000L; requestNext(now, center);
            if (lastRequest == now) nextScanAt = now + 50_000_000L;
        }

        /**
         * Expiry is measured against arrivalCutoff, not now, so a request is not timed out while
         * an earlier frame that may answer it still waits. Example: started at 0 s, lifetime 120
         * s, now 130 s, oldest queued frame arrived at 100 s: cutoff 100 s, 100 is not over 120,
         * kept.
         */
        void expireRequests(long now) {
            synchronized (frames) {
                long cutoff = arrivalCutoff(now);
                for (var entry : pending.entrySet()) {
                    if (!entry.getValue().answered
                            && cutoff - entry.getValue().started > entry.getValue().lifetime
                            && pending.remove(entry.getKey(), entry.getValue())) {
                        DhClientTrace.timeout(entry.getKey(), entry.getValue().position);
                        policy.defer(entry.getValue().position, now);
                        // Support profiles count every timeout; others count only sync timeouts,
                        // and their expired generation requests are cancelled on the server
                        // instead.
                        if (!entry.getValue().generation || profile.support()) unanswered++;
                        if (entry.getValue().generation && !profile.support()) {
                            send(new DhMessage.Cancel(entry.getKey()));
                        }
                    }
                }
            }
        }

        /**
         * Expiry runs under the frames lock so the cutoff and the assembly see the same set of
         * queued frames; lost claims are applied afterwards.
         */
        void expireAssembly() {
            synchronized (frames) {
                assembly.expire(arrivalCutoff(System.nanoTime()));
            }
            applyLostClaims();
        }

        /**
         * Returns the earliest arrival time among queued frames, or now if none; the subtraction
         * compares nanoTime values without overflow problems. Callers hold the frames lock.
         */
        long arrivalCutoff(long now) {
            long cutoff = now;
            for (var frame : frames) {
                if (cutoff - frame.arrivalNanos > 0) cutoff = frame.arrivalNanos;
            }
            return cutoff;
        }

        /**
         * Cancels generation requests the player has moved away from, only when no frames are
         * queued, since a queued frame could be the answer. A request older than 2 s is dropped
         * once its tile center is more than range plus 12 chunks away. Example: range 32, tile x
         * 10 has center chunk 42; player at chunk -5 is 47 away, over 44, so it is cancelled.
         */
        void pruneGeneration(long now, net.minecraft.world.level.ChunkPos player) {
            if (profile.support() || config == null) return;
            int range = Math.min(effectiveRange(), Math.min(32, config.generationDistance()));
            synchronized (frames) {
                if (!frames.isEmpty()) return;
                for (var entry : pending.entrySet()) {
                    var request = entry.getValue();
                    int distance = Math.max(Math.abs(request.position.x() * 4 + 2 - player.x()),
                            Math.abs(request.position.z() * 4 + 2 - player.z()));
                    if (request.answered || !request.generation
                            || now - request.started < 2_000_000_000L || distance <= range + 12
                            || !pending.remove(entry.getKey(), request)) continue;
                    send(new DhMessage.Cancel(entry.getKey()));
                    policy.defer(request.position, now);
                    DhClientTrace.cancel(entry.getKey(), request.position);
                    // The assembly cancel is queued on the worker, the thread that feeds the
                    // assembly; if the queue is full the session stops.
                    try { worker.execute(() -> assembly.cancel(entry.getKey())); }
                    catch (RejectedExecutionException full) {
                        fail("DH worker queue full while cancelling obsolete generation", DhStatusSnapshot.Reason.SOURCE_STOPPED);
                        return;
                    }
                    nextScanAt = 0;
                }
            }
        }

        /**
         * Minimum spacing per kind: 500 ms for generation, 50 ms for sync; support profiles wait
         * at least 1 s, and a negative backlog from the bridge raises it to 2 s.
         */
        long requestInterval(boolean generation) {
            long interval = generation ? 500_000_000L : 50_000_000L;
            if (profile.support()) interval = Math.max(interval, 1_000_000_000L);
            if (DhVoxyBridge.backlog() < 0) interval = Math.max(interval, 2_000_000_000L);
            return interval;
        }

        /**
         * Nanoseconds until the next request of this kind may go out; Long.MAX_VALUE when the
         * server rate is zero or in-flight requests of this kind reach the cap (1 generation, or
         * min(2, rate) sync). Example: sync rate 50 gives max(50 ms, 20 ms) = 50 ms, so 30 ms
         * after the last sync request the wait is 20 ms.
         */
        long requestWait(boolean generation, long now) {
            int rate = generation ? config.generationRate() : config.syncRate();
            if (rate <= 0) return Long.MAX_VALUE;
            if (pending.values().stream().filter(p -> p.generation == generation).count()
                    >= (generation ? 1 : Math.min(2, rate))) return Long.MAX_VALUE;
            long elapsed = now - (generation ? lastGenerationRequest : lastSyncRequest);
            long interval = Math.max(requestInterval(generation), 1_000_000_000L / rate);
            long wait = Math.max(0, interval - elapsed);
            if (profile.support()) {
                bandwidthLimit();
                long paced = bandwidthRamp.supportRequestInterval(interval, now);
                if (paced > elapsed) wait = Math.max(wait, paced - elapsed);
            }
            // The user's columns-per-second limit is applied per tile of 16 columns, measured from
            // the last request of any kind: a limit of 32 gives one tile per 500 ms.
            int manual = LSSClientConfig.CONFIG.lodColumnsPerSecondLimit();
            if (manual > 0 && requested.get() > 0)
                wait = Math.max(wait, 16_000_000_000L / manual - (now - lastRequest));
            // Refusal backoff for this kind is honoured last and can only lengthen the wait.
            return Math.max(wait, (generation ? generationBackoffUntil : syncBackoffUntil) - now);
        }

        /**
         * Sync needs the server to offer it at a positive rate and the local sync-on-load setting
         * to be on.
         */
        boolean syncAvailable() {
            var cfg = config;
            return cfg != null && cfg.synchronize() && cfg.syncRate() > 0
                    && LSSClientConfig.CONFIG.dhSyncOnLoad();
        }
        /**
         * Live updates need server support, a positive update distance and the local real-time
         * setting.
         */
        boolean updatesAllowed() {
            var cfg = config;
            return cfg != null && cfg.updates() && cfg.updateDistance() > 0
                    && LSSClientConfig.CONFIG.dhRealTimeUpdates();
        }

        /**
         * Non-support profiles below the open bandwidth get 120 s lifetimes; otherwise the default
         * lifetime applies.
         */
        long requestLifetime() {
            return !profile.support() && bandwidthLimit() < DhBandwidthRamp.OPEN_KB
                    ? 120_000_000_000L : DhLimits.DEFAULT.lifetimeNanos();
        }

        int bandwidthLimit() {
            return bandwidthRamp.limit(
                    LSSClientConfig.CONFIG.enableAdaptiveTransferRate(),
                    LSSClientConfig.CONFIG.snapshot().lod().download().slowStartOnJoin());
        }

        /**
         * Records what was sent so tick can compare it with current settings and detect changes.
         */
        void sendPreferences() {
            sentSync = LSSClientConfig.CONFIG.dhSyncOnLoad();
            sentUpdates = LSSClientConfig.CONFIG.dhRealTimeUpdates();
            sentBandwidth = bandwidthLimit();
            send(preferences(sentSync, sentUpdates, sentBandwidth));
        }

        /**
         * OFFICIAL_16 asks for SURFACE_THEN_CHUNKS and other profiles for CHUNKS_ONLY; the update
         * distance follows the local distance override.
         */
        DhMessage.SessionConfig preferences(boolean synchronize, boolean updates, int bandwidth) {
            return new DhMessage.SessionConfig(
                    profile == DhProfile.OFFICIAL_16
                ? DhMessage.GeneratorPlan.SURFACE_THEN_CHUNKS
                : DhMessage.GeneratorPlan.CHUNKS_ONLY,
                2048, 0, 0, 0, 20,
                updates, requestedUpdateDistance(), synchronize, 2048, 50, bandwidth);
        }

        /**
         * A positive override is capped at 128; zero or negative asks for 128.
         */
        static int requestedUpdateDistance() {
            int override = LSSClientConfig.CONFIG.lodDistanceChunks();
            return override > 0 ? Math.min(128, override) : 128;
        }

        /**
         * Recomputes the visible tile set only when the player's chunk or the range changed. A
         * tile is visible when its center chunk lies within range in Chebyshev distance; range 32
         * gives 8 rings, 17 by 17 candidates. Newly visible tiles with a sync timestamp and a due
         * load are revalidated when sync is available.
         */
        void observeLoaded(long now, net.minecraft.world.level.ChunkPos player) {
            int range = effectiveRange();
            if (player.equals(visibleCenter) && range == visibleRange) return;
            var next = new HashSet<DhPosition>(visible.size() * 2 + 16);
            var loads = connectionState.loadedAt(dimension);
            boolean sync = syncAvailable();
            int cx = Math.floorDiv(player.x(), 4), cz = Math.floorDiv(player.z(), 4), rings = (range + 3) / 4;
            for (int x = cx - rings; x <= cx + rings; x++) for (int z = cz - rings; z <= cz + rings; z++) {
                if (Math.max(Math.abs(x * 4 + 2 - player.x()), Math.abs(z * 4 + 2 - player.z())) > range) continue;
                DhPosition p = new DhPosition(6, x, z);
                next.add(p);
                if (sync && !visible.contains(p) && loadDue(loads, p, now) && policy.syncTimestamp(p) > 0) {
                    policy.revalidate(p, now); markLoaded(loads, p, now);
                }
            }
            visible = next; visibleCenter = player; visibleRange = range;
        }
        /**
         * A load is due 20 minutes after the last one; a missing entry defaults to Long.MIN_VALUE
         * / 2, so the subtraction does not overflow and the tile is due.
         */
        static boolean loadDue(java.util.Map<DhPosition, Long> loads, DhPosition p, long now) { return now - loads.getOrDefault(p, Long.MIN_VALUE / 2) >= 20 * 60_000_000_000L; }
        /**
         * Removing before put moves the key to the end when the map keeps insertion order; above
         * 8192 entries the first key in iteration order is dropped.
         */
        static void markLoaded(java.util.Map<DhPosition, Long> loads, DhPosition p, long now) { loads.remove(p); loads.put(p, now); if (loads.size() > 8192) loads.remove(loads.keySet().iterator().next()); }
        /**
         * Column 0..15 picks a chunk in the tile's 4 by 4 grid, and its 16 by 16 cells sit in a
         * 64-wide coverage array. Column 6 covers x 16..31 and z 32..47, index x * 64 + z; one
         * non-COMPLETE cell makes the column incomplete.
         */
        static boolean completeColumn(DhTerrainTile tile, int column) {
            int x = column / 4 * 16, z = column % 4 * 16;
            for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++)
                if (tile.coverage((x + dx) * 64 + z + dz) != DhTerrainTile.Coverage.COMPLETE) return false;
            return true;
        }
        /**
         * Opens the receipt store once per session. Without a game directory, server address,
         * usable world seed or valid key, receipts are marked unavailable for the rest of the
         * session. The key combines address, server and level keys, dimension, seed, profile and
         * world shape.
         */
        void openReceipts() {
            if (receiptStore != null || receiptsLoading || receiptsUnavailable) return;
            var mc = Minecraft.getInstance(); var server = mc.getCurrentServer();
            if (mc.gameDirectory == null || server == null || server.ip == null) { receiptsUnavailable = true; return; }
            var seed = dev.vox.lss.seed.ClientWorldSeed.context(true);
            if (!seed.seedAvailable() || seed.seed() == 0) { receiptsUnavailable = true; return; }
            var shape = new DhTerrainTile.WorldShape(level.getMinY(), level.getHeight(), level.dimensionType().hasSkyLight());
            DhReceiptStore store;
            try {
                store = new DhReceiptStore(ColumnCacheStore.cacheRoot(), new DhReceiptStore.Key(
                        server.ip, serverKey, levelKey, dimension, seed.seed(), profile, shape));
            }
            catch (IllegalArgumentException invalid) { receiptsUnavailable = true; return; }
            loadReceipts(store);
        }
        /**
         * Loads on the receipt thread; any Throwable makes receipts unavailable. Results are
         * applied through main. Entries that are not current only mark the store dirty, existing
         * entries are kept, and positions the policy has no snapshot for wait in unprobed.
         */
        void loadReceipts(DhReceiptStore store) {
            receiptsLoading = true;
            try { RECEIPT_IO.execute(() -> {
                java.util.LinkedHashMap<DhPosition, DhReceiptStore.Entry> loaded;
                try { loaded = store.load(); }
                catch (Throwable e) {
                    loaded = null;
                    LSSLogger.warn("DH receipts unavailable: " + e.getClass().getSimpleName());
                }
                var result = loaded; main(() -> {
                    receiptsLoading = false;
                    if (result == null) { receiptsUnavailable = true; return; }
                    receiptStore = store;
                for (var e : result.entrySet()) {
                    if (!e.getValue().current()) { receiptsDirty = true; continue; }
                    stored.putIfAbsent(e.getKey(), e.getValue());
                    if (!policy.hasSnapshot(e.getKey())) unprobed.add(e.getKey());
                }
                nextScanAt = 0; });
            }); }
            catch (RejectedExecutionException e) { receiptsLoading = false; receiptsUnavailable = true; }
        }
        /**
         * Needs an open store and a positive timestamp; the position moves to the newest end,
         * leaves unprobed, and the oldest receipts are evicted beyond 65,536.
         */
        void rememberReceipt(DhPosition p, long timestamp) {
            if (receiptStore == null || timestamp <= 0) return;
            stored.remove(p);
            stored.put(p, new DhReceiptStore.Entry(timestamp, 6));
            unprobed.remove(p);
            while (stored.size() > 65_536) stored.remove(stored.keySet().iterator().next());
            receiptsDirty = true;
        }
        /**
         * Marks dirty only when something was actually removed.
         */
        void forgetReceipt(DhPosition p) { if (stored.remove(p) != null) receiptsDirty = true; unprobed.remove(p); }
        /**
         * Detaches the store so later saves do nothing and clears all receipt state; drainForReset
         * relies on this before retiring.
         */
        void discardReceipts() { receiptStore = null; receiptsDirty = false; stored.clear(); unprobed.clear(); }
        /**
         * Saves a copy so the client thread can keep changing stored. A failed write marks dirty
         * again only if the same store is still attached; a full queue marks dirty at once.
         */
        void saveReceipts(boolean force) {
            var store = receiptStore;
            if (store == null || !receiptsDirty) return;
            receiptsDirty = false;
            var snapshot = new java.util.LinkedHashMap<>(stored);
            try { RECEIPT_IO.execute(() -> {
                try { store.save(snapshot); } catch (IOException | RuntimeException e) {
                    LSSLogger.warn("DH receipts not saved: " + e.getClass().getSimpleName());
                    main(() -> { if (receiptStore == store) receiptsDirty = true; });
                }
            }); } catch (RejectedExecutionException full) { receiptsDirty = true; }
        }
        /**
         * Picks up to 64 unprobed tiles ring by ring outward from the player, opens a Voxy probe
         * on the client thread through onMain, tests each tile on the worker and applies the
         * results through main. A null probe means no readback, and the batch is applied without a
         * check.
         */
        void probeReceipts(net.minecraft.world.level.ChunkPos player, int range) {
            if (probeInFlight || unprobed.isEmpty() || System.nanoTime() < probeRetryAt) return;
            var batch = new ArrayList<DhPosition>();
            int cx = Math.floorDiv(player.x(), 4), cz = Math.floorDiv(player.z(), 4), rings = (range + 3) / 4;
            for (int ring = 0; ring <= rings && batch.size() < 64; ring++)
                for (int dx = -ring; dx <= ring && batch.size() < 64; dx++)
                    for (int dz = -ring; dz <= ring && batch.size() < 64; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        DhPosition p = new DhPosition(6, cx + dx, cz + dz); if (unprobed.contains(p)) batch.add(p);
                    }
            if (batch.isEmpty()) return;
            probeInFlight = true; int minY = level.getMinY(), height = level.getHeight();
            try { worker.execute(() -> {
                java.util.Map<DhPosition, Boolean> present = new java.util.HashMap<>();
                VoxyTerrainProbe probe;
                try { probe = onMain(() -> DhVoxyBridge.openProbe(level)); }
                catch (InterruptedException | java.util.concurrent.CancellationException retired) {
                    return;
                }
                catch (Exception busy) { main(this::probeFailed); return; }
                if (probe == null) { main(() -> applyProbe(batch, null)); return; }
                for (var p : batch) {
                    if (Thread.currentThread().isInterrupted()) return;
                    try { present.put(p, probe.hasTileTerrain(p.x(), p.z(), minY, height)); }
                    catch (ReflectiveOperationException | RuntimeException | LinkageError e) { main(this::probeFailed); return; }
                }
                main(() -> applyProbe(batch, present));
            }); } catch (RejectedExecutionException full) { probeInFlight = false; }
        }
        /**
         * Retries after 2 s times the failure count (2, 4, 6, 8 s); the fifth failure forgets
         * every unprobed receipt so those tiles are requested again.
         */
        void probeFailed() {
            probeInFlight = false;
            if (++probeFailures >= 5) {
                LSSLogger.warn("Voxy readback keeps failing; unverified DH receipts are dropped and downloaded again");
                for (DhPosition p : List.copyOf(unprobed)) forgetReceipt(p);
                probeFailures = 0;
            } else probeRetryAt = System.nanoTime() + 2_000_000_000L * probeFailures;
            nextScanAt = 0;
        }
        /**
         * present null means readback is unavailable, which is logged once. Each position is
         * handled only if still unprobed; a tile Voxy lacks loses its receipt, otherwise the
         * policy restores it, revalidating when sync is on and a load is due.
         */
        void applyProbe(List<DhPosition> batch, java.util.Map<DhPosition, Boolean> present) {
            probeInFlight = false;
            if (present != null) probeFailures = 0;
            long now = System.nanoTime(); if (present == null && !receiptsUnverified) {
                receiptsUnverified = true;
                LSSLogger.warn("Voxy readback unavailable; DH receipts are trusted without a destination check");
            }
            var loads = connectionState.loadedAt(dimension); boolean sync = syncAvailable();
            for (DhPosition p : batch) {
                if (!unprobed.remove(p)) continue; DhReceiptStore.Entry entry = stored.get(p);
                if (entry == null) continue;
                if (present != null && !Boolean.TRUE.equals(present.get(p))) { forgetReceipt(p); continue; }
                boolean revalidate = sync && loadDue(loads, p, now);
                if (!policy.restore(p, entry.timestamp(), now, revalidate)) continue;
                if (revalidate) markLoaded(loads, p, now);
                restored.incrementAndGet();
            }
            nextScanAt = 0;
        }

        /**
         * A dropped terrain frame counts both as a raw loss and as a dropped update frame.
         */
        void terrainLost() {
            rawTerrainLosses.incrementAndGet(); droppedUpdateFrames.incrementAndGet();
        }

        /**
         * Drops every incomplete assembly, then handles the tiles they claimed.
         */
        void recoverResourcePressure() {
            DhClientTrace.pressure(DhClientTrace.Pressure.ASSEMBLY_OR_DECODE);
            assembly.discardIncomplete(); applyLostClaims();
        }

        /**
         * Returns whether any claims were lost; only with updates allowed does each one become a
         * deferred update, so the tile is invalidated and requested again.
         */
        boolean applyLostClaims() {
            var claims = assembly.drainLostClaims();
            if (claims.isEmpty()) return false;
            if (updatesAllowed()) {
                for (var p : claims) deferUpdate(p, "live update lost in transit; tile reacquired");
            }
            return true;
        }

        /**
         * Runs at most once per time pushRecovery is set, then continues on the client thread.
         * Without a player the flag is set again. With sync off the held terrain is kept.
         * Otherwise every tile within the update radius plus 8 chunks has its requests cancelled
         * and is revalidated, or invalidated if it has no sync timestamp. Radius 40 gives 11
         * rings, 23 by 23 tiles.
         */
        void recoverLoss() throws Exception {
            if (!pushRecovery.compareAndSet(true, false)) return;
            main(() -> {
                var cfg = config; var player = Minecraft.getInstance().player; nextScanAt = 0;
                if (cfg == null || !updatesAllowed()) return;
                if (player == null) { pushRecovery.set(true); return; }
                long now = System.nanoTime();
                int radius = Math.min(effectiveRange(), cfg.updateDistance()) + 8, cx = Math.floorDiv(player.chunkPosition().x(), 4), cz = Math.floorDiv(player.chunkPosition().z(), 4), rings = (radius + 3) / 4 + 1;
                boolean sync = syncAvailable();
                if (!sync) {
                    problem = "DH update lost in transit; held terrain kept (sync off)";
                    return;
                }
                var cancelledIds = new ArrayList<Integer>();
                for (int x = cx - rings; x <= cx + rings; x++) for (int z = cz - rings; z <= cz + rings; z++) {
                    var p = new DhPosition(6, x, z);
                    var cancelled = cancelPending(p);
                    if (!cancelled.isEmpty()) cancelledIds.addAll(cancelled);
                    if (policy.hasSnapshot(p)) {
                        if (policy.syncTimestamp(p) > 0) policy.revalidate(p, now);
                        else { policy.invalidate(p); forgetReceipt(p); }
                    }
                }
                if (!cancelledIds.isEmpty()) {
                    try {
                        worker.execute(() -> cancelledIds.forEach(assembly::cancel));
                    } catch (RejectedExecutionException full) {
                        DhClientTrace.pressure(DhClientTrace.Pressure.RECOVERY_QUEUE);
                    }
                }
                problem = "DH terrain burst dropped; nearby tiles revalidate";
            });
        }

        /**
         * Counted at once; invalidation, receipt removal and cancelling of pending requests happen
         * on the client thread, with assembly cancels queued back on the worker.
         */
        void deferUpdate(DhPosition position, String why) {
            deferredUpdates.incrementAndGet();
            main(() -> {
                policy.invalidate(position);
                forgetReceipt(position); nextScanAt = 0;
                var cancelled = cancelPending(position);
                try { worker.execute(() -> cancelled.forEach(assembly::cancel)); }
                catch (RejectedExecutionException full) {
                    DhClientTrace.pressure(DhClientTrace.Pressure.RECOVERY_QUEUE);
                }
                problem = why;
            });
        }

        /**
         * Removes every pending request for the position and returns their ids; non-support
         * generation requests are also cancelled on the server.
         */
        List<Integer> cancelPending(DhPosition position) {
            var ids = new ArrayList<Integer>();
            pending.forEach((id, request) -> {
                if (!request.position.equals(position) || !pending.remove(id, request)) return;
                ids.add(id);
                if (request.generation && !profile.support()) {
                    send(new DhMessage.Cancel(id));
                }
            });
            return ids;
        }

        /**
         * Outcome of the client-thread check on a live update: apply it, reacquire it later
         * because it is out of range, or defer it under backlog.
         */
        private enum PushAdmission { APPLY, OUT_OF_RANGE, PRESSURE }

        private record PushPlan(PushAdmission admission, List<Integer> cancelled,
                boolean hadSnapshot, long previousStamp) {}

        /**
         * Handles a live push update on the worker. Updates for another level, or arriving while
         * updates are off, are discarded. The assembled tile is decoded and a client-thread plan
         * decides its fate. An update out of range that touches no known, stored or pending tile
         * is ignored.
         */
        void receiveUpdate(DhMessage.PartialUpdate update, long arrival, long lossEpoch) throws Exception {
            if (!updatesAllowed() || levelKey == null || !levelKey.equals(update.level())) {
                assembly.discard(update.bufferId()); return;
            }
            assembly.allowPush(true); DhPosition affected = null;
            try (var completed = assembly.push(update, arrival, lossEpoch)) {
                affected = completed.claimedPosition();
                var shape = new DhTerrainTile.WorldShape(level.getMinY(), level.getHeight(), level.dimensionType().hasSkyLight());
                try (DhTerrainTile tile = completed.decode(new DhTerrainDecoder(DhLimits.DEFAULT), profile, shape)) {
                DhPosition p = tile.position(); affected = p;
                PushPlan plan = onMain(() -> {
                    var player = Minecraft.getInstance().player;
                    boolean inRange = updatesAllowed()
                            && player != null && DhSessionPolicy.inBorder(profile, p, config.centerX(),
                            config.centerZ(), config.borderRadius())
                            && Math.max(Math.abs(p.x() * 4 + 2 - player.chunkPosition().x()),
                            Math.abs(p.z() * 4 + 2 - player.chunkPosition().z()))
                            <= Math.min(effectiveRange(), config.updateDistance());
                    if (!inRange) {
                        if (policy.hasSnapshot(p) || stored.containsKey(p)
                                || pending.values().stream().anyMatch(r -> r.position.equals(p))) {
                            return new PushPlan(PushAdmission.OUT_OF_RANGE, List.of(), false, 0);
                        }
                        return null;
                    }
                    if (DhVoxyBridge.backlog() > INGEST_GATE || worker.getQueue().size() > 4) {
                        return new PushPlan(PushAdmission.PRESSURE, List.of(), false, 0);
                    }
                    boolean had = policy.hasSnapshot(p); long previous = policy.timestamp(p);
                    // A tile without a snapshot is invalidated before writing so partial data does
                    // not count as held terrain.
                    if (!had) policy.invalidate(p); nextScanAt = 0;
                    return new PushPlan(PushAdmission.APPLY, cancelPending(p), had, previous);
                });
                if (plan == null) return;
                if (plan.admission() == PushAdmission.OUT_OF_RANGE) {
                    deferUpdate(p, "out-of-range update; tile reacquired when in range"); return;
                }
                if (plan.admission() == PushAdmission.PRESSURE) {
                    DhClientTrace.pressure(DhClientTrace.Pressure.LIVE_BACKLOG);
                    deferUpdate(p, "Voxy or decode backlog; live update deferred for reacquisition"); return;
                }
                plan.cancelled().forEach(assembly::cancel);
                receivedUpdates.incrementAndGet();
                lastReply = System.nanoTime();
                // written collects columns passed to Voxy; touched marks columns with any spans or
                // generation data; described marks fully covered columns.
                int[] written = new int[1];
                boolean delivered = deliver(tile, p, false, 0, true, 0, null, written);
                int touched = 0, described = 0;
                for (int c = 0; c < 16; c++) {
                    if (completeColumn(tile, c)) described |= 1 << c;
                    int x = c / 4 * 16, z = c % 4 * 16;
                    cells: for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
                        int column = (x + dx) * 64 + z + dz;
                        if (tile.spanCount(column) > 0 || tile.generation(column) > 0) {
                            touched |= 1 << c; break cells;
                        }
                    }
                }
                // The edit is complete when delivery succeeded and every touched column is fully
                // described. A refetch is needed when something was written but not all 16 columns
                // (0xffff) are complete. Example: touched 0b11, described 0b01 gives an incomplete
                // edit and, if written, a refetch.
                boolean completeEdit = delivered && (touched & ~described) == 0;
                boolean refetch = written[0] != 0 && described != 0xffff;
                main(() -> {
                    if (refetch) {
                        policy.refetchAfterPush(p, System.nanoTime());
                        forgetReceipt(p);
                    } else if (plan.hadSnapshot() && completeEdit) {
                        policy.accepted(p, 1, 1, plan.previousStamp(), System.nanoTime());
                    } else {
                        policy.invalidate(p);
                        forgetReceipt(p);
                    }
                });
            } }
            catch (java.util.concurrent.TimeoutException busy) {
                assembly.discard(update.bufferId());
                if (affected != null) deferUpdate(affected, "client thread was busy; live update reacquisition scheduled");
            }
            catch (DhCodecException e) {
                assembly.discard(update.bufferId());
                switch (e.kind()) {
                    case RESOURCE_LIMIT -> {
                        DhClientTrace.pressure(DhClientTrace.Pressure.LIVE_RESOURCE);
                        if (affected != null) deferUpdate(affected, "live update resource pressure; reacquisition scheduled");
                        else recoverResourcePressure();
                    }
                    // An unowned update with no known tile and no lost claims triggers push
                    // recovery right away; expired data is otherwise left to maintenance.
                    case EXPIRED, UNOWNED -> {
                        if (affected == null && e.kind() == DhCodecException.Kind.UNOWNED && !applyLostClaims()) { pushRecovery.set(true); recoverLoss(); }
                    }
                    case UNSUPPORTED -> {}
                    default -> {
                        malformedTiles.incrementAndGet();
                        if (affected != null) deferUpdate(affected, "malformed live update; reacquisition scheduled");
                        else if (!applyLostClaims()) { pushRecovery.set(true); recoverLoss(); }
                    }
                }
            }
        }

        /**
         * Generation is possible when the plan is enabled, the rate is positive and the tile
         * center is within min(32, generation distance) chunks of the player in Chebyshev
         * distance; a null player means no.
         */
        boolean generationAvailable(DhPosition position, net.minecraft.world.level.ChunkPos player) {
            return player != null
                    && config.plan() != DhMessage.GeneratorPlan.DISABLED
                    && config.generationRate() > 0
                    && Math.max(Math.abs(position.x() * 4 + 2 - player.x()),
                            Math.abs(position.z() * 4 + 2 - player.z()))
                            <= Math.min(32, config.generationDistance());
        }

        /**
         * Snapshot of everything that decides reachability; any change starts a new range epoch.
         */
        record RangeContext(int x, int z, int range, int generationDistance,
                int syncDistance, boolean generation, boolean synchronize, int centerX,
                int centerZ, int borderRadius) {}

        RangeContext rangeContext;
        long rangeEpoch;

        /**
         * Issues at most one request per call. Priorities are tried as 0, 1, 2, or 0, 2, 1 after
         * three consecutive priority-1 requests. Tiles are visited ring by ring outward.
         * Priorities 0 and 1 take the first qualifying tile, while priority 2 takes the one with
         * the earliest due time. Receipts must be loaded before anything is requested.
         */
        void requestNext(long now, net.minecraft.world.level.ChunkPos player) {
            int range = effectiveRange();
            var context = new RangeContext(player.x(), player.z(), range,
                    config.generationDistance(), config.syncDistance(),
                    config.plan() != DhMessage.GeneratorPlan.DISABLED && config.generationRate() > 0,
                    config.synchronize() && config.syncRate() > 0, config.centerX(), config.centerZ(),
                    config.borderRadius());
            if (!context.equals(rangeContext)) {
                rangeContext = context;
                rangeEpoch = RANGE_EPOCHS.incrementAndGet();
            }
            if (receiptStore == null && !receiptsLoading && levelKey != null) openReceipts();
            if (receiptsLoading) {
                activity = DhStatusSnapshot.Activity.WORKING;
                return;
            }
            probeReceipts(player, range);
            boolean waitingServer = false;
            int cx = Math.floorDiv(player.x(), 4), cz = Math.floorDiv(player.z(), 4), rings = (range + 3) / 4;
            for (int priority : retryBurst >= 3 ? new int[] {0, 2, 1} : new int[] {0, 1, 2}) {
                DhPosition oldest = null;
                long oldestDue = Long.MAX_VALUE;
                for (int ring = 0; ring <= rings; ring++)
                    for (int dx = -ring; dx <= ring; dx++)
                        for (int dz = -ring; dz <= ring; dz++) {
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                            var p = new DhPosition(6, cx + dx, cz + dz);
                            int distance = Math.max(Math.abs(p.x() * 4 + 2 - player.x()), Math.abs(p.z() * 4 + 2 - player.z()));
                            if (distance > range) continue;
                            boolean inBorder = DhSessionPolicy.inBorder(profile, p, config.centerX(),
                                    config.centerZ(), config.borderRadius());
                            // A tile needing generation, or lacking a snapshot when the server
                            // does not sync, is reachable only if generation is available;
                            // otherwise sync must be enabled and the tile within sync distance.
                            boolean reachable = inBorder && ((policy.rangeNeedsGeneration(p)
                                    || !policy.hasSnapshot(p) && !config.synchronize())
                                    ? generationAvailable(p, player)
                                    : config.synchronize() && config.syncRate() > 0
                                            && distance <= config.syncDistance());
                            policy.reconcileRange(p, rangeEpoch, reachable, now);
                            policy.reconcileGeneration(p, generationAvailable(p, player), now);
                            if (policy.acquisitionPriority(p) != priority) continue;
                            // Stored receipts the policy does not know yet go back to unprobed and
                            // are skipped until probed.
                            if (!unprobed.contains(p) && stored.containsKey(p) && !policy.contains(p)) unprobed.add(p);
                            if (unprobed.contains(p)) continue; int x = p.x() * 4, z = p.z() * 4;
                            boolean any = false;
                            // The tile qualifies only if at least one of its 16 chunks is still
                            // eligible for DH terrain.
                            for (int ox = 0; ox < 4; ox++) for (int oz = 0; oz < 4; oz++) any |= policy.eligible(x + ox, z + oz);
                            if (!any || !policy.due(p, now) || !inBorder
                                    || pending.values().stream().anyMatch(r -> r.position.equals(p))
                                    || !policy.syncAllowed(p, syncAvailable(), config.syncRate())) continue;
                            // Support profiles always ask for generation; others do when the
                            // server does not sync or the policy says the tile needs generating.
                            boolean gen = profile.support() || !config.synchronize() || policy.generationNeeded(p);
                            if (gen && (!generationAvailable(p, player) || pending.values().stream().anyMatch(Pending::generation))) {
                                // If generation is needed but ruled out by the server config (plan
                                // disabled, zero rate or beyond distance), the tile is marked
                                // absent; a busy generation slot just means waiting.
                                if (!profile.support() && policy.generationNeeded(p)
                                        && (config.plan() == DhMessage.GeneratorPlan.DISABLED
                                        || config.generationRate() == 0 || Math.max(Math.abs(x + 2 - player.x()),
                                        Math.abs(z + 2 - player.z())) > Math.min(32, config.generationDistance()))) {
                                    policy.absent(p, now, false);
                                } else waitingServer = true;
                                continue;
                            }
                            if (pending.size() >= 2) { waitingServer = true; continue; }
                            if (requestWait(gen, now) > 0) { waitingServer = true; continue; }
                            if (priority != 2) {
                                request(p, priority, gen, now);
                                activity = DhStatusSnapshot.Activity.WORKING; return;
                            }
                            long due = policy.dueNanos(p);
                            if (oldest == null || due < oldestDue) { oldest = p; oldestDue = due; }
                        }
                if (oldest != null) {
                    request(oldest, priority, profile.support() || !config.synchronize()
                            || policy.generationNeeded(oldest), now);
                    activity = DhStatusSnapshot.Activity.WORKING;
                    return;
                }
            }
            activity = pending.isEmpty() && !probeInFlight && !receiptsLoading
                    ? waitingServer ? DhStatusSnapshot.Activity.WAITING_SERVER : DhStatusSnapshot.Activity.IDLE
                    : DhStatusSnapshot.Activity.WORKING;
        }

        /**
         * Registers the request before the worker runs, so a fast reply finds it pending. The
         * worker sets up the assembly expectation and then sends from the client thread, only if
         * the request is still pending. Priority 2 carries the sync timestamp; fresh generation
         * sends a null stamp.
         */
        void request(DhPosition p, int priority, boolean gen, long now) {
            int id = IDS.incrementAndGet(); if (id <= 0) { fail("DH request ID space exhausted; restart client", DhStatusSnapshot.Reason.SOURCE_STOPPED); return; }
            long stamp = priority == 2 ? policy.syncTimestamp(p) : 0;
            long lifetime = requestLifetime();
            pending.put(id, new Pending(p, gen, now, stamp, rangeEpoch, lifetime)); lastRequest = now; nextScanAt = Math.min(nextScanAt, now + 50_000_000L);
            if (gen) lastGenerationRequest = now; else lastSyncRequest = now;
            // Consecutive priority-1 requests raise retryBurst up to 3; any other priority resets
            // it to 0.
            if (priority == 1) retryBurst = Math.min(3, retryBurst + 1);
            else retryBurst = 0;
            requested.incrementAndGet();
            try { worker.execute(() -> {
                try { if (!active || !pending.containsKey(id)) return; assembly.expect(id, p, lifetime); main(() -> {
                    if (pending.containsKey(id)) {
                        DhClientTrace.request(id, p, gen, stamp);
                        send(new DhMessage.Request(id, levelKey, p, gen && stamp == 0 ? null : stamp));
                    }
                }); }
                catch (Exception e) { fail(e.getMessage(), DhStatusSnapshot.Reason.SOURCE_STOPPED); }
            }); } catch (RejectedExecutionException e) { fail("DH worker queue full", DhStatusSnapshot.Reason.SOURCE_STOPPED); }
        }

        /**
         * Posts to the client thread and drops the task if this session is inactive, no longer
         * current, or the level changed.
         */
        void main(Runnable task) {
            Minecraft.getInstance().execute(() -> {
                if (active && session == this && Minecraft.getInstance().level == level) task.run();
            });
        }

        /**
         * Decodes one frame on the worker. Before a config arrives, the raw bytes are checked as a
         * protocol advertisement. A SUPPORT_15 advertisement records that profile for this
         * connection and retires the session without withdrawal, so tick builds a new one with it.
         * A version 15 or mismatched advertisement stops the session.
         */
        void receive(byte[] bytes, long arrivalNanos, long lossEpoch) throws Exception {
            if (pushRecovery.get()) recoverLoss();
            wireBytes.addAndGet(bytes.length);
            if (config == null) {
                DhProfile advertised;
                // Discovery holds 8 times the frame size plus 1024 bytes of budget while it runs;
                // a 2,000-byte frame reserves 17,024.
                try (var discovery = budget.reserve(bytes.length * 8L + 1024)) {
                    advertised = DhProtocolDiscovery.advertised(bytes);
                }
                if (advertised == DhProfile.SUPPORT_15
                        && profile != DhProfile.SUPPORT_15) {
                    main(() -> {
                        if (Minecraft.getInstance().getConnection() != connection) return;
                        discoveredProfiles.put(connection, DhProfile.SUPPORT_15);
                        session = null;
                        beginRetire(false);
                        status = "Detected DH Support; negotiating on the existing Minecraft connection";
                    }); return;
                }
                if (advertised == DhProfile.OFFICIAL_15 || (DhProtocolDiscovery.version(bytes) == 15
                        && profile.version() != 15)) {
                    fail("Server runs Distant Horizons protocol 15 (3.2.x); ask the admin to update to DH 3.3.x",
                            DhStatusSnapshot.Reason.OLD_DH_PROTOCOL);
                    return;
                }
                if (DhProtocolDiscovery.version(bytes) != profile.version()) {
                    fail("Unsupported DH protocol advertisement; ordinary Minecraft remains connected",
                            DhStatusSnapshot.Reason.OLD_DH_PROTOCOL);
                    return;
                }
            }
            try (var owned = codec.decodeOwned(bytes, budget)) {
                var message = owned.message();
                if (message instanceof DhMessage.Unknown) {
                    unknownControls.incrementAndGet();
                    return;
                }
                // Split frames feed the bandwidth ramp with their length and arrival time before
                // being handled below.
                if (message instanceof DhMessage.Split split)
                    bandwidthRamp.received(split.length(), arrivalNanos);
                if (message instanceof DhMessage.CloseReason close) { fail(close.reason(), DhStatusSnapshot.Reason.SOURCE_STOPPED); return; }
                // A new config replaces the old one and updates whether pushes are allowed; if
                // sync just became available, load times and the visible set are cleared on the
                // client thread.
                if (message instanceof DhMessage.SessionConfig cfg) {
                    boolean priorSync = syncAvailable();
                    config = cfg;
                    assembly.allowPush(updatesAllowed());
                    if (!priorSync && syncAvailable()) {
                        main(() -> {
                            connectionState.forgetLoads(dimension); visibleCenter = null; visible = new HashSet<>();
                        });
                    }
                    main(() -> nextScanAt = 0);
                    problem = "acquiring terrain";
                    return;
                }
                // Ignores other dimensions; an empty level key falls back to the dimension id. A
                // changed key with pending requests stops the session. Otherwise the world is
                // bound on the client thread, failing if the binding or the server key changed.
                if (message instanceof DhMessage.LevelInit init) {
                    if (!init.dimension().equals(dimension)) return;
                    String key = init.levelKey().isEmpty() ? init.dimension() : init.levelKey();
                    if (levelKey != null && !levelKey.equals(key) && !pending.isEmpty()) {
                        fail("DH world key changed; reconnect to bind the new world", DhStatusSnapshot.Reason.WORLD_CHANGED);
                        return;
                    }
                    main(() -> {
                        if (!connectionState.bindWorld(init.dimension(), key)) {
                            fail("DH logical world changed; reconnect before acquiring terrain", DhStatusSnapshot.Reason.WORLD_CHANGED);
                        } else if (serverKey != null && !serverKey.equals(init.serverKey())) {
                            fail("DH server key changed; reconnect to bind the new source", DhStatusSnapshot.Reason.WORLD_CHANGED);
                        } else {
                            levelKey = key;
                            serverKey = init.serverKey();
                            nextScanAt = 0;
                        }
                    });
                    return;
                }
                if (message instanceof DhMessage.Split split) {
                    assembly.allowPush(updatesAllowed());
                    // Split data is dropped when nothing is pending and updates are off, since
                    // nothing could claim it.
                    if (pending.isEmpty() && !updatesAllowed()) return;
                    assembly.accept(split, arrivalNanos, lossEpoch);
                    return;
                }
                // A refusal frees the request and its assembly. Reason 0 defers the tile and backs
                // off that request kind for 1 s, reason 1 marks a range refusal for the request's
                // epoch, and any other reason applies a cooldown. Any reply resets unanswered.
                if (message instanceof DhMessage.Refusal refusal) {
                    var request = pending.remove(refusal.requestId());
                    assembly.cancel(refusal.requestId());
                    if (request != null) {
                        DhClientTrace.refusal(refusal.requestId(), refusal.reason());
                        refused.incrementAndGet();
                        main(() -> {
                            unanswered = 0;
                            if (refusal.reason() == 0) {
                                long now = System.nanoTime();
                                policy.defer(request.position, now);
                                if (request.generation) {
                                    generationBackoffUntil = Math.max(
                                            generationBackoffUntil, now + 1_000_000_000L);
                                } else {
                                    syncBackoffUntil = Math.max(
                                            syncBackoffUntil, now + 1_000_000_000L);
                                }
                            }
                            else if (refusal.reason() == 1) {
                                policy.rangeRefused(request.position, request.rangeEpoch, request.generation);
                            }
                            else policy.cooldown(request.position, System.nanoTime());
                        });
                    }
                    problem = "server refusal " + refusal.reason() + ": " + sanitizeReason(refusal.message());
                    return;
                }
                if (message instanceof DhMessage.PartialUpdate update) {
                    receiveUpdate(update, arrivalNanos, lossEpoch);
                    return;
                }
                if (!(message instanceof DhMessage.Response response)) {
                    return;
                }
                receiveResponse(response, arrivalNanos, lossEpoch);
            }
        }

        /**
         * Replies for unknown or already removed requests only discard their buffer. A reply
         * without a tile confirms a stamped sync request, defers a generation request, or marks a
         * sync tile absent. A tile is delivered, then the request is removed.
         */
        void receiveResponse(DhMessage.Response response, long arrivalNanos, long lossEpoch)
                throws Exception {
            var request = pending.get(response.requestId());
            if (request == null) { if (response.bufferId() != null) assembly.discard(response.bufferId()); return; }
            try (var completed = assembly.response(response, arrivalNanos, lossEpoch)) {
                request.answered = true;
                DhClientTrace.reply(response.requestId(), request.position, completed != null,
                        Math.max(0, (arrivalNanos - request.started) / 1_000_000L));
                lastReply = System.nanoTime();
                main(() -> { unanswered = 0; nextScanAt = 0; problem = "acquiring terrain"; });
                if (completed == null) {
                    main(() -> {
                        if (!pending.remove(response.requestId(), request)) return;
                        long now = System.nanoTime();
                        // The stamp confirms the tile only if the policy still holds that same
                        // timestamp and accepts it; otherwise the tile is deferred as unverified.
                        if (request.timestamp > 0) {
                            if (policy.syncTimestamp(request.position) == request.timestamp
                                    && policy.accepted(request.position, 1, 1, request.timestamp, now)) {
                                rememberReceipt(request.position, request.timestamp);
                            } else policy.deferUnverified(request.position, now);
                        }
                        else if (request.generation) policy.defer(request.position, now);
                        else {
                            var player = Minecraft.getInstance().player;
                            policy.absent(request.position, now, generationAvailable(
                                    request.position, player == null ? null : player.chunkPosition()));
                        }
                    });
                    return;
                }
                var shape = new DhTerrainTile.WorldShape(level.getMinY(), level.getHeight(), level.dimensionType().hasSkyLight());
                try (DhTerrainTile tile = completed.decode(new DhTerrainDecoder(DhLimits.DEFAULT), profile, shape)) {
                deliver(tile, request.position, request.generation, tile.modifiedTimestamp(), false,
                        response.requestId(), request, null);
                main(() -> pending.remove(response.requestId(), request));
                }
            } catch (java.util.concurrent.TimeoutException e) {
                request.answered = true; assembly.cancel(response.requestId());
                main(() -> {
                    if (pending.remove(response.requestId(), request)) {
                        policy.defer(request.position, System.nanoTime());
                        if (request.generation && !profile.support()) {
                            send(new DhMessage.Cancel(response.requestId()));
                        }
                        problem = "client thread was busy; terrain retry scheduled";
                    }
                });
            } catch (DhCodecException e) {
                request.answered = true; assembly.cancel(response.requestId());
                // Malformed, unsupported and mismatched tiles get a cooldown; other codec errors
                // only defer the tile.
                boolean malformed = e.kind() == DhCodecException.Kind.MALFORMED
                        || e.kind() == DhCodecException.Kind.UNSUPPORTED
                        || e.kind() == DhCodecException.Kind.PROTOCOL_MISMATCH;
                if (malformed) {
                    malformedTiles.incrementAndGet();
                    LSSLogger.warn("DH tile rejected as malformed (" + e.kind()
                            + "); it is retried with backoff");
                }
                main(() -> {
                    if (pending.remove(response.requestId(), request)) {
                        if (malformed) policy.cooldown(request.position, System.nanoTime());
                        else policy.defer(request.position, System.nanoTime());
                        if (request.generation && !profile.support()) {
                            send(new DhMessage.Cancel(response.requestId()));
                        }
                    }
                });
            }
        }

        /**
         * Delivers a tile with two client-thread handoffs around off-thread conversion. The first
         * builds the mask of chunks still eligible and not loaded by vanilla, or -1 if the request
         * was superseded. Only eligible complete columns are converted. The second ingests each
         * column and reports per-column acceptance to the policy.
         */
        boolean deliver(DhTerrainTile tile, DhPosition position, boolean generation, long stamp,
                boolean partial, int requestId, Pending owner, int[] written) throws Exception {
            int tx = tile.position().x() * 4, tz = tile.position().z() * 4, complete = 0;
            for (int c = 0; c < 16; c++) if (completeColumn(tile, c)) complete |= 1 << c;
            int eligible = onMain(() -> {
                int mask = 0;
                if (owner != null && pending.get(requestId) != owner) return -1;
                if (partial && !updatesAllowed()) return 0;
                for (int index = 0; index < 16; index++) if (policy.eligible(tx + index / 4, tz + index % 4)
                        && !loaded(level, tx + index / 4, tz + index % 4)) mask |= 1 << index;
                return mask;
            });
            if (eligible < 0) return false;
            // skipped counts ineligible chunks here and chunks that became ineligible before
            // ingest.
            int convert = eligible & complete; skipped.addAndGet(16 - Integer.bitCount(eligible));
            // Budget estimate per converted column: height / 16 times 65,536 plus 128 per
            // material. Four columns, height 384, 10 materials: 4 × (24 × 65,536 + 1,280) =
            // 6,296,576 bytes.
            long estimated = Integer.bitCount(convert) * ((tile.world().height() / 16L * 65_536L)
                    + tile.materials().size() * 128L);
            VoxelColumnData[] data;
            try (var conversion = budget.reserve(estimated)) {
                data = converter.convertTile(tile, convert, partial);
            }
            int eligibleMask = eligible, completeMask = complete;
            return onMain(() -> {
                int accepted = 0, attempted = 0;
                if (owner != null && pending.get(requestId) != owner) return false;
                if (partial && !updatesAllowed()) return false;
                for (int index = 0; index < 16; index++) {
                    if ((eligibleMask & (1 << index)) == 0) continue; int x = tx + index / 4, z = tz + index % 4;
                    if (data[index] == null) continue; attempted |= 1 << index;
                    // Vanilla may have loaded the chunk since the first handoff; such columns
                    // count as accepted without ingest.
                    if (!policy.eligible(x, z) || loaded(level, x, z)) { skipped.incrementAndGet(); accepted |= 1 << index; continue; }
                    invalidateNativeCache();
                    var rejected = new AtomicBoolean();
                    // The handle records a rejection from the ingest path, stays active only while
                    // this session is current, and refuses deferred acceptance.
                    LSSApi.IngestFailureHandle handle = new LSSApi.IngestFailureHandle() {
                        @Override public void report() { rejected.set(true); }
                        @Override public boolean isActive() { return Session.this.active && session == Session.this; }
                        @Override public Runnable deferAcceptance() { throw new IllegalStateException("Voxy sink cannot defer DH acceptance"); }
                    };
                    var column = data[index];
                    LSSApi.withIngestFailureHandle(level.dimension(), x, z, handle,
                            () -> DhVoxyBridge.ingest(level, x, z, column));
                    if (written != null) written[0] |= 1 << index;
                    if (!rejected.get()) {
                        columns.incrementAndGet();
                        accepted |= 1 << index;
                    }
                    else failedColumns.incrementAndGet();
                }
                // A partial update succeeds when every attempted column was accepted and no
                // eligible complete column was left out.
                if (partial) return (accepted & attempted) == attempted
                        && (eligibleMask & completeMask & ~attempted) == 0;
                // On success the tile's load time is recorded, and a receipt is kept only if every
                // eligible column was complete and attempted.
                boolean success = policy.accepted(position, eligibleMask, accepted, stamp, System.nanoTime());
                if (success) { markLoaded(connectionState.loadedAt(dimension), position, System.nanoTime()); }
                if (success) {
                    if (accepted != 0) tiles.incrementAndGet();
                    rejectedTiles = 0;
                    if (attempted == (eligibleMask & completeMask)
                            && (eligibleMask & ~completeMask) == 0) rememberReceipt(position, stamp);
                }
                else { incomplete.incrementAndGet(); if (attempted != 0 && (accepted & attempted) == 0
                        && ++rejectedTiles >= 3) fail("Voxy rejected three whole DH tiles; check ingest settings and restart/reset", DhStatusSnapshot.Reason.SOURCE_STOPPED); }
                // Eligible columns that were not attempted (incomplete or without data) mark a
                // non-generation tile absent until retries are exhausted.
                if (active && (eligibleMask & ~attempted) != 0 && !generation && !policy.retryExhausted(position)) {
                    var player = Minecraft.getInstance().player;
                    policy.absent(position, System.nanoTime(),
                            player != null && generationAvailable(position, player.chunkPosition()));
                }
                return success;
            });
        }

        <T> T onMain(java.util.concurrent.Callable<T> action) throws Exception {
            // Runs action on the client thread and waits up to handoffTimeoutMillis. A retired
            // session or changed level completes with CancellationException; the action's own
            // exception is rethrown unwrapped. On timeout or interrupt the future is cancelled so
            // the queued task, if it runs later, does nothing.
            var result = new CompletableFuture<T>();
            Minecraft.getInstance().execute(() -> {
                if (result.isDone()) return;
                if (!active || session != this || Minecraft.getInstance().level != level) {
                    result.completeExceptionally(
                            new java.util.concurrent.CancellationException("DH epoch retired"));
                    return;
                }
                try { result.complete(action.call()); }
                catch (Exception e) { result.completeExceptionally(e); }
            });
            try { return result.get(handoffTimeoutMillis, TimeUnit.MILLISECONDS); }
            catch (ExecutionException e) {
                if (e.getCause() instanceof Exception cause) throw cause;
                throw e;
            } catch (java.util.concurrent.TimeoutException | InterruptedException e) {
                result.cancel(false);
                throw e;
            }
        }

        /**
         * Invalidates at most once per session; a throw leaves the flag unset so the next attempt
         * tries again.
         */
        void invalidateNativeCache() {
            if (cacheInvalidated) return;
            invalidateCurrentNativeCache();
            cacheInvalidated = true;
        }
    }
}
