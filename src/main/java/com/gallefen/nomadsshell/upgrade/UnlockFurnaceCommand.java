/*
 * Unlocks the furnace widget through `WidgetUnlockSystem`. It is permitted only while
 * `WidgetUnlockSystem` reports the furnace as locked.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Unlocks the Furnace widget.
 */
public class UnlockFurnaceCommand implements UpgradeCommand {

    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        WidgetUnlockSystem.unlock(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
    }

    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        // Once unlocked, the furnace fails this test, so the same command cannot be applied again
        // to that shell.
        return !WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.FURNACE, shellStack);
    }

    @Override
    public String getCommandId() {
        return "unlock_furnace";
    }
}
