// Stand-in for Minecraft's PalettedContainer: a plain cube of slots (16^3 block states or 4^3 biomes), no palette.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int edge;
    private final Object[] slots;
    private final IdMap<T> ids;

    PalettedContainer(int edge, T initial, IdMap<T> ids) {
        this.edge = edge;
        this.ids = ids;
        slots = new Object[edge * edge * edge];
        Arrays.fill(slots, initial);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return (T) slots[(y * edge + z) * edge + x]; }

    public void set(int x, int y, int z, T value) { slots[(y * edge + z) * edge + x] = value; }

    /** Exact here, as the stand-in keeps every slot rather than a palette. */
    @Override
    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        for (Object value : slots) if (predicate.test((T) value)) return true;
        return false;
    }

    /** Every slot as its global id, a varint each. */
    @SuppressWarnings("unchecked")
    public void write(FriendlyByteBuf buf) { for (Object value : slots) buf.writeVarInt(ids.getId((T) value)); }

    public void read(FriendlyByteBuf buf) { for (int i = 0; i < slots.length; i++) slots[i] = ids.byId(buf.readVarInt()); }
}
