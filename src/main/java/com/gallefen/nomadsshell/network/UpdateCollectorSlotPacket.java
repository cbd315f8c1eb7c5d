/*
 * Tells the server which ghost item the client put into one of the collector's slots, and handle
 * stores it for the sending player through WidgetDataHelper.setCollectorItem. On the wire it is a
 * varint slot index, a presence flag, and the stack only when the flag is true. The index is
 * clamped on the server before it is used.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C->S packet to update a ghost slot item in the collector for the current player.
 */
public record UpdateCollectorSlotPacket(int slotIndex, ItemStack ghost) implements CustomPacketPayload {
    public static final Type<UpdateCollectorSlotPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_collector_slot"));

    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, UpdateCollectorSlotPacket> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of(
                (buf, packet) -> {
                    // The index is written before the flag, and decode reads them back in that
                    // same order.
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, packet.slotIndex);
                    // A null or empty ghost is sent as the flag alone and decodes to
                    // ItemStack.EMPTY.
                    boolean hasItem = packet.ghost != null && !packet.ghost.isEmpty();
                    buf.writeBoolean(hasItem);
                    if (hasItem) {
                        ItemStack.STREAM_CODEC.encode(buf, packet.ghost);
                    }
                },
                buf -> {
                    int idx = net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf);
                    boolean hasItem = buf.readBoolean();
                    ItemStack item = hasItem ? ItemStack.STREAM_CODEC.decode(buf) : ItemStack.EMPTY;
                    return new UpdateCollectorSlotPacket(idx, item);
                }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UpdateCollectorSlotPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // Clamps whatever index the client sent into 0..4: an index of 7 becomes 4 and -2
                // becomes 0, so the helper receives one of five slot numbers.
                int index = Math.max(0, Math.min(4, packet.slotIndex));
                // Decoding never produces null here; this guard covers packets that are
                // constructed directly.
                ItemStack ghost = packet.ghost == null ? ItemStack.EMPTY : packet.ghost;
                WidgetDataHelper.setCollectorItem(player, index, ghost);
            }
        });
    }
}
