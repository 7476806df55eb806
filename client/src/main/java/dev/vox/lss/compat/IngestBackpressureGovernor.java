package dev.vox.lss.compat;

import dev.vox.lss.common.LSSLogger;

import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * Client-side pacing for map-writer backpressure.
 *
 * <p>Below the halt the occupancy maps proportionally to a report value. A sustained halt is
 * judged by progress: while occupancy keeps dropping (or climbing to a new peak) the halt rides
 * on; when it neither drops by {@link #PROGRESS_EPS} nor climbs for the whole window, the
 * governor declares the writer wedged and releases the gate for {@link #REARM_MILLIS}.
 *
 * <p>A signal whose poller has not pumped within {@link #PUMP_STALE_MILLIS} is treated as stale
 * and the gate releases. Pure logic plus an injectable clock.
 */
final class IngestBackpressureGovernor {
    /** Occupancy at which the report reaches the full halt value. */
    static final double HALT_OCCUPANCY = 0.75;

    /** Signal age beyond which a held backpressure value is treated as stale. */
    static final long PUMP_STALE_MILLIS = 1_000L;

    /** Longest a halt may go without progress before the writer is presumed wedged. */
    static final long HALT_WEDGE_MILLIS = 7_000L;

    /** The wedge window used instead of {@link #HALT_WEDGE_MILLIS} while a pace or heap hold is in effect. */
    static final long PACE_HOLD_MILLIS = 60_000L;

    /** A wedge release ends early once occupancy has fallen below this. */
    static final double REARM_OCCUPANCY = 0.5;

    /** How long the gate stays released after a wedge. */
    static final long REARM_MILLIS = 10_000L;

    /**
     * Progress noise floor (fraction of occupancy): occupancy must fall at least this far below
     * the halt's peak to count as progress and restart the wedge window.
     */
    static final double PROGRESS_EPS = 0.05;

    private final String label;
    /**
     * Not final, so the time source can be swapped for a controlled one.
     */
    LongSupplier clock;

    long lastPumpMillis;
    // 0 = not currently halted.
    long haltSinceMillis;
    double haltPeakOccupancy;

    // Heap hold from the previous report; its release restarts the halt window.
    boolean lastHeapHold;

    volatile boolean wedged;
    long wedgeSinceMillis;
    long lastWedgeWarnMillis; // rate-limits the warn across repeats

    IngestBackpressureGovernor(String label, LongSupplier clock) {
        this.label = label;
        this.clock = clock;
    }

    long now() {
        return clock.getAsLong();
    }

    void notePump() {
        lastPumpMillis = now();
    }

    /**
     * Clears halt and wedge state but keeps lastPumpMillis and the warn rate limit.
     */
    void reset() {
        haltSinceMillis = 0L;
        haltPeakOccupancy = 0.0;
        lastHeapHold = false;
        wedged = false;
        wedgeSinceMillis = 0L;
    }

    int report(boolean enabled, boolean active, double occupancy, boolean paceHold) {
        return report(enabled, active, occupancy, paceHold, false);
    }

    /**
     * Maps the sampled occupancy to a report value, or -1 when there is no signal (disabled,
     * inactive, stale, or released after a wedge).
     */
    int report(boolean enabled, boolean active, double occupancy, boolean paceHold,
               boolean heapHold) {
        boolean hold = paceHold || heapHold;
        // True only on the first report after a heap hold ends. It forces a fresh halt window
        // below instead of continuing the old one.
        boolean released = lastHeapHold && !heapHold;
        lastHeapHold = heapHold;
        // A heap hold reads as at least a full halt.
        if (heapHold) {
            occupancy = Math.max(occupancy, HALT_OCCUPANCY);
        }
        // The heap-hold bookkeeping above runs even when there is no signal, so a hold that ends
        // while disabled is still seen.
        if (!enabled || !active) {
            return noSignal();
        }
        long now = now();
        if (wedged) {
            // Stay released until occupancy drops or the release window expires.
            if (!(occupancy < REARM_OCCUPANCY) && now - wedgeSinceMillis <= REARM_MILLIS) {
                return noSignal();
            }
            wedged = false;
        }
        // Checked after the wedge test, so an expired release can clear the wedge even if the
        // signal then proves stale.
        if (now - lastPumpMillis > PUMP_STALE_MILLIS) {
            return noSignal();
        }
        int halt = 6144;
        // Scales linearly up to the halt and clamps there. Occupancy 0.375 gives 3072, and 0.75 or
        // above gives 6144.
        int pressure = (int) Math.round(halt * Math.min(1.0, occupancy / HALT_OCCUPANCY));
        if (pressure < halt) {
            // Any sample below the halt ends the halt, so the next halt measures from scratch.
            haltSinceMillis = 0L;
            return pressure;
        }
        // A pace or heap hold stretches the no-progress window from 7 s to 60 s.
        long wedgeWindow = hold ? PACE_HOLD_MILLIS : HALT_WEDGE_MILLIS;
        if (haltSinceMillis != 0L && !released) {
            // Progress must beat the peak by 0.05. With a peak of 0.90, only occupancy below 0.85
            // restarts the window.
            if (occupancy < haltPeakOccupancy - PROGRESS_EPS) {
                haltSinceMillis = now;
                haltPeakOccupancy = occupancy;
            } else if (occupancy > haltPeakOccupancy) {
                haltPeakOccupancy = occupancy;
            } else if (now - haltSinceMillis > wedgeWindow) {
                wedged = true;
                wedgeSinceMillis = now;
                haltSinceMillis = 0L;
                // Warns at most once per 60 s, however often the wedge repeats.
                if (now - lastWedgeWarnMillis > 60_000L) {
                    lastWedgeWarnMillis = now;
                    LSSLogger.warn(label + ": the map writer made no progress through a "
                            + wedgeWindow / 1000L
                            + " s backpressure halt \u2014 releasing the LOD fill for 10 s"
                            + " (map tiles may be dropped until the writer recovers)");
                }
                return -1;
            }
        } else {
            // The first halt sample, or the first one after a heap hold ends, arms the window at
            // the current occupancy.
            haltSinceMillis = now;
            haltPeakOccupancy = occupancy;
        }
        return pressure;
    }

    /**
     * A read-only diagnostic. It changes no state and does not apply the re-arm test, so it can
     * still show "wedged" after report would clear it.
     */
    String token(boolean enabled, boolean active, double occupancy) {
        if (!enabled) {
            return "off";
        }
        if (!active) {
            return "-1(inactive)";
        }
        if (wedged) {
            return "-1(wedged)";
        }
        if (now() - lastPumpMillis > PUMP_STALE_MILLIS) {
            return "-1(stale)";
        }
        // Locale.ROOT keeps the decimal point a '.' whatever the default locale.
        return String.format(Locale.ROOT, "%.2f", occupancy);
    }

    private int noSignal() {
        // Callers that return -1 directly must clear haltSinceMillis themselves.
        haltSinceMillis = 0L; // the next halt must arm its own measurement window
        return -1;
    }
}
