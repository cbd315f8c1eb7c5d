/*
 * Carries the collector's tag filter from client to server as a list of tag ids and a flag that
 * chooses whitelist or blacklist mode. The codec is an anonymous StreamCodec with decode and
 * encode overridden, and it uses ResourceLocation.STREAM_CODEC for each id. On the server, handle
 * passes the list and then the flag to WidgetDataHelper for the sending player.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C->S packet to update the Collector's tag whitelist/blacklist for the current player.
 */
public record UpdateCollectorTagFilterPacket(List<ResourceLocation> tags, boolean whitelist) implements CustomPacketPayload {
    public static final Type<UpdateCollectorTagFilterPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_collector_tag_filter"));

    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, UpdateCollectorTagFilterPacket> STREAM_CODEC =
            new net.minecraft.network.codec.StreamCodec<>() {
                @Override
                public UpdateCollectorTagFilterPacket decode(net.minecraft.network.RegistryFriendlyByteBuf buf) {
                    // This count bounds the loop: an empty filter arrives as 0 and decodes to an
                    // empty list, and the flag is still read afterwards.
                    int n = buf.readVarInt();
                    java.util.List<ResourceLocation> list = new java.util.ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        list.add(ResourceLocation.STREAM_CODEC.decode(buf));
                    }
                    boolean whitelist = buf.readBoolean();
                    return new UpdateCollectorTagFilterPacket(list, whitelist);
                }

                @Override
                public void encode(net.minecraft.network.RegistryFriendlyByteBuf buf, UpdateCollectorTagFilterPacket pkt) {
                    // The write order must mirror decode exactly, as count, each id, then the
                    // flag; swapping any two would make the reader misread the bytes that follow.
                    buf.writeVarInt(pkt.tags.size());
                    for (ResourceLocation rl : pkt.tags) {
                        ResourceLocation.STREAM_CODEC.encode(buf, rl);
                    }
                    buf.writeBoolean(pkt.whitelist);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UpdateCollectorTagFilterPacket packet, final IPayloadContext context) {
        // The work is queued onto the main thread, and only a ServerPlayer context reaches the
        // setters.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                WidgetDataHelper.setCollectorTags(player, packet.tags);
                WidgetDataHelper.setCollectorTagWhitelist(player, packet.whitelist);
            }
        });
    }
}
