package dev.vox.lss.compat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.StandInClient;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The border fill's rules, with the camera at block 8,8 and an explicit clock. */
class VoxyVanillaCoverageTest {
    static final long SECOND = 1_000_000_000L;
    @TempDir Path dir;
    final List<ChunkPos> ingested = new ArrayList<>();
    boolean accept = true;
    int backlog;
    Error linkage;

    final VoxyVanillaCoverage fill = new VoxyVanillaCoverage(new VoxyVanillaCoverage.Access() {
        final Object destination = new Object();
        @Override public Object destination(ClientLevel world) { return destination; }
        @Override public boolean ingest(LevelChunk chunk) {
            if (linkage != null) throw linkage;
            ingested.add(chunk.getPos());
            return accept;
        }
        @Override public int backlog() { return backlog; }
    });

    @Test
    void submitsOnlyLitBorderChunksAndRetriesARejectionAfterASecond() {
        var client = new StandInClient(dir);
        ClientLevel level = client.mc.level;
        // Chunk (0,0) is the camera's own chunk and (3,0) lies further out; the first assertion
        // shows that only (3,0) is taken.
        client.loadVanillaChunk(3, 0);
        client.loadVanillaChunk(0, 0);
        // At the border but its light has not arrived.
        var unlit = new LevelChunk(level, new ChunkPos(0, 3));
        unlit.getSections()[0].setBlockState(0, 0, 0, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), false);
        level.getChunkSource().put(unlit);
        // The first ingest refuses the chunk, so the fill has to retry it later.
        accept = false;
        fill.tick(level, 8, 8, 2, SECOND);
        assertEquals(List.of(new ChunkPos(3, 0)), ingested);
        // Half a second after the rejection is too soon for a retry.
        fill.tick(level, 8, 8, 2, SECOND + SECOND / 2);
        assertEquals(1, ingested.size(), "a rejected chunk waits a second");
        accept = true;
        // At two seconds the retry is accepted; the tick at three seconds then sends nothing more.
        fill.tick(level, 8, 8, 2, 2 * SECOND);
        fill.tick(level, 8, 8, 2, 3 * SECOND);
        assertEquals(List.of(new ChunkPos(3, 0), new ChunkPos(3, 0)), ingested, "accepted chunks are not sent again");
    }

    @Test
    void pacesSubmissionsPerTickAndPerSecondAndHoldsOverTheBacklogGate() {
        var client = new StandInClient(dir);
        ClientLevel level = client.mc.level;
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) client.loadVanillaChunk(x, z);
        // All 225 chunks in -7..7 are loaded, yet one tick submits only SUBMISSIONS_PER_TICK of
        // them, each at the distance-4 border.
        fill.tick(level, 8, 8, 4, SECOND);
        assertEquals(VoxyVanillaCoverage.SUBMISSIONS_PER_TICK, ingested.size());
        assertTrue(ingested.stream().allMatch(p -> VoxyVanillaCoverage.atBorder(p.x(), p.z(), 8, 8, 4)));
        fill.tick(level, 8, 8, 4, SECOND + 10_000_000L);
        assertEquals(18, ingested.size(), "10 ms refill 2.56 credits");
        // One over BACKLOG_GATE holds every submission, even with two seconds of credit built up.
        backlog = VoxyVanillaCoverage.BACKLOG_GATE + 1;
        fill.tick(level, 8, 8, 4, 3 * SECOND);
        assertEquals(18, ingested.size());
        backlog = 0;
        // Same timestamp with the backlog cleared: the held credit is spent, adding 16 chunks (18
        // to 34).
        fill.tick(level, 8, 8, 4, 3 * SECOND);
        assertEquals(34, ingested.size());
    }

    @Test
    void linkageErrorTurnsTheFillOffForGood() {
        var client = new StandInClient(dir);
        client.loadVanillaChunk(3, 0);
        // A linkage error thrown from ingest on the first tick.
        linkage = new NoSuchMethodError("tryAutoIngestChunk");
        fill.tick(client.mc.level, 8, 8, 2, SECOND);
        linkage = null;
        // Four seconds later, with the error gone, the fill still submits nothing; ingested stays
        // empty because the failing call threw before recording.
        fill.tick(client.mc.level, 8, 8, 2, 5 * SECOND);
        assertTrue(ingested.isEmpty());
    }
}
