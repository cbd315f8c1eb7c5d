package com.gallefen.nomadsshell.menu;

import com.gallefen.nomadsshell.init.ModMenuTypes;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.item.ShellTier;
import com.gallefen.nomadsshell.util.ContainerUtils;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Shell menu with tier-based container size.
 */
public class ShellMenu extends AbstractContainerMenu implements IShellMenu {
    private final ItemStack shellStack;
    private final Container shellContainer;
    private final ShellTier tier;
    private final int shellSlotCount;

    // Client-side constructor
    public ShellMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        super(ModMenuTypes.shell_MENU.get(), containerId);
        // Use the worn shell to determine the tier
        ItemStack wornshell = ShellItem.findWornshell(playerInventory.player);
        if (!wornshell.isEmpty() && wornshell.getItem() instanceof ShellItem shellItem) {
            this.tier = shellItem.getTier();
            this.shellSlotCount = ContainerUtils.getSafeContainerSize(shellItem.getshellSize());
        } else {
            // Fallback if not found
            this.tier = ShellTier.LEATHER;
            this.shellSlotCount = tier.getTotalSlots();
        }
        // May be an empty stack; stillValid then always returns true and syncshellContents writes
        // nothing.
        this.shellStack = wornshell;
        this.shellContainer = new SimpleContainer(shellSlotCount);
        setupSlots(playerInventory);
    }

    // Server-side constructor
    public ShellMenu(int containerId, Inventory playerInventory, ItemStack shellStack) {
        super(ModMenuTypes.shell_MENU.get(), containerId);
        this.shellStack = shellStack;

        // Get shell tier
        if (!shellStack.isEmpty() && shellStack.getItem() instanceof ShellItem shellItem) {
            this.tier = shellItem.getTier();
            this.shellSlotCount = ContainerUtils.getSafeContainerSize(shellItem.getshellSize());
        } else {
            // Fallback
            this.tier = ShellTier.LEATHER;
            this.shellSlotCount = tier.getTotalSlots();
        }

        // Create inventory for shell contents
        this.shellContainer = new SimpleContainer(shellSlotCount);

        // Load contents
        if (!shellStack.isEmpty()) {
            ItemContainerContents contents = ShellItem.getshellContents(shellStack);
            // Don't load more slots than the container has, capped at 256
            int slotsToLoad = Math.min(shellSlotCount, Math.min(contents.getSlots(), 256));

            for (int i = 0; i < slotsToLoad; i++) {
                shellContainer.setItem(i, contents.getStackInSlot(i));
            }
        }

        setupSlots(playerInventory);
    }

    public ShellTier getTier() {
        return tier;
    }

    public int getshellSlotCount() {
        return shellSlotCount;
    }

    @Override
    public Container getshellContainer() {
        return shellContainer;
    }

    @Override
    public ItemStack getshellStack() {
        return shellStack;
    }

    private void setupSlots(Inventory playerInventory) {
        // Shell container slots - tier-based size
        int rows = tier.getRows();
        int columns = tier.getColumns();

        // Always keep 18px spacing between slots
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                // The tier's rows times columns decides how many slots are added, while the
                // container has shellSlotCount entries; a tier grid larger than the container
                // would index past its end.
                int slotIndex = col + row * columns;
                int x = 8 + col * 18;
                int y = 18 + row * 18;

                this.addSlot(new shellSlot(shellContainer, slotIndex, x, y, playerInventory.player));
            }
        }

        // Calculate shell width: columns * 18px (each slot is 18px wide)
        int shellWidth = columns * 18;
        // Player inventory is always 9 slots wide: 9 * 18 = 162px
        int playerInvWidth = 162;
        // Center the player inventory under shells wider than it; never shift it left
        int playerInvOffset = Math.max(0, (shellWidth - playerInvWidth) / 2);

        // Calculate player inventory starting Y position
        // Shell area: 18px (top padding) + rows * 18px
        // Then 14px gap for visual spacing
        int playerInvStartY = 18 + rows * 18 + 14;

        // Player inventory slots 9-35 (3 rows)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(playerInventory,
                        col + row * 9 + 9,
                        8 + col * 18 + playerInvOffset,
                        playerInvStartY + row * 18));
            }
        }

        // Hotbar slots 0-8
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInventory,
                    col,
                    8 + col * 18 + playerInvOffset,
                    playerInvStartY + 58));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            itemstack = slotStack.copy();

            // Menu slots are ordered shell first, then 27 player inventory slots, then 9 hotbar
            // slots, so any index at or above shellSlotCount is a player slot.
            if (index >= shellSlotCount) {
                // Moving from player inventory to shell - prefer memorized slots
                Map<String, ItemStack> mem = WidgetDataHelper.getMemorizedSlots(player);
                // Try each memorized slot where template matches
                for (Map.Entry<String, ItemStack> e : mem.entrySet()) {
                    // Memorized keys are parsed as slot indices; a non-numeric key throws
                    // NumberFormatException, and an index outside the shell slots is skipped.
                    int tgt = Integer.parseInt(e.getKey());
                    ItemStack tpl = e.getValue();
                    if (tgt >= 0 && tgt < shellSlotCount && !tpl.isEmpty()
                            && ItemStack.isSameItemSameComponents(tpl, slotStack)) {
                        if (moveItemStackTo(slotStack, tgt, tgt + 1, false)) {
                            if (slotStack.isEmpty())
                                break;
                        }
                    }
                }
                // fallback: part of normal behavior
                if (!this.moveItemStackTo(slotStack, 0, shellSlotCount, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(slotStack, shellSlotCount, this.slots.size(), true)) {
                // Moving from shell to player inventory
                return ItemStack.EMPTY;
            }

            if (slotStack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }

        return itemstack;
    }

    @Override
    public boolean stillValid(Player player) {
        // No shell stack to track: keep the menu valid
        if (shellStack.isEmpty()) {
            return true;
        }
        // Check if shell is still in player inventory
        return player.getInventory().contains(shellStack);
    }

    /**
     * Save shell container contents back to shell item.
     * This MUST be called when the menu closes to persist changes.
     */
    public void syncshellContents() {
        if (!shellStack.isEmpty()) {
            List<ItemStack> items = new ArrayList<>();
            // Writes exactly shellSlotCount entries, empty slots included, so indices keep their
            // positions when reloaded.
            for (int i = 0; i < shellSlotCount; i++) {
                ItemStack stackInSlot = shellContainer.getItem(i);
                // Ensure we always add a non-null value
                items.add(stackInSlot != null ? stackInSlot : ItemStack.EMPTY);
            }

            ItemContainerContents contents = ContainerUtils.createSafeContainerContents(items);
            ShellItem.setshellContents(shellStack, contents);
        }
    }

    @Override
    public void removed(Player player) {
        // Saving runs after the superclass has returned carried items, so the shell's state is
        // written last.
        super.removed(player);
        // CRITICAL: Save shell contents when menu closes
        syncshellContents();
    }

    // Custom slot for shell items with memorized slot checking
    public static class shellSlot extends Slot {
        private final int shellIndex;
        private final Player owner;

        public shellSlot(Container container, int slotIndex, int x, int y, Player owner) {
            super(container, slotIndex, x, y);
            this.shellIndex = slotIndex;
            this.owner = owner;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Don't allow shell items in shell
            if (stack.getItem() instanceof ShellItem) {
                return false;
            }
            // Check memorized slot if owner is available
            if (owner != null) {
                // A memorized template locks this index to that exact item and components; an
                // empty template leaves the slot open.
                ItemStack tpl = WidgetDataHelper.getMemorizedItemAt(owner, shellIndex);
                if (!tpl.isEmpty()) {
                    return ItemStack.isSameItemSameComponents(stack, tpl);
                }
            }
            // No memorized template: any other item is allowed
            return true;
        }
    }
}
