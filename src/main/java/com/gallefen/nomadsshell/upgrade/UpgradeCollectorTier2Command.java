/*
 * Raises the collector widget to tier II through `WidgetUnlockSystem`. Its guard first requires
 * the collector to be unlocked and then requires the current tier level to be below 2.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrades the collector to Tier II.
 * Requires the collector to be unlocked and below Tier II.
 */
public class UpgradeCollectorTier2Command implements UpgradeCommand {

    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        // The tier is set outright to `TIER_II`, not incremented from the current one.
        WidgetUnlockSystem.setWidgetTier(
            WidgetUnlockSystem.WidgetType.COLLECTOR,
            WidgetUnlockSystem.WidgetTier.TIER_II,
            shellStack
        );
    }

    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        // A locked collector is refused before its tier is read.
        if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.COLLECTOR, shellStack)) {
            return false;
        }
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.COLLECTOR, shellStack);
        // Any level below 2 passes. Level 2 or higher is refused, so this command never moves a
        // collector down from a higher tier.
        return currentTier.getLevel() < 2;
    }

    @Override
    public String getCommandId() {
        return "upgrade_collector_tier2";
    }
}
