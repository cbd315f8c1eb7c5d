/*
 * Sends the item placed in the collector's tag recorder to the server, which hands it to
 * WidgetDataHelper.setCollectorTagGhost for the sending player. A leading boolean tells the reader
 * whether an item stack follows, so an empty or null ghost travels as that flag alone.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C->S packet to capture the ghost item from the collector's tag recorder for the current player.
 */
public record UpdateCollectorTagRecorderGhostPacket(ItemStack ghost) implements CustomPacketPayload {
    public static final Type<UpdateCollectorTagRecorderGhostPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_collector_tag_recorder_ghost"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateCollectorTagRecorderGhostPacket> STREAM_CODEC =
            StreamCodec.of(
                (buf, packet) -> {
                    // A null ghost is treated like an empty one, so encoding never passes null to
                    // the item codec.
                    boolean hasItem = packet.ghost != null && !packet.ghost.isEmpty();
                    buf.writeBoolean(hasItem);
                    if (hasItem) {
                        ItemStack.STREAM_CODEC.encode(buf, packet.ghost);
                    }
                },
                buf -> {
                    boolean hasItem = buf.readBoolean();
                    // A false flag means this packet has no more bytes, and the record is rebuilt
                    // with ItemStack.EMPTY.
                    ItemStack item = hasItem ? ItemStack.STREAM_CODEC.decode(buf) : ItemStack.EMPTY;
                    return new UpdateCollectorTagRecorderGhostPacket(item);
                }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UpdateCollectorTagRecorderGhostPacket packet, final IPayloadContext context) {
        // The work is deferred to the main thread; the null guard below covers packets built
        // directly, since decoding gives EMPTY rather than null.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ItemStack ghost = packet.ghost == null ? ItemStack.EMPTY : packet.ghost;
                WidgetDataHelper.setCollectorTagGhost(player, ghost);
            }
        });
    }
}
