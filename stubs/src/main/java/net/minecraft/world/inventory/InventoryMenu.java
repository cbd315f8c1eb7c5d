// Stand-in for the host (Minecraft): the player's own menu (2x2 grid, armour, inventory, offhand).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final int RESULT_SLOT = 0;
    public static final int INV_SLOT_START = 9;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int SHIELD_SLOT = 45;
    private static final EquipmentSlot[] SLOT_IDS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public final boolean active;
    private final Player owner;
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        // Only refuses placement, unlike the game's crafting result slot, which uses up the grid
        // ingredients when taken.
        addSlot(new Slot(resultSlots, 0, 154, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) addSlot(new Slot(craftSlots, j + i * 2, 98 + j * 18, 18 + i * 18));
        }
        for (int k = 0; k < 4; k++) {
            EquipmentSlot equipmentSlot = SLOT_IDS[k];
            addSlot(new Slot(inventory, 39 - k, 8, 8 + k * 18) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Takes only an ArmorItem of the matching slot, whereas the game asks where
                    // the item equips, so heads and elytra fit there too, and curse of binding
                    // blocks removal.
                    return slotFor(stack) == equipmentSlot;
                }
            });
        }
        for (int l = 0; l < 3; l++) {
            for (int j1 = 0; j1 < 9; j1++) addSlot(new Slot(inventory, j1 + (l + 1) * 9, 8 + j1 * 18, 84 + l * 18));
        }
        for (int i1 = 0; i1 < 9; i1++) addSlot(new Slot(inventory, i1, 8 + i1 * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /**
     * Never yields OFFHAND here, so the offhand branch of quickMoveStack never runs; the game
     * returns OFFHAND for shields.
     */
    private static EquipmentSlot slotFor(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        if (!player.level().isClientSide) clearContainer(player, craftSlots);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        EquipmentSlot equipmentSlot = slotFor(copy);
        boolean moved;
        if (index == RESULT_SLOT) {
            moved = moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, true);
            if (moved) slot.onQuickCraft(stack, copy);
        } else if (index < INV_SLOT_START) {
            moved = moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false);
        } else if (equipmentSlot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !slots.get(8 - equipmentSlot.getIndex()).hasItem()) {
            int target = 8 - equipmentSlot.getIndex();
            moved = moveItemStackTo(stack, target, target + 1, false);
        } else if (equipmentSlot == EquipmentSlot.OFFHAND && !slots.get(SHIELD_SLOT).hasItem()) {
            moved = moveItemStackTo(stack, SHIELD_SLOT, SHIELD_SLOT + 1, false);
        } else if (index < USE_ROW_SLOT_START) {
            moved = moveItemStackTo(stack, USE_ROW_SLOT_START, SHIELD_SLOT, false);
        } else if (index < SHIELD_SLOT) {
            moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_START, false);
        } else {
            moved = moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false);
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY, copy);
        else slot.setChanged();
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return copy;
    }
}
