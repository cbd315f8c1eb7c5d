/*
 * Handles a client request, with an empty payload, to open the shell the player is wearing. On the
 * server thread, the worn shell is looked up and its menu is opened. If no shell is worn, the
 * request does nothing.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.item.ShellItem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenShellPacket() implements CustomPacketPayload {

    public static final Type<OpenShellPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "open_shell"));

    /**
     * The unit codec writes no bytes, and every decode returns the same instance, since the
     * request carries no data.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenShellPacket> STREAM_CODEC =
        StreamCodec.unit(new OpenShellPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenShellPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a server-side player can open the menu; any other context player is ignored.
            if (player instanceof ServerPlayer serverPlayer) {
                // Find worn shell and open menu (server-side)
                ItemStack shell = ShellItem.findWornshell(serverPlayer);
                if (!shell.isEmpty()) {
                    ShellItem.openshell(serverPlayer, shell);
                }
            }
        });
    }
}
