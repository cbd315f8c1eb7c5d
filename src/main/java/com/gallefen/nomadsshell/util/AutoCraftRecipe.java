/*
 * Holds a saved crafting setup: a list of template slots, the expected result, the id of the
 * recipe it points to and an optional custom name. CODEC writes it to named data fields and
 * STREAM_CODEC sends it over the network. isValid decides whether the setup can be used.
 * getDisplayName picks the label to show.
 */
package com.gallefen.nomadsshell.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Represents a saved auto-craft recipe with template grid and result
 */
public record AutoCraftRecipe(
        List<ItemStackData> templateGrid, // Template items for the crafting grid
        ItemStackData resultItem, // The crafted result item
        ResourceLocation recipeId, // Link to actual crafting recipe
        String displayName // Custom display name for the recipe
) {

    /**
     * All four keys are read with fieldOf, so data missing any one of them fails to decode instead
     * of falling back to a default.
     */
    public static final Codec<AutoCraftRecipe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.list(ItemStackData.CODEC).fieldOf("template_grid").forGetter(AutoCraftRecipe::templateGrid),
            ItemStackData.CODEC.fieldOf("result_item").forGetter(AutoCraftRecipe::resultItem),
            ResourceLocation.CODEC.fieldOf("recipe_id").forGetter(AutoCraftRecipe::recipeId),
            Codec.STRING.fieldOf("display_name").forGetter(AutoCraftRecipe::displayName)).apply(instance, AutoCraftRecipe::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, AutoCraftRecipe> STREAM_CODEC = StreamCodec.of(
            (buf, recipe) -> {
                // The grid size goes first as a VarInt because the decoder reads that count before
                // the entries; write and read order must stay identical.
                buf.writeVarInt(recipe.templateGrid().size());
                for (ItemStackData item : recipe.templateGrid()) {
                    ItemStackData.STREAM_CODEC.encode(buf, item);
                }
                ItemStackData.STREAM_CODEC.encode(buf, recipe.resultItem());
                ResourceLocation.STREAM_CODEC.encode(buf, recipe.recipeId());
                buf.writeUtf(recipe.displayName());
            },
            buf -> {
                int size = buf.readVarInt();
                // The initial capacity is capped by the bytes left, so a bogus prefix such as
                // 1,000,000 with 40 bytes remaining preallocates only 40 slots.
                List<ItemStackData> templateGrid = new ArrayList<>(Math.min(size, buf.readableBytes()));
                for (int i = 0; i < size; i++) {
                    templateGrid.add(ItemStackData.STREAM_CODEC.decode(buf));
                }
                ItemStackData resultItem = ItemStackData.STREAM_CODEC.decode(buf);
                ResourceLocation recipeId = ResourceLocation.STREAM_CODEC.decode(buf);
                String displayName = buf.readUtf();
                return new AutoCraftRecipe(templateGrid, resultItem, recipeId, displayName);
            });

    /**
     * Check if this recipe is valid and can be used for crafting
     */
    public boolean isValid() {
        // All three checks must pass: a non-empty result, at least one non-empty template slot (an
        // empty grid fails), and an id other than minecraft:empty.
        return !resultItem.isEmpty() &&
                templateGrid.stream().anyMatch(item -> !item.isEmpty()) &&
                !recipeId.toString().equals("minecraft:empty");
    }

    /**
     * Get display name or fallback to result item name
     */
    public String getDisplayName() {
        // A null or blank custom name falls through to the result item's hover name, then to a
        // fixed label.
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        }
        if (!resultItem.isEmpty()) {
            return resultItem.toItemStack().getHoverName().getString();
        }
        return "Unknown Recipe";
    }
}
