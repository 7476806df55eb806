package dev.vox.lss.compat;

import dev.vox.lss.common.LSSLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

/**
 * Memory backpressure for map ingestion: decides when map work must pause,
 * keyed off the JVM's old-generation occupancy after garbage collection
 * ({@link #PRODUCTION}).
 *
 * <p>Samples are throttled to one per {@link #SAMPLE_INTERVAL_MILLIS}. Pressure
 * starts when the post-GC old-gen fill reaches {@link #HALT_FRACTION} and clears
 * once it drains to {@link #RESUME_FRACTION} (hysteresis against flapping).
 * After {@link #HALT_MAX_MILLIS} of continuous pressure, ingestion proceeds
 * anyway for {@link #RELEASE_MILLIS}.
 */
final class MapMemoryGuard {

    static final double HALT_FRACTION = 0.85;
    static final double RESUME_FRACTION = 0.70;
    static final long SAMPLE_INTERVAL_MILLIS = 1_000;
    static final long HALT_MAX_MILLIS = 60_000;
    static final long RELEASE_MILLIS = 10_000;

    static final Set<String> OLD_POOLS = Set.of(
            "G1 Old Gen", "PS Old Gen", "Tenured Gen",
            "ZGC Old Generation", "ZHeap", "Shenandoah");

    static final MapMemoryGuard PRODUCTION = new MapMemoryGuard(
            MapMemoryGuard::postGcOldFraction, System::currentTimeMillis);

    /** A guard that never halts. */
    static final MapMemoryGuard NEVER = new MapMemoryGuard(() -> Double.NaN, () -> 0L);

    private final DoubleSupplier sampler;
    private final LongSupplier clock;

    /**
     * MIN_VALUE marks "never sampled", so the first call always samples.
     */
    private long lastSampleMillis = Long.MIN_VALUE;
    private double fraction = Double.NaN;
    private boolean pressure;
    private long pressureSinceMillis;
    private long releaseUntilMillis = Long.MIN_VALUE;

    MapMemoryGuard(DoubleSupplier sampler, LongSupplier clock) {
        this.sampler = sampler;
        this.clock = clock;
    }

    /**
     * Whether map work should wait this cycle. Applies the signal's hysteresis
     * and the forced-release window. A {@code NaN} signal never halts.
     */
    synchronized boolean halted() {
        long now = clock.getAsLong();
        sample(now);
        if (!pressure) return false;
        // In this window the call returns false even while pressure is still set.
        if (now < releaseUntilMillis) return false; // inside the forced-release window
        // Example: pressure from t = 0 halts until 60000, releases until 70000, then halts again
        // until 130000.
        if (now - pressureSinceMillis >= HALT_MAX_MILLIS) {
            // Pressure has lasted too long: open a release window, and count
            // the next halt stretch from its end.
            releaseUntilMillis = now + RELEASE_MILLIS;
            pressureSinceMillis = now + RELEASE_MILLIS;
            return false;
        }
        return true;
    }

    /** Status-line token describing the last sample ("0.xx" old-gen fill). */
    synchronized String token() {
        if (Double.isNaN(fraction)) return "n/a";
        String f = String.format(Locale.ROOT, "%.2f", fraction);
        if (!pressure) return f;
        return (clock.getAsLong() < releaseUntilMillis ? "released(" : "halt(") + f + ")";
    }

    /** The last sampled old-gen post-GC fill (NaN when unavailable). */
    synchronized double fraction() {
        return fraction;
    }

    private void sample(long nowMillis) {
        // now - MIN_VALUE overflows to a negative number, which would look throttled. The second
        // clause lets the first sample through.
        if (nowMillis - lastSampleMillis < SAMPLE_INTERVAL_MILLIS
                && lastSampleMillis != Long.MIN_VALUE) {
            return; // throttled; pressure state is sticky in between
        }
        lastSampleMillis = nowMillis;

        double f;
        try {
            f = sampler.getAsDouble();
        } catch (RuntimeException e) {
            f = Double.NaN; // a broken sampler turns the gate off
        }
        fraction = f;
        if (Double.isNaN(f)) {
            // An unavailable reading clears any pressure at once.
            pressure = false;
            return;
        }
        // Between 0.70 and 0.85 the previous state is kept.
        if (!pressure && f >= HALT_FRACTION) {
            pressure = true;
            pressureSinceMillis = nowMillis;
            // A new pressure episode discards any earlier release window.
            releaseUntilMillis = Long.MIN_VALUE;
            LSSLogger.info(String.format(Locale.ROOT,
                    "Map ingestion paused: heap %.0f%% full after garbage collection"
                            + " (map writing resumes below %.0f%%)",
                    f * 100, RESUME_FRACTION * 100));
        } else if (pressure && f <= RESUME_FRACTION) {
            pressure = false;
            LSSLogger.info(String.format(Locale.ROOT,
                    "Map ingestion resumed: heap %.0f%% full", f * 100));
        }
    }

    /**
     * Highest old-generation occupancy measured after the last collection
     * ({@code getCollectionUsage()}), as a fraction of the pool's max. The
     * pool list is resolved once.
     */
    static double postGcOldFraction() {
        List<MemoryPoolMXBean> pools = OLD_POOLS_LIVE;
        // Concurrent first calls may each build the list, and the last write wins. An empty result
        // is cached too, and then every sample is NaN.
        if (pools == null) {
            pools = ManagementFactory.getMemoryPoolMXBeans().stream()
                    .filter(p -> p.getType() == MemoryType.HEAP
                            && OLD_POOLS.contains(p.getName()))
                    .toList();
            OLD_POOLS_LIVE = pools;
        }
        return fractionOf(pools);
    }

    private static volatile List<MemoryPoolMXBean> OLD_POOLS_LIVE;

    /** Max post-GC fill across the given pools, NaN when none reports. */
    static double fractionOf(List<MemoryPoolMXBean> pools) {
        double worst = Double.NaN;
        for (MemoryPoolMXBean pool : pools) {
            MemoryUsage usage = pool.getCollectionUsage();
            // Pools without post-GC data or without a defined max are skipped.
            if (usage == null || usage.getMax() <= 0) continue;
            double f = (double) usage.getUsed() / (double) usage.getMax();
            if (Double.isNaN(worst) || f > worst) worst = f;
        }
        return worst;
    }
}
