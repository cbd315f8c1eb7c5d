/*
 * Carries a client's list of tag ids and a whitelist-or-blacklist flag to the server, where handle
 * applies both to the sending player through WidgetDataHelper. The codec writes a count-prefixed
 * id list followed by one boolean.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C->S packet to update the AutoFeeder's tag whitelist/blacklist for the current player.
 */
public record UpdateAutoFeederTagFilterPacket(List<ResourceLocation> tags, boolean whitelist) implements CustomPacketPayload {
    public static final Type<UpdateAutoFeederTagFilterPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_auto_feeder_tag_filter"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateAutoFeederTagFilterPacket> STREAM_CODEC =
            StreamCodec.of(
                (buf, packet) -> {
                    // The count goes first so the reader knows how many ids to read; for two tags
                    // and whitelist true the buffer holds 2, the two ids, then true.
                    buf.writeVarInt(packet.tags.size());
                    for (ResourceLocation tag : packet.tags) {
                        buf.writeResourceLocation(tag);
                    }
                    // The flag is written last and must stay last, because the decoder reads it
                    // only after it has read every id.
                    buf.writeBoolean(packet.whitelist);
                },
                buf -> {
                    int size = buf.readVarInt();
                    List<ResourceLocation> tags = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        tags.add(buf.readResourceLocation());
                    }
                    boolean whitelist = buf.readBoolean();
                    return new UpdateAutoFeederTagFilterPacket(tags, whitelist);
                }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UpdateAutoFeederTagFilterPacket packet, final IPayloadContext context) {
        // enqueueWork runs the setters on the main game thread rather than the network thread, and
        // the instanceof check means a context without a server player calls neither setter.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                WidgetDataHelper.setAutoFeederTags(player, packet.tags);
                WidgetDataHelper.setAutoFeederTagWhitelist(player, packet.whitelist);
            }
        });
    }
}
