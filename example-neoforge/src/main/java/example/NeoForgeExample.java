package example;

import dev.vox.lss.api.LSSApi;
import dev.vox.lss.common.dh.DhProfile;
import dev.vox.lss.common.diagnostics.DhStatusSnapshot;
import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.client.ClientNetGlue;
import dev.vox.lss.networking.client.DhClientSession;
import io.netty.buffer.Unpooled;
import net.minecraft.resources.Identifier;
import standin.host.StandInClient;
import standin.neoforge.NeoForgeClientHost;
import standin.server.DhServerStandIn;
import standin.server.LssServerStandIn;

import java.nio.file.Files;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The example's NeoForge start: the game, FML with NeoForge, Voxy and the servers are stand-ins
 * (see the README); the mod is constructed and joined to the server as FML and the game would.
 */
public final class NeoForgeExample {
    static final Identifier DH = Identifier.parse("distant_horizons:msg");

    public static void main(String[] args) throws Exception {
        // The DH server's protocol profile, OFFICIAL_16 unless one is named.
        var profile = args.length > 0 ? DhProfile.valueOf(args[0]) : DhProfile.OFFICIAL_16;
        // A short LOD distance keeps the run short: every tile in range is fetched. A DH Support
        // server is asked at most once a second, so its range is shorter still.
        LSSClientConfig.CONFIG.set("lodDistanceChunks", profile.support() ? "8" : "16");
        var client = new StandInClient(Files.createTempDirectory("lss-example-neoforge"));
        NeoForgeClientHost.start();
        var server = new DhServerStandIn(profile, bytes -> NeoForgeClientHost.receive(DH, Unpooled.wrappedBuffer(bytes)));
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) NeoForgeClientHost.loadChunk(client.loadVanillaChunk(x, z));

        System.out.println("== NeoForge: join a server that speaks the Distant Horizons protocol (" + profile + ")");
        NeoForgeClientHost.join(client.connect("dh.example"), Set.of(DH), (id, bytes) -> server.receive(bytes));
        tickUntil(client, () -> settled() || DhClientSession.diagnostics().state() == DhStatusSnapshot.State.STOPPED);
        System.out.println("  " + DhClientSession.status());
        DhClientSession.diagnostics().lines().forEach(line -> System.out.println("  " + line));
        System.out.println("DH server stand-in: tiles served=" + server.served + ", unchanged=" + server.unchanged
                + ", refused=" + server.refused);
        System.out.println("Voxy stand-in: sections stored=" + client.voxyWorld().sectionCount());
        NeoForgeClientHost.disconnect();

        System.out.println("== NeoForge: join a server that runs LSS natively");
        var lss = new LssServerStandIn((id, bytes) -> NeoForgeClientHost.receive(id, Unpooled.wrappedBuffer(bytes)));
        NeoForgeClientHost.join(client.connect("lss.example"), LssServerStandIn.channels(), lss::receive);
        tickUntil(client, LSSApi::isServerEnabled);
        int before = client.voxyWorld().sectionCount();
        // Beyond the DH run's 16 chunks, so every section Voxy gains came from this server.
        lss.pushColumns(24, 0, 2);
        tickUntil(client, () -> client.voxyWorld().sectionCount() > before && client.voxy.getIngestService().backlog() == 0);
        System.out.println("  " + ClientNetGlue.describe());
        System.out.println("LSS server stand-in: columns pushed=" + lss.columnsSent);
        System.out.println("Voxy stand-in: sections stored=" + client.voxyWorld().sectionCount() + " (" + (client.voxyWorld().sectionCount() - before)
                + " from the native server)");
        NeoForgeClientHost.disconnect();
        System.exit(0);
    }

    static void tickUntil(StandInClient client, BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end && !done.getAsBoolean(); Thread.sleep(10)) {
            NeoForgeClientHost.tick();
            NeoForgeClientHost.renderFrame();
            client.pump();
        }
    }

    /** Every tile in range was fetched or revalidated (as in Example). */
    static boolean settled() {
        var status = DhClientSession.diagnostics();
        return status.state() == DhStatusSnapshot.State.READY && status.activity() == DhStatusSnapshot.Activity.IDLE
                && status.requestedTiles() > 0;
    }
}
