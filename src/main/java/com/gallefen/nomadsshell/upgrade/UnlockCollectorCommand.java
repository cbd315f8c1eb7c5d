/*
 * Unlocks the collector widget through `WidgetUnlockSystem`. It is accepted only while that system
 * reports the collector as still locked.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Unlocks the Collector widget.
 */
public class UnlockCollectorCommand implements UpgradeCommand {

    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        WidgetUnlockSystem.unlock(WidgetUnlockSystem.WidgetType.COLLECTOR, shellStack);
    }

    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        // Once the unlock has gone through, this returns false, so a second run is refused while
        // the collector stays unlocked.
        return !WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.COLLECTOR, shellStack);
    }

    @Override
    public String getCommandId() {
        return "unlock_collector";
    }
}
