/*
 * Updates one of the furnace's two tag filters, input or fuel, for the sending player. Slot
 * chooses which filter the tag id list and the whitelist flag apply to, and the codec writes the
 * slot first, then a count-prefixed id list, then the flag. After storing the values through
 * WidgetDataHelper, the handler calls FurnaceSyncPacket.sendTo for the same player.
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
 * C->S packet to update the Furnace's tag whitelist/blacklist for the current player.
 */
public record UpdateFurnaceTagFilterPacket(Slot slot, List<ResourceLocation> tags, boolean whitelist) implements CustomPacketPayload {
    public static final Type<UpdateFurnaceTagFilterPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_furnace_tag_filter"));

    /**
     * Travels by ordinal through writeEnum, so reordering or inserting constants changes what
     * existing values mean on the wire; this enum is a separate type from the Slot in
     * UpdateFurnaceTagRecorderGhostPacket.
     */
    public enum Slot { INPUT, FUEL }

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateFurnaceTagFilterPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public UpdateFurnaceTagFilterPacket decode(RegistryFriendlyByteBuf buf) {
                    // The slot must be read first because encode writes it first; a count of 0
                    // decodes to an empty list.
                    Slot slot = buf.readEnum(Slot.class);
                    int n = buf.readVarInt();
                    List<ResourceLocation> list = new ArrayList<>();
                    for (int i = 0; i < n; i++) list.add(ResourceLocation.STREAM_CODEC.decode(buf));
                    boolean wl = buf.readBoolean();
                    return new UpdateFurnaceTagFilterPacket(slot, list, wl);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, UpdateFurnaceTagFilterPacket pkt) {
                    buf.writeEnum(pkt.slot);
                    buf.writeVarInt(pkt.tags.size());
                    for (ResourceLocation rl : pkt.tags) ResourceLocation.STREAM_CODEC.encode(buf, rl);
                    buf.writeBoolean(pkt.whitelist);
                }
            };

    @Override
    public Type<UpdateFurnaceTagFilterPacket> type() { return TYPE; }

    public static void handle(final UpdateFurnaceTagFilterPacket packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // Any slot other than INPUT, which for this enum can only be FUEL, falls to the
                // else branch.
                if (packet.slot == Slot.INPUT) {
                    WidgetDataHelper.setFurnaceInputTags(sp, packet.tags);
                    WidgetDataHelper.setFurnaceInputTagWhitelist(sp, packet.whitelist);
                } else {
                    WidgetDataHelper.setFurnaceFuelTags(sp, packet.tags);
                    WidgetDataHelper.setFurnaceFuelTagWhitelist(sp, packet.whitelist);
                }
                // Sent after either branch, so both filter kinds trigger the same sync.
                FurnaceSyncPacket.sendTo(sp);
            }
        });
    }
}
