package example;

import dev.vox.lss.api.LSSApi;
import dev.vox.lss.common.dh.DhProfile;
import dev.vox.lss.compat.ModCompat;
import dev.vox.lss.common.diagnostics.DhStatusSnapshot;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.client.DhClientSession;
import journeymap.client.JourneymapClient;
import journeymap.client.cartography.ChunkRenderController;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import standin.fabric.FabricClientHost;
import standin.host.StandInClient;
import standin.server.DhServerStandIn;
import standin.server.LssServerStandIn;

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
    static final Identifier DH = Identifier.parse("distant_horizons:msg");

    public static void main(String[] args) throws Exception {
        // A short LOD distance keeps the run short: every tile in range is fetched, then revalidated.
        LSSClientConfig.CONFIG.set("lodDistanceChunks", "16");
        var client = new StandInClient(Files.createTempDirectory("lss-example"));
        FabricClientHost.start();
        var server = new DhServerStandIn(DhProfile.OFFICIAL_16, bytes -> ClientPlayNetworking.deliver(DH, bytes));
        // Vanilla chunks around the player, and a row at the edge of the 12-chunk render distance.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) FabricClientHost.loadChunk(client.loadVanillaChunk(x, z));
        for (int z = -2; z <= 2; z++) FabricClientHost.loadChunk(client.loadVanillaChunk(12, z));
        if (args.length > 0 && args[0].equals("native")) nativeServer(client, server);
        else dhServer(client, server);
        System.exit(0);
    }

    /** A server running LSS natively, that also offers the DH channel: the native session wins. */
    static void nativeServer(StandInClient client, DhServerStandIn dh) throws InterruptedException {
        var lss = new LssServerStandIn(ClientPlayNetworking::deliver);
        var channels = new HashSet<>(LssServerStandIn.channels());
        channels.add(DH);
        System.out.println("== Join a server that runs LSS natively and also offers the DH channel (JourneyMap is mapping)");
        JourneymapClient.getInstance().startMapping();
        FabricClientHost.join(client.connect("lss.example"), channels,
                (id, bytes) -> { if (id.equals(DH)) dh.receive(bytes); else lss.receive(id, bytes); });
        tickUntil(client, () -> LSSApi.isServerEnabled());
        lss.pushColumns(0, 0, 4);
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
        var day = drawn.stream().filter(r -> r.mapType().name().equals("day")).toList();
        System.out.println("JourneyMap stand-in: chunks rendered=" + day.size() + " as " + drawn.stream().map(r -> r.mapType().name()).distinct().toList()
                + "; top blocks: grass=" + count(day, Blocks.GRASS_BLOCK) + ", water=" + count(day, Blocks.WATER) + " of " + day.size() * 256 + " columns");
        FabricClientHost.disconnect();
    }

    static long count(List<ChunkRenderController.Rendered> chunks, Block block) {
        return chunks.stream().flatMap(r -> Arrays.stream(r.surface())).filter(s -> s == block.defaultBlockState()).count();
    }

    static void dhServer(StandInClient client, DhServerStandIn server) throws InterruptedException {
        System.out.println("== Join a server that speaks the Distant Horizons protocol");
        FabricClientHost.join(client.connect("dh.example"), Set.of(DH), (id, bytes) -> server.receive(bytes));
        tickUntil(client, Example::settled);
        report(client, server);

        System.out.println("== Leave and join the same world again: receipts stand in for downloads");
        FabricClientHost.disconnect();
        int served = server.served.get();
        FabricClientHost.join(client.connect("dh.example"), Set.of(DH), (id, bytes) -> server.receive(bytes));
        tickUntil(client, Example::settled);
        report(client, server);
        System.out.println("tiles downloaded again after the rejoin: " + (server.served.get() - served));
        FabricClientHost.disconnect();
    }

    static void tickUntil(StandInClient client, BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end && !done.getAsBoolean(); Thread.sleep(10)) {
            FabricClientHost.tick();
            client.pump();
        }
    }

    /** Every tile in range was fetched or revalidated. */
    static boolean settled() {
        var status = DhClientSession.diagnostics();
        return status.state() == DhStatusSnapshot.State.READY && status.activity() == DhStatusSnapshot.Activity.IDLE
                && status.requestedTiles() > 0;
    }

    static void report(StandInClient client, DhServerStandIn server) {
        FabricClientHost.command("lss status").forEach(line -> System.out.println("  " + line));
        System.out.println("DH server stand-in: tiles served=" + server.served + ", unchanged=" + server.unchanged
                + ", refused=" + server.refused);
        int border = 0;
        for (int z = -2; z <= 2; z++) if (client.voxyWorld().getSection(12, -4, z) != null) border++;
        System.out.println("Voxy stand-in: sections stored=" + client.voxyWorld().sectionCount()
                + "; vanilla chunks filled in at the render edge=" + border + "/5, inside it="
                + (client.voxyWorld().getSection(0, -4, 0) == null ? 0 : 1) + "/1");
    }
}
