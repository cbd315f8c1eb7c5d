// Stand-in for the host (Minecraft + NeoForge): the stacks held by a container item, slot by slot.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** {items: [{slot, item}]} for the non-empty slots. */
    public static final Codec<ItemContainerContents> CODEC = CompoundTag.CODEC.xmap(ItemContainerContents::fromTag, ItemContainerContents::toTag);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemContainerContents decode(RegistryFriendlyByteBuf buf) {
            // No upper bound is put on this count, unlike the host's stream codec, which caps the
            // list at 256 stacks.
            int size = ByteBufCodecs.VAR_INT.decode(buf);
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < size; i++) items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
            return fromItems(items);
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemContainerContents contents) {
            ByteBufCodecs.VAR_INT.encode(buf, contents.items.size());
            for (ItemStack stack : contents.items) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }

    /** Copies the stacks, dropping the empty slots at the end. */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size() - 1;
        while (last >= 0 && items.get(last).isEmpty()) last--;
        if (last < 0) return EMPTY;
        List<ItemStack> copy = new ArrayList<>(last + 1);
        for (int i = 0; i <= last; i++) copy.add(items.get(i).copy());
        return new ItemContainerContents(copy);
    }

    public int getSlots() { return items.size(); }

    public ItemStack getStackInSlot(int slot) {
        if (slot < 0 || slot >= items.size()) throw new UnsupportedOperationException("Slot " + slot + " not in valid range - [0," + items.size() + ")");
        return items.get(slot).copy();
    }

    private CompoundTag toTag() {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", i);
            entry.put("item", items.get(i).save(null));
            list.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("items", list);
        return tag;
    }

    private static ItemContainerContents fromTag(CompoundTag tag) {
        ListTag list = tag.getList("items", Tag.TAG_COMPOUND);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("slot");
            if (slot < 0 || slot >= 256) continue;
            while (items.size() <= slot) items.add(ItemStack.EMPTY);
            items.set(slot, ItemStack.parse(null, entry.getCompound("item")).orElse(ItemStack.EMPTY));
        }
        return fromItems(items);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) return o == this;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        return true;
    }

    /**
     * Hashes only the slot count, unlike the host, which hashes the stacks themselves; equal
     * contents still hash alike.
     */
    @Override public int hashCode() { return items.size(); }
}
