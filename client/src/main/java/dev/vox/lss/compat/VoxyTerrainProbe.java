package dev.vox.lss.compat;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.InvocationTargetException;

import net.minecraft.client.multiplayer.ClientLevel;

/** Reads back from Voxy's store whether it holds terrain, to check DH receipts against it. */
public final class VoxyTerrainProbe {
    private final MethodHandle terrain;
    private final Object engine;

    private VoxyTerrainProbe(MethodHandle terrain, Object engine) {
        this.terrain = terrain;
        this.engine = engine;
    }

    /** Null when Voxy, the level's store or Voxy's readback is unavailable. */
    public static VoxyTerrainProbe open(ClientLevel level) {
        VoxyCompat.Handles h = VoxyCompat.handles();
        if (h == null || h.terrain() == null) return null;
        try {
            Object voxy = (Object) h.instance().invokeExact();
            Object world = voxy == null ? null : VoxyCompat.readyWorld(h, voxy, level);
            return world == null ? null : new VoxyTerrainProbe(h.terrain(), (Object) h.engine().invokeExact(world));
        } catch (Throwable t) {
            VoxyCompat.fault(t);
            // Thrown rather than null: null would make the caller trust its receipts unchecked.
            throw new IllegalStateException("Voxy readback failed to open", t);
        }
    }

    /** Whether Voxy holds any section in the 64 x 64 block column of the detail-6 tile. */
    public boolean hasTileTerrain(int tileX, int tileZ, int minY, int height) throws ReflectiveOperationException {
        int x = tileX * 64, z = tileZ * 64;
        try {
            return (boolean) terrain.invokeExact(engine, x, minY, z, x + 63, minY + height - 1, z + 63);
        } catch (Throwable t) {
            VoxyCompat.fault(t);
            throw new InvocationTargetException(t);
        }
    }
}
