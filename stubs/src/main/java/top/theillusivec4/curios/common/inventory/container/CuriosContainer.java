// Stand-in for the host (Curios): the Curios inventory menu: the player's 36 inventory slots, then a slot for each of its curio slots.
package top.theillusivec4.curios.common.inventory.container;

import java.util.Map;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.CuriosItemHandler;
import top.theillusivec4.curios.common.inventory.CurioSlot;

/**
 * Shift-clicking moves a stack only between the inventory block and the curio block. Unlike
 * Curios' own menu, this stub has no armor, offhand or crafting slots, and stillValid always
 * returns true.
 */
public class CuriosContainer extends AbstractContainerMenu {
    public static final MenuType<CuriosContainer> TYPE = new MenuType<>(CuriosContainer::new, FeatureFlags.DEFAULT_FLAGS);
    private static final int INVENTORY_SLOTS = 36;

    public CuriosContainer(int containerId, Inventory playerInventory) {
        super(TYPE, containerId);
        for (int i = 0; i < INVENTORY_SLOTS; i++) addSlot(new Slot(playerInventory, i, 8 + i % 9 * 18, i < 9 ? 142 : 66 + i / 9 * 18));
        CuriosApi.getCuriosInventory(playerInventory.player).ifPresent(curios -> {
            for (Map.Entry<String, SimpleContainer> type : ((CuriosItemHandler) curios).getCurios().entrySet()) {
                for (int i = 0; i < type.getValue().getContainerSize(); i++) addSlot(new CurioSlot(type.getValue(), type.getKey(), i, -18, 8 + (slots.size() - INVENTORY_SLOTS) * 18));
            }
        });
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        boolean moved = index < INVENTORY_SLOTS ? moveItemStackTo(stack, INVENTORY_SLOTS, slots.size(), false) : moveItemStackTo(stack, 0, INVENTORY_SLOTS, false);
        if (!moved) return ItemStack.EMPTY;
        slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
