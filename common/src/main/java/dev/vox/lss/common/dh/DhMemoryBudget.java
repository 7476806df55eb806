/*
 * Counts bytes reserved against a fixed capacity and records the highest usage reached. reserve
 * returns a Lease, and closing the lease gives its bytes back. All counter changes lock the budget
 * instance, so leases from several threads draw on one shared total.
 */
package dev.vox.lss.common.dh;

import java.util.concurrent.atomic.AtomicBoolean;

/** Bounded accounting for owned DH bytes. */
public final class DhMemoryBudget {
    private final long capacity;
    private long used;
    private long peak;

    public DhMemoryBudget(long capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Invalid memory capacity");
        this.capacity = capacity;
    }

    public synchronized Lease reserve(long bytes) throws DhCodecException {
        // The check is written as capacity - used so that used + bytes cannot overflow, and used
        // never goes above capacity. With capacity 100 and 60 used, a request for 40 succeeds and
        // 41 fails. Zero is allowed and negative is rejected.
        if (bytes < 0 || bytes > capacity - used) throw new DhCodecException(DhCodecException.Kind.RESOURCE_LIMIT, "DH owned-memory budget exceeded");
        used += bytes;
        peak = Math.max(peak, used);
        return new Lease(bytes);
    }

    public synchronized long used() { return used; }
    public synchronized long peak() { return peak; }
    public long capacity() { return capacity; }

    public final class Lease implements AutoCloseable {
        private final long bytes;
        /**
         * Only the first close subtracts, so closing a lease twice cannot push used below its real
         * value.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        private Lease(long bytes) { this.bytes = bytes; }

        @Override
        public void close() {
            // Locks the outer budget, the same monitor reserve uses.
            if (closed.compareAndSet(false, true)) synchronized (DhMemoryBudget.this) { used -= bytes; }
        }
    }
}
