/*
 * Feeds fully loaded, lit client chunks near the render-distance border into Voxy, using handles
 * that `resolve` looks up by reflection. Candidates come from two places: chunk-load events queued
 * in `arrivals`, and a cursor that sweeps a square of chunk columns around the camera. Each pump
 * handles arrivals first and then advances the sweep. Three limits cap submissions: time-based
 * credit, per-tick caps and a backlog gate. Accepted chunk objects are remembered by weak
 * reference so they are not sent again, and rejected non-empty chunks wait `RETRY_INTERVAL` before
 * another attempt.
 */
package dev.vox.lss.compat;

import dev.vox.lss.common.LSSLogger;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.client.ClientNetGlue;
import dev.vox.lss.networking.client.DhClientSession;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;

/** Feeds lit vanilla chunks at the edge of the render distance into Voxy. */
final class VoxyVanillaCoverage {
    /**
     * Hides the reflective calls from the pump logic. `destination` returns null when ingest is
     * unavailable for the world, and `ingest` reports whether the chunk was taken.
     */
    interface Access {
        Object destination(ClientLevel world) throws Throwable;
        boolean ingest(LevelChunk chunk) throws Throwable;
        int backlog();
    }

    static final int LOOKUPS_PER_TICK = 128;
    /**
     * `trim` evicts the oldest entry of a map once its size goes past this.
     */
    static final int MAX_TRACKED = 32_768;
    static final int BACKLOG_GATE = 2_048;
    static final int SUBMISSIONS_PER_TICK = 16;
    static final int SUBMISSIONS_PER_SECOND = 256;
    /**
     * One second in nanoseconds, the same unit as the `now` values from `System.nanoTime`.
     */
    static final long RETRY_INTERVAL = 1_000_000_000L;

    /**
     * `due` is a nanoTime deadline. The weak reference ties the wait to one chunk object, so a
     * reloaded chunk at the same position is not held back.
     */
    private record Retry(WeakReference<LevelChunk> chunk, long due) {}

    private final Access access;
    /**
     * Insertion order lets `trim` drop the oldest position first.
     */
    private final Map<Long, WeakReference<LevelChunk>> accepted = new LinkedHashMap<>();
    private final Map<Long, Retry> retries = new LinkedHashMap<>();
    private ClientLevel level;
    private Object destination;
    private int centerX, centerZ;
    /**
     * -1 means no square has been laid out yet, so the next pump starts the sweep at the square's
     * corner.
     */
    private int radius = -1;
    private int sweepX, sweepZ;
    private long creditAt;
    /**
     * Starts full, so up to 16 submissions can go out at once before the refill rate applies.
     */
    private double credit = SUBMISSIONS_PER_TICK;

    /**
     * Kept separately from `level` because `loaded` can queue arrivals before any pump has
     * resolved a destination.
     */
    private ClientLevel arrivalLevel;
    private final Map<Long, WeakReference<LevelChunk>> arrivals = new LinkedHashMap<>();

    /**
     * Set only for a LinkageError, and `clear` leaves it untouched, so it stays set for the life
     * of this object.
     */
    private boolean disabled;

    VoxyVanillaCoverage(Access access) {
        this.access = access;
    }

    /** Continues the current tick's budget after a rendered frame. */
    void afterRender() {
        pumpClient(/*advance*/ false);
    }

    /** Starts a new per-tick budget and pumps once. */
    void clientTick() {
        pumpClient(/*advance*/ true);
    }

    /**
     * If any precondition fails, all tracking is dropped, and the sweep restarts from scratch once
     * the preconditions hold again.
     */
    private void pumpClient(boolean advance) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null
                || client.gameRenderer == null || !LSSClientConfig.CONFIG.receiveServerLods()
                || !LSSClientConfig.CONFIG.voxyBorderFill() || !terrainSessionActive()) {
            clear();
            return;
        }
        Vec3 camera = client.gameRenderer.mainCamera().position();
        if (advance) {
            tick(client.level, camera.x, camera.z,
                    client.options.getEffectiveRenderDistance(), System.nanoTime());
        } else {
            pump(client.level, camera.x, camera.z,
                    client.options.getEffectiveRenderDistance(), System.nanoTime());
        }
    }

    static boolean terrainSessionActive() {
        return ClientNetGlue.getRequestManager() != null || DhClientSession.terrainSessionActive();
    }

    /**
     * Putting an already queued position again replaces its chunk reference but keeps its place in
     * the queue.
     */
    void loaded(ClientLevel world, LevelChunk chunk) {
        if (arrivalLevel != world) {
            arrivals.clear();
            arrivalLevel = world;
        }
        arrivals.put(chunk.getPos().pack(), new WeakReference<>(chunk));
        trim(arrivals);
    }

    /**
     * Resets the per-tick counters. Pumps from `afterRender` share these counters until the next
     * tick.
     */
    void tick(ClientLevel current, double cameraX, double cameraZ, int renderDistance, long now) {
        tickSubmissions = 0;
        tickLookups = 0;
        tickCandidates = 0;
        pump(current, cameraX, cameraZ, renderDistance, now);
    }

    private int tickSubmissions, tickLookups, tickCandidates;

    void pump(ClientLevel current, double cameraX, double cameraZ, int renderDistance, long now) {
        if (current == null) { clear(); return; }
        if (disabled) return;
        try {
            Object engine = access.destination(current);
            // No destination means nothing can be ingested, so acceptance state is dropped while
            // queued arrivals are kept.
            if (engine == null) { accepted.clear(); retries.clear(); level = null; destination = null; return; }
            // A new world or engine makes earlier acceptances meaningless, so tracking and credit
            // restart.
            if (current != level || engine != destination) {
                accepted.clear(); retries.clear(); radius = -1;
                credit = SUBMISSIONS_PER_TICK; creditAt = now;
                if (arrivalLevel != current) arrivals.clear();
                level = current; destination = engine; arrivalLevel = current;
            }

            // Render distance 12 gives allowed 12 and radius 15, so the sweep covers a 31 by 31
            // square of chunks.
            int allowed = Math.max(2, Math.min(64, renderDistance));
            int nextRadius = allowed + 3;
            // Floor, not truncation, so camera x -1.0 maps to chunk -1 rather than 0.
            int x = (int) Math.floor(cameraX / 16.0);
            int z = (int) Math.floor(cameraZ / 16.0);
            if (radius != nextRadius || x != centerX || z != centerZ) {
                boolean firstSquare = radius < 0;
                radius = nextRadius; centerX = x; centerZ = z;
                // After a camera move, the cursor is clamped into the new square so the sweep
                // continues instead of restarting.
                sweepX = firstSquare ? x - radius : Math.max(x - radius, Math.min(x + radius, sweepX));
                sweepZ = firstSquare ? z - radius : Math.max(z - radius, Math.min(z + radius, sweepZ));
                accepted.keySet().removeIf(position -> !inSquare(position));
                retries.keySet().removeIf(position -> !inSquare(position));
                arrivals.keySet().removeIf(position -> !inSquare(position));
            }
            // Refills at 256 per second, capped at 16. A 50 ms gap adds 12.8 credits.
            credit = Math.min(SUBMISSIONS_PER_TICK,
                    credit + Math.max(0L, now - creditAt) * SUBMISSIONS_PER_SECOND / 1_000_000_000.0);
            creditAt = now;

            if (access.backlog() > BACKLOG_GATE) return;
            int submittedThisTick = tickSubmissions;
            int lookupsThisTick = tickLookups;

            // Each iteration takes the queue head. A chunk that is put back goes to the tail, so
            // at most 32 entries are examined per pump.
            int eventBudget = Math.min(32, arrivals.size());
            for (int i = 0; i < eventBudget && credit >= 1.0
                    && submittedThisTick < SUBMISSIONS_PER_TICK; i++) {
                Iterator<Map.Entry<Long, WeakReference<LevelChunk>>> iterator = arrivals.entrySet().iterator();
                Map.Entry<Long, WeakReference<LevelChunk>> entry = iterator.next();
                long position = entry.getKey();
                WeakReference<LevelChunk> chunkReference = entry.getValue();
                iterator.remove();
                LevelChunk chunk = chunkReference.get();
                if (chunk == null) continue;
                // Low 32 bits hold x and high bits hold z, matching `ChunkPos.pack`.
                int arrivedX = (int) position, arrivedZ = (int) (position >> 32);
                if (!atBorder(arrivedX, arrivedZ, cameraX, cameraZ, allowed)) continue;
                if (!ready(position, chunk, now)) {
                    // A chunk that is not ready yet is requeued unless this exact position is
                    // already accepted.
                    if (!accepted.containsKey(position)) arrivals.put(position, chunkReference);
                    continue;
                }
                if (access.backlog() > BACKLOG_GATE) { arrivals.put(position, chunkReference); break; }
                submit(position, chunk, now);
                submittedThisTick++;
                tickSubmissions = submittedThisTick;
                // A rejected submission is requeued so it is tried again after its retry delay.
                if (!accepted.containsKey(position)) arrivals.put(position, chunkReference);
            }

            ClientChunkCache source = current.getChunkSource();
            // `tickCandidates` counts every visited position, including skipped interior ones, so
            // each tick visits at most 256 positions and performs at most 128 chunk lookups.
            while (tickCandidates < SUBMISSIONS_PER_SECOND && lookupsThisTick < LOOKUPS_PER_TICK) {
                int candidateX = sweepX, candidateZ = sweepZ;
                // Steps z first, then x, wrapping at the square's edges so every position is
                // eventually visited.
                if (++sweepZ > centerZ + radius) {
                    sweepZ = centerZ - radius;
                    if (++sweepX > centerX + radius) sweepX = centerX - radius;
                }
                if (!atBorder(candidateX, candidateZ, cameraX, cameraZ, allowed)) {
                    tickCandidates++;
                    continue;
                }
                long position = ChunkPos.pack(candidateX, candidateZ);
                lookupsThisTick++;
                tickLookups = lookupsThisTick;
                // With create false, this only returns chunks that are already loaded at FULL
                // status.
                LevelChunk chunk = source.getChunk(candidateX, candidateZ, ChunkStatus.FULL, false);
                // Unloaded positions are forgotten so a later load is treated as new.
                if (chunk == null) {
                    accepted.remove(position);
                    retries.remove(position);
                    arrivals.remove(position);
                } else if (ready(position, chunk, now)) {
                    // Out of budget: queue it as an arrival so it is picked up later.
                    if (credit < 1.0 || submittedThisTick >= SUBMISSIONS_PER_TICK
                            || access.backlog() > BACKLOG_GATE) {
                        arrivals.put(position, new WeakReference<>(chunk));
                        trim(arrivals);
                        tickCandidates++;
                        continue;
                    }
                    submit(position, chunk, now);
                    submittedThisTick++;
                    tickSubmissions = submittedThisTick;
                }
                tickCandidates++;
            }
        } catch (Throwable t) {
            // Other Errors propagate. A LinkageError disables this object for good, and any other
            // failure only clears state.
            if (t instanceof Error error && !(error instanceof LinkageError)
                    && !(error instanceof AssertionError)) throw error;
            clear();
            disabled = t instanceof LinkageError;
            LSSLogger.warn("Voxy vanilla border retry deferred; ordinary LOD ingestion remains active", t);
        }
    }

    /**
     * Returns false if this exact chunk object was already accepted or its light is incomplete. A
     * pending retry blocks only the same object, and only until its deadline.
     */
    private boolean ready(long position, LevelChunk chunk, long now) {
        WeakReference<LevelChunk> accepted = this.accepted.get(position);
        if (accepted != null && accepted.get() == chunk) return false;
        if (!lightReady(level, chunk)) return false;
        Retry retry = retries.get(position);
        return retry == null || retry.chunk.get() != chunk || now >= retry.due;
    }

    /**
     * Every non-air section needs light enabled in its column and full block-light data, plus
     * sky-light data when the dimension has a sky.
     */
    static boolean lightReady(ClientLevel level, LevelChunk chunk) {
        LevelLightEngine lighting = level.getLightEngine();
        for (int i = 0; i < chunk.getSections().length; i++) {
            LevelChunkSection section = chunk.getSections()[i];
            if (section == null || section.hasOnlyAir()) continue;
            SectionPos position = SectionPos.of(chunk.getPos(), chunk.getSectionYFromSectionIndex(i));
            if (!lighting.lightOnInColumn(SectionPos.getZeroNode(position.asLong()))
                    || lighting.getDebugSectionType(LightLayer.BLOCK, position)
                            != LayerLightSectionStorage.SectionType.LIGHT_AND_DATA) return false;
            if (level.dimensionType().hasSkyLight()
                    && lighting.getDebugSectionType(LightLayer.SKY, position)
                            != LayerLightSectionStorage.SectionType.LIGHT_AND_DATA) return false;
        }
        return true;
    }

    /**
     * Consumes one credit whatever the outcome. An all-air chunk counts as accepted even if ingest
     * refuses it, so it is not retried.
     */
    private void submit(long position, LevelChunk chunk, long now) throws Throwable {
        credit -= 1.0;
        if (access.ingest(chunk) || entirelyEmpty(chunk)) {
            retries.remove(position);
            accepted.put(position, new WeakReference<>(chunk));
            trim(accepted);
        } else {
            // A rejected non-empty chunk is retried after RETRY_INTERVAL.
            retries.put(position, new Retry(new WeakReference<>(chunk), now + RETRY_INTERVAL));
            trim(retries);
        }
    }

    /**
     * Measures the horizontal distance from the camera to the chunk's bounds widened by one block
     * on each side. With allowed 12, the inner limit is 176 blocks. From camera x 0, chunk 12
     * gives 191 and counts as border, while chunk 11 gives 175 and does not.
     */
    static boolean atBorder(int chunkX, int chunkZ, double cameraX, double cameraZ, int allowed) {
        double dx = Math.max(0.0, Math.max(chunkX * 16.0 - 1.0 - cameraX, cameraX - (chunkX * 16.0 + 17.0)));
        double dz = Math.max(0.0, Math.max(chunkZ * 16.0 - 1.0 - cameraZ, cameraZ - (chunkZ * 16.0 + 17.0)));
        double inner = Math.max(0, allowed - 1) * 16.0;
        return dx * dx + dz * dz >= inner * inner;
    }

    /**
     * Chebyshev distance from the center. The long casts keep the subtraction from overflowing.
     */
    private boolean inSquare(long position) {
        return Math.abs((long) (int) position - centerX) <= radius
                && Math.abs((long) (int) (position >> 32) - centerZ) <= radius;
    }

    /**
     * Removes only one entry per call, the oldest inserted.
     */
    private static void trim(Map<Long, ?> values) {
        if (values.size() > MAX_TRACKED) values.remove(values.keySet().iterator().next());
    }

    private static boolean entirelyEmpty(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        // A missing section array counts as not empty.
        if (sections == null) return false;
        for (LevelChunkSection section : sections) if (section != null && !section.hasOnlyAir()) return false;
        return true;
    }

    /**
     * Neither `disabled` nor the per-tick counters are reset here.
     */
    void clear() {
        level = null; arrivalLevel = null; destination = null; radius = -1; sweepX = 0;
        sweepZ = 0; creditAt = 0; credit = SUBMISSIONS_PER_TICK;
        accepted.clear(); retries.clear(); arrivals.clear();
    }

    int tracked() { return accepted.size() + retries.size() + arrivals.size(); }

    /**
     * Returns null when a class or method is missing or a signature does not fit. The
     * non-primitive check lets the `asType` call to Object succeed.
     */
    static VoxyVanillaCoverage resolve(VoxyCompat.ClassResolver classes) {
        try {
            Class<?> id = classes.resolve("me.cortex.voxy.commonImpl.WorldIdentifier");
            Method nullable = id.getMethod("getNullable");
            if (nullable.getReturnType().isPrimitive()) return null;
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle identify = lookup.unreflect(id.getMethod("of", Level.class))
                    .asType(MethodType.methodType(Object.class, Level.class));
            MethodHandle engine = lookup.unreflect(nullable).asType(MethodType.methodType(Object.class, Object.class));
            Class<?> instance = classes.resolve("me.cortex.voxy.commonImpl.VoxyInstance");
            MethodHandle current = lookup.unreflect(classes.resolve("me.cortex.voxy.commonImpl.VoxyCommon")
                    .getMethod("getInstance")).asType(MethodType.methodType(Object.class));
            MethodHandle enabled = lookup.unreflect(instance.getMethod("isIngestEnabled", id))
                    .asType(MethodType.methodType(boolean.class, Object.class, Object.class));
            MethodHandle ingest = lookup.unreflect(classes.resolve(
                    "me.cortex.voxy.common.world.service.VoxelIngestService")
                    .getMethod("tryAutoIngestChunk", LevelChunk.class));
            // Requires a static method taking a `LevelChunk` and returning boolean, which is the
            // exact type `invokeExact` below relies on.
            if (!ingest.type().equals(MethodType.methodType(boolean.class, LevelChunk.class))) return null;
            return new VoxyVanillaCoverage(new Access() {
                // Returns the engine only when the world has an identifier, an instance exists and
                // ingest is enabled for that world.
                @Override public Object destination(ClientLevel world) throws Throwable {
                    Object resolved = (Object) identify.invokeExact((Level) world);
                    Object instance = (Object) current.invokeExact();
                    return resolved != null && instance != null && (boolean) enabled.invokeExact(instance, resolved)
                            ? (Object) engine.invokeExact(resolved) : null;
                }

                @Override public boolean ingest(LevelChunk chunk) throws Throwable {
                    return (boolean) ingest.invokeExact(chunk);
                }

                // This count is what `pump` compares against `BACKLOG_GATE`.
                @Override public int backlog() { return VoxyCompat.dhIngestBacklog(); }
            });
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Voxy is missing or incompatible; ordinary LOD behaviour remains available.
            return null;
        }
    }
}
