// Stand-in for a server running LSS natively: it answers the handshake with a session config and
// pushes columns of the same generated world the DH server stand-in serves.
package standin.server;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

public final class LssServerStandIn {
    public static final Identifier HANDSHAKE = Identifier.parse("lss:handshake");
    public static final Identifier SESSION_CONFIG = Identifier.parse("lss:session_config");
    public static final Identifier COLUMN = Identifier.parse("lss:column");
    /** The world spans sections -4..19; columns hold the sections up to just above the highest ground. */
    private static final int MIN_SECTION = -4;
    private static final PalettedContainerFactory FACTORY =
            PalettedContainerFactory.create(new RegistryAccess.ImmutableRegistryAccess(List.of(Biomes.registry())));

    private final BiConsumer<Identifier, byte[]> toClient;
    public volatile boolean denyMapIngestion;
    public volatile int lodDistanceChunks = 32;
    public volatile int announcedVersion, announcedCapabilities;
    public final AtomicInteger columnsSent = new AtomicInteger();

    public LssServerStandIn(BiConsumer<Identifier, byte[]> toClient) { this.toClient = toClient; }

    /** The channels this server receives. */
    public static Set<Identifier> channels() { return Set.of(HANDSHAKE); }

    /** A client payload; the handshake is answered in the dialect the client announced. */
    public void receive(Identifier channel, byte[] bytes) {
        if (!channel.equals(HANDSHAKE)) return;
        var in = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        announcedVersion = in.readVarInt();
        announcedCapabilities = in.readVarInt();
        var out = new FriendlyByteBuf(Unpooled.buffer());
        out.writeVarInt(announcedVersion == 19 ? 19 : 20).writeBoolean(true);
        out.writeVarInt(lodDistanceChunks);
        out.writeBoolean(true);
        out.writeVarInt(4325);
        // Session flags go only to clients that said they read them (capability 0x8).
        if (announcedVersion != 19 && (announcedCapabilities & 8) != 0) out.writeVarInt(denyMapIngestion ? 1 : 0);
        toClient.accept(SESSION_CONFIG, bytes(out));
    }

    /** Pushes the columns of a square around a chunk; every other one goes without sky light. */
    public void pushColumns(int centerX, int centerZ, int radius) {
        for (int x = centerX - radius; x <= centerX + radius; x++)
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                var out = new FriendlyByteBuf(Unpooled.buffer());
                byte[] column = column(x, z, ((x + z) & 1) == 0);
                out.writeVarInt(x).writeVarInt(z).writeVarInt(column.length);
                out.writeBytes(column);
                toClient.accept(COLUMN, bytes(out));
                columnsSent.incrementAndGet();
            }
    }

    static byte[] column(int chunkX, int chunkZ, boolean skyLight) {
        int top = 0;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++)
            top = Math.max(top, Math.max(DhServerStandIn.SEA_LEVEL, DhServerStandIn.surface(chunkX * 16 + x, chunkZ * 16 + z)));
        int count = (top >> 4) - MIN_SECTION + 1;
        var out = new FriendlyByteBuf(Unpooled.buffer());
        out.writeVarInt(count);
        for (int sy = MIN_SECTION; sy < MIN_SECTION + count; sy++) {
            var section = new LevelChunkSection(FACTORY);
            var sky = new DataLayer();
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                int surface = DhServerStandIn.surface(chunkX * 16 + x, chunkZ * 16 + z);
                for (int y = 0; y < 16; y++) {
                    int worldY = sy * 16 + y;
                    section.setBlockState(x, y, z, block(worldY, surface), false);
                    if (worldY > surface) sky.set(x, y, z, worldY > DhServerStandIn.SEA_LEVEL ? 15 : 12);
                }
            }
            out.writeByte(sy);
            section.write(out);
            out.writeBoolean(false);
            out.writeBoolean(skyLight);
            if (skyLight) out.writeBytes(sky.getData());
        }
        return bytes(out);
    }

    private static BlockState block(int y, int surface) {
        if (y > surface) return y <= DhServerStandIn.SEA_LEVEL ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        return (y == surface ? Blocks.GRASS_BLOCK : y > surface - 4 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
    }

    private static byte[] bytes(FriendlyByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }
}
