/*
 * Checks the exact wording of status text: the map-policy lines that name the refused request and
 * the minimum version that lifts it, and the nine lines of a DH status snapshot. Each counter gets
 * its own value, so a field swapped in the constructor shows up as the wrong number in a line.
 */
package dev.vox.lss.common;

import dev.vox.lss.common.diagnostics.DhStatusSnapshot;
import dev.vox.lss.common.dh.DhProfile;
import org.junit.jupiter.api.Test;

import static dev.vox.lss.common.diagnostics.DhStatusSnapshot.*;
import static org.junit.jupiter.api.Assertions.*;

class StatusTextTest {
    @Test
    void mapPolicyMessagesNameTheRequestAndTheWayOut() {
        // With the policy off, no diagnostic line is produced, whatever the refusal count.
        assertNull(MapPolicy.diagLineOrNull(false, 3));
        assertEquals("MapPolicy: on refused=0", MapPolicy.diagLineOrNull(true, 0));
        assertTrue(MapPolicy.refusalNotice().contains(Brand.displayName() + " 0.19.0 or newer"));
        // The refusal and revocation log lines must both carry the player, the privacy flag, the
        // protocol version, the capability value and the version advice.
        for (String line : new String[] {MapPolicy.refusalLogLine("Alex", 7, 5), MapPolicy.revocationLogLine("Alex", 7, 5)})
            assertTrue(line.contains("for Alex: privacy.request_no_map_ingestion") && line.contains("(protocol v7, capabilities=5)")
                    && line.contains(Brand.shortName() + " 0.19.0 or newer"), line);
    }

    @Test
    void dhStatusLinesPlaceEachCounter() {
        // Counters run 1 to 21 in constructor order, with -1 in the last-reply slot standing for
        // no reply yet; the four booleans fill the freshness line.
        var lines = new DhStatusSnapshot(DhProfile.SUPPORT_15, State.READY, Reason.RECEIPTS_UNVERIFIED, Activity.WAITING_VOXY,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, true, false, false, true, 17, 18, -1, 19, 20, 21).lines();
        assertEquals(9, lines.size());
        assertEquals("Source: Distant Horizons, SUPPORT_15, READY, reason=RECEIPTS_UNVERIFIED", lines.get(0));
        assertEquals("Tiles: requested=1, enqueued=2, incomplete=3, refused=4", lines.get(3));
        assertEquals("Columns: enqueued=5, vanilla skipped=6, failed=7", lines.get(4));
        assertEquals("Resources: wire=8, owned=9 bytes; decode=10, requests=11, Voxy backlog=12", lines.get(5));
        assertEquals("Limits: range=13 chunks, generation=14, sync=15 requests/s, bandwidth=16 KB/s", lines.get(6));
        assertEquals("Receipts: stored=19, restored this session=20, pressure-dropped terrain frames=21", lines.get(7));
        assertEquals("Freshness: sync on load=true, available=false; live updates=false, available=true, "
                + "applied/deferred=17/18, last reply=none yet", lines.get(8));
        // A non-negative last-reply age is shown in milliseconds.
        assertTrue(new DhStatusSnapshot(DhProfile.OFFICIAL_16, State.READY, Reason.NONE, Activity.IDLE, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, false, false, false, false, 0, 0, 250, 0, 0, 0).lines().get(8).endsWith("last reply=250 ms ago"));
    }
}
