/*
 * Looks up, once per JourneyMap install, the JourneyMap classes, methods, fields and constructor
 * the session calls, and keeps them as method handles so later calls need no further reflection.
 * Classes come by name through the supplied resolver, and members come through a lookup made in
 * this class. The snapshot classes are tried first, so their absence surfaces as Unsupported
 * rather than as a bare ClassNotFoundException. Every handle except isMappingSuspended is
 * required, so a built instance holds all of the others non-null, and resolve is the only way to
 * build one.
 */
package dev.vox.lss.compat;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Reflection resolution for one JourneyMap install — the classes, methods, and fields the
 * session uses. A missing symbol refuses the instance: {@link #resolve} throws
 * {@link Unsupported} when the chunk-snapshot layer is absent, or the reflective exception for
 * any other missing symbol.
 */
final class JourneyMapBindings {
    /** This JourneyMap lacks the chunk-snapshot layer and cannot be bridged. */
    static final class Unsupported extends Exception {
        /**
         * Passes no cause and turns off suppression and stack-trace capture, so the exception
         * carries only its message.
         */
        Unsupported(String message) {
            super(message, null, false, false);
        }
    }

    /**
     * Static handle that takes no arguments and returns the JourneymapClient instance; the virtual
     * client handles below take that instance as their first argument.
     */
    final MethodHandle getInstance;
    /**
     * Typed to return boxed Boolean, not boolean like enabled, so exact invocations must use the
     * boxed type.
     */
    final MethodHandle isMapping;
    // Optional: null when this JourneyMap has no such method.
    final MethodHandle isMappingSuspended;
    final MethodHandle queueOneOff;
    final MethodHandle getChunkRenderController;
    final MethodHandle getMultithreadTaskController;
    final MethodHandle getCurrentWorldId;
    final MethodHandle enabled;
    final MethodHandle getCoreProperties;
    final MethodHandle getGameRenderDistance;
    /**
     * Field getters on CoreProperties: each takes the properties object and returns the
     * BooleanField or IntegerField object itself, whose value is then read through booleanFieldGet
     * or integerFieldGet.
     */
    final MethodHandle mapTopography;
    final MethodHandle mapBiome;
    final MethodHandle renderDelay;
    final MethodHandle mappingEnabled;
    final MethodHandle renderDistanceSurfaceMax;
    /**
     * Both getters return boxed values (Boolean, Integer), matching the types they were looked up
     * with.
     */
    final MethodHandle booleanFieldGet;
    final MethodHandle integerFieldGet;
    /**
     * Takes a render controller, a RegionCoord, a MapType and a ChunkMD, and returns a boolean.
     */
    final MethodHandle renderChunk;
    /**
     * Static: builds a RegionCoord from a world directory File, a MapType and two int coordinates;
     * the directory can come from getJMWorldDir.
     */
    final MethodHandle fromChunkPos;
    /**
     * Static MapType factories, each keyed by a dimension ResourceKey such as the one getDimension
     * returns.
     */
    final MethodHandle mapTypeDay;
    final MethodHandle mapTypeTopo;
    final MethodHandle mapTypeBiome;
    final MethodHandle isAllowed;
    /**
     * Static: takes the Minecraft instance and returns the JourneyMap world directory as a File.
     */
    final MethodHandle getJMWorldDir;
    /**
     * Static field getter with no arguments that yields the DataCache singleton, the receiver for
     * addChunkMD, removeChunkMD and both getChunkMD handles.
     */
    final MethodHandle dataCache;
    final MethodHandle addChunkMD;
    final MethodHandle removeChunkMD;
    final MethodHandle getChunkMD;
    /**
     * Takes the cache, a long key and a ChunkQueryIntent; allowCached supplies the ALLOW_CACHED
     * intent value for it.
     */
    final MethodHandle getChunkMDWithIntent;
    final MethodHandle allowCached;
    /**
     * Constructs a SnapshotChunkMD from a ClientLevel, a JMChunkSnapshot and a boolean; decode
     * produces that snapshot from a FriendlyByteBuf and a Level.
     */
    final MethodHandle newSnapshotChunkMD;
    final MethodHandle decode;
    final MethodHandle hasLevelChunk;
    final MethodHandle getBlockData;
    final MethodHandle getDimension;
    final MethodHandle stopChunkRetention;
    final MethodHandle clearAll;
    /**
     * Static getter for the RegionImageCache singleton, the receiver updateTextures needs along
     * with its two boolean arguments.
     */
    final MethodHandle regionImageCache;
    final MethodHandle updateTextures;
    /**
     * Implementation version from the client class's package, or null when there is no package or
     * none is declared.
     */
    final String version;

    private JourneyMapBindings(XaeroSession.ClassResolver resolver, MethodHandles.Lookup lookup)
            throws Unsupported, ClassNotFoundException, NoSuchMethodException, NoSuchFieldException, IllegalAccessException {
        // Resolve the snapshot layer first: without it this JourneyMap is reported as unsupported.
        Class<?> snapshotChunkMd;
        // Only these two lookups are turned into Unsupported; a missing class further down escapes
        // as ClassNotFoundException.
        Class<?> snapshot;
        try {
            snapshotChunkMd = resolver.resolve("journeymap.client.model.chunk.SnapshotChunkMD");
            snapshot = resolver.resolve("journeymap.common.chunk.JMChunkSnapshot");
        } catch (ClassNotFoundException e) {
            // Catching and rethrowing here keeps an older install's expected failure distinct from
            // an unexpected missing symbol.
            throw new Unsupported("this JourneyMap has no chunk-snapshot layer ("
                    + JourneyMapLineSurface.UNSUPPORTED_HINT + ")");
        }
        Class<?> client = resolver.resolve("journeymap.client.JourneymapClient");
        Class<?> renderController = resolver.resolve("journeymap.client.cartography.ChunkRenderController");
        Class<?> taskController = resolver.resolve("journeymap.client.task.multi.TaskController");
        Class<?> coreProperties = resolver.resolve("journeymap.client.properties.CoreProperties");
        Class<?> booleanField = resolver.resolve("journeymap.common.properties.config.BooleanField");
        Class<?> integerField = resolver.resolve("journeymap.common.properties.config.IntegerField");
        Class<?> regionCoord = resolver.resolve("journeymap.client.model.region.RegionCoord");
        Class<?> mapType = resolver.resolve("journeymap.client.model.map.MapType");
        Class<?> fileHandler = resolver.resolve("journeymap.client.io.FileHandler");
        Class<?> dataCacheClass = resolver.resolve("journeymap.client.data.DataCache");
        Class<?> queryIntent = resolver.resolve("journeymap.client.data.DataCache$ChunkQueryIntent");
        Class<?> chunkMd = resolver.resolve("journeymap.client.model.chunk.ChunkMD");
        Class<?> blockDataArrays = resolver.resolve("journeymap.client.model.block.BlockDataArrays");
        Class<?> regionImageCacheClass = resolver.resolve("journeymap.client.model.region.RegionImageCache");

        // Each find call throws NoSuchMethodException unless the name and the full MethodType
        // match exactly, boxed or primitive return included.
        getInstance = lookup.findStatic(client, "getInstance", MethodType.methodType(client));
        isMapping = lookup.findVirtual(client, "isMapping", MethodType.methodType(Boolean.class));
        // Optional (nullable): absence does not fail the resolution.
        MethodHandle suspended;
        // Only a missing method is tolerated; an inaccessible one still throws
        // IllegalAccessException out of the constructor.
        try {
            suspended = lookup.findVirtual(client, "isMappingSuspended",
                    MethodType.methodType(boolean.class));
        } catch (NoSuchMethodException absent) {
            suspended = null;
        }
        // Assigned once after the try so the final field is definitely set on both paths.
        isMappingSuspended = suspended;
        queueOneOff = lookup.findVirtual(client, "queueOneOff", MethodType.methodType(void.class, Runnable.class));
        getChunkRenderController = lookup.findVirtual(client, "getChunkRenderController", MethodType.methodType(renderController));
        getMultithreadTaskController = lookup.findVirtual(client, "getMultithreadTaskController", MethodType.methodType(taskController));
        getCurrentWorldId = lookup.findVirtual(client, "getCurrentWorldId", MethodType.methodType(String.class));
        enabled = lookup.findVirtual(client, "enabled", MethodType.methodType(boolean.class));
        getCoreProperties = lookup.findVirtual(client, "getCoreProperties", MethodType.methodType(coreProperties));
        getGameRenderDistance = lookup.findVirtual(client, "getGameRenderDistance", MethodType.methodType(int.class));
        // findGetter throws NoSuchFieldException when the field is absent or has a different type.
        mapTopography = lookup.findGetter(coreProperties, "mapTopography", booleanField);
        mapBiome = lookup.findGetter(coreProperties, "mapBiome", booleanField);
        renderDelay = lookup.findGetter(coreProperties, "renderDelay", integerField);
        mappingEnabled = lookup.findGetter(coreProperties, "mappingEnabled", booleanField);
        renderDistanceSurfaceMax = lookup.findGetter(coreProperties, "renderDistanceSurfaceMax", integerField);
        booleanFieldGet = lookup.findVirtual(booleanField, "get", MethodType.methodType(Boolean.class));
        integerFieldGet = lookup.findVirtual(integerField, "get", MethodType.methodType(Integer.class));
        renderChunk = lookup.findVirtual(renderController, "renderChunk",
                MethodType.methodType(boolean.class, regionCoord, mapType, chunkMd));
        fromChunkPos = lookup.findStatic(regionCoord, "fromChunkPos",
                MethodType.methodType(regionCoord, File.class, mapType, int.class, int.class));
        mapTypeDay = lookup.findStatic(mapType, "day", MethodType.methodType(mapType, ResourceKey.class));
        mapTypeTopo = lookup.findStatic(mapType, "topo", MethodType.methodType(mapType, ResourceKey.class));
        mapTypeBiome = lookup.findStatic(mapType, "biome", MethodType.methodType(mapType, ResourceKey.class));
        isAllowed = lookup.findVirtual(mapType, "isAllowed", MethodType.methodType(boolean.class));
        getJMWorldDir = lookup.findStatic(fileHandler, "getJMWorldDir", MethodType.methodType(File.class, Minecraft.class));
        dataCache = lookup.findStaticGetter(dataCacheClass, "INSTANCE", dataCacheClass);
        addChunkMD = lookup.findVirtual(dataCacheClass, "addChunkMD", MethodType.methodType(void.class, chunkMd));
        removeChunkMD = lookup.findVirtual(dataCacheClass, "removeChunkMD", MethodType.methodType(void.class, chunkMd));
        getChunkMD = lookup.findVirtual(dataCacheClass, "getChunkMD", MethodType.methodType(chunkMd, long.class));
        // Overload taking a query intent.
        getChunkMDWithIntent = lookup.findVirtual(dataCacheClass, "getChunkMD",
                MethodType.methodType(chunkMd, long.class, queryIntent));
        allowCached = lookup.findStaticGetter(queryIntent, "ALLOW_CACHED", queryIntent);
        // findConstructor takes a void return type, and the resulting handle returns the new
        // SnapshotChunkMD.
        newSnapshotChunkMD = lookup.findConstructor(snapshotChunkMd,
                MethodType.methodType(void.class, ClientLevel.class, snapshot, boolean.class));
        decode = lookup.findStatic(snapshot, "decode", MethodType.methodType(snapshot, FriendlyByteBuf.class, Level.class));
        hasLevelChunk = lookup.findVirtual(chunkMd, "hasLevelChunk", MethodType.methodType(boolean.class));
        getBlockData = lookup.findVirtual(chunkMd, "getBlockData", MethodType.methodType(blockDataArrays));
        getDimension = lookup.findVirtual(chunkMd, "getDimension", MethodType.methodType(ResourceKey.class));
        stopChunkRetention = lookup.findVirtual(chunkMd, "stopChunkRetention", MethodType.methodType(void.class));
        clearAll = lookup.findVirtual(blockDataArrays, "clearAll", MethodType.methodType(void.class));
        regionImageCache = lookup.findStaticGetter(regionImageCacheClass, "INSTANCE", regionImageCacheClass);
        updateTextures = lookup.findVirtual(regionImageCacheClass, "updateTextures",
                MethodType.methodType(void.class, boolean.class, boolean.class));
        // Read last, after every required symbol has resolved.
        Package p = client.getPackage();
        version = p == null ? null : p.getImplementationVersion();
    }

    /** Resolves every binding in one step. */
    static JourneyMapBindings resolve(XaeroSession.ClassResolver resolver)
            throws Unsupported, ClassNotFoundException, NoSuchMethodException, NoSuchFieldException, IllegalAccessException {
        // The lookup carries this class's access rights, so JourneyMap members that this class
        // cannot access fail with IllegalAccessException.
        return new JourneyMapBindings(resolver, MethodHandles.lookup());
    }
}
