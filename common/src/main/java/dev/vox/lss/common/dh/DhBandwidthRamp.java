/*
 * Holds a download limit in KB that starts at 50 when adaptive slow start is on and at 500
 * otherwise. received groups bytes into windows of at least one second. A window averaging 90% of
 * the limit times 1000 bytes per second raises the limit by 50, up to 500. Below 500,
 * supportRequestInterval lengthens the caller's base interval.
 */
package dev.vox.lss.common.dh;

/**
 * DH bandwidth limit in KB. When slow start is active, the limit rises by one step after each
 * one-second sample that reaches 90% of it, and request support is slowed while constrained.
 */
public final class DhBandwidthRamp {
    public static final int OPEN_KB = 500;
    private static final int STEP_KB = 50;

    private final boolean startedSlow;
    private int limit;
    private long started;
    private long bytes;
    private boolean sampling;
    private boolean supportStarted;
    private long supportStartedAt;

    public DhBandwidthRamp(boolean adaptive, boolean slowStart) {
        startedSlow = adaptive && slowStart;
        limit = startedSlow ? STEP_KB : OPEN_KB;
    }

    public boolean startedSlow() {
        return startedSlow;
    }

    /**
     * Once either flag is off the limit becomes 500, and nothing lowers it again.
     */
    public synchronized int limit(boolean adaptive, boolean slowStart) {
        if (!adaptive || !slowStart) limit = OPEN_KB;
        return limit;
    }

    public synchronized long supportRequestInterval(long base, long now) {
        if (limit == OPEN_KB) return base;
        if (!supportStarted) {
            supportStarted = true;
            supportStartedAt = now;
        }
        long elapsed = now - supportStartedAt;
        // A base of 100 ms gives 400 ms for 2.5 s after the first constrained call, then 200 ms
        // until 5 s, then 100 ms.
        return base * (elapsed < 2_500_000_000L ? 4L : elapsed < 5_000_000_000L ? 2L : 1L);
    }

    public synchronized void received(int bytes, long now) {
        if (bytes <= 0 || limit == OPEN_KB) return;
        if (!sampling) {
            sampling = true;
            started = now;
        }
        long elapsed = now - started;
        if (elapsed >= 1_000_000_000L) {
            double actualBytes = this.bytes * 1_000_000_000D / elapsed;
            // At limit 50 a window needs 45,000 bytes per second to step up.
            if (actualBytes >= limit * 900D) limit = Math.min(OPEN_KB, limit + STEP_KB);
            started = now;
            this.bytes = 0;
        }
        this.bytes += bytes;
    }
}
