package com.gallefen.nomadsshell.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Lightweight container for item stack data that can be safely serialized
 */
public record ItemStackData(Item item, int count) {
    
    public static final ItemStackData EMPTY = new ItemStackData(Items.AIR, 0);
    
    /**
     * Only the registry name and count are encoded; any components on the original stack never
     * reach disk or the network.
     */
    public static final Codec<ItemStackData> CODEC = RecordCodecBuilder.create(instance ->
        instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(ItemStackData::item),
            Codec.INT.fieldOf("count").forGetter(ItemStackData::count)
        ).apply(instance, ItemStackData::new)
    );
    
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackData> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.registry(BuiltInRegistries.ITEM.key()), ItemStackData::item,
        ByteBufCodecs.VAR_INT, ItemStackData::count,
        ItemStackData::new
    );
    
    /**
     * Creates ItemStackData from an ItemStack, stripping all components
     */
    public static ItemStackData of(ItemStack stack) {
        if (stack.isEmpty()) {
            return EMPTY;
        }
        return new ItemStackData(stack.getItem(), stack.getCount());
    }
    
    /**
     * Converts back to ItemStack with no components
     */
    public ItemStack toItemStack() {
        // Air or a non-positive count both map to ItemStack.EMPTY, so the EMPTY constant
        // round-trips to an empty stack.
        if (item == Items.AIR || count <= 0) {
            return ItemStack.EMPTY;
        }
        // Create stack with basic components only
        return new ItemStack(item, count);
    }
    
    /**
     * Variant with a separate path for enchanted books; currently keeps only item and count as well
     */
    public static ItemStackData ofWithEnchantments(ItemStack stack) {
        if (stack.isEmpty()) {
            return EMPTY;
        }
        
        // Check if it's an enchanted book
        if (stack.getItem() instanceof EnchantedBookItem) {
            // Both branches build the same value, so enchanted books lose their stored
            // enchantments here too.
            return new ItemStackData(stack.getItem(), stack.getCount());
        }
        
        return new ItemStackData(stack.getItem(), stack.getCount());
    }
    
    public ItemStack toItemStackWithEnchantments() {
        if (item == Items.AIR || count <= 0) {
            return ItemStack.EMPTY;
        }
        
        ItemStack result = new ItemStack(item, count);
        
        // This branch rebuilds an identical stack; the result is the same for books and other
        // items.
        if (item instanceof EnchantedBookItem) {
            result = new ItemStack(item, count);
        }
        
        return result;
    }
    
    /**
     * Uses the same test as toItemStack, so isEmpty is true exactly when conversion yields
     * ItemStack.EMPTY.
     */
    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }
}
