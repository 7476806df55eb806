/*
 * Drives a DhAssembly with a fake clock held in a one-element array and a shared memory budget.
 * Fragments join only into buffers owned by an expected request, or, once allowed, into a push.
 * Idle expiry, lifetime expiry and a change of loss epoch free buffers and report their claimed
 * positions once. Buffer count and byte budget refuse further work.
 */
package dev.vox.lss.common.dh;

import dev.vox.lss.common.dh.DhMessage.*;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.List;

import static dev.vox.lss.common.dh.DhCodecException.Kind.*;
import static dev.vox.lss.common.dh.DhProtocolTest.kind;
import static org.junit.jupiter.api.Assertions.*;

class DhAssemblyTest {
    final long[] now = {0};
    final DhPosition p = new DhPosition(6, 3, -2), q = new DhPosition(6, -7, 1);
    final DhMemoryBudget budget = new DhMemoryBudget(1 << 20);
    final DhAssembly a = new DhAssembly(DhLimits.DEFAULT, budget, () -> now[0]);

    /**
     * A first fragment starts with the claimed tile position, packed into one 8-byte long.
     */
    static Split first(int buffer, DhPosition claim) { return new Split(buffer, ByteBuffer.allocate(8).putLong(claim.packed()).array(), true); }

    @Test
    void ownedFragmentsJoinAndStrangersAreRefused() throws DhCodecException {
        // Before any expect call, the fragment has no owner.
        assertEquals(UNOWNED, kind(() -> a.accept(first(1, p))));
        a.expect(7, p);
        a.accept(first(1, p)); a.accept(new Split(1, new byte[] {9, 9}, false));
        assertEquals(UNOWNED, kind(() -> a.accept(new Split(2, new byte[] {1}, false))));
        assertEquals(UNOWNED, kind(() -> a.response(new Response(8, 5, List.of()))));
        // The 8 claim bytes plus the 2 payload bytes give 10, and the claim read back is p from
        // the first fragment.
        try (var done = a.response(new Response(7, 1, List.of()))) { assertEquals(10, done.bytes()); assertEquals(p, done.claimedPosition()); }
        // Pushes are refused until allowPush is called.
        assertEquals(UNOWNED, kind(() -> a.push(new PartialUpdate("l", 2, List.of()), 0)));
        a.allowPush(true);
        a.accept(first(2, q));
        try (var pushed = a.push(new PartialUpdate("l", 2, List.of()), 0)) { assertEquals(q, pushed.claimedPosition()); }
        // Both joined results were closed by try-with-resources, so nothing stays charged.
        assertEquals(0, budget.used());
    }

    @Test
    void expiredAndLostBuffersLeaveClaims() throws DhCodecException {
        a.expect(1, p); a.expect(2, q);
        a.accept(first(10, p));
        // At the idle limit, buffer 10, which never got its reply, is dropped and its claim p is
        // drained exactly once.
        now[0] = DhLimits.DEFAULT.idleNanos();
        assertEquals(new DhAssembly.Expired(List.of(10), List.of()), a.expire());
        assertEquals(List.of(p), a.drainLostClaims());
        assertEquals(List.of(), a.drainLostClaims());
        now[0] = DhLimits.DEFAULT.lifetimeNanos();
        // By the lifetime limit, request 1 can no longer be answered, and request 2 expires with
        // no buffer.
        assertEquals(EXPIRED, kind(() -> a.response(new Response(1, null, List.of()))));
        assertEquals(new DhAssembly.Expired(List.of(), List.of(2)), a.expire());
        a.expect(3, q);
        a.accept(first(11, q), now[0], 1);
        // A fragment under loss epoch 2 cannot continue a buffer started under epoch 1, and the
        // buffer's claim q is left to drain.
        assertEquals(UNOWNED, kind(() -> a.accept(new Split(11, new byte[] {1}, false), now[0], 2)), "other loss epoch");
        assertEquals(List.of(q), a.drainLostClaims());
    }

    @Test
    void limitsAndBudgetRefuseWork() throws DhCodecException {
        var small = new DhMemoryBudget(300);
        var b = new DhAssembly(DhLimits.DEFAULT, small, () -> 0);
        // Filling every buffer slot with expected requests makes one more expect fail.
        for (int i = 0; i < DhLimits.DEFAULT.buffers(); i++) b.expect(i, p);
        assertEquals(RESOURCE_LIMIT, kind(() -> b.expect(99, p)));
        b.accept(new Split(1, new byte[100], true));
        // The 300-byte budget does not admit a second 100-byte fragment, while the first stays
        // incomplete.
        assertEquals(RESOURCE_LIMIT, kind(() -> b.accept(new Split(2, new byte[100], true))));
        assertEquals(1, b.incompleteBuffers());
        // Joining needs 164 more bytes: the buffer is dropped and its owner released.
        assertEquals(RESOURCE_LIMIT, kind(() -> b.response(new Response(0, 1, List.of()))));
        assertEquals(0, b.incompleteBuffers()); assertEquals(0, small.used());
    }
}
