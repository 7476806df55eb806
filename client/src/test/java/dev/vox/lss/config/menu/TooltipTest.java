/*
 * Checks when a conditional tooltip picks its text. The governor tooltip re-reads the live config
 * and session each time it is shown, while the map-mod tooltip answers from its registration
 * context alone.
 */
package dev.vox.lss.config.menu;

import dev.vox.lss.config.LSSClientConfig;
import dev.vox.lss.networking.client.ClientNetGlue;
import dev.vox.lss.networking.client.DhClientSession;
import dev.vox.lss.networking.payloads.SessionConfigS2CPayload;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TooltipTest {
    @Test
    void displayTimeTooltipsFollowTheLiveClientAndTheOthersKeepTheirRegistration() {
        var governor = Tooltip.conditional(Tooltip.Condition.GOVERNOR_ON, "on", "off").serverBlocked("blocked");
        var registered = MenuContext.all();
        try {
            LSSClientConfig.CONFIG.set("enableAdaptiveTransferRate", "false");
            // The same tooltip object flips between "off" and "on" as the config value changes, so
            // its text is not fixed when it is built.
            assertEquals("off", governor.resolveAtDisplay(registered, MenuContext::current));
            LSSClientConfig.CONFIG.set("enableAdaptiveTransferRate", "true");
            assertEquals("on", governor.resolveAtDisplay(registered, MenuContext::current));
            // A native session whose server denies map ingestion (session flag 1).
            ClientNetGlue.onSessionConfig(SessionConfigS2CPayload.forSession(20, true, 48, true, 4325, 0xC, true));
            assertEquals("blocked", governor.resolveAtDisplay(registered, MenuContext::current));
        } finally {
            // The session is ended and disconnected even when an assertion fails, so the blocked
            // state does not carry into other tests.
            ClientNetGlue.end();
            DhClientSession.disconnect();
        }
        var maps = Tooltip.conditional(Tooltip.Condition.MAP_MOD_SUPPORTED, "maps", "none");
        // The supplier fails the test if it is called, which proves this condition never consults
        // the current context.
        assertEquals("maps", maps.resolveAtDisplay(registered, () -> fail("a registration-time tooltip never probes the client")));
    }
}
