/*
 * Shows a message in the local player's chat, and drops it silently when there is no player.
 */
package dev.vox.lss.networking.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Client-side status output. */
public final class ClientStatusScreen {
    private ClientStatusScreen() {}

    public static void sendChatFeedback(Component message) {
        var player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(message, false);
    }
}
