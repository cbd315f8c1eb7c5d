package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet to clear the trash bin item.
 * This packet uses WidgetDataHelper to remove the trash bin item.
 */
public record ClearTrashPacket() implements CustomPacketPayload {
    
    public static final Type<ClearTrashPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "clear_trash"));
    
    /**
     * The payload has no fields, so the packet type alone carries the request and both directions
     * move zero bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearTrashPacket> STREAM_CODEC = new StreamCodec<RegistryFriendlyByteBuf, ClearTrashPacket>() {
        @Override
        public ClearTrashPacket decode(RegistryFriendlyByteBuf buffer) {
            // No data to decode
            return new ClearTrashPacket();
        }
        
        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ClearTrashPacket packet) {
            // No data to encode
        }
    };
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Handles the clear trash packet on the server side.
     * Uses WidgetDataHelper to remove the trash bin item.
     *
     * @param packet  The packet to handle.
     * @param context The payload context.
     */
    public static void handle(ClearTrashPacket packet, IPayloadContext context) {
        // Runs on the server main thread so the player data change does not race the game tick.
        context.enqueueWork(() -> {
            // Get the player
            Player player = context.player();
            
            // Ensure the player is a ServerPlayer
            if (player instanceof ServerPlayer serverPlayer) {
                // Only a ServerPlayer is acted on; a packet handled with any other player type
                // does nothing.
                WidgetDataHelper.clearTrashBinItem(serverPlayer);
            }
        });
    }
}
