/*
 * Registers an operator-only /widgetdebug command that can unlock the trash bin widget, lock it
 * again, or lock every widget type, all on the shell the issuing player wears. Each branch changes
 * the shell's unlock state through WidgetUnlockSystem first and only then sends a packet to that
 * same player, so the client hears about it after the server-side change.
 */
package com.gallefen.nomadsshell.command;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.network.ResetWidgetUnlocksPacket;
import com.gallefen.nomadsshell.network.WidgetUnlockedPacket;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Operator command for testing the widget unlock state: it changes the worn shell's unlocks and then
 * tells the issuing player's client to match.
 */
public class WidgetDebugCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // hasPermission(2) requires operator permission level 2 or higher, and because it sits on
        // the root literal it covers unlock, lock and reset alike.
        dispatcher.register(
            Commands.literal("widgetdebug")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("unlock")
                    .then(Commands.literal("trashbin")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            // Only a player source has a worn shell and a client to notify; from
                            // the console or a command block the branch does nothing yet still
                            // returns 1, which Brigadier counts as success.
                            if (source.getEntity() instanceof ServerPlayer player) {
                                WidgetUnlockSystem.unlock(WidgetUnlockSystem.WidgetType.TRASH_BIN, ShellItem.findWornshell(player));
                                PacketDistributor.sendToPlayer(player, new WidgetUnlockedPacket(WidgetUnlockSystem.WidgetType.TRASH_BIN));
                            }
                            return 1;
                        })
                    )
                )
                .then(Commands.literal("lock")
                    .then(Commands.literal("trashbin")
                        .executes(context -> {
                            CommandSourceStack source = context.getSource();
                            if (source.getEntity() instanceof ServerPlayer player) {
                                WidgetUnlockSystem.lock(WidgetUnlockSystem.WidgetType.TRASH_BIN, ShellItem.findWornshell(player));
                                // Locking one widget sends the same parameterless reset packet
                                // that the reset branch sends, not a packet naming TRASH_BIN.
                                PacketDistributor.sendToPlayer(player, new ResetWidgetUnlocksPacket());
                            }
                            return 1;
                        })
                    )
                )
                .then(Commands.literal("reset")
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        if (source.getEntity() instanceof ServerPlayer player) {
                            // The worn shell is looked up again on each pass, once per WidgetType
                            // constant, and every type is locked before the single reset packet
                            // goes out.
                            for (WidgetUnlockSystem.WidgetType type : WidgetUnlockSystem.WidgetType.values()) WidgetUnlockSystem.lock(type, ShellItem.findWornshell(player));
                            PacketDistributor.sendToPlayer(player, new ResetWidgetUnlocksPacket());
                        }
                        return 1;
                    })
                )
        );
    }
}
