package dev.vox.lss.networking.client;

import com.mojang.brigadier.Command;
import dev.vox.lss.compat.ModCompat;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

/** The `lss` client command: `status` prints the sources' state, `reset` clears what they stored. */
public final class LSSClientCommands {
    private LSSClientCommands() {}

    public static void init() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(literal("lss")
                .then(literal("status").executes(c -> status(c.getSource())))
                .then(literal("reset").executes(c -> reset(c.getSource())))));
    }

    static int status(FabricClientCommandSource source) {
        String nativeSession = ClientNetGlue.describe();
        if (nativeSession != null) source.sendFeedback(Component.literal(nativeSession));
        source.sendFeedback(Component.literal(DhClientSession.status()));
        for (String line : DhClientSession.diagnostics().lines()) source.sendFeedback(Component.literal(line));
        // Without a JourneyMap ever detected there is no diagnostic line; the metrics still name the state.
        String journeyMap = ModCompat.diagLine();
        source.sendFeedback(Component.literal(journeyMap != null ? journeyMap : "JourneyMap: state=" + ModCompat.metrics().get("state")));
        for (String line : ModCompat.xaeroLines()) source.sendFeedback(Component.literal(line));
        return Command.SINGLE_SUCCESS;
    }

    static int reset(FabricClientCommandSource source) {
        try {
            ModCompat.clearMapCaches(DhClientSession::drainForReset);
        } catch (RuntimeException e) {
            // The DH source stays halted after a failed drain until the next reset or disconnect.
            source.sendError(Component.translatable("lss.command.reset.failed", e.getMessage()));
            return 0;
        }
        DhClientSession.resumeAfterReset();
        source.sendFeedback(Component.translatable("lss.command.reset.done"));
        return Command.SINGLE_SUCCESS;
    }
}
