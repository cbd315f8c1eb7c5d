/*
 * Marks the auto-crafter as unlocked by setting a boolean data component on the shell stack. It is
 * allowed only while that flag is absent or false, so a repeat is refused.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.init.ModDataComponents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Unlocks the Auto-Crafter.
 */
public class UnlockAutoCrafterCommand implements UpgradeCommand {

    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        // Unlock the auto-crafter widget
        shellStack.set(ModDataComponents.AUTO_CRAFTER_UNLOCKED.get(), true);
    }

    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        // Can only unlock if not already unlocked
        return !shellStack.getOrDefault(ModDataComponents.AUTO_CRAFTER_UNLOCKED.get(), false);
    }

    @Override
    public String getCommandId() {
        return "unlock_auto_crafter";
    }
}
