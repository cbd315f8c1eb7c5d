// Stand-in for the host (Minecraft): what a recipe slot accepts: some items or an item tag.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);

    private final List<Item> items;
    @Nullable private final TagKey<Item> tag;

    private Ingredient(List<Item> items, @Nullable TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return items.length == 0 ? EMPTY : new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), null);
    }

    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(), tag); }

    /** An empty ingredient accepts only the empty stack. */
    @Override public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        if (stack.isEmpty()) return false;
        return tag != null ? stack.is(tag) : items.contains(stack.getItem());
    }

    public boolean isEmpty() { return tag == null && items.isEmpty(); }
}
