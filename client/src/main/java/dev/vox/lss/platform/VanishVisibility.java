package dev.vox.lss.platform;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Optional bridge between LSS and a vanish mod. Implementations that delegate to a specific mod must guard
 * their mod-API calls behind a presence check so they load and no-op cleanly when the mod is absent.
 */
public interface VanishVisibility {
    /** Whether this bridge is usable at all on this platform/JVM (e.g. no-op bridges return false). */
    boolean present();

    /**
     * Whether the player is currently vanished. Must return false whenever the bridge is absent or the
     * underlying mod reports an error. Must not throw.
     */
    boolean isVanished(MinecraftServer server, UUID targetId);

    /**
     * Whether {@code viewer} may see {@code targetId} even while vanished.
     * Must return false whenever the bridge is absent. Must not throw.
     */
    boolean canSee(MinecraftServer server, ServerPlayer viewer, UUID targetId);
}
