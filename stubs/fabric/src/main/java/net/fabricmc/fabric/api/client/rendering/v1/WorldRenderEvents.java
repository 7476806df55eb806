// Stand-in for Fabric API's WorldRenderEvents, reduced to the end of a rendered frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<End> END = new Event<>(all -> context -> all.forEach(l -> l.onEnd(context)));

    private WorldRenderEvents() {}

    public interface WorldRenderContext {}

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
