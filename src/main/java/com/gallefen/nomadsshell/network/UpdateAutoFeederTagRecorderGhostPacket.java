/*
 * Sends the item placed in the auto feeder's tag recorder to the server, which passes it to
 * WidgetDataHelper.setAutoFeederTagGhost for the sending player. A leading presence flag lets an
 * empty or null ghost travel as a single boolean, and the handler does its work through the main
 * thread queue.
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
 * C->S packet to capture the ghost item from AutoFeeder tag recorder.
 */
public record UpdateAutoFeederTagRecorderGhostPacket(ItemStack ghost) implements CustomPacketPayload {
    public static final Type<UpdateAutoFeederTagRecorderGhostPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_auto_feeder_tag_recorder_ghost"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateAutoFeederTagRecorderGhostPacket> STREAM_CODEC =
            StreamCodec.of(
                (buf, packet) -> {
                    // Null and empty stacks both collapse to false, so the item codec is only
                    // given a stack with contents.
                    boolean hasItem = packet.ghost != null && !packet.ghost.isEmpty();
                    buf.writeBoolean(hasItem);
                    if (hasItem) {
                        ItemStack.STREAM_CODEC.encode(buf, packet.ghost);
                    }
                },
                buf -> {
                    boolean hasItem = buf.readBoolean();
                    // When the flag is false nothing more follows in the buffer, and the record is
                    // rebuilt holding ItemStack.EMPTY.
                    ItemStack item = hasItem ? ItemStack.STREAM_CODEC.decode(buf) : ItemStack.EMPTY;
                    return new UpdateAutoFeederTagRecorderGhostPacket(item);
                }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UpdateAutoFeederTagRecorderGhostPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // Decoded packets carry ItemStack.EMPTY instead of null, so this guard covers
                // packets built directly with a null ghost.
                ItemStack ghost = packet.ghost == null ? ItemStack.EMPTY : packet.ghost;
                WidgetDataHelper.setAutoFeederTagGhost(player, ghost);
            }
        });
    }
}
