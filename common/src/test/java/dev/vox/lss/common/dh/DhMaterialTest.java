/*
 * Checks DhMaterial parsing of serialized biome and block-state strings, including which forms
 * each profile accepts, and checks DhPosition packing and its chunk-to-tile mapping.
 */
package dev.vox.lss.common.dh;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static dev.vox.lss.common.dh.DhCodecException.Kind.MALFORMED;
import static dev.vox.lss.common.dh.DhProtocolTest.kind;
import static org.junit.jupiter.api.Assertions.*;

class DhMaterialTest {
    @Test
    void parsesMappingsAndDetectsAir() throws DhCodecException {
        var log = DhMaterial.parse("minecraft:plains_DH-BSW_minecraft:oak_log_STATE_{axis:y}{waterlogged:false}");
        assertEquals(new DhMaterial("minecraft:plains", "minecraft:oak_log", Map.of("axis", "y", "waterlogged", "false")), log);
        // Serializing and parsing again gives an equal material.
        assertEquals(log, DhMaterial.parse(log.serialized()));
        assertTrue(DhMaterial.parse("a:b_DH-BSW_minecraft:cave_air").air());
        // Only a bare air id counts as air; with a property attached, it does not.
        assertFalse(DhMaterial.parse("a:b_DH-BSW_minecraft:air_STATE_{x:1}").air());
        // The bare AIR token is accepted under OFFICIAL_16 and refused under SUPPORT_15, and an
        // empty state part is likewise accepted under OFFICIAL_15 only.
        assertTrue(DhMaterial.parse("a:b_DH-BSW_AIR", DhProfile.OFFICIAL_16).air());
        assertEquals(MALFORMED, kind(() -> DhMaterial.parse("a:b_DH-BSW_AIR", DhProfile.SUPPORT_15)));
        assertTrue(DhMaterial.parse("a:b_DH-BSW_c:d_STATE_", DhProfile.OFFICIAL_15).properties().isEmpty());
        assertEquals(MALFORMED, kind(() -> DhMaterial.parse("a:b_DH-BSW_c:d_STATE_", DhProfile.SUPPORT_15)));
        for (String bad : new String[] {"a:b", "_DH-BSW_c:d", "a:b_DH-BSW_c:d_DH-BSW_e:f", "a:b_DH-BSW_Stone", "a:b_DH-BSW_c:d_STATE_{x:1}{x:2}"})
            assertEquals(MALFORMED, kind(() -> DhMaterial.parse(bad)), bad);
    }

    @Test
    void positionsPackAndMapChunksToTiles() {
        // Extreme coordinates and detail 255 survive packing, while a coordinate of 2^27 is out of
        // range.
        for (var p : new DhPosition[] {new DhPosition(6, -(1 << 27), (1 << 27) - 1), new DhPosition(255, 12, -1)})
            assertEquals(p, DhPosition.unpack(p.packed()));
        assertThrows(IllegalArgumentException.class, () -> new DhPosition(6, 1 << 27, 0));
        // Chunk (-1, 5) falls in tile (-1, 1) because chunks are floored into groups of 4.
        assertEquals(new DhPosition(6, -1, 1), DhPosition.tileForChunk(-1, 5));
    }
}
