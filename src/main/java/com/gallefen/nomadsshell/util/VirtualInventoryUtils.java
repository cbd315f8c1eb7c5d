package com.gallefen.nomadsshell.util;

import com.gallefen.nomadsshell.inventory.VirtualInventory;
import com.gallefen.nomadsshell.item.ShellItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Utility methods for working with virtual inventories in shells
 */
public class VirtualInventoryUtils {
    
    /**
     * Attempts to add an item to the player's worn shell virtual inventory
     * @param player The player
     * @param itemToAdd The item to add
     * @return The remainder of the item that couldn't be added, or EMPTY if all was added
     */
    public static ItemStack addItemToVirtualShell(Player player, ItemStack itemToAdd) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            // With no worn shell the whole stack is returned unchanged as the remainder.
            return itemToAdd;
        }
        
        VirtualInventory inventory = ShellItem.getVirtualInventory(shell);
        ItemStack remainder = inventory.addItem(itemToAdd);
        // The inventory is a separate object read from the shell, so changes only persist once
        // written back here.
        ShellItem.setVirtualInventory(shell, inventory);
        
        return remainder;
    }
    
    /**
     * Counts how many of a specific item the player has in their worn shell
     * @param player The player
     * @param item The item to count
     * @return The total count of the item
     */
    public static int countItemInVirtualShell(Player player, Item item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return 0;
        }
        
        VirtualInventory inventory = ShellItem.getVirtualInventory(shell);
        return inventory.countItem(item);
    }
    
    /**
     * Removes a specific amount of an item from the player's worn shell virtual inventory
     * @param player The player
     * @param item The item to remove
     * @param amount The amount to remove
     * @return The actual amount removed
     */
    public static int removeItemFromVirtualShell(Player player, Item item, int amount) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return 0;
        }
        
        VirtualInventory inventory = ShellItem.getVirtualInventory(shell);
        int removed = 0;
        int remaining = amount;
        
        // Stops early once the requested amount is met; slots are drained in index order.
        for (int i = 0; i < inventory.getTotalSlots() && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() == item) {
                int toRemove = Math.min(remaining, stack.getCount());
                ItemStack removedStack = inventory.removeItem(i, toRemove);
                // Counts what removeItem actually returned instead of toRemove, so a partial
                // removal is not overcounted.
                removed += removedStack.getCount();
                remaining -= removedStack.getCount();
            }
        }
        
        // Writes back only when something changed, leaving the shell untouched when nothing
        // matched.
        if (removed > 0) {
            ShellItem.setVirtualInventory(shell, inventory);
        }
        
        return removed;
    }
    
    /**
     * Checks if the player's worn shell can accept a specific item stack
     * @param player The player
     * @param itemStack The item to check
     * @return true if the item can be added, false otherwise
     */
    public static boolean hasSpaceForItem(Player player, ItemStack itemStack) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return false;
        }
        
        VirtualInventory inventory = ShellItem.getVirtualInventory(shell);
        
        // Check if there's an empty slot
        if (inventory.findFirstEmptySlot() != -1) {
            return true;
        }
        
        // Check if we can stack with existing items
        for (int i = 0; i < inventory.getTotalSlots(); i++) {
            ItemStack existing = inventory.getItem(i);
            // Only stacks with the same item and identical components can merge, so an enchanted
            // copy does not count as space.
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, itemStack)) {
                int space = existing.getMaxStackSize() - existing.getCount();
                if (space > 0) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Gets the total number of empty slots in the player's worn shell
     * @param player The player
     * @return The number of empty slots
     */
    public static int getEmptySlotCount(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return 0;
        }
        
        VirtualInventory inventory = ShellItem.getVirtualInventory(shell);
        int count = 0;
        
        for (int i = 0; i < inventory.getTotalSlots(); i++) {
            if (inventory.getItem(i).isEmpty()) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Migrates old ItemContainerContents data to VirtualInventory
     * @param contents The old container contents
     * @param width The width of the new inventory
     * @param height The height of the new inventory
     * @return A new VirtualInventory with migrated items
     */
    public static VirtualInventory convertLegacyContents(ItemContainerContents contents, int width, int height) {
        VirtualInventory inventory = new VirtualInventory(width, height);
        
        // Transfer items from old format
        for (int i = 0; i < Math.min(contents.getSlots(), inventory.getTotalSlots()); i++) {
            ItemStack stack = contents.getStackInSlot(i);
            if (!stack.isEmpty()) {
                inventory.setItem(i, stack);
            }
        }
        
        return inventory;
    }
}
