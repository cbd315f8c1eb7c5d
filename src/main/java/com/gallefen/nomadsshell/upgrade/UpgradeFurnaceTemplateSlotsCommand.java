/*
 * Grants one extra furnace template slot per execution, counting the slots on the shell stack,
 * once the furnace is unlocked and at tier level 2 or higher.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.init.ModDataComponents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrade command for Smelting Furnace extra template slots (max 5 times).
 */
public class UpgradeFurnaceTemplateSlotsCommand implements UpgradeCommand {
    
    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        // A missing component reads as 0 slots, so the first execution stores 1.
        int currentSlots = shellStack.getOrDefault(
            ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
        
        shellStack.set(
            ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(),
            currentSlots + 1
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
        
        int currentSlots = shellStack.getOrDefault(
            ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
        // Allows counts 0 to 4, so at most five extra slots come through this guard. execute
        // itself adds one without a bound check.
        return currentSlots < 5;
    }
    
    @Override
    public String getCommandId() {
        return "upgrade_furnace_template_slots";
    }
}
