// Stand-in for a Distant Horizons server: answers the client's DH messages from a small generated world.
package standin.server;

import dev.vox.lss.common.dh.DhCodecException;
import dev.vox.lss.common.dh.DhLimits;
import dev.vox.lss.common.dh.DhMessage;
import dev.vox.lss.common.dh.DhPosition;
import dev.vox.lss.common.dh.DhProfile;
import dev.vox.lss.common.dh.DhProtocolCodec;
import dev.vox.lss.common.dh.DhTileEncoder;

import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class DhServerStandIn {
    /** Every tile starts with this modified timestamp; each pushed update adds one. */
    public static final long BASE_TIMESTAMP = 1_700_000_000_000L;
    /** The highest water block; columns whose surface lies below it are ocean. */
    public static final int SEA_LEVEL = 62;
    private static final String[] BIOMES = {"minecraft:plains", "minecraft:ocean"};
    private static final String[] BLOCKS = {"minecraft:stone", "minecraft:dirt", "minecraft:grass_block", "minecraft:water", "minecraft:air"};
    private static final int STONE = 0, DIRT = 1, GRASS = 2, WATER = 3, AIR = 4;
    private static final List<String> MATERIALS = Arrays.stream(BIOMES)
            .flatMap(biome -> Arrays.stream(BLOCKS).map(block -> biome + "_DH-BSW_" + block)).toList();

    private final DhProfile profile;
    private final DhProtocolCodec codec;
    private final Consumer<byte[]> toClient;
    private final Map<DhPosition, Long> modified = new ConcurrentHashMap<>();
    private int nextBuffer = 1;

    public volatile DhMessage.SessionConfig config;
    public volatile String serverKey = "dh-standin", levelKey = "minecraft:overworld";
    /** Refusal reason per tile; a requested tile listed here is refused instead of served. */
    public final Map<DhPosition, Integer> refusals = new ConcurrentHashMap<>();
    /** Answers nothing at all while set. */
    public volatile boolean silent;
    /** The client level's shape; spans are written relative to minY. */
    public volatile int minY = -64, height = 384;
    public volatile int fragmentBytes = DhLimits.DEFAULT.frameBytes() - 13;
    public final AtomicInteger served = new AtomicInteger(), unchanged = new AtomicInteger(),
            refused = new AtomicInteger(), cancelled = new AtomicInteger();

    public DhServerStandIn(DhProfile profile, Consumer<byte[]> toClient) {
        this.profile = profile; this.toClient = toClient;
        codec = new DhProtocolCodec(profile, DhLimits.DEFAULT);
        // Protocol 15 can only say CHUNKS_ONLY or DISABLED.
        config = new DhMessage.SessionConfig(profile.version() == 16 ? DhMessage.GeneratorPlan.SURFACE_THEN_CHUNKS
                : DhMessage.GeneratorPlan.CHUNKS_ONLY, 64, 0, 0, 0, 20, true, 64, true, 128, 50, 500);
    }

    public synchronized void receive(byte[] frame) {
        DhMessage message;
        try { message = codec.decode(frame); } catch (DhCodecException e) {
            if (e.kind() != DhCodecException.Kind.PROTOCOL_MISMATCH) throw new UncheckedIOException(e);
            // A frame of another protocol is answered in this server's own and dropped. DH Support
            // cannot encode a CloseReason, so its kind 1 frame is written here: the reason's length
            // in UTF-16 units, then its UTF-8 bytes.
            byte[] reason = e.getMessage().getBytes(StandardCharsets.UTF_8);
            if (profile.support()) toClient.accept(ByteBuffer.allocate(8 + reason.length).putShort((short) profile.version())
                    .putShort((short) 1).putInt(e.getMessage().length()).put(reason).array());
            else send(new DhMessage.CloseReason(e.getMessage()));
            return;
        }
        if (message instanceof DhMessage.Cancel) { cancelled.incrementAndGet(); return; }
        if (silent) return;
        switch (message) {
            case DhMessage.SessionConfig clientPreferences -> send(config);
            case DhMessage.RequestLevelInit init -> send(new DhMessage.LevelInit(init.dimension(), serverKey, levelKey, System.currentTimeMillis()));
            case DhMessage.Request request -> answer(request);
            default -> {}
        }
    }

    /** Raises a stone pillar 8 blocks per update at column (8, 8) of the tile (its first chunk) and pushes the whole changed tile as a live update. */
    public synchronized void pushUpdate(DhPosition tile) {
        modified.merge(tile, BASE_TIMESTAMP + 1, (old, one) -> old + 1);
        // Fragments go first: the client assembles them when the PartialUpdate names the buffer.
        send(new DhMessage.PartialUpdate(levelKey, fragments(tile), List.of()));
    }

    /** Ends the session from the server side; DH Support cannot encode this. */
    public synchronized void close(String reason) { send(new DhMessage.CloseReason(reason)); }

    public long modified(DhPosition tile) { return modified.getOrDefault(tile, BASE_TIMESTAMP); }

    private void answer(DhMessage.Request request) {
        Integer reason = refusals.get(request.position());
        if (reason != null) {
            refused.incrementAndGet();
            send(new DhMessage.Refusal(request.requestId(), reason, "stand-in refuses this tile"));
        } else if (request.timestamp() != null && request.timestamp() == modified(request.position())) {
            unchanged.incrementAndGet();
            send(new DhMessage.Response(request.requestId(), null, List.of()));
        } else {
            served.incrementAndGet();
            send(new DhMessage.Response(request.requestId(), fragments(request.position()), List.of()));
        }
    }

    private int fragments(DhPosition tile) {
        byte[] bytes = encode(tile);
        int buffer = nextBuffer++;
        for (int offset = 0; offset < bytes.length; offset += fragmentBytes)
            send(new DhMessage.Split(buffer, Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + fragmentBytes)), offset == 0));
        return buffer;
    }

    private byte[] encode(DhPosition tile) {
        long stamp = modified(tile);
        var encoder = new DhTileEncoder(profile, tile, MATERIALS).modified(stamp);
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) {
            int surface = surface(tile.x() * 64 + x, tile.z() * 64 + z);
            int pillar = x == 8 && z == 8 ? (int) (stamp - BASE_TIMESTAMP) * 8 : 0;
            encoder.column(x, z, 1, column(surface, pillar));
        }
        return encoder.encode(2, 4);
    }

    /** Top-down, as the format-2 bottom prediction expects; the spans cover the whole world height. */
    private List<DhTileEncoder.Span> column(int surface, int pillar) {
        int biome = surface < SEA_LEVEL ? BLOCKS.length : 0, top = minY + height;
        int rock = Math.min(surface + pillar, top - 1), water = Math.max(rock, SEA_LEVEL);
        var spans = new ArrayList<DhTileEncoder.Span>();
        span(spans, biome + AIR, water + 1, top, 15);
        span(spans, biome + WATER, rock + 1, water + 1, 0);
        span(spans, biome + STONE, surface + 1, rock + 1, 0);
        span(spans, biome + GRASS, surface, surface + 1, 0);
        span(spans, biome + DIRT, surface - 3, surface, 0);
        span(spans, biome + STONE, minY, surface - 3, 0);
        return spans;
    }

    private void span(List<DhTileEncoder.Span> spans, int material, int from, int to, int light) {
        if (to > from) spans.add(new DhTileEncoder.Span(material, from - minY, to - from, light));
    }

    /** Rolling hills around y 62, dipping below the sea here and there. */
    public static int surface(int x, int z) {
        return 62 + (int) Math.round(4 * Math.sin(x / 24.0) + 3 * Math.cos(z / 20.0));
    }

    private void send(DhMessage message) {
        try { toClient.accept(codec.encode(message)); } catch (DhCodecException e) { throw new UncheckedIOException(e); }
    }
}
