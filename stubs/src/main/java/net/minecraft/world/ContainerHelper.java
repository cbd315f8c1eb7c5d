// Stand-in for the host (Minecraft): list helpers used by containers.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

import java.util.List;

public class ContainerHelper {
    public static ItemStack removeItem(List<ItemStack> stacks, int index, int amount) {
        return index >= 0 && index < stacks.size() && !stacks.get(index).isEmpty() && amount > 0
                ? stacks.get(index).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> stacks, int index) {
        if (index < 0 || index >= stacks.size()) return ItemStack.EMPTY;
        ItemStack stack = stacks.get(index);
        stacks.set(index, ItemStack.EMPTY);
        return stack;
    }
}
