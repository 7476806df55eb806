/*
 * Checks DhBandwidthRamp slow start against a clock counted in whole seconds. The support request
 * interval shrinks from 4x to 1x over the first seconds, and the limit rises by 50 per saturated
 * sample up to 500. With slow start disabled, the limit is open and the interval is not stretched.
 */
package dev.vox.lss.common.dh;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DhBandwidthRampTest {
    static final long S = 1_000_000_000L;

    @Test
    void slowStartRisesPerSaturatedSampleAndStretchesSupport() {
        var ramp = new DhBandwidthRamp(true, true);
        assertEquals(400, ramp.supportRequestInterval(100, 0));
        assertEquals(200, ramp.supportRequestInterval(100, 3 * S));
        assertEquals(100, ramp.supportRequestInterval(100, 5 * S));
        ramp.received(40_000, 0);
        ramp.received(50_000, S);
        assertEquals(50, ramp.limit(true, true), "40 KB/s is below 90% of 50");
        // Each 500 KB sample saturates the current limit, so the expected limit goes 100, 150 and
        // so on, then holds at 500.
        for (int t = 2, expected = 100; t < 14; t++, expected = Math.min(500, expected + 50)) {
            ramp.received(500_000, t * S);
            assertEquals(expected, ramp.limit(true, true));
        }
    }

    @Test
    void disabledSlowStartIsOpen() {
        assertFalse(new DhBandwidthRamp(true, false).startedSlow());
        assertEquals(500, new DhBandwidthRamp(false, true).limit(false, true));
        var slow = new DhBandwidthRamp(true, true);
        assertTrue(slow.startedSlow());
        assertEquals(500, slow.limit(true, false));
        assertEquals(100, slow.supportRequestInterval(100, 0));
    }
}
