package com.gallefen.nomadsshell.upgrade;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Command pattern interface for shell upgrades.
 * Each command represents a unlock or upgrade action that can be executed on the shell.
 */
public interface UpgradeCommand {
    /**
     * Execute this upgrade command on the given shell item.
     *
     * @param shellStack The shell ItemStack to modify
     * @param player The player executing the command
     */
    void execute(ItemStack shellStack, ServerPlayer player);

    /**
     * Check if this command can be executed on the shell in its current state.
     *
     * @param shellStack The shell ItemStack to check
     * @param player The player executing the command
     * @return true if the command can be executed
     */
    boolean canExecute(ItemStack shellStack, ServerPlayer player);

    /**
     * Get a unique identifier for this command.
     */
    String getCommandId();
}
