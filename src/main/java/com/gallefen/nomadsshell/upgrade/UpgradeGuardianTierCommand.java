/*
 * Raises the guardian widget to the tier fixed at construction, allowed only when the guardian is
 * unlocked and its current tier level is lower than that target.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrade command for Guardian to specific tier.
 */
public class UpgradeGuardianTierCommand implements UpgradeCommand {
    private final WidgetTier targetTier;
    
    public UpgradeGuardianTierCommand(WidgetTier tier) {
        this.targetTier = tier;
    }
    
    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        WidgetUnlockSystem.setWidgetTier(
            WidgetType.GUARDIAN,
            targetTier,
            shellStack
        );
    }
    
    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        if (!WidgetUnlockSystem.isUnlocked(WidgetType.GUARDIAN, shellStack)) {
            return false;
        }
        
        // Check if already at this tier or higher
        WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(WidgetType.GUARDIAN, shellStack);
        // Only the target is compared, so a guardian can jump several tiers at once. A target
        // below the current tier is refused rather than downgrading.
        return currentTier.getLevel() < targetTier.getLevel();
    }
    
    @Override
    public String getCommandId() {
        // TIER_VII gives "upgrade_guardian_tier_vii", matching the registry key.
        return "upgrade_guardian_" + targetTier.name().toLowerCase();
    }
}
