package dev.vox.lss.compat;

import dev.vox.lss.api.LSSApi;
import dev.vox.lss.api.VoxelColumnData;
import dev.vox.lss.common.LSSLogger;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * The DH side of the Voxy bridge. Voxy is optional, so it is reached only by name, resolved once on
 * first use; a Voxy whose names or signatures do not match stays off for good.
 */
public final class VoxyCompat {
    @FunctionalInterface
    public interface ClassResolver {
        Class<?> resolve(String name) throws ClassNotFoundException;
    }

    /**
     * Voxy's members with its types erased to Object, so invokeExact works without Voxy on the
     * compile path. terrain is null when this Voxy cannot read its store back.
     */
    record Handles(MethodHandle world, MethodHandle instance, MethodHandle enabled, MethodHandle engine,
                   MethodHandle service, MethodHandle ingest, MethodHandle backlog, MethodHandle terrain) {}

    private static final ClassResolver classes = name -> Class.forName(name, false, VoxyCompat.class.getClassLoader());
    private static volatile Handles handles;
    /** The border fill; null while Voxy is absent or lacks what it needs. */
    private static volatile VoxyVanillaCoverage coverage;
    private static volatile boolean resolved, failed;

    private VoxyCompat() {}

    /** Sets up the border fill when Voxy is loaded; ModCompat calls it once at start. */
    static void init() { coverage = VoxyVanillaCoverage.resolve(classes); }

    static VoxyVanillaCoverage coverage() { return coverage; }

    /** Voxy is present and compatible. */
    public static boolean active() { return handles() != null; }

    public static boolean dhFailed() { handles(); return failed; }

    /** Voxy runs, ingests this level's world and has its store. */
    public static boolean dhReady(ClientLevel level) {
        Handles h = handles();
        try {
            Object voxy = h == null ? null : (Object) h.instance.invokeExact();
            return voxy != null && readyWorld(h, voxy, level) != null;
        } catch (Throwable t) { fault(t); return false; }
    }

    /** Sections Voxy has queued and not yet stored; -1 when there is no Voxy to ask. */
    public static int dhIngestBacklog() {
        Handles h = handles();
        try {
            Object voxy = h == null ? null : (Object) h.instance.invokeExact();
            return voxy == null ? -1 : (int) h.backlog.invokeExact((Object) h.service.invokeExact(voxy));
        } catch (Throwable t) { fault(t); return -1; }
    }

    /** A column Voxy is not ready for, or refuses in part, is reported to the source as rejected. */
    public static void ingestDistantColumn(ClientLevel level, int chunkX, int chunkZ, VoxelColumnData column) {
        Handles h = handles();
        try {
            Object voxy = h == null ? null : (Object) h.instance.invokeExact();
            Object world = voxy == null ? null : readyWorld(h, voxy, level);
            if (world == null) { rejected(); return; }
            Object service = (Object) h.service.invokeExact(voxy);
            for (VoxelColumnData.SectionData s : column.sections()) {
                if (!(boolean) h.ingest.invokeExact(service, world, chunkX, s.sectionY(), chunkZ,
                        s.section(), s.blockLight(), s.skyLight())) { rejected(); return; }
            }
        } catch (Throwable t) {
            fault(t);
            rejected();
        }
    }

    /** The source that handed this column in learns of the rejection through its ingest handle. */
    private static void rejected() {
        var handle = LSSApi.captureIngestFailureHandle();
        if (handle != null) handle.report();
    }

    /** The level's Voxy world when Voxy ingests it and holds its store, else null. */
    static Object readyWorld(Handles h, Object voxy, Level level) throws Throwable {
        Object world = (Object) h.world.invokeExact(level);
        return world != null && (boolean) h.enabled.invokeExact(voxy, world)
                && (Object) h.engine.invokeExact(world) != null ? world : null;
    }

    /** Null while Voxy is absent or after it proved incompatible. */
    static Handles handles() {
        if (!resolved) synchronized (VoxyCompat.class) {
            if (!resolved) {
                try { handles = resolve(classes); }
                catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    failed = true;
                    LSSLogger.warn("Voxy is present but incompatible; DH terrain cannot reach it", e);
                }
                resolved = true;
            }
        }
        return failed ? null : handles;
    }

    /** A LinkageError proves this Voxy incompatible for good; other errors propagate; an exception fails only its call. */
    static void fault(Throwable t) {
        if (t instanceof LinkageError) {
            if (!failed) LSSLogger.warn("Voxy DH bridge disabled: this Voxy build is incompatible", t);
            failed = true;
        } else if (t instanceof Error e) throw e;
    }

    private static Handles resolve(ClassResolver classes) throws ReflectiveOperationException {
        Class<?> common;
        // Only a missing entry class means Voxy is absent; any later gap means an incompatible Voxy.
        try { common = classes.resolve("me.cortex.voxy.commonImpl.VoxyCommon"); }
        catch (ClassNotFoundException absent) { return null; }
        Class<?> id = classes.resolve("me.cortex.voxy.commonImpl.WorldIdentifier");
        Class<?> instance = classes.resolve("me.cortex.voxy.commonImpl.VoxyInstance");
        Class<?> service = classes.resolve("me.cortex.voxy.common.world.service.VoxelIngestService");
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        var nullable = id.getMethod("getNullable");
        MethodHandle terrain;
        try {
            terrain = lookup.unreflect(nullable.getReturnType().getMethod("hasSectionWithin",
                            int.class, int.class, int.class, int.class, int.class, int.class))
                    .asType(MethodType.methodType(boolean.class, Object.class, int.class, int.class, int.class, int.class, int.class, int.class));
        } catch (NoSuchMethodException noReadback) {
            terrain = null;
        }
        return new Handles(
                lookup.unreflect(id.getMethod("of", Level.class)).asType(MethodType.methodType(Object.class, Level.class)),
                lookup.unreflect(common.getMethod("getInstance")).asType(MethodType.methodType(Object.class)),
                lookup.unreflect(instance.getMethod("isIngestEnabled", id)).asType(MethodType.methodType(boolean.class, Object.class, Object.class)),
                lookup.unreflect(nullable).asType(MethodType.methodType(Object.class, Object.class)),
                lookup.unreflect(instance.getMethod("getIngestService")).asType(MethodType.methodType(Object.class, Object.class)),
                lookup.unreflect(service.getMethod("ingestSection", id, int.class, int.class, int.class,
                                LevelChunkSection.class, DataLayer.class, DataLayer.class))
                        .asType(MethodType.methodType(boolean.class, Object.class, Object.class, int.class, int.class, int.class,
                                LevelChunkSection.class, DataLayer.class, DataLayer.class)),
                lookup.unreflect(service.getMethod("backlog")).asType(MethodType.methodType(int.class, Object.class)),
                terrain);
    }
}
