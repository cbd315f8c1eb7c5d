package com.gallefen.nomadsshell.util;

import com.gallefen.nomadsshell.init.ModItems;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.item.ShellTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public class ShellUpgradeHelper {
    
    /**
     * Upgrades a shell to a new tier while preserving all items
     * @param currentshell The current shell item stack
     * @param newTier The tier to upgrade to
     * @return A new shell item stack with upgraded tier and preserved items
     */
    public static ItemStack upgradeshell(ItemStack currentshell, ShellTier newTier) {
        if (!(currentshell.getItem() instanceof ShellItem)) {
            return ItemStack.EMPTY;
        }
        
        ShellItem currentShellItem = (ShellItem) currentshell.getItem();
        ShellTier currentTier = currentShellItem.getTier();
        
        // Check if upgrade is valid (can only upgrade to higher tiers)
        if (newTier.ordinal() <= currentTier.ordinal()) {
            // Callers must treat an empty return as a refused upgrade; the original shell is left
            // unchanged.
            return ItemStack.EMPTY; // Can't downgrade or upgrade to same tier
        }
        
        // Get current contents
        ItemContainerContents currentContents = ShellItem.getshellContents(currentshell);
        
        // Create new shell with new tier
        ItemStack newshell = createshellOfTier(newTier);
        
        // Transfer contents from old to new shell
        transferContents(currentContents, newshell, currentTier.getTotalSlots(), newTier.getTotalSlots());
        
        return newshell;
    }
    
    /**
     * Creates a new shell of the specified tier
     */
    public static ItemStack createshellOfTier(ShellTier tier) {
        // The switch has no default, so adding a ShellTier constant without a case here fails to
        // compile.
        return switch (tier) {
            case LEATHER -> new ItemStack(ModItems.shell.get());
            case COPPER -> new ItemStack(ModItems.COPPER_shell.get());
            case IRON -> new ItemStack(ModItems.IRON_shell.get());
            case GOLD -> new ItemStack(ModItems.GOLD_shell.get());
            case EMERALD -> new ItemStack(ModItems.EMERALD_shell.get());
            case DIAMOND -> new ItemStack(ModItems.DIAMOND_shell.get());
            case DIAMOND_BLOCK -> new ItemStack(ModItems.DIAMOND_BLOCK_shell.get());
            case NETHERITE -> new ItemStack(ModItems.NETHERITE_shell.get());
        };
    }
    
    /**
     * Transfers items from old container to new shell, handling different sizes
     */
    private static void transferContents(ItemContainerContents oldContents, ItemStack newshell, int oldSize, int newSize) {
        // Convert old contents to list
        List<ItemStack> newItems = new ArrayList<>();
        
        // Copy items from the old shell
        for (int i = 0; i < Math.min(oldSize, oldContents.getSlots()); i++) {
            newItems.add(oldContents.getStackInSlot(i));
        }
        
        // Fill remaining slots with empty stacks
        while (newItems.size() < newSize) {
            newItems.add(ItemStack.EMPTY);
        }
        
        // Set new contents
        ShellItem.setshellContents(newshell, ContainerUtils.createSafeContainerContents(newItems));
    }
    
    /**
     * Gets the maximum scroll offset for a given tier
     */
    public static int getMaxScrollOffset(ShellTier tier) {
        int rows = tier.getRows();
        int visibleRows = getVisibleRows(tier);
        // Always 0 while getVisibleRows returns every row.
        return Math.max(0, rows - visibleRows);
    }
    
    /**
     * Gets the number of rows visible at once in a container screen
     */
    public static int getVisibleRows(ShellTier tier) {
        // Every row is shown at once, so needsScrolling is always false and the maximum offset is
        // always 0.
        return tier.getRows();
    }
    
    /**
     * Checks if a tier requires scrolling in the container interface
     */
    public static boolean needsScrolling(ShellTier tier) {
        return tier.getRows() > getVisibleRows(tier);
    }
}
