/*
 * Applies dimensions confirmed by the server to the client's open Virtual Shell. The handler runs
 * only for packets arriving at the client. It resizes the player's open VirtualShellMenu and, when
 * the current screen is a VirtualShellScreen, asks that screen to refresh.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UpdateShellDimensionsResponsePacket(int width, int height) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpdateShellDimensionsResponsePacket> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_shell_dimensions_response"));

    public static final StreamCodec<ByteBuf, UpdateShellDimensionsResponsePacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, UpdateShellDimensionsResponsePacket::width,
        ByteBufCodecs.VAR_INT, UpdateShellDimensionsResponsePacket::height,
        UpdateShellDimensionsResponsePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UpdateShellDimensionsResponsePacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Ignores a copy seen on the server, since the code below reads Minecraft client
            // state.
            if (!context.flow().isClientbound()) return;
            // Client-side: update local open Virtual Shell dimensions
            try {
                var mc = Minecraft.getInstance();
                // With no shell menu open there is nothing to resize. The screen is not touched
                // either, because the screen check sits inside this branch.
                if (mc.player != null && mc.player.containerMenu instanceof VirtualShellMenu vm) {
                    vm.applyDimensions(packet.width, packet.height);
                    // If current screen is VirtualShellScreen, refresh it
                    if (mc.screen instanceof VirtualShellScreen vs) {
                        vs.refreshDimensions();
                    }
                }
            } catch (Exception ignored) {}
        });
    }
}
