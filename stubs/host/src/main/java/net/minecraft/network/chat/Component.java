// Stand-in for Minecraft's Component: chat text, literal or translated.
package net.minecraft.network.chat;

public interface Component {
    /** The text as the player reads it, translated through the mod's English lang file. */
    String getString();

    static MutableComponent translatable(String key) { return new MutableComponent(key, new Object[0], true); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, args, true); }

    static MutableComponent literal(String text) { return new MutableComponent(text, new Object[0], false); }
}
