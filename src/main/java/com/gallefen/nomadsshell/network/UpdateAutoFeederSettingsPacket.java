/*
 * Lets the client change the three auto feeder options in one request. The packet carries three
 * booleans in a fixed order, and the server handler stores each one through WidgetDataHelper for
 * the sending player.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Network packet for updating Auto Feeder settings (feedOnDamage, waitForFullHunger and waitForFullDamage)
 */
public record UpdateAutoFeederSettingsPacket(
        boolean feedOnDamage,
        boolean waitForFullHunger,
        boolean waitForFullDamage) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<UpdateAutoFeederSettingsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_auto_feeder_settings"));
    
    /**
     * The three booleans are written and read in the same fixed order; changing the order on only
     * one side would swap the settings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateAutoFeederSettingsPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, packet) -> {
                buf.writeBoolean(packet.feedOnDamage);
                buf.writeBoolean(packet.waitForFullHunger);
                buf.writeBoolean(packet.waitForFullDamage);
            },
            buf -> {
                boolean feedOnDamage = buf.readBoolean();
                boolean waitForFullHunger = buf.readBoolean();
                boolean waitForFullDamage = buf.readBoolean();
                return new UpdateAutoFeederSettingsPacket(feedOnDamage, waitForFullHunger, waitForFullDamage);
            }
        );
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * All three settings are overwritten on every packet, so the client must send the full current
     * state, not only the option that changed.
     */
    public static void handle(UpdateAutoFeederSettingsPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            var playerEntity = context.player();
            if (!(playerEntity instanceof ServerPlayer player)) return;
            
            WidgetDataHelper.setAutoFeederFeedOnDamage(player, packet.feedOnDamage);
            WidgetDataHelper.setAutoFeederWaitForFullHunger(player, packet.waitForFullHunger);
            WidgetDataHelper.setAutoFeederWaitForFullDamage(player, packet.waitForFullDamage);
        });
    }
}
