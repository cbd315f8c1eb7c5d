/*
 * Client request to empty one of the shell's fluid tanks by index. On the server,
 * WidgetDataHelper.drainTank changes the tank state, and FluidTankSyncPacket then sends the tanks
 * back so the client view matches.
 */
package com.gallefen.nomadsshell.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet: drain a fluid tank and sync the tanks back to the player.
 */
public record DrainTankPacket(int tankIndex) implements CustomPacketPayload {

    public static final Type<DrainTankPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("nomadsshell", "drain_tank"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DrainTankPacket> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DrainTankPacket::tankIndex,
            DrainTankPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DrainTankPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only server-side players are acted on, and the index is forwarded as received.
            if (ctx.player() instanceof ServerPlayer sp) {
                com.gallefen.nomadsshell.util.WidgetDataHelper.drainTank(sp, packet.tankIndex);
                // The sync is sent after the drain so that it carries the post-drain amounts.
                com.gallefen.nomadsshell.network.FluidTankSyncPacket.sendTo(sp);
            }
        });
    }
}
