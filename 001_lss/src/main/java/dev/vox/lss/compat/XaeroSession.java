package dev.vox.lss.compat;

import dev.vox.lss.networking.client.ClientNetGlue;

import net.minecraft.client.Minecraft;

/** Xaero's World Map session; its static helpers are shared with the other map-mod sessions. */
final class XaeroSession {
    /** Looks a map mod's class up by binary name; tests hide classes through it. */
    @FunctionalInterface
    interface ClassResolver {
        Class<?> resolve(String name) throws ClassNotFoundException;
    }

    /** Reports a column a map sink did not store when no ingest failure handle was captured. */
    @FunctionalInterface
    interface DropReporter {
        void report(Object dimension, int chunkX, int chunkZ);
    }

    private XaeroSession() {}

    /** Only the native session delivers columns to map sinks, so the drop goes back to it to be sent again. */
    static void reportDroppedProduction(Object dimension, int chunkX, int chunkZ) {
        ClientNetGlue.reportDropped(chunkX, chunkZ);
    }

    static boolean productionConnected() {
        var mc = Minecraft.getInstance();
        return mc != null && mc.getConnection() != null;
    }

    /** One key per 32x32-chunk region, the map mods' region size. */
    static long regionKeyOf(int chunkX, int chunkZ) {
        return (long) (chunkX >> 5) << 32 | (chunkZ >> 5) & 0xffffffffL;
    }
}
