package dev.vox.lss.common;

/** Lets a repeated warning through at most once per interval, with the count of events since the last one. */
public final class LogThrottle {
    private final long intervalMillis;
    private long lastGrant = Long.MIN_VALUE;
    private long pending;

    public LogThrottle(long intervalMillis) { this.intervalMillis = intervalMillis; }

    /** Records one event; returns the events since the last grant (this one included), or 0 while throttled. */
    public synchronized long recordAndTryAcquire(long nowMillis) {
        ++pending;
        if (lastGrant != Long.MIN_VALUE && nowMillis - lastGrant < intervalMillis) return 0;
        lastGrant = nowMillis;
        long n = pending;
        pending = 0;
        return n;
    }
}
