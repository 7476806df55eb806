// Stand-in for Minecraft's Screen: the widgets a screen holds.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.events.GuiEventListener;

import java.util.ArrayList;
import java.util.List;

public class Screen {
    private final List<GuiEventListener> children = new ArrayList<>();

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }
}
