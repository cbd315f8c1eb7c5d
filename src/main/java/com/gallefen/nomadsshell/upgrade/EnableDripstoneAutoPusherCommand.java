package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.init.ModDataComponents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Command to enable auto-transfer from dripstone cauldrons.
 * Requires at least 3 cauldrons installed.
 */
public class EnableDripstoneAutoPusherCommand implements UpgradeCommand {

    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        shellStack.set(ModDataComponents.DRIP_AUTO_TRANSFER_ENABLED.get(), true);
    }

    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        // Can't enable if already enabled
        boolean alreadyEnabled = shellStack.getOrDefault(ModDataComponents.DRIP_AUTO_TRANSFER_ENABLED.get(), false);
        // Returns false once enabled, so the unlock cannot be applied or charged twice.
        if (alreadyEnabled) return false;

        // Must have at least 3 cauldrons
        int cauldronCount = shellStack.getOrDefault(ModDataComponents.DRIP_CAULDRON_COUNT.get(), 0);
        // The final return is always true when reached, because this check already rejected counts
        // below 3.
        if (cauldronCount < 3) return false;

        return cauldronCount >= 3;
    }

    @Override
    public String getCommandId() {
        return "enable_dripstone_auto_pusher";
    }
}
