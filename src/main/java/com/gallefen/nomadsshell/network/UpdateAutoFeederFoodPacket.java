/*
 * Lets the client set the food item in one of the auto feeder's slots. The slot index and an
 * optional item stack go over the network, and the handler clamps the index and stores the stack
 * through WidgetDataHelper for the sending server player.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Network packet for updating auto feeder food slots
 */
public record UpdateAutoFeederFoodPacket(int slotIndex, ItemStack ghost) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpdateAutoFeederFoodPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_auto_feeder_food"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateAutoFeederFoodPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        ByteBufCodecs.VAR_INT.encode(buf, packet.slotIndex);
                        // A boolean flag is written before the stack, and the stack is written
                        // only when present, because ItemStack.STREAM_CODEC does not accept empty
                        // stacks; a null or empty ghost travels as the flag alone.
                        boolean hasItem = packet.ghost != null && !packet.ghost.isEmpty();
                        buf.writeBoolean(hasItem);
                        if (hasItem) {
                            ItemStack.STREAM_CODEC.encode(buf, packet.ghost);
                        }
                    },
                    buf -> {
                        int idx = ByteBufCodecs.VAR_INT.decode(buf);
                        boolean hasItem = buf.readBoolean();
                        // When the flag is false no stack bytes follow, so the decoder substitutes
                        // ItemStack.EMPTY and the packet never holds null after decoding.
                        ItemStack item = hasItem ? ItemStack.STREAM_CODEC.decode(buf) : ItemStack.EMPTY;
                        return new UpdateAutoFeederFoodPacket(idx, item);
                    }
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(UpdateAutoFeederFoodPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            var playerEntity = context.player();
            if (!(playerEntity instanceof ServerPlayer player)) return;
            // Clamps to slots 0..4, so an index of 7 writes slot 4 and -1 writes slot 0.
            int index = Math.max(0, Math.min(4, packet.slotIndex));
            // A packet built locally with a null ghost is turned into an empty stack before it is
            // stored.
            var ghost = packet.ghost == null ? ItemStack.EMPTY : packet.ghost;
            WidgetDataHelper.setAutoFeederFood(player, index, ghost);
        });
    }
}
