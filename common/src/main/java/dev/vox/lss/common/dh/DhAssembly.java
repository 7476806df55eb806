/*
 * Reassembles DH payloads sent as fragments into whole byte arrays, each tied to a pending request
 * or, when push is enabled, to an unsolicited update. Callers register a request with expect and
 * feed Split fragments to accept, where a first fragment opens a buffer under its id. They then
 * finish with response or push, which pass the buffer to take to be joined into a Completed. Each
 * stored fragment holds a lease on the shared DhMemoryBudget until its buffer closes, and a
 * Completed holds a fresh lease for the joined copy. Buffers dropped early by lose, expire or
 * discardIncomplete record the position in their first eight bytes for drainLostClaims.
 */
package dev.vox.lss.common.dh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * DH fragment assembler. Closing it releases every buffer-owned byte and clears all pending
 * request owners.
 */
public final class DhAssembly implements AutoCloseable {
    private final DhLimits limits;
    private final DhMemoryBudget budget;
    private final LongSupplier clock;
    /**
     * Supplies the lifetime of every new buffer and of requests registered without one; the
     * shorter constructors default it to limits.lifetimeNanos.
     */
    private final LongSupplier lifetime;
    /**
     * Pending requests by request id; expect caps the count at limits.buffers(), which is 8 with
     * DEFAULT.
     */
    private final Map<Integer, RequestOwner> requests = new HashMap<>();
    /**
     * Incomplete buffers by buffer id, also capped at limits.buffers(); a buffer enters this map
     * only once its first fragment has been stored.
     */
    private final Map<Integer, Buffer> buffers = new HashMap<>();
    /**
     * Positions recovered from buffers lost before completion, kept without duplicates and at most
     * four times limits.buffers() entries long.
     */
    private final List<DhPosition> lostClaims = new ArrayList<>();
    private boolean closed;
    /**
     * When set, a first fragment can open a buffer with no pending request, and push may complete
     * buffers.
     */
    private boolean pushAllowed;

    public DhAssembly(DhLimits limits, DhMemoryBudget budget) {
        this(limits, budget, System::nanoTime);
    }

    public DhAssembly(DhLimits limits, DhMemoryBudget budget, LongSupplier clock) {
        this(limits, budget, clock, limits::lifetimeNanos);
    }

    public DhAssembly(DhLimits limits, DhMemoryBudget budget, LongSupplier clock, LongSupplier lifetime) {
        this.limits = Objects.requireNonNull(limits);
        this.budget = Objects.requireNonNull(budget);
        this.clock = Objects.requireNonNull(clock);
        this.lifetime = Objects.requireNonNull(lifetime);
    }

    /**
     * Accepts a lifetime only within the range from idleNanos to lifetimeNanos, which is 10 to 60
     * seconds with DEFAULT.
     */
    private long checkedLifetime(long nanos) {
        if (nanos < limits.idleNanos() || nanos > limits.lifetimeNanos())
            throw new IllegalArgumentException("Invalid assembly lifetime");
        return nanos;
    }

    public void expect(int requestId, DhPosition position) throws DhCodecException {
        expect(requestId, position, lifetime.getAsLong());
    }

    /**
     * Checks run in this order: closed, detail, duplicate id, then the pending-request cap. The
     * start time is read from the clock at registration.
     */
    public void expect(int requestId, DhPosition position, long lifetimeNanos) throws DhCodecException {
        open();
        if (position.detail() != 6)
            throw new DhCodecException(DhCodecException.Kind.UNSUPPORTED, "Only detail-6 acquisition is supported");
        if (requests.containsKey(requestId))
            throw unowned("Duplicate DH request owner");
        if (requests.size() >= limits.buffers())
            throw DhInput.limit("Too many outstanding DH requests");
        requests.put(requestId, new RequestOwner(position, clock.getAsLong(), checkedLifetime(lifetimeNanos)));
    }

    public void accept(DhMessage.Split message) throws DhCodecException {
        accept(message, clock.getAsLong());
    }

    public void accept(DhMessage.Split message, long now) throws DhCodecException {
        accept(message, now, 0);
    }

    /**
     * The generation is stored as the buffer's loss epoch when the first fragment arrives. Any
     * later fragment or completion carrying a different generation drops the buffer through lose.
     * The shorter overloads pass 0.
     */
    public void accept(DhMessage.Split message, long now, long generation) throws DhCodecException {
        open();
        Buffer buffer = buffers.get(message.bufferId());
        if (message.first()) {
            if (buffer != null)
                throw unowned("Duplicate first DH fragment");
            // Fragments are not matched to a particular request here; any pending request, or
            // enabled push, is enough to open a buffer.
            if (requests.isEmpty() && !pushAllowed)
                throw unowned("DH fragments without a request owner or update subscription");
            if (buffers.size() >= limits.buffers())
                throw DhInput.limit("Too many incomplete DH buffers");
            // The buffer's lifetime comes from the lifetime supplier, independent of any request's
            // own lifetime.
            buffer = new Buffer(now, checkedLifetime(lifetime.getAsLong()), generation);
        } else {
            if (buffer == null)
                throw unowned("Missing first DH fragment");
            if (buffer.lossEpoch != generation) {
                lose(message.bufferId());
                throw unowned("DH fragment lost under pressure; buffer discarded");
            }
        }
        // Deadlines are measured from the buffer's start and from its last accepted fragment. A
        // new buffer starts at now, so only continuation fragments can trip this check. With
        // DEFAULT, a buffer idle for 10 s or older than 60 s is dropped and its claim recorded.
        if (now - buffer.started >= buffer.lifetime || now - buffer.progress >= limits.idleNanos()) {
            lose(message.bufferId());
            throw new DhCodecException(DhCodecException.Kind.EXPIRED, "DH assembly deadline exceeded");
        }
        // Each fragment must hold at least one byte, at most frameBytes minus 13, and no more than
        // the tile space left. With DEFAULT that is 1,048,563 bytes per fragment, and a buffer
        // already holding 16,000,000 bytes can take only 777,216 more.
        if (message.length() < 1 || message.length() > limits.frameBytes() - 13
                || message.length() > limits.tileBytes() - buffer.size)
            throw DhInput.limit("DH assembly exceeds fragment/tile limit");
        // Caps a tile at 4096 fragments regardless of their size.
        if (buffer.parts.size() >= 4096)
            throw DhInput.limit("Too many DH fragments in one tile");
        // Each fragment reserves its length plus 160 bytes, so a 1,000-byte fragment holds 1,160.
        // If storing the part fails, the lease is closed before rethrowing so the budget is not
        // left charged.
        var lease = budget.reserve((long) message.length() + 160);
        try {
            buffer.parts.add(new Part(message.contents(), lease));
        } catch (RuntimeException | Error e) {
            lease.close();
            throw e;
        }
        // Size and progress change only after the part is stored. The put is what first records a
        // new buffer, so a first fragment rejected above leaves no buffer behind.
        buffer.size += message.length();
        buffer.progress = now;
        buffers.put(message.bufferId(), buffer);
    }

    public Completed response(DhMessage.Response response) throws DhCodecException {
        return response(response, clock.getAsLong());
    }

    public Completed response(DhMessage.Response response, long now) throws DhCodecException {
        return response(response, now, 0);
    }

    /**
     * Only a matched, unexpired request can complete a buffer. Unmatched or expired responses
     * remove the named buffer through discard, which records no lost claim.
     */
    public Completed response(DhMessage.Response response, long now, long generation) throws DhCodecException {
        open();
        var owner = requests.get(response.requestId());
        if (owner == null) {
            if (response.bufferId() != null)
                discard(response.bufferId());
            throw unowned("Unmatched DH response");
        }
        if (now - owner.started >= owner.lifetime) {
            requests.remove(response.requestId());
            if (response.bufferId() != null)
                discard(response.bufferId());
            throw new DhCodecException(DhCodecException.Kind.EXPIRED, "DH request deadline exceeded");
        }
        // A response without a buffer id retires the request and returns null, provided it carries
        // no beacons.
        if (response.bufferId() == null) {
            if (!response.beacons().isEmpty())
                throw DhInput.malformed("Beacons without DH payload");
            requests.remove(response.requestId());
            return null;
        }
        // The finally retires the request whether take returns or throws, so one response consumes
        // its request either way.
        try {
            // The request's position becomes the Completed position, so decode checks the payload
            // against what was asked for.
            return take(response.bufferId(), owner.position, now, generation);
        } finally {
            requests.remove(response.requestId());
        }
    }

    public void allowPush(boolean enabled) {
        open();
        pushAllowed = enabled;
    }

    /**
     * Releases a buffer's fragment leases without recording a claim; unknown ids are ignored.
     */
    public void discard(int bufferId) {
        var buffer = buffers.remove(bufferId);
        if (buffer != null)
            buffer.close();
    }

    /**
     * Like discard, but first records the buffer's claimed position so callers can learn which
     * position was lost.
     */
    private void lose(int bufferId) {
        var buffer = buffers.remove(bufferId);
        if (buffer != null) {
            claim(buffer);
            buffer.close();
        }
    }

    /**
     * Reads the first eight bytes of the first fragment as a packed position, and only that
     * fragment is examined, so a first fragment under eight bytes records nothing. With DEFAULT
     * the list stops growing at 32 entries. Positions that fail to unpack, are not detail 6 or are
     * already listed are skipped.
     */
    private void claim(Buffer buffer) {
        if (buffer.parts.isEmpty() || buffer.parts.getFirst().bytes.length < Long.BYTES
                || lostClaims.size() >= limits.buffers() * 4)
            return;
        try {
            var position = DhPosition.unpack(new DhInput(buffer.parts.getFirst().bytes).i64());
            if (position.detail() == 6 && !lostClaims.contains(position))
                lostClaims.add(position);
        } catch (DhCodecException | RuntimeException ignored) {
            // An unreadable claim is simply not recorded.
        }
    }

    /** Returns and clears the positions claimed by buffers lost before completion. */
    public List<DhPosition> drainLostClaims() {
        // Returns List.of() when nothing was lost; otherwise it takes an immutable copy before
        // clearing the list.
        if (lostClaims.isEmpty())
            return List.of();
        var result = List.copyOf(lostClaims);
        lostClaims.clear();
        return result;
    }

    public Completed push(DhMessage.PartialUpdate update, long now) throws DhCodecException {
        return push(update, now, 0);
    }

    /**
     * With push disabled the buffer is discarded without a claim. A pushed Completed has no
     * request position, so decode takes it from the payload's first eight bytes.
     */
    public Completed push(DhMessage.PartialUpdate update, long now, long generation) throws DhCodecException {
        open();
        if (!pushAllowed) {
            discard(update.bufferId());
            throw unowned("DH updates are not enabled");
        }
        return take(update.bufferId(), null, now, generation);
    }

    /**
     * Repeats the generation and deadline checks, then reserves the joined size plus 64 bytes; if
     * that reservation fails, the buffer is discarded and the budget exception rethrown. For
     * fragments of 100, 200 and 300 bytes, the copy is 600 bytes under a 664-byte lease. The
     * discard after copying releases the fragments' 1,080 bytes of leases, so for that moment both
     * are held.
     */
    private Completed take(int bufferId, DhPosition claim, long now, long generation) throws DhCodecException {
        var buffer = buffers.get(bufferId);
        if (buffer == null)
            throw unowned("DH payload references a missing buffer");
        if (buffer.lossEpoch != generation) {
            lose(bufferId);
            throw unowned("DH fragment lost under pressure; buffer discarded");
        }
        if (now - buffer.started >= buffer.lifetime || now - buffer.progress >= limits.idleNanos()) {
            lose(bufferId);
            throw new DhCodecException(DhCodecException.Kind.EXPIRED, "DH assembly deadline exceeded");
        }
        DhMemoryBudget.Lease lease;
        try {
            lease = budget.reserve((long) buffer.size + 64);
        } catch (DhCodecException pressure) {
            discard(bufferId);
            throw pressure;
        }
        try {
            var contents = new byte[buffer.size];
            int position = 0;
            // Parts are copied in arrival order; their total equals buffer.size because accept
            // adds each length as it stores the part.
            for (var part : buffer.parts) {
                System.arraycopy(part.bytes, 0, contents, position, part.bytes.length);
                position += part.bytes.length;
            }
            discard(bufferId);
            return new Completed(claim, contents, lease);
        } catch (RuntimeException | Error e) {
            lease.close();
            throw e;
        }
    }

    /**
     * Forgets only the request; any buffer already opened stays until it completes, expires or is
     * discarded.
     */
    public void cancel(int requestId) {
        requests.remove(requestId);
    }

    /** Discards buffers and request owners whose deadlines have passed. */
    public Expired expire() {
        return expire(clock.getAsLong());
    }

    /**
     * Buffers expire by lifetime or idle time and record their claims, while requests expire by
     * lifetime only. With DEFAULT, a buffer that started at 0 s and last progressed at 3 s is
     * removed by expire at 13 s, because its idle time reaches 10 s. Returns the removed buffer
     * and request ids.
     */
    public Expired expire(long now) {
        var fragments = new ArrayList<Integer>();
        var owners = new ArrayList<Integer>();
        buffers.entrySet().removeIf(entry -> {
            var buffer = entry.getValue();
            if (now - buffer.started >= buffer.lifetime || now - buffer.progress >= limits.idleNanos()) {
                fragments.add(entry.getKey());
                claim(buffer);
                buffer.close();
                return true;
            }
            return false;
        });
        requests.entrySet().removeIf(entry -> {
            if (now - entry.getValue().started >= entry.getValue().lifetime) {
                owners.add(entry.getKey());
                return true;
            }
            return false;
        });
        return new Expired(List.copyOf(fragments), List.copyOf(owners));
    }

    public int incompleteBuffers() {
        return buffers.size();
    }

    /**
     * Counts payload bytes only, not the 160 bytes each fragment reserves on top.
     */
    public long assembledBytes() {
        return buffers.values().stream().mapToLong(buffer -> buffer.size).sum();
    }

    private void open() {
        if (closed) throw new IllegalStateException("DH assembly retired");
    }

    private static DhCodecException unowned(String message) {
        return new DhCodecException(DhCodecException.Kind.UNOWNED, message);
    }

    /**
     * Drops every buffer and records its claim, but keeps pending requests.
     */
    public void discardIncomplete() {
        open();
        buffers.values().forEach(buffer -> {
            claim(buffer);
            buffer.close();
        });
        buffers.clear();
    }

    /**
     * Drops buffers without recording claims and clears pending requests too.
     */
    public void discardAll() {
        open();
        buffers.values().forEach(Buffer::close);
        buffers.clear();
        requests.clear();
    }

    /**
     * Repeated calls do nothing; after the first, every method that calls open throws
     * IllegalStateException.
     */
    @Override
    public void close() {
        if (!closed) {
            discardAll();
            closed = true;
        }
    }

    public record Expired(List<Integer> buffers, List<Integer> requests) {
    }

    private record RequestOwner(DhPosition position, long started, long lifetime) {
    }

    private record Part(byte[] bytes, DhMemoryBudget.Lease lease) {
    }

    private static final class Buffer {
        /**
         * lossEpoch is the generation given with the first fragment; started and lifetime never
         * change after creation.
         */
        final long started, lifetime, lossEpoch;
        long progress;
        int size;
        final List<Part> parts = new ArrayList<>();

        Buffer(long started, long lifetime, long lossEpoch) {
            this.started = progress = started;
            this.lifetime = lifetime;
            this.lossEpoch = lossEpoch;
        }

        /**
         * Closes every fragment lease and empties the list, so a second close finds nothing to
         * release.
         */
        void close() {
            parts.forEach(part -> part.lease.close());
            parts.clear();
        }
    }

    /** Assembled bytes whose budget lease is held until closed. */
    public final class Completed implements AutoCloseable {
        /**
         * Null when the payload came from push; decode and claimedPosition then read the position
         * from the payload itself.
         */
        private final DhPosition position;
        private final DhMemoryBudget.Lease lease;
        private byte[] data;

        private Completed(DhPosition position, byte[] data, DhMemoryBudget.Lease lease) {
            this.position = position;
            this.data = data;
            this.lease = lease;
        }

        public int bytes() {
            if (data == null) throw new IllegalStateException("DH result released");
            return data.length;
        }

        public DhTerrainTile decode(DhTerrainDecoder decoder, DhProfile profile,
                                    DhTerrainTile.WorldShape world) throws DhCodecException {
            if (data == null) throw new IllegalStateException("DH result released");
            // A request position is used as the expected one; otherwise the first eight bytes are
            // unpacked. The decoder also receives the outer assembly's budget.
            var expected = position == null ? DhPosition.unpack(new DhInput(data).i64()) : position;
            return decoder.decode(data, profile, expected, world, budget);
        }

        /**
         * Unlike decode, returns null instead of throwing when the payload is released, too short,
         * unreadable or not detail 6.
         */
        public DhPosition claimedPosition() {
            if (position != null) return position;
            if (data == null || data.length < Long.BYTES) return null;
            try {
                var unpacked = DhPosition.unpack(new DhInput(data).i64());
                return unpacked.detail() == 6 ? unpacked : null;
            } catch (DhCodecException | RuntimeException ignored) {
                return null;
            }
        }

        @Override
        public void close() {
            // Nulling data makes bytes and decode throw after close.
            data = null;
            lease.close();
        }
    }
}
