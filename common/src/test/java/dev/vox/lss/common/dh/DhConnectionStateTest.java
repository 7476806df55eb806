/*
 * Checks that per-dimension authority on a connection survives a receipt reset but not a
 * disconnect. Binding a dimension to another world, or naming one dimension past the cap, blocks
 * it until disconnect.
 */
package dev.vox.lss.common.dh;

import org.junit.jupiter.api.Test;

import static dev.vox.lss.common.dh.DhConnectionState.Block.*;
import static org.junit.jupiter.api.Assertions.*;

class DhConnectionStateTest {
    @Test
    void worldChangeAndDimensionCapBlockUntilDisconnect() {
        var s = new DhConnectionState();
        // Binding the same world again is accepted; only a different world is refused.
        assertTrue(s.bindWorld("overworld", "a")); assertTrue(s.bindWorld("overworld", "a"));
        assertFalse(s.bindWorld("overworld", "b"));
        assertEquals(WORLD_CHANGED, s.blockReason("overworld"));
        var policy = s.policy("overworld");
        // With the overworld already counted, this fills the cap exactly, so one more name throws.
        for (int i = 1; i < DhConnectionState.MAX_DIMENSIONS; i++) s.policy("dim" + i);
        assertThrows(IllegalStateException.class, () -> s.policy("extra"));
        assertEquals(DIMENSION_LIMIT, s.blockReason("extra")); assertFalse(s.blocked("dim1"));
        s.loadedAt("overworld").put(new DhPosition(6, 0, 0), 1L);
        // Resetting receipts keeps authority: blocks and policies survive, load times do not.
        s.resetReceipts();
        assertTrue(s.blocked("overworld")); assertSame(policy, s.policy("overworld")); assertTrue(s.loadedAt("overworld").isEmpty());
        s.disconnect();
        assertFalse(s.blocked("overworld")); assertTrue(s.bindWorld("overworld", "b")); assertNotNull(s.policy("extra"));
    }
}
