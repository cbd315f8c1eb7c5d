/*
 * Unlocks the teleporter widget through `WidgetUnlockSystem`. It is allowed only while that system
 * reports the teleporter as locked.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Unlocks the Teleporter widget.
 */
public class UnlockTeleporterCommand implements UpgradeCommand {

    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        WidgetUnlockSystem.unlock(WidgetUnlockSystem.WidgetType.TELEPORTER, shellStack);
    }

    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        // After the unlock, this guard returns false, so running the command a second time on that
        // shell is refused.
        return !WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.TELEPORTER, shellStack);
    }

    @Override
    public String getCommandId() {
        return "unlock_teleporter";
    }
}
