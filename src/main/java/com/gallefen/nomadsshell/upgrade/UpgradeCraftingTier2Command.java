/*
 * Moves the crafting table widget to tier II on the shell stack, allowed only once it is unlocked
 * and while it is still below tier II.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrade command for Crafting Table to Tier 2.
 */
public class UpgradeCraftingTier2Command implements UpgradeCommand {
    
    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        // execute applies no guard of its own; the unlock and level checks exist only in
        // canExecute.
        WidgetUnlockSystem.setWidgetTier(
            WidgetType.CRAFTING_TABLE,
            WidgetTier.TIER_II,
            shellStack
        );
    }
    
    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        if (!WidgetUnlockSystem.isUnlocked(WidgetType.CRAFTING_TABLE, shellStack)) {
            return false;
        }
        
        // Check if already at Tier II or higher
        WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(WidgetType.CRAFTING_TABLE, shellStack);
        // Strict less-than: a table already at tier II or above returns false, so the upgrade
        // cannot be repeated.
        return currentTier.getLevel() < WidgetTier.TIER_II.getLevel();
    }
    
    @Override
    public String getCommandId() {
        return "upgrade_crafting_tier2";
    }
}
