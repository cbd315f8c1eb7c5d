package com.gallefen.nomadsshell.menu;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Virtual anvil menu built on vanilla AnvilMenu logic:
 * - Input item and material are set programmatically
 * - Uses vanilla AnvilMenu.createResult() for cost calculation
 * - Supports rename functionality
 * - Always valid, regardless of player position
 */
public class VirtualAnvilMenu extends AnvilMenu {

    private final ServerPlayer player;
    /**
     * Never updated; getRepairCost reads vanilla's slot instead.
     */
    private int repairCost = 0;
    private String renameText = "";

    public VirtualAnvilMenu(int containerId, Inventory playerInventory, ServerPlayer player) {
        // The level access captures the position at opening; stillValid ignores it, so the menu
        // stays open wherever the player moves.
        super(containerId, playerInventory, ContainerLevelAccess.create(player.level(), player.blockPosition()));
        this.player = player;
    }

    /**
     * Set the item in the input slot (slot 0)
     */
    public void setInputItem(ItemStack item) {
        this.inputSlots.setItem(0, item);
        // Recomputes the result right away, so getResultItem reflects the new inputs without
        // further calls.
        this.slotsChanged(this.inputSlots);
    }

    /**
     * Set the item in the material slot (slot 1)
     */
    public void setMaterialItem(ItemStack item) {
        this.inputSlots.setItem(1, item);
        this.slotsChanged(this.inputSlots);
    }

    /**
     * Get the input item (slot 0)
     */
    public ItemStack getInputItem() {
        return this.inputSlots.getItem(0);
    }

    /**
     * Get the material item (slot 1)
     */
    public ItemStack getMaterialItem() {
        return this.inputSlots.getItem(1);
    }

    /**
     * Get the result item (slot 2)
     */
    public ItemStack getResultItem() {
        return this.resultSlots.getItem(0);
    }

    /**
     * Get the repair cost from vanilla's cost DataSlot
     */
    public int getRepairCost() {
        try {
            // The cost DataSlot and itemName are private in AnvilMenu; reflection by field name
            // fails under remapped names, and both helpers then fall back silently, cost reading
            // as 0.
            Field costField = AnvilMenu.class.getDeclaredField("cost");
            costField.setAccessible(true);
            Object costValue = costField.get(this);
            if (!(costValue instanceof DataSlot dataSlot)) {
                return 0;
            }
            return dataSlot.get();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get the number of repair items vanilla's result uses, from its private field
     */
    public int getRepairItemCount() {
        try {
            Field countField = AnvilMenu.class.getDeclaredField("repairItemCountCost");
            countField.setAccessible(true);
            return countField.getInt(this);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Set the rename text
     */
    public void setRenameText(String text) {
        // Kept locally too, so getRenameText returns the text even when the reflective write
        // fails.
        this.renameText = text;
        try {
            Field itemNameField = AnvilMenu.class.getDeclaredField("itemName");
            itemNameField.setAccessible(true);
            // Only stores the name; the result is not recomputed until updateResult or a slot
            // change.
            itemNameField.set(this, text);
        } catch (Exception e) {
            // Ignored: the vanilla field could not be set
        }
    }

    /**
     * Get the rename text
     */
    public String getRenameText() {
        return this.renameText;
    }

    /**
     * True while onTake() is running, so callers can avoid clearing slots
     * before vanilla's onTake() logic has finished reading them.
     */
    private boolean processingOnTakeLogic = false;

    public boolean isProcessingOnTakeLogic() {
        return processingOnTakeLogic;
    }

    /**
     * Manually trigger result slot update using vanilla logic.
     * This calls the createResult() method from AnvilMenu.
     */
    public void updateResult() {
        super.createResult();
    }

    /**
     * Runs vanilla onTake() (which consumes materials) with the processing flag set.
     */
    @Override
    protected void onTake(Player player, ItemStack stack) {
        processingOnTakeLogic = true;
        try {
            // Call parent onTake() which handles material consumption
            super.onTake(player, stack);
        } finally {
            // Clear flag after vanilla's onTake() completes
            processingOnTakeLogic = false;
        }
    }

    /**
     * Take the result and clear the input and result slots.
     */
    public ItemStack takeResult() {
        // Returns the live stack reference; it stays valid after the result slot is set to empty.
        ItemStack result = resultSlots.getItem(0);

        if (!result.isEmpty()) {
            // Clear all input and result slots
            this.inputSlots.setItem(0, ItemStack.EMPTY);
            this.inputSlots.setItem(1, ItemStack.EMPTY);
            this.resultSlots.setItem(0, ItemStack.EMPTY);
            // Reset rename text after taking result
            this.renameText = "";
            this.setRenameText("");
            // Recalculate result for the now-empty inputs
            updateResult();
        }

        return result;
    }

    /**
     * Check if the anvil can craft with current items
     */
    public boolean canCraft() {
        return !resultSlots.getItem(0).isEmpty();
    }

    @Override
    public boolean stillValid(Player player) {
        return true; // Always valid for our virtual menu
    }

    @Override
    public void slotsChanged(Container container) {
        // Let vanilla AnvilMenu handle result calculation
        super.slotsChanged(container);
    }
}
