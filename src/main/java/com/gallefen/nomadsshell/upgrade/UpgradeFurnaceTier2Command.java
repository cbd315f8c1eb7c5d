/*
 * Sets the furnace widget to tier II, allowed only while the furnace is unlocked and its tier
 * level is below 2.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrade command for Smelting Furnace to Tier 2.
 */
public class UpgradeFurnaceTier2Command implements UpgradeCommand {
    
    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        // No guard here; the unlock and level checks are done only in canExecute.
        WidgetUnlockSystem.setWidgetTier(
            WidgetType.FURNACE,
            WidgetTier.TIER_II,
            shellStack
        );
    }
    
    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        if (!WidgetUnlockSystem.isUnlocked(WidgetType.FURNACE, shellStack)) {
            return false;
        }
        
        // Check if already at Tier II or higher
        WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(WidgetType.FURNACE, shellStack);
        // Uses the literal level 2, the same minimum the performance and template-slot commands
        // require. A furnace at level 2 or higher returns false here.
        return currentTier.getLevel() < 2;
    }
    
    @Override
    public String getCommandId() {
        return "upgrade_furnace_tier2";
    }
}
