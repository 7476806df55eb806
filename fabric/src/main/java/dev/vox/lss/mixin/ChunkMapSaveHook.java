/*
 * After a chunk save that returns true, checks whether a level chunk's content changed and, if so,
 * marks its dimension and chunk coordinates dirty in the request service's tracker. It does
 * nothing while the service is missing or the config is disabled.
 */
package dev.vox.lss.mixin;

import dev.vox.lss.config.LSSServerConfig;
import dev.vox.lss.networking.server.LSSServerNetworking;
import dev.vox.lss.networking.server.RequestProcessingService;

import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects at the return of the ChunkMap chunk save and marks saved level chunks
 * dirty when their content has changed.
 */
@Mixin(class_3898.class)
public class ChunkMapSaveHook {

    /**
     * Filled from the level on the first qualifying save and reused by this instance for every
     * later one.
     */
    @Unique
    private String lss$cachedDimension;

    @Inject(method = "method_17228", at = @At("RETURN"))
    private void lss$onChunkSaved(class_2791 chunk, CallbackInfoReturnable<Boolean> cir) {
        // A false return means the save reported no success, so nothing is marked.
        if (!cir.getReturnValue()) return;
        if (!(chunk instanceof class_2818)) return;

        RequestProcessingService service = LSSServerNetworking.getRequestService();
        if (service == null || !LSSServerConfig.CONFIG.enabled) return;

        class_3218 level = ((AccessorChunkMap) (Object) this).getLevel();
        if (lss$cachedDimension == null) lss$cachedDimension = level.method_27983().method_29177().toString();

        // Only chunks the content filter reports as changed reach the dirty tracker.
        if (service.getDirtyContentFilter().contentChanged(level, (class_2818) chunk, lss$cachedDimension)) {
            service.getDirtyTracker().markDirty(lss$cachedDimension, chunk.method_12004().field_9181, chunk.method_12004().field_9180);
        }
    }
}
