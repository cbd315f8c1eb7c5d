package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.config.ShellConfig;
import com.gallefen.nomadsshell.item.ShellTier;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet for sending admin config updates from client to server.
 */
public record ConfigUpdatePacket(
    Map<ShellTier, ConfigData> tierConfigs
) implements CustomPacketPayload {
    
    public static final Type<ConfigUpdatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "config_update")
    );
    
    /**
     * The tier map is written as a count and then pairs, with each ShellTier sent as its ordinal.
     * Reordering or inserting enum constants changes which tier an incoming index means, so client
     * and server need the same ShellTier order.
     */
    public static final StreamCodec<FriendlyByteBuf, ConfigUpdatePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.map(
                    HashMap::new,
                    ByteBufCodecs.idMapper(i -> ShellTier.values()[i], Enum::ordinal),
                    ConfigData.STREAM_CODEC
            ),
            ConfigUpdatePacket::tierConfigs,
            ConfigUpdatePacket::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Handles the config update packet on the server side.
     * Updates the server config values for any tier.
     *
     * @param packet  The packet to handle.
     * @param context The payload context.
     */
    public static void handle(ConfigUpdatePacket packet, IPayloadContext context) {
        // Applied on the main thread so the config changes and the save happen in order with the
        // rest of the game state.
        context.enqueueWork(() -> {
            // Get the player
            Player player = context.player();
            
            // Ensure the player is a ServerPlayer
            if (player instanceof ServerPlayer serverPlayer) {
                // Check if player has permission to modify server config (level 2+)
                if (serverPlayer.hasPermissions(2)) {
                    // Update all tier configs
                    for (Map.Entry<ShellTier, ConfigData> entry : packet.tierConfigs().entrySet()) {
                        ShellTier tier = entry.getKey();
                        ConfigData data = entry.getValue();
                        // Each tier in the map is set on its own; tiers absent from the map keep
                        // their current size.
                        ShellConfig.SERVER.setDimensions(tier, data.width(), data.height());
                    }
                    
                    // Save changes to disk
                    ShellConfig.SERVER_SPEC.save();
                }
            }
        });
    }
    
    /**
     * Config data for a single tier.
     */
    public record ConfigData(
        int width,
        int height
    ) {
        /**
         * Width and height go out as fixed four-byte ints, so each tier takes eight bytes after
         * its key.
         */
        public static final StreamCodec<FriendlyByteBuf, ConfigData> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INT,
                ConfigData::width,
                ByteBufCodecs.INT,
                ConfigData::height,
                ConfigData::new
        );
    }
}
