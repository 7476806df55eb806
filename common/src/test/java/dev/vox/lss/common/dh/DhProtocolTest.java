/*
 * Checks DhProtocolCodec under every DhProfile. Each message kind must encode and decode to an
 * equal value. Strict decoding must refuse a foreign version, an oversize frame, an unknown kind
 * and trailing bytes, while owned decoding charges a memory budget and releases it on close.
 * DhProtocolDiscovery must read the version and the profile that a handshake frame proves. The
 * kind helper is shared with the other DH tests to catch a DhCodecException and return its kind.
 */
package dev.vox.lss.common.dh;

import dev.vox.lss.common.dh.DhMessage.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static dev.vox.lss.common.dh.DhCodecException.Kind.*;
import static dev.vox.lss.common.dh.DhProfile.*;
import static dev.vox.lss.common.dh.DhProtocolDiscovery.advertised;
import static org.junit.jupiter.api.Assertions.*;

class DhProtocolTest {
    static DhCodecException.Kind kind(Executable call) { return assertThrows(DhCodecException.class, call).kind(); }
    /**
     * Every codec here uses the default limits, so size checks are made against DhLimits.DEFAULT.
     */
    static DhProtocolCodec codec(DhProfile profile) { return new DhProtocolCodec(profile, DhLimits.DEFAULT); }

    @Test
    void everyKindRoundTripsUnderEachProfile() throws DhCodecException {
        var p = new DhPosition(6, -5, 9);
        for (DhProfile profile : DhProfile.values()) {
            var codec = codec(profile);
            // Version-15 profiles take the chunks-only generator plan, and version 16 takes the
            // surface-only one.
            var plan = profile.version() == 15 ? GeneratorPlan.CHUNKS_ONLY : GeneratorPlan.SURFACE_ONLY;
            List<DhMessage> messages = new ArrayList<>(List.of(new RequestLevelInit("minecraft:overworld"),
                    new LevelInit("minecraft:overworld", "server", "level", 123L), new Cancel(4),
                    new SessionConfig(plan, 64, 1, -2, 1000, 20, true, 48, true, 96, 10, 500),
                    new Request(5, "level", p, null), new Request(6, "level", p, 77L), new Refusal(4, 2, "Generierung später"),
                    new Response(5, null, List.of()), new Response(6, 3, List.of(new Beacon(1, 2, 3, 0xFF00FF))),
                    new PartialUpdate("level", 3, List.of())));
            // Support profiles cannot encode CloseReason, so it is round-tripped on the official
            // profiles only.
            if (!profile.support()) messages.add(new CloseReason("bye"));
            else assertEquals(UNSUPPORTED, kind(() -> codec.encode(new CloseReason("bye"))));
            // Decoding the encoded bytes must give back an equal message, and a failure names the
            // profile and the message.
            for (var m : messages) assertEquals(m, assertDoesNotThrow(() -> codec.decode(codec.encode(m)), profile + " " + m));
            // Split is checked field by field, with its bytes compared by content.
            var split = (Split) codec.decode(codec.encode(new Split(3, new byte[] {1, 2}, true)));
            assertArrayEquals(new byte[] {1, 2}, split.bytes()); assertEquals(3, split.bufferId()); assertTrue(split.first());
        }
    }

    @Test
    void strictLimitsAndMismatchesFail() throws DhCodecException {
        var codec = codec(OFFICIAL_16);
        // unknown is a version-16 header followed by kind 99 and one byte; trailing is a valid
        // Cancel with one extra byte.
        byte[] cancel = codec.encode(new Cancel(1)), unknown = {0, 16, 0, 99, 1}, trailing = Arrays.copyOf(cancel, cancel.length + 1);
        // An OFFICIAL_15 codec refuses a frame encoded under version 16.
        assertEquals(PROTOCOL_MISMATCH, kind(() -> codec(OFFICIAL_15).decode(cancel)));
        // A frame one byte over the limit is refused.
        assertEquals(RESOURCE_LIMIT, kind(() -> codec.decode(new byte[DhLimits.DEFAULT.frameBytes() + 1])));
        // The encoder refuses a 4097-character string.
        assertEquals(RESOURCE_LIMIT, kind(() -> codec.encode(new RequestLevelInit("x".repeat(4097)))));
        assertEquals(UNSUPPORTED, kind(() -> codec.decode(unknown)));
        assertEquals(MALFORMED, kind(() -> codec.decode(trailing)));
        // Owned decoding is lenient and holds 4x the frame + 512 bytes until closed.
        var budget = new DhMemoryBudget(2048);
        // Owned decoding takes both frames that strict decoding refuses: the unknown kind becomes
        // Unknown(99), and the trailing byte is ignored.
        try (var owned = codec.decodeOwned(unknown, budget); var extra = codec.decodeOwned(trailing, budget)) {
            assertEquals(new Unknown(99), owned.message()); assertEquals(new Cancel(1), extra.message());
            // Each owned frame costs 4 times its length plus 512, so the two frames cost 4 times
            // their summed length plus 1024.
            assertEquals(4 * (unknown.length + trailing.length) + 1024, budget.used());
        }
        // Closing both owned results returns the budget to 0.
        assertEquals(0, budget.used());
        // A 100-byte budget is below the 512-byte base charge of even a Cancel frame.
        assertEquals(RESOURCE_LIMIT, kind(() -> codec.decodeOwned(cancel, new DhMemoryBudget(100))));
    }

    @Test
    void discoveryReadsVersionAndAdvertisedProfile() throws DhCodecException {
        // A hand-built version-15 frame is read as SUPPORT_15, while the CloseReason encoded by
        // OFFICIAL_15 names OFFICIAL_15.
        byte[] support = {0, 15, 0, 1, 0, 0, 0, 3, 'b', 'y', 'e'};
        assertEquals(15, DhProtocolDiscovery.version(support));
        assertEquals(SUPPORT_15, advertised(support));
        assertEquals(OFFICIAL_15, advertised(codec(OFFICIAL_15).encode(new CloseReason("bye"))));
        assertNull(advertised(codec(OFFICIAL_15).encode(new LevelInit("d", "s", "l", 1))), "valid under both v15 profiles");
        assertEquals(OFFICIAL_16, advertised(codec(OFFICIAL_16).encode(new LevelInit("d", "s", "l", 1))));
        assertNull(advertised(codec(OFFICIAL_16).encode(new Cancel(1))), "not a handshake kind");
        // A three-byte frame fails version reading as malformed.
        assertEquals(MALFORMED, kind(() -> DhProtocolDiscovery.version(new byte[3])));
    }
}
