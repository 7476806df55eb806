package dev.vox.lss.compat;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures Xaero's own worldgen by observation: a granted region is followed until its
 * load state reaches loaded (grant -> loaded latency histogram), or until that cell holds
 * another region or goes missing (vanished).
 * <p>
 * Not synchronized; backed by a plain LinkedHashMap.
 */
final class XaeroLoadStats {

  static final int MAX_PENDING = 512;
  static final long FOLLOW_MILLIS = 5 * 60_000L;

  static final long[] BUCKETS_MS = {50, 100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600, Long.MAX_VALUE};

  private static final class Pending {
    final Object region;
    final long grantedAtMillis;
    boolean loaded;

    Pending(Object region, long grantedAtMillis) {
      this.region = region;
      this.grantedAtMillis = grantedAtMillis;
    }
  }

  static final class Histogram {
    final long[] counts = new long[BUCKETS_MS.length];
    long total;

    void add(long millis) {
      for (int i = 0; i < BUCKETS_MS.length; i++) {
        // The Long.MAX_VALUE bucket catches every remaining value.
        if (millis <= BUCKETS_MS[i]) {
          counts[i]++;
          total++;
          return;
        }
      }
    }

    /** Upper bound in ms of the bucket holding the q-th quantile; -2 = beyond the top bucket, -1 = empty. */
    long quantileMillis(double q) {
      if (total == 0) return -1;
      // Example: q = 0.5 with total = 3 gives rank 2, the bucket holding the second-smallest
      // sample.
      long rank = (long) Math.ceil(q * total);
      long seen = 0;
      for (int i = 0; i < BUCKETS_MS.length; i++) {
        seen += counts[i];
        if (seen >= rank) return BUCKETS_MS[i] == Long.MAX_VALUE ? -2 : BUCKETS_MS[i];
      }
      return -2;
    }

    void clear() {
      Arrays.fill(counts, 0);
      total = 0;
    }
  }

  /** Insertion order = grant order = follow-deadline order. */
  private final LinkedHashMap<XaeroSession.RegionKey, Pending> pending = new LinkedHashMap<>();

  final Histogram loads = new Histogram();

  /** Followed grants whose cell came to hold another region or went missing. */
  final AtomicLong vanished = new AtomicLong();

  void onGrant(XaeroSession.RegionKey key, Object region, long nowMillis) {
    Pending existing = pending.get(key);
    // A repeat grant of the same region object keeps the original grant time.
    if (existing != null && existing.region == region) return;
    if (existing != null) {
      // Removing first matters because put on an existing key keeps its old position; re-inserting
      // moves the new grant to the end, preserving deadline order.
      pending.remove(key);
    }
    // Evicts the oldest grants first, holding at most MAX_PENDING followed cells.
    while (pending.size() >= MAX_PENDING) {
      Iterator<Pending> it = pending.values().iterator();
      it.next();
      it.remove();
    }
    pending.put(key, new Pending(region, nowMillis));
  }

  /** Observe a pending region: loaded -> histogram, overwritten -> vanished, stalled -> forgotten. */
  void onObserve(XaeroSession.RegionKey key, Object region, byte loadState, long nowMillis) {
    Pending p = pending.get(key);
    if (p == null) return;
    // Identity comparison: any other region object in the cell counts as vanished.
    if (region != p.region) {
      vanished(p);
      pending.remove(key);
      return;
    }
    // load state 2 = loaded
    if (!p.loaded && loadState == 2) {
      p.loaded = true;
      loads.add(nowMillis - p.grantedAtMillis);
    } else if (nowMillis - p.grantedAtMillis > FOLLOW_MILLIS) {
      pending.remove(key);
    }
  }

  void onMissing(XaeroSession.RegionKey key) {
    Pending p = pending.remove(key);
    if (p != null) vanished(p);
  }

  /** Stops following the grant once the same region is committed for the cell. */
  void onCommit(XaeroSession.RegionKey key, Object region) {
    Pending p = pending.get(key);
    if (p != null && p.region == region) {
      pending.remove(key);
    }
  }

  private void vanished(Pending p) {
    vanished.incrementAndGet();
  }

  int followed() {
    return pending.size();
  }

  void clearPending() {
    pending.clear();
  }
}
