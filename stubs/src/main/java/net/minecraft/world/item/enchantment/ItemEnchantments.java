// Stand-in for the host (Minecraft): the enchantments of a stack, each with its level.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    /** Enchantments are a data-driven registry in the host; ids seen in this process resolve back to their holders. */
    private static final Map<String, Holder<Enchantment>> KNOWN = new ConcurrentHashMap<>();

    public static final Codec<ItemEnchantments> CODEC = CompoundTag.CODEC.xmap(ItemEnchantments::fromTag, ItemEnchantments::toTag);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemEnchantments> STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemEnchantments decode(RegistryFriendlyByteBuf buf) { return fromTag(ByteBufCodecs.COMPOUND_TAG.decode(buf)); }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemEnchantments value) { ByteBufCodecs.COMPOUND_TAG.encode(buf, value.toTag()); }
    };

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) { this.enchantments = enchantments; }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return Collections.unmodifiableSet(enchantments.object2IntEntrySet()); }
    public int size() { return enchantments.size(); }
    public boolean isEmpty() { return enchantments.isEmpty(); }

    private static String idOf(Holder<Enchantment> holder) {
        // An unregistered holder gets an id made from its description, so two such enchantments
        // with the same description share one id, and KNOWN keeps the first.
        String id = holder.unwrapKey().map(k -> k.location().toString()).orElseGet(() -> "unregistered:" + holder.value().description().getString());
        KNOWN.putIfAbsent(id, holder);
        return id;
    }

    private CompoundTag toTag() {
        CompoundTag levels = new CompoundTag();
        for (Object2IntMap.Entry<Holder<Enchantment>> e : enchantments.object2IntEntrySet()) levels.putInt(idOf(e.getKey()), e.getIntValue());
        CompoundTag tag = new CompoundTag();
        tag.put("levels", levels);
        return tag;
    }

    /**
     * Only ids encoded earlier in this process decode, and any other id is silently dropped; the
     * host looks ids up in its enchantment registry and also keeps a tooltip flag this stub lacks.
     */
    private static ItemEnchantments fromTag(CompoundTag tag) {
        CompoundTag levels = tag.getCompound("levels");
        Mutable mutable = new Mutable(EMPTY);
        for (String id : levels.getAllKeys()) {
            Holder<Enchantment> holder = KNOWN.get(id);
            if (holder != null) mutable.set(holder, levels.getInt(id));
        }
        return mutable.toImmutable();
    }

    @Override public boolean equals(Object o) { return o == this || o instanceof ItemEnchantments other && enchantments.equals(other.enchantments); }
    @Override public int hashCode() { return enchantments.hashCode(); }
    @Override public String toString() { return "ItemEnchantments{" + enchantments + "}"; }

    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

        public Mutable(ItemEnchantments from) { this.enchantments = new Object2IntLinkedOpenHashMap<>(from.enchantments); }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) enchantments.removeInt(enchantment);
            else enchantments.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.mergeInt(enchantment, Math.min(level, 255), Math::max);
        }

        public ItemEnchantments toImmutable() { return enchantments.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments)); }
    }
}
