/*
 * A client-to-server request to drop items from one slot of the player's open container menu,
 * either the whole stack or a single item. The codec writes the slot index as an int and then the
 * throwAll flag as a boolean, and decodes them in the same order. The handler runs on the main
 * thread and checks the index, the item and pickup permission before dropping anything.
 */
package com.gallefen.nomadsshell.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client'tan server'a item fırlatma (drop) isteği gönderen packet.
 */
public record ThrowItemPacket(int slotIndex, boolean throwAll) implements CustomPacketPayload {
    /**
     * The id nomadsshell:throw_item ties this payload to its registration and to the codec below.
     */
    public static final CustomPacketPayload.Type<ThrowItemPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "throw_item"));

    public static final StreamCodec<FriendlyByteBuf, ThrowItemPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(FriendlyByteBuf buffer, ThrowItemPacket packet) {
            ByteBufCodecs.INT.encode(buffer, packet.slotIndex);
            ByteBufCodecs.BOOL.encode(buffer, packet.throwAll);
        }

        @Override
        public ThrowItemPacket decode(FriendlyByteBuf buffer) {
            int slotIndex = ByteBufCodecs.INT.decode(buffer);
            boolean throwAll = ByteBufCodecs.BOOL.decode(buffer);
            return new ThrowItemPacket(slotIndex, throwAll);
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ThrowItemPacket packet, IPayloadContext context) {
        // enqueueWork defers the body to the main thread, where menu and inventory state can be
        // changed.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer serverPlayer) {
                // The index comes from the client, so it is bounded against the server-side menu
                // before use. A negative or too-large value makes the request a no-op.
                if (packet.slotIndex < 0 || packet.slotIndex >= serverPlayer.containerMenu.slots.size()) {
                    return;
                }
                Slot slot = serverPlayer.containerMenu.slots.get(packet.slotIndex);
                if (slot == null || !slot.hasItem()) {
                    return;
                }
                ItemStack stackInSlot = slot.getItem();
                // mayPickup guards slots such as output or locked slots that the player may not
                // take from.
                if (stackInSlot.isEmpty() || !slot.mayPickup(serverPlayer)) {
                    return;
                }

                if (packet.throwAll) {
                    // The copy is dropped and the slot is emptied, so the dropped entity does not
                    // share the slot's stack instance.
                    ItemStack droppedStack = stackInSlot.copy();
                    slot.set(ItemStack.EMPTY);
                    slot.onTake(serverPlayer, droppedStack);
                    serverPlayer.drop(droppedStack, false);
                } else {
                    // split(1) takes one item off the slot's stack in place. With a count of 1 the
                    // stack becomes empty, and the slot is then set to EMPTY explicitly.
                    ItemStack droppedStack = stackInSlot.split(1);
                    if (stackInSlot.isEmpty()) {
                        slot.set(ItemStack.EMPTY);
                    }
                    // onTake runs before the drop, so slot-specific take logic sees the removed
                    // items.
                    slot.onTake(serverPlayer, droppedStack);
                    serverPlayer.drop(droppedStack, false);
                }

                // setChanged notifies the slot's container that its contents changed after either
                // branch.
                slot.setChanged();
            }
        });
    }
}
