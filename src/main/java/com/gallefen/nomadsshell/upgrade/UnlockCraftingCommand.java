/*
 * Unlocks the crafting table widget through `WidgetUnlockSystem`. Its guard passes only while that
 * widget is still reported as locked.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Unlocks the Crafting Table widget.
 */
public class UnlockCraftingCommand implements UpgradeCommand {

    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        WidgetUnlockSystem.unlock(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shellStack);
    }

    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        // After a successful `execute`, this check fails, so repeating the command is refused
        // instead of unlocking twice.
        return !WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shellStack);
    }

    @Override
    public String getCommandId() {
        return "unlock_crafting";
    }
}
