// Stand-in for the host (Minecraft): a player's 36 main slots, 4 armour slots and offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.ItemStack;

import java.util.List;

/**
 * Unlike Minecraft's inventory, setChanged keeps no change counter, placeItemBackInInventory
 * ignores sendPacket and sends no slot update, added stacks get no pickup pop animation, and the
 * slots are never ticked, saved or loaded here.
 */
public class Inventory implements Container, Nameable {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SELECTION_SIZE = 9;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin)
                && destination.isStackable() && destination.getCount() < getMaxStackSize(destination);
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot >= 0) {
                items.set(slot, stack.copyAndClear());
                return true;
            }
            if (player.hasInfiniteMaterials()) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        int before;
        do {
            before = stack.getCount();
            stack.setCount(slot == -1 ? addResource(stack) : addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack here = getItem(slot);
        if (here.isEmpty()) {
            here = stack.copyWithCount(0);
            setItem(slot, here);
        }
        int moved = Math.min(count, getMaxStackSize(here) - here.getCount());
        if (moved <= 0) return count;
        here.grow(moved);
        return count - moved;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) slot = getFreeSlot();
            if (slot == -1) {
                player.drop(stack, false);
                break;
            }
            int space = stack.getMaxStackSize() - getItem(slot).getCount();
            add(slot, stack.split(space));
        }
    }

    private List<ItemStack> compartmentOf(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        int[] index = {slot};
        List<ItemStack> list = slot >= 0 ? compartmentOf(index) : null;
        return list == null ? ItemStack.EMPTY : list.get(index[0]);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int[] index = {slot};
        List<ItemStack> list = compartmentOf(index);
        return list != null && !list.get(index[0]).isEmpty() ? ContainerHelper.removeItem(list, index[0], amount) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int[] index = {slot};
        List<ItemStack> list = compartmentOf(index);
        return list == null ? ItemStack.EMPTY : ContainerHelper.takeItem(list, index[0]);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int[] index = {slot};
        List<ItemStack> list = compartmentOf(index);
        if (list != null) list.set(index[0], stack);
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack here : list) if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
        }
        return false;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public Component getName() {
        return Component.translatable("container.inventory");
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.EMPTY);
    }
}
