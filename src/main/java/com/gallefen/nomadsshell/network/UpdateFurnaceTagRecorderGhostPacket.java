/*
 * Sends the item placed in one of the furnace's tag recorders, input or fuel, to the server for
 * the sending player. On the wire it is the slot ordinal, a presence flag, and the item stack only
 * when the flag is true. The handler routes the ghost to the matching WidgetDataHelper setter and
 * then calls FurnaceSyncPacket.sendTo.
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
 * C->S packet to capture the ghost item from the furnace's tag recorder for the current player.
 */
public record UpdateFurnaceTagRecorderGhostPacket(Slot slot, ItemStack ghost) implements CustomPacketPayload {
    public static final Type<UpdateFurnaceTagRecorderGhostPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_furnace_tag_recorder_ghost"));

    /**
     * Encoded by ordinal, so the order of the constants is part of the wire format; this is a
     * separate type from the Slot in UpdateFurnaceTagFilterPacket.
     */
    public enum Slot { INPUT, FUEL }

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateFurnaceTagRecorderGhostPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public UpdateFurnaceTagRecorderGhostPacket decode(RegistryFriendlyByteBuf buf) {
                    Slot slot = buf.readEnum(Slot.class);
                    boolean hasGhost = buf.readBoolean();
                    // When the flag is false no stack follows and the ghost becomes
                    // ItemStack.EMPTY, so handle receives a non-null stack after decoding.
                    ItemStack ghost = hasGhost ? ItemStack.STREAM_CODEC.decode(buf) : ItemStack.EMPTY;
                    return new UpdateFurnaceTagRecorderGhostPacket(slot, ghost);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, UpdateFurnaceTagRecorderGhostPacket pkt) {
                    buf.writeEnum(pkt.slot);
                    // Only the emptiness test decides the flag here, and an empty stack goes out
                    // as the flag alone.
                    boolean hasGhost = !pkt.ghost.isEmpty();
                    buf.writeBoolean(hasGhost);
                    if (hasGhost) {
                        ItemStack.STREAM_CODEC.encode(buf, pkt.ghost);
                    }
                }
            };

    @Override
    public Type<UpdateFurnaceTagRecorderGhostPacket> type() { return TYPE; }

    public static void handle(final UpdateFurnaceTagRecorderGhostPacket packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // INPUT goes to the input recorder setter, and FUEL, the only other constant, goes
                // to the fuel one.
                if (packet.slot == Slot.INPUT) {
                    WidgetDataHelper.setInputTagRecorderGhost(sp, packet.ghost);
                } else {
                    WidgetDataHelper.setFuelTagRecorderGhost(sp, packet.ghost);
                }
                FurnaceSyncPacket.sendTo(sp);
            }
        });
    }
}
