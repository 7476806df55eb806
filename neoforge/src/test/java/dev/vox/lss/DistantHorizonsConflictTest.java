package dev.vox.lss;

import dev.vox.lss.networking.client.DhClientSession;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.StandInClient;
import standin.neoforge.NeoForgeClientHost;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Distant Horizons installed beside the mod (a JVM of its own: the mod starts once per JVM). */
class DistantHorizonsConflictTest {
    @TempDir Path dir;

    @Test
    void theDhSourceStandsDownAndSaysWhy() throws Exception {
        Path mod = dir.resolve("distanthorizons");
        // The manifest declares only the mod id, which is all the isLoaded check compares.
        Files.writeString(Files.createDirectories(mod.resolve("META-INF")).resolve("neoforge.mods.toml"), "[[mods]]\nmodId=\"distanthorizons\"\n");
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{mod.toUri().toURL()}, getClass().getClassLoader()));
        var client = new StandInClient(dir);
        NeoForgeClientHost.start();
        // Any outbound message fails the test, since with the conflict init returns before
        // installing a sender.
        NeoForgeClientHost.join(client.connect("dh.test"), Set.of(Identifier.parse("distant_horizons:msg")), (id, bytes) -> fail("sent"));
        NeoForgeClientHost.tick();
        assertEquals("Source: Distant Horizons, OFFICIAL_16, NEED_TRANSPORT, reason=CLIENT_MOD_CONFLICT",
                DhClientSession.diagnostics().lines().getFirst());
        // The brand's short name fills in the middle of the message DhClientTransport.init builds
        // for the conflict.
        assertEquals("Remove Distant Horizons from the client to use LSS's DH source", DhClientSession.status());
    }
}
