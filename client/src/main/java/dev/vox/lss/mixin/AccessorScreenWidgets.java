/*
 * Exposes Screen's addRenderableWidget as an invoker, so mod code can add a GUI widget to any
 * screen from outside.
 */
package dev.vox.lss.mixin;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Screen.class)
public interface AccessorScreenWidgets {
    @Invoker("addRenderableWidget")
    net.minecraft.client.gui.components.events.GuiEventListener lss$addWidget(
        net.minecraft.client.gui.components.events.GuiEventListener widget
    );
}
