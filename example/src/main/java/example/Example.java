/*
 * Runs the mod in one of three ways, picked by the first argument. "server" starts the server
 * side, saves chunks through two dimensions' chunk maps and prints what the dirty tracker drains
 * after each round. "native" joins a server speaking LSS that also offers the DH channel, then
 * reports what Voxy, JourneyMap and Xaero's World Map received. With no argument, the client joins
 * a DH server twice. Client runs load a 5 by 5 block of vanilla chunks around the origin plus a
 * row at x = 12. They then poll with tickUntil, which ticks, renders and pumps the client until a
 * condition holds.
 */
package example;

import dev.vox.lss.api.LSSApi;
import dev.vox.lss.common.dh.DhProfile;
import dev.vox.lss.compat.ModCompat;
import dev.vox.lss.common.diagnostics.DhStatusSnapshot;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.config.LSSServerConfig;
import dev.vox.lss.networking.client.DhClientSession;
import dev.vox.lss.networking.server.LSSServerNetworking;
import journeymap.client.JourneymapClient;
import journeymap.client.cartography.ChunkRenderController;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1923;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3898;
import net.minecraft.class_5321;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import standin.fabric.FabricClientHost;
import standin.fabric.FabricServerHost;
import standin.host.StandInClient;
import standin.server.DhServerStandIn;
import standin.server.LssServerStandIn;
import xaero.map.WorldMapSession;
import xaero.map.region.MapRegion;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part: the game with Voxy, the mod loader and the servers are stand-ins (see
 * the README); the mod is started and joined to them as the loader and the game would.
 */
public final class Example {
    /**
     * The one channel DhServerStandIn speaks on. It routes incoming messages and is added to the
     * native server's channel set.
     */
    static final Identifier DH = Identifier.parse("distant_horizons:msg");

    public static void main(String[] args) throws Exception {
        // The server path exits here, before any client is built.
        if (args.length > 0 && args[0].equals("server")) { server(); System.exit(0); }
        // A short LOD distance keeps the run short: every tile in range is fetched, then revalidated.
        LSSClientConfig.CONFIG.set("lodDistanceChunks", "8");
        // Each run uses a new temporary directory of its own.
        var client = new StandInClient(Files.createTempDirectory("lss-example"));
        FabricClientHost.start();
        // Replies from DhServerStandIn reach client networking as if they arrived on the DH
        // channel.
        var server = new DhServerStandIn(DhProfile.OFFICIAL_16, bytes -> ClientPlayNetworking.deliver(DH, bytes));
        // Vanilla chunks around the player, and a row at the edge of the 12-chunk render distance.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) FabricClientHost.loadChunk(client.loadVanillaChunk(x, z));
        // report counts sections at x = 12 for these five chunks.
        for (int z = -2; z <= 2; z++) FabricClientHost.loadChunk(client.loadVanillaChunk(12, z));
        // Only "native" takes the native path; any other argument, or none, falls through to the
        // DH server.
        if (args.length > 0 && args[0].equals("native")) nativeServer(client, server);
        else dhServer(client, server);
        // Exits explicitly once the chosen path returns.
        System.exit(0);
    }

    /** The mod's server side as Fabric launches it: chunk saves through the merged ChunkMap mark changed columns dirty. */
    static void server() throws Exception {
        // Before any ChunkMap class loads, as the mixins merge into it.
        FabricServerHost.launch();
        var server = new MinecraftServer();
        FabricServerHost.start(server);
        System.out.println("== Start a server with the mod (config/lss-server.properties: enabled=" + LSSServerConfig.CONFIG.enabled + ")");
        // The overworld and the nether each get their own chunk map, so changes are tracked per
        // dimension.
        class_3898 overworld = chunkMap("overworld"), nether = chunkMap("the_nether");
        var a = new class_2818(new class_1923(0, 0));
        var b = new class_2818(new class_1923(1, 0));
        var c = new class_2818(new class_1923(3, -2));
        System.out.println("== Save chunks with new content: overworld 0,0 and 1,0, nether 3,-2");
        // Each chunk gets content before its first save.
        a.setBlock(0, 1); b.setBlock(0, 1); c.setBlock(0, 1);
        overworld.method_17228(a); overworld.method_17228(b); nether.method_17228(c);
        // printDirty drains the tracker, so the next print shows only marks from the second round
        // of saves.
        printDirty();
        System.out.println("== Save the overworld chunks again: 0,0 with the same content, 1,0 changed");
        // Chunk a gets the value it already had and b a new one; c in the nether is not saved
        // again.
        a.setBlock(0, 1); b.setBlock(0, 2);
        overworld.method_17228(a); overworld.method_17228(b);
        printDirty();
        FabricServerHost.stop(server);
        // The request service reads as null once the server has dropped it.
        System.out.println("== Stop the server: request service " + (LSSServerNetworking.getRequestService() == null ? "dropped" : "still running"));
    }

    static class_3898 chunkMap(String dimension) {
        // Wraps a minecraft-namespace dimension key in a level and builds the chunk map over that
        // level.
        return new class_3898(new class_3218(new class_5321<>(new class_2960("minecraft", dimension))));
    }

    /** Takes the columns the request service's dirty tracker holds, per dimension. */
    static void printDirty() {
        var tracker = LSSServerNetworking.getRequestService().getDirtyTracker();
        // Draining empties the tracker for that dimension. Coordinates are sorted as strings, so
        // the output order is fixed.
        for (String dimension : List.of("minecraft:overworld", "minecraft:the_nether"))
            System.out.println("  dirty columns in " + dimension + ": " + tracker.drain(dimension).stream().map(c -> c.x() + "," + c.z()).sorted().toList());
    }

    /** A server running LSS natively, that also offers the DH channel: the native session wins. */
    static void nativeServer(StandInClient client, DhServerStandIn dh) throws InterruptedException {
        var lss = new LssServerStandIn(ClientPlayNetworking::deliver);
        // DH is added to LSS's channels, so the client sees both kinds of server at once.
        var channels = new HashSet<>(LssServerStandIn.channels());
        channels.add(DH);
        System.out.println("== Join a server that runs LSS natively and also offers the DH channel (JourneyMap is mapping)");
        JourneymapClient.getInstance().startMapping();
        // Messages are routed by channel id: DH goes to DhServerStandIn, everything else to
        // LssServerStandIn.
        FabricClientHost.join(client.connect("lss.example"), channels,
                (id, bytes) -> { if (id.equals(DH)) dh.receive(bytes); else lss.receive(id, bytes); });
        // Pushes start only once the client has the server enabled.
        tickUntil(client, () -> LSSApi.isServerEnabled());
        lss.pushColumns(0, 0, 4);
        // Waits until Voxy holds sections and its ingest backlog is empty.
        tickUntil(client, () -> client.voxyWorld().sectionCount() > 0 && client.voxy.getIngestService().backlog() == 0);
        // JourneyMap starts drawing once its world has held still for 3 s.
        tickUntil(client, () -> ModCompat.metrics().get("rendered").equals((long) lss.columnsSent.get()));
        FabricClientHost.command("lss status").forEach(line -> System.out.println("  " + line));
        System.out.println("LSS server stand-in: columns pushed=" + lss.columnsSent + " (every other one without sky light)");
        System.out.println("DH server stand-in: tiles served=" + dh.served + " (the fallback stays idle)");
        var voxy = client.voxyWorld();
        System.out.println("Voxy stand-in: sections stored=" + voxy.sectionCount() + "; sky light above chunk 1,0 (sent without light) = "
                + voxy.getSection(1, 5, 0).skyLight().get(0, 0, 0));
        var drawn = JourneymapClient.getInstance().getChunkRenderController().rendered();
        // Only the day map type counts toward the top-block totals.
        var day = drawn.stream().filter(r -> r.mapType().name().equals("day")).toList();
        System.out.println("JourneyMap stand-in: chunks rendered=" + day.size() + " as " + drawn.stream().map(r -> r.mapType().name()).distinct().toList()
                + "; top blocks: grass=" + countDrawn(day, Blocks.GRASS_BLOCK) + ", water=" + countDrawn(day, Blocks.WATER) + " of " + day.size() * 256 + " columns");
        FabricClientHost.disconnect();
        JourneymapClient.getInstance().stopMapping();

        System.out.println("== Join again in the nether (a ceiling dimension) at y=100, Xaero's World Map showing the cave layer at the player's feet");
        client.enterLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("the_nether")), new DimensionType(false, true, 0, 256));
        // The player's height picks the cave layer Xaero shows: 100 here, 80 on the second join.
        client.mc.player.setPos(8, 100, 8);
        var xaero = WorldMapSession.start("Multiplayer_lss.example");
        // This join routes every channel, DH included, to LssServerStandIn.
        FabricClientHost.join(client.connect("lss.example"), channels, (id, bytes) -> lss.receive(id, bytes));
        tickUntil(client, () -> LSSApi.isServerEnabled());
        // columnsSent counts across both joins, so pushed is the difference across this push
        // alone.
        int sent = lss.columnsSent.get();
        lss.pushColumns(0, 0, 4);
        int pushed = lss.columnsSent.get() - sent;
        // Waits for Xaero's layer-100 tiles to match the push, and for its status line to report
        // the same number of stored columns.
        tickUntil(client, () -> xaero.tiles(100).size() == pushed && xaeroLines().getFirst().contains("store=" + pushed + " columns"));
        xaeroReport(xaero, 100, "live from the server");
        System.out.println("== Leave, go down to y=80 and join again: the server pushes nothing; the band fill replays the stored columns for the new layer");
        FabricClientHost.disconnect();
        // No push follows this join, so any layer-80 tiles come from columns the client already
        // stored.
        client.mc.player.setPos(8, 80, 8);
        FabricClientHost.join(client.connect("lss.example"), channels, (id, bytes) -> lss.receive(id, bytes));
        tickUntil(client, () -> xaero.tiles(80).size() == pushed);
        xaeroReport(xaero, 80, "replayed from the column store");
        FabricClientHost.disconnect();
        WorldMapSession.stop();
    }

    /**
     * Prints Xaero's status lines, then counts grass and water among the top blocks of that
     * layer's tiles.
     */
    static void xaeroReport(WorldMapSession xaero, int layer, String source) {
        xaeroLines().forEach(line -> System.out.println("  " + line));
        var tiles = xaero.tiles(layer);
        System.out.println("Xaero stand-in: chunks at cave layer " + layer + "=" + tiles.size() + " (" + source + "); top blocks: grass="
                + count(tiles, Blocks.GRASS_BLOCK) + ", water=" + count(tiles, Blocks.WATER) + " of " + tiles.size() * 256 + " columns");
    }

    /** What `lss status` says about Xaero's World Map: its line and its metrics. */
    static List<String> xaeroLines() {
        // Keeps only the status lines that begin with "Xaero".
        return FabricClientHost.command("lss status").stream().filter(line -> line.startsWith("Xaero")).toList();
    }

    /**
     * Counts, across every tile, the blocks that are the same instance as the block's default
     * state; other states of that block are not counted.
     */
    static long count(List<MapRegion.Tile> tiles, Block block) {
        return tiles.stream().flatMap(t -> Arrays.stream(t.blocks())).filter(s -> s == block.defaultBlockState()).count();
    }

    /**
     * The same count, taken over the surface arrays of JourneyMap's rendered chunks.
     */
    static long countDrawn(List<ChunkRenderController.Rendered> chunks, Block block) {
        return chunks.stream().flatMap(r -> Arrays.stream(r.surface())).filter(s -> s == block.defaultBlockState()).count();
    }

    static void dhServer(StandInClient client, DhServerStandIn server) throws InterruptedException {
        System.out.println("== Join a server that speaks the Distant Horizons protocol");
        FabricClientHost.join(client.connect("dh.example"), Set.of(DH), (id, bytes) -> server.receive(bytes));
        // A join settles only once the session is ready, idle and has requested at least one tile.
        tickUntil(client, Example::settled);
        report(client, server);

        System.out.println("== Leave and join the same world again: receipts stand in for downloads");
        FabricClientHost.disconnect();
        // served counts across both joins, so this snapshot lets the final line show only the
        // rejoin's downloads.
        int served = server.served.get();
        FabricClientHost.join(client.connect("dh.example"), Set.of(DH), (id, bytes) -> server.receive(bytes));
        tickUntil(client, Example::settled);
        report(client, server);
        System.out.println("tiles downloaded again after the rejoin: " + (server.served.get() - served));
        FabricClientHost.disconnect();
    }

    /**
     * Waits at most 60 s (60,000,000,000 ns); on timeout it just returns, so callers go on whether
     * or not the condition held. Each pass ticks, renders a frame and pumps the client, then
     * sleeps 10 ms.
     */
    static void tickUntil(StandInClient client, BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end && !done.getAsBoolean(); Thread.sleep(10)) {
            FabricClientHost.tick();
            FabricClientHost.renderFrame();
            client.pump();
        }
    }

    /** Every tile in range was fetched or revalidated. */
    static boolean settled() {
        var status = DhClientSession.diagnostics();
        // requestedTiles > 0 keeps a session that is idle before its first request from counting
        // as settled.
        return status.state() == DhStatusSnapshot.State.READY && status.activity() == DhStatusSnapshot.Activity.IDLE
                && status.requestedTiles() > 0;
    }

    /**
     * Prints the status command's output, DhServerStandIn's counters and what Voxy holds.
     */
    static void report(StandInClient client, DhServerStandIn server) {
        FabricClientHost.command("lss status").forEach(line -> System.out.println("  " + line));
        System.out.println("DH server stand-in: tiles served=" + server.served + ", unchanged=" + server.unchanged
                + ", refused=" + server.refused);
        int border = 0;
        // Counts which of the five chunks loaded at x = 12 have a section at (12, -4, z).
        for (int z = -2; z <= 2; z++) if (client.voxyWorld().getSection(12, -4, z) != null) border++;
        // The check inside the render distance looks only at section (0, -4, 0).
        System.out.println("Voxy stand-in: sections stored=" + client.voxyWorld().sectionCount()
                + "; vanilla chunks filled in at the render edge=" + border + "/5, inside it="
                + (client.voxyWorld().getSection(0, -4, 0) == null ? 0 : 1) + "/1");
    }
}
