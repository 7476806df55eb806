package dev.vox.lss.compat;

import dev.vox.lss.api.LSSApi;
import dev.vox.lss.api.VoxelColumnConsumer;
import dev.vox.lss.api.VoxelColumnData;
import dev.vox.lss.common.LSSLogger;
import dev.vox.lss.common.LogThrottle;
import dev.vox.lss.common.store.StoreCodec;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.client.ClientNetGlue;
import dev.vox.lss.networking.client.ColumnCacheStore;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

/**
 * Xaero's World Map session: live columns become tiles committed into Xaero's regions, and are captured
 * to the column store that the band fill replays for the cave layer. Its static helpers are shared with
 * the other map-mod sessions.
 */
final class XaeroSession {
    /** Looks a map mod's class up by binary name; tests hide classes through it. */
    @FunctionalInterface
    interface ClassResolver {
        Class<?> resolve(String name) throws ClassNotFoundException;
    }

    /** Reports a column a map sink did not store when no ingest failure handle was captured. */
    @FunctionalInterface
    interface DropReporter {
        void report(Object dimension, int chunkX, int chunkZ);
    }

    /**
     * What Xaero shows: its dimension, the cave layer (Integer.MIN_VALUE for the surface) and how deep it
     * reaches. worldSave: a singleplayer world, which Xaero maps from the world itself, so nothing is replayed.
     */
    record LayerPlan(Object dimension, boolean worldSave, int currentLayer, int depth, boolean ignoreHeightmaps) {}

    record PlayerPos(Object dimension, double x, double z) {}

    @FunctionalInterface
    interface PlayerProbe { PlayerPos position(); }

    /** One of Xaero's region cells (see {@link #regionKeyOf}). */
    record RegionKey(Object dimension, long region) {}

    /** Tiles offered under a revoked receipt are dropped at commit. */
    final class Receipt { volatile boolean revoked; }

    private record Queued(Object dimension, XaeroTileExtractor.PreparedTile tile, Receipt receipt) {}

    /** Xaero's members, reached by name since the mod is optional. */
    private record Xaero(MethodHandle current, MethodHandle world, MethodHandle dimension, MethodHandle caveStart,
                         MethodHandle caveDepth, MethodHandle ignoreHeightmaps, MethodHandle region,
                         MethodHandle request, MethodHandle loadState, MethodHandle putChunk) {
        static Xaero resolve(ClassResolver classes) throws ReflectiveOperationException {
            Class<?> session = classes.resolve("xaero.map.WorldMapSession");
            Class<?> region = classes.resolve("xaero.map.region.MapRegion");
            var l = MethodHandles.publicLookup();
            MethodType cell = MethodType.methodType(region, int.class, int.class);
            return new Xaero(l.findStatic(session, "getCurrentSession", MethodType.methodType(session)),
                    l.findVirtual(session, "getWorldId", MethodType.methodType(String.class)),
                    l.findVirtual(session, "getMapDimension", MethodType.methodType(ResourceKey.class)),
                    l.findVirtual(session, "getCaveStart", MethodType.methodType(int.class)),
                    l.findVirtual(session, "getCaveDepth", MethodType.methodType(int.class)),
                    l.findVirtual(session, "getIgnoreHeightmaps", MethodType.methodType(boolean.class)),
                    l.findVirtual(session, "getRegion", cell), l.findVirtual(session, "requestRegion", cell),
                    l.findVirtual(region, "getLoadState", MethodType.methodType(byte.class)),
                    l.findVirtual(region, "putChunk", MethodType.methodType(void.class, int.class, int.class,
                            int.class, BlockState[].class, int[].class)));
        }
    }

    /** Shared by the fill's and the session's failures. */
    static final LogThrottle EXTRACT_FAIL_WARN = new LogThrottle(60_000L);
    /** Tiles waiting for commit beyond which live columns are refused. */
    static final int MAX_QUEUED = 4096;
    static volatile XaeroSession instance;

    private final Xaero xaero;
    final XaeroBandFill bandFill = new XaeroBandFill(this);
    final XaeroLoadStats loadStats = new XaeroLoadStats();
    final IntSupplier serverLodDistance = ClientNetGlue::lodDistanceChunks;
    final PlayerProbe playerProbe = () -> {
        var player = Minecraft.getInstance().player;
        Level level = player == null ? null : player.level();
        return level == null ? null : new PlayerPos(level.dimension(), player.position().x, player.position().z);
    };
    private final Queue<Queued> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger queued = new AtomicInteger();
    /** Live and fill tiles written into Xaero's regions. */
    private final AtomicLong committed = new AtomicLong();
    /** Xaero had a map session at the last client tick. */
    private volatile boolean mapping;
    /** Live tiles' receipt, revoked on disconnect. */
    private volatile Receipt live = new Receipt();
    /** The current level's storage identity; dimension instances are compared with ==, so it is kept. */
    private volatile XaeroBandFill.FillLevel fill;

    private final VoxelColumnConsumer consumer = new VoxelColumnConsumer() {
        @Override
        public void onVoxelColumnReceived(ClientLevel level, ResourceKey<Level> dimension, int chunkX, int chunkZ,
                                          VoxelColumnData column) {
            receive(level, dimension, chunkX, chunkZ, column);
        }

        @Override
        public int pendingIngestBacklog() { return (int) Math.min(6144, queued.get() * 6144L / MAX_QUEUED); }
    };

    private XaeroSession(Xaero xaero) { this.xaero = xaero; }

    /** ModCompat calls it once at start when Xaero's World Map is loaded. */
    static void init() {
        try {
            XaeroSession s = new XaeroSession(Xaero.resolve(name -> Class.forName(name, false,
                    XaeroSession.class.getClassLoader())));
            s.bandFill.store = new XaeroColumnStore(bucket -> storeRoot().resolve(bucket), XaeroSession::storeRoot,
                    new StoreCodec(3), XaeroColumnStore.DEFAULT_CAP_BYTES);
            s.bandFill.configureFromSystemProperties();
            LSSApi.registerColumnConsumer(s.consumer);
            instance = s;
            LSSLogger.info("Xaero's World Map detected — LOD map ingestion active");
        } catch (ReflectiveOperationException e) {
            LSSLogger.warn("Xaero's World Map: this version has a different internal surface — map ingestion is off for it:", e);
        }
    }

    /** Each server's columns live in their own bucket directly under this root. */
    private static Path storeRoot() { return ColumnCacheStore.cacheRoot().resolve("xaero"); }

    static void clientTick() {
        XaeroSession s = instance;
        if (s != null) s.commit();
    }

    static void renderPass() {
        XaeroSession s = instance;
        if (s != null) s.tickFill();
    }

    static void onDisconnect() {
        XaeroSession s = instance;
        if (s != null) s.reset();
    }

    /** Runs a reset with the column store suspended, then purges the store. */
    static void clearStore(Runnable reset) {
        XaeroSession s = instance;
        XaeroColumnStore store = s == null ? null : s.bandFill.store;
        if (store == null) { reset.run(); return; }
        store.suspendForClear();
        try {
            reset.run();
            store.purgeAll();
        } finally {
            store.resumeAfterClear();
        }
    }

    /** The status line and the metrics; nothing when Xaero's World Map was never detected. */
    static List<String> statusLines() {
        XaeroSession s = instance;
        if (s == null) return List.of();
        Map<String, Object> metrics = new LinkedHashMap<>();
        s.putMetrics(metrics);
        return List.of(s.describe(), "Xaero metrics: " + metrics);
    }

    /** Only the native session delivers columns to map sinks, so the drop goes back to it to be sent again. */
    static void reportDroppedProduction(Object dimension, int chunkX, int chunkZ) {
        ClientNetGlue.reportDropped(chunkX, chunkZ);
    }

    static boolean productionConnected() {
        var mc = Minecraft.getInstance();
        return mc != null && mc.getConnection() != null;
    }

    /** One key per 32x32-chunk region, the map mods' region size. */
    static long regionKeyOf(int chunkX, int chunkZ) {
        return (long) (chunkX >> 5) << 32 | (chunkZ >> 5) & 0xffffffffL;
    }

    long nowMillis() { return System.nanoTime() / 1_000_000L; }

    boolean fillRoom() { return queued.get() < bandFill.queueHigh; }

    boolean offerFill(Object dimension, XaeroTileExtractor.PreparedTile tile, Receipt receipt) {
        return !receipt.revoked && enqueue(dimension, tile, receipt);
    }

    private boolean enqueue(Object dimension, XaeroTileExtractor.PreparedTile tile, Receipt receipt) {
        if (queued.incrementAndGet() > MAX_QUEUED) {
            queued.decrementAndGet();
            return false;
        }
        queue.add(new Queued(dimension, tile, receipt));
        return true;
    }

    private static boolean ingestionAllowed() {
        return LSSClientConfig.CONFIG.mapIngestionEnabled() && ClientNetGlue.serverAllowsMapIngestion();
    }

    /** A live column: a tile for the layer Xaero shows, and a capture for later fills. */
    private void receive(ClientLevel level, Object dimension, int chunkX, int chunkZ, VoxelColumnData column) {
        try {
            Object map = xaero.current.invoke();
            if (map == null || !ingestionAllowed()) return;
            XaeroBandFill.FillLevel where = fillLevel(level);
            LayerPlan plan = plan(map);
            // Xaero draws only the dimension it shows; the capture still serves a later fill.
            if (plan != null && plan.dimension() == dimension) {
                int layer = plan.currentLayer();
                var target = layer == Integer.MIN_VALUE ? XaeroTileExtractor.LayerTarget.full(plan.depth())
                        : XaeroTileExtractor.LayerTarget.band(layer, where.facts().topY() - 1, plan.depth());
                var tile = XaeroTileExtractor.extract(chunkX, chunkZ, where.facts(), column, List.of(target),
                        plan.ignoreHeightmaps()).get(0);
                if (!enqueue(dimension, tile, live)) {
                    var handle = LSSApi.captureIngestFailureHandle();
                    if (handle != null) handle.report(); else reportDroppedProduction(dimension, chunkX, chunkZ);
                }
            }
            bandFill.capture(where, bucket(), (String) xaero.world.invoke(map), dimension, chunkX, chunkZ, column);
        } catch (Throwable t) {
            fault(t);
        }
    }

    /**
     * Client tick: queued tiles go into their regions. A missing region is requested from Xaero, and its
     * tiles wait until Xaero has loaded it, since that load would overwrite them.
     */
    private void commit() {
        try {
            Object map = xaero.current.invoke();
            mapping = map != null;
            LayerPlan plan = map == null ? null : plan(map);
            long now = nowMillis();
            for (int n = queued.get(); n > 0; n--) {
                Queued q = queue.poll();
                if (q == null) break;
                queued.decrementAndGet();
                var t = q.tile();
                if (q.receipt().revoked || plan == null || q.dimension() != plan.dimension()) continue;
                RegionKey key = new RegionKey(q.dimension(), regionKeyOf(t.chunkX(), t.chunkZ()));
                Object region = xaero.region.invoke(map, t.chunkX() >> 5, t.chunkZ() >> 5);
                if (region == null) {
                    loadStats.onMissing(key);
                    region = xaero.request.invoke(map, t.chunkX() >> 5, t.chunkZ() >> 5);
                    loadStats.onGrant(key, region, now);
                }
                byte state = (byte) xaero.loadState.invoke(region);
                loadStats.onObserve(key, region, state, now);
                if (state != 2) {
                    queued.incrementAndGet();
                    queue.add(q);
                    continue;
                }
                xaero.putChunk.invoke(region, t.chunkX(), t.chunkZ(), t.layer(), t.blocks(), t.heights());
                loadStats.onCommit(key, region);
                bandFill.markCovered(q.dimension(), t.layer(), (long) t.chunkX() << 32 | t.chunkZ() & 0xFFFFFFFFL);
                committed.incrementAndGet();
                if (q.receipt() != live) bandFill.tilesCommitted.incrementAndGet();
            }
        } catch (Throwable t) {
            fault(t);
        }
    }

    /** Render pass: the band fill follows what Xaero shows. */
    private void tickFill() {
        try {
            Object map = xaero.current.invoke();
            ClientLevel level = Minecraft.getInstance().level;
            bandFill.tick(map == null ? null : plan(map), level == null ? null : fillLevel(level),
                    map != null && productionConnected() && ingestionAllowed(), bucket(),
                    map == null ? null : (String) xaero.world.invoke(map));
        } catch (Throwable t) {
            fault(t);
        }
    }

    private void reset() {
        live.revoked = true;
        live = new Receipt();
        bandFill.reset();
        while (queue.poll() != null) queued.decrementAndGet();
        loadStats.clearPending();
        fill = null;
    }

    private LayerPlan plan(Object map) throws Throwable {
        Object dimension = xaero.dimension.invoke(map);
        return dimension == null ? null : new LayerPlan(dimension,
                Minecraft.getInstance().getSingleplayerServer() != null, (int) xaero.caveStart.invoke(map),
                (int) xaero.caveDepth.invoke(map), (boolean) xaero.ignoreHeightmaps.invoke(map));
    }

    private XaeroBandFill.FillLevel fillLevel(ClientLevel level) {
        XaeroBandFill.FillLevel f = fill;
        if (f == null || f.dimension() != level.dimension()) {
            var id = level.dimension().identifier();
            fill = f = new XaeroBandFill.FillLevel(level.dimension(),
                    (id.namespace() + "_" + id.path()).replaceAll("[^a-z0-9._-]", "_"),
                    new XaeroTileExtractor.LevelFacts(level.getMinY(), level.getMinY() + level.getHeight(),
                            level.dimensionType().hasCeiling()),
                    PalettedContainerFactory.create(level.registryAccess()), fingerprint(level.registryAccess()));
        }
        return f;
    }

    /** The block-state, block and biome numbering the stored sections use, and the payload format. */
    static long fingerprint(RegistryAccess registries) {
        Blocks.AIR.defaultBlockState(); // blocks are numbered as Blocks loads
        long h = XaeroColumnCodec.FORMAT;
        int states = 0;
        while (Block.BLOCK_STATE_REGISTRY.byId(states) != null) states++;
        h = h * 31 + states;
        for (IdMap<? extends Holder<?>> ids : List.of(BuiltInRegistries.BLOCK.asHolderIdMap(),
                registries.lookupOrThrow(Registries.BIOME).asHolderIdMap())) {
            for (int i = 0; ids.byId(i) != null; i++) {
                h = h * 31 + ids.byId(i).unwrapKey().map(k -> k.identifier().hashCode()).orElse(0);
            }
        }
        return h;
    }

    /** The current server's bucket. */
    private static String bucket() {
        var server = Minecraft.getInstance().getCurrentServer();
        return server == null ? null : ClientNetGlue.serverKey(server.ip);
    }

    private void fault(Throwable t) {
        if (t instanceof VirtualMachineError vme) throw vme;
        long n = EXTRACT_FAIL_WARN.recordAndTryAcquire(nowMillis());
        if (n > 0) LSSLogger.warn("Xaero map bridge: a map update failed (" + n + " since the last report)", t);
    }

    String describe() {
        return "Xaero's World Map: state=" + (!ingestionAllowed() ? "off" : mapping ? "active" : "idle")
                + ", queued=" + queued + ", committed=" + committed + ", " + bandFill.describe()
                + ", region loads=" + loadStats.loads.total + ", vanished=" + loadStats.vanished;
    }

    /** The fill's and the store's figures, with the queue and Xaero's region loads (p50/p90: -1 none, -2 over 25.6 s). */
    void putMetrics(Map<String, Object> out) {
        bandFill.putMetrics(out);
        out.put("queued", queued.get());
        out.put("region_loads", loadStats.loads.total);
        out.put("region_load_p50_ms", loadStats.loads.quantileMillis(0.5));
        out.put("region_load_p90_ms", loadStats.loads.quantileMillis(0.9));
        out.put("regions_vanished", loadStats.vanished.get());
        out.put("regions_followed", loadStats.followed());
    }
}
