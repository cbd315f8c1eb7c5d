/*
 * Unlocks the guardian widget through `WidgetUnlockSystem`. It is accepted only while
 * `WidgetUnlockSystem` still reports the guardian as locked.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Unlocks the Guardian widget.
 */
public class UnlockGuardianCommand implements UpgradeCommand {

    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        WidgetUnlockSystem.unlock(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
    }

    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        // Returns false as soon as the guardian is unlocked, so repeating the command on the same
        // shell is refused.
        return !WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack);
    }

    @Override
    public String getCommandId() {
        return "unlock_guardian";
    }
}
