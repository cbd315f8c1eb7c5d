/*
 * Runs an upgrade command on the server when a client asks for it by command id and upgrade-node
 * id. handle defers the work to the server thread. executeCommand then checks that the command is
 * registered and is the node's own command, that a shell is worn, that the command's canExecute
 * passes and, outside creative mode, that the node's item and tag costs can be paid. It stops
 * silently at the first failed check. Only after the costs are taken does the command run against
 * the shell stack, followed by a fluid tank sync to the same player.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.UpgradeDefinitions;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.upgrade.UpgradeCommand;
import com.gallefen.nomadsshell.upgrade.UpgradeCommandRegistry;
import com.gallefen.nomadsshell.util.InventoryUtils;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet to execute an upgrade command
 */
public record ExecuteUpgradeCommandPacket(String commandId, String nodeId) implements CustomPacketPayload {
    
    /**
     * This id must be registered identically on both sides for the payload to be matched to this
     * codec.
     */
    public static final Type<ExecuteUpgradeCommandPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "execute_upgrade_command")
    );
    
    /**
     * commandId is encoded first and nodeId second, and the constructor receives them in that
     * order; both are length-prefixed UTF-8 strings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExecuteUpgradeCommandPacket> STREAM_CODEC = StreamCodec.composite(
            StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, String str) -> buf.writeUtf(str),
                    (RegistryFriendlyByteBuf buf) -> buf.readUtf()
            ), ExecuteUpgradeCommandPacket::commandId,
            ByteBufCodecs.STRING_UTF8, ExecuteUpgradeCommandPacket::nodeId,
            ExecuteUpgradeCommandPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ExecuteUpgradeCommandPacket packet, IPayloadContext context) {
        // The work runs on the main server thread, and a context whose player is not a
        // ServerPlayer is ignored.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                executeCommand(packet.commandId, packet.nodeId, serverPlayer);
            }
        });
    }
    
    private static void executeCommand(String commandId, String nodeId, ServerPlayer player) {
        // Get command from registry
        UpgradeCommand command = UpgradeCommandRegistry.getCommand(commandId);
        // An unknown id from the client, or one that is not the named node's command, is dropped
        // rather than rejected with an error.
        if (command == null || !commandId.equals(UpgradeCommandRegistry.getCommandIdForNode(nodeId))) {
            return;
        }
        
        // Get worn shell
        ItemStack shellStack = ShellItem.findWornshell(player);
        // The command acts on the worn shell stack itself, so without one there is nothing to
        // apply it to.
        if (shellStack.isEmpty()) {
            return;
        }
        
        // Check if can execute
        if (!command.canExecute(shellStack, player)) {
            // canExecute is checked before any cost is taken, so a refused command leaves the
            // inventory untouched.
            return;
        }

        // Unless in creative, the node's items and tag are checked and taken first; short, nothing runs
        UpgradeDefinitions.UpgradeNode node = UpgradeDefinitions.getNode(nodeId);
        // The tag total is counted before anything is consumed, so a player who needs 4 tagged
        // items but holds 3 also keeps their listed items. The || chain stops at the first
        // failure, and the listed items, each turned into an item-and-count requirement, are
        // consumed before the tag cost. A node id with no definition also stops players who are
        // not in creative mode.
        if (!player.getAbilities().instabuild && (node == null
                || (node.tagRequirement != null && InventoryUtils.countItemByTagAcrossInventoryAndshell(player, ResourceLocation.parse(node.tagRequirement)) < node.tagCount)
                || !PurchaseWidgetPacket.consumeRequiredItems(node.requirements.stream().map(s -> new WidgetUnlockSystem.ItemRequirement(s.getItem(), s.getCount())).toList(), player)
                || !PurchaseWidgetPacket.consumeTagRequirement(node.tagRequirement, node.tagCount, player))) {
            return;
        }
        
        // Execute command
        command.execute(shellStack, player);
        
        // Sync tank data to client
        if (player != null) {
            // The client's tank view is refreshed after each command that actually runs.
            FluidTankSyncPacket.sendTo(player);
        }
    }
}
