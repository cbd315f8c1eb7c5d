/*
 * Updates the furnace's liquid fuel settings, an on/off flag and a target tank number, for the
 * sending player. Unlike the sibling records it is a plain class with private final fields, and
 * after applying both values the handler calls FurnaceSyncPacket.sendTo for that same player.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class UpdateFurnaceLiquidFuelPacket implements CustomPacketPayload {

        public static final Type<UpdateFurnaceLiquidFuelPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_furnace_liquid_fuel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateFurnaceLiquidFuelPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            buf.writeBoolean(packet.enabled);
            // The decoder depends on Java evaluating constructor arguments left to right, so
            // readBoolean runs before readVarInt and matches this write order.
            buf.writeVarInt(packet.targetTank);
        },
        buf -> new UpdateFurnaceLiquidFuelPacket(buf.readBoolean(), buf.readVarInt())
    );

    private final boolean enabled;
    /**
     * The tank number travels as a varint, and the handler forwards it as received.
     */
    private final int targetTank;

    public UpdateFurnaceLiquidFuelPacket(boolean enabled, int targetTank) {
        this.enabled = enabled;
        this.targetTank = targetTank;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UpdateFurnaceLiquidFuelPacket packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Returns early when the context has no server player, so neither setter nor the sync
            // call runs.
            if (!(ctx.player() instanceof ServerPlayer sp)) {
                return;
            }

            WidgetDataHelper.setFurnaceLiquidFuelEnabled(sp, packet.enabled);
            WidgetDataHelper.setFurnaceLiquidFuelTargetTank(sp, packet.targetTank);
            // Runs after both setters have been called, once per packet.
            FurnaceSyncPacket.sendTo(sp);
        });
    }
}
