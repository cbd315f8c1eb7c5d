/*
 * Raises the teleporter widget to the tier fixed at construction, allowed only once the teleporter
 * is unlocked and while its current tier level is below that target.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrade command for Teleporter to specific tier.
 */
public class UpgradeTeleporterTierCommand implements UpgradeCommand {
    private final WidgetTier targetTier;
    
    public UpgradeTeleporterTierCommand(WidgetTier tier) {
        this.targetTier = tier;
    }
    
    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        WidgetUnlockSystem.setWidgetTier(
            WidgetType.TELEPORTER,
            targetTier,
            shellStack
        );
    }
    
    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        if (!WidgetUnlockSystem.isUnlocked(WidgetType.TELEPORTER, shellStack)) {
            return false;
        }
        
        // Check if already at this tier or higher
        WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(WidgetType.TELEPORTER, shellStack);
        return currentTier.getLevel() < targetTier.getLevel();
    }
    
    @Override
    public String getCommandId() {
        // TIER_III yields "upgrade_teleporter_tier_iii", the key it is registered under.
        return "upgrade_teleporter_" + targetTier.name().toLowerCase();
    }
}
