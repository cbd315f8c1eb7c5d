/*
 * Carries the state of five fluid tanks from the server to one client: each tank's fluid,
 * capacity, potion contents and potion item. fromServerPlayer reads tanks 1 to 5 through
 * WidgetDataHelper and builds the packet. sendTo sends it to that player. On the client, handle
 * writes each value back into the local player's tank data with the matching setters. The codec
 * writes four blocks of five entries, and decode reads them back in the same block order.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.FluidStackData;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sync packet for 5 fluid tanks: capacity, stored fluid, potion contents and potion item
 */
public record FluidTankSyncPacket(
        FluidStackData[] fluids,
        int[] capacities,
        PotionContents[] potionContents,
        ItemStack[] potionItems
) implements CustomPacketPayload {

    public static final Type<FluidTankSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "fluid_tank_sync")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidTankSyncPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidTankSyncPacket decode(RegistryFriendlyByteBuf buf) {
            // Decode must read in exactly the order encode writes: five fluids, then five varint
            // capacities, then five potion contents, then five flagged items. Any change in order
            // would shift every later field.
            FluidStackData[] fluids = new FluidStackData[5];
            for (int i = 0; i < 5; i++) fluids[i] = FluidStackData.STREAM_CODEC.decode(buf);
            int[] caps = new int[5];
            for (int i = 0; i < 5; i++) caps[i] = buf.readVarInt();
            PotionContents[] pots = new PotionContents[5];
            for (int i = 0; i < 5; i++) pots[i] = PotionContents.STREAM_CODEC.decode(buf);
            ItemStack[] potionItems = new ItemStack[5];
            for (int i = 0; i < 5; i++) {
                boolean has = buf.readBoolean();
                potionItems[i] = has ? ItemStack.STREAM_CODEC.decode(buf) : ItemStack.EMPTY;
            }
            return new FluidTankSyncPacket(fluids, caps, pots, potionItems);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FluidTankSyncPacket pkt) {
            for (int i = 0; i < 5; i++) {
                // A null fluid entry is written as FluidStackData.EMPTY, so every slot writes one
                // encoded value.
                FluidStackData f = pkt.fluids()[i] == null ? FluidStackData.EMPTY : pkt.fluids()[i];
                FluidStackData.STREAM_CODEC.encode(buf, f);
            }
            for (int i = 0; i < 5; i++) {
                // A null or short capacities array is padded with 0. This keeps exactly five
                // varints in the stream, which the fixed decode loop expects.
                int cap = pkt.capacities() != null && i < pkt.capacities().length ? pkt.capacities()[i] : 0;
                buf.writeVarInt(cap);
            }
            for (int i = 0; i < 5; i++) {
                // Missing potion contents fall back to PotionContents.EMPTY for the same
                // five-entry alignment.
                var pc = pkt.potionContents() != null && i < pkt.potionContents().length ? pkt.potionContents()[i]
                        : net.minecraft.world.item.alchemy.PotionContents.EMPTY;
                var pcStream = net.minecraft.world.item.alchemy.PotionContents.STREAM_CODEC;
                pcStream.encode(buf, pc);
            }
            for (int i = 0; i < 5; i++) {
                ItemStack it = pkt.potionItems() != null && i < pkt.potionItems().length ? pkt.potionItems()[i]
                        : ItemStack.EMPTY;
                // A presence flag comes before each item. A null or empty stack writes only false,
                // and decode turns that back into ItemStack.EMPTY.
                boolean has = it != null && !it.isEmpty();
                buf.writeBoolean(has);
                if (has) ItemStack.STREAM_CODEC.encode(buf, it);
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final FluidTankSyncPacket packet, final IPayloadContext context) {
        // The work is queued onto the main client thread, so the client player's data is not
        // touched from the network thread.
        context.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) return;
            // The update is dropped unless findWornshell finds a shell on the player. Data that
            // arrives while no shell is worn is lost, not stored for later.
            if (ShellItem.findWornshell(mc.player).isEmpty()) return;
            // WidgetDataHelper numbers tanks from 1 while the arrays start at 0. For example, tank
            // 3 uses index 2.
            for (int i = 1; i <= 5; i++) {
                int cap = packet.capacities() != null && (i - 1) < packet.capacities().length ? packet.capacities()[i - 1] : 0;
                WidgetDataHelper.setTankCapacity(mc.player, i, cap);
                FluidStackData fs = packet.fluids() != null && (i - 1) < packet.fluids().length ? packet.fluids()[i - 1] : FluidStackData.EMPTY;
                WidgetDataHelper.setTankFluid(mc.player, i, fs);
                net.minecraft.world.item.alchemy.PotionContents pc = packet.potionContents() != null && (i - 1) < packet.potionContents().length ? packet.potionContents()[i - 1]
                        : net.minecraft.world.item.alchemy.PotionContents.EMPTY;
                WidgetDataHelper.setTankPotionContents(mc.player, i, pc);
                ItemStack it = packet.potionItems() != null && (i - 1) < packet.potionItems().length ? packet.potionItems()[i - 1]
                        : ItemStack.EMPTY;
                WidgetDataHelper.setTankPotionItem(mc.player, i, it);
            }
        });
    }

    /**
     * Builds a snapshot of the server-side values for tanks 1 to 5 in the same 1-based order that
     * handle uses on the client.
     */
    public static FluidTankSyncPacket fromServerPlayer(net.minecraft.server.level.ServerPlayer sp) {
        FluidStackData[] arr = new FluidStackData[5];
        int[] caps = new int[5];
        PotionContents[] pots = new PotionContents[5];
        ItemStack[] items = new ItemStack[5];
        for (int i = 1; i <= 5; i++) {
            arr[i - 1] = WidgetDataHelper.getTankFluid(sp, i);
            caps[i - 1] = WidgetDataHelper.getTankCapacity(sp, i);
            pots[i - 1] = WidgetDataHelper.getTankPotionContents(sp, i);
            items[i - 1] = WidgetDataHelper.getTankPotionItem(sp, i);
        }
        return new FluidTankSyncPacket(arr, caps, pots, items);
    }

    public static void sendTo(net.minecraft.server.level.ServerPlayer sp) {
        // Sends only to the given player.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, fromServerPlayer(sp));
    }
}
