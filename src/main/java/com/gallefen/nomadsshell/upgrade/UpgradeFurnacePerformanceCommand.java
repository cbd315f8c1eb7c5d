/*
 * Adds one furnace performance level per execution, stored as a counter on the shell stack, for a
 * furnace that is unlocked and at tier level 2 or higher.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.init.ModDataComponents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrade command for Smelting Furnace performance (max 6 times).
 */
public class UpgradeFurnacePerformanceCommand implements UpgradeCommand {
    
    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        // A stack without the component counts as level 0, so the first execution stores 1.
        int currentLevel = shellStack.getOrDefault(
            ModDataComponents.FURNACE_PERF_UPGRADE_LEVEL.get(), 0);
        
        shellStack.set(
            ModDataComponents.FURNACE_PERF_UPGRADE_LEVEL.get(),
            currentLevel + 1
        );
    }
    
    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        if (!WidgetUnlockSystem.isUnlocked(WidgetType.FURNACE, shellStack)) {
            return false;
        }
        
        WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(WidgetType.FURNACE, shellStack);
        if (currentTier.getLevel() < 2) {
            return false;
        }
        
        int currentLevel = shellStack.getOrDefault(
            ModDataComponents.FURNACE_PERF_UPGRADE_LEVEL.get(), 0);
        // Levels run from 0 to 6. At 6 this returns false, which caps the counter, since execute
        // itself does not check.
        return currentLevel < 6;
    }
    
    @Override
    public String getCommandId() {
        return "upgrade_furnace_performance";
    }
}
