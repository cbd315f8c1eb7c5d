/*
 * Sends the state of five drip-cauldron slots from the server to one client, where it is stored
 * against the player's worn shell. On the server, fromServerPlayer reads a count and four per-slot
 * values through WidgetDataHelper, and sendTo ships the result. The codec always writes exactly
 * five entries per array. On the client, handle stores the clamped count on the shell's data
 * component and writes each slot back through the matching WidgetDataHelper setters. The slot
 * count of five is built into the array sizes, every codec loop and both clamps, so changing it
 * means changing all of them together.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.FluidStackData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Each array is indexed by cauldron slot 0 to 4; cauldronCount travels alongside them, and all
 * five slots are sent whatever its value.
 */
public record DripstoneSyncPacket(
    int cauldronCount,
    FluidStackData[] sources,
    int[] amounts,
    ItemStack[] bottomItems,
    int[] targetContainers
) implements CustomPacketPayload {

    /**
     * The namespace and path form the payload's id, which client and server must share for the
     * packet to be routed to this codec.
     */
    public static final Type<DripstoneSyncPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("nomadsshell", "dripstone_sync")
    );

    /**
     * A hand-written codec is used because the fields are fixed-length arrays with optional
     * entries, which a composite record codec cannot express.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DripstoneSyncPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DripstoneSyncPacket decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            // Clamp count
            int n = Math.min(5, Math.max(0, count));

            FluidStackData[] sources = new FluidStackData[5];
            // Each slot is a presence flag followed by the fluid only when the flag is true; the
            // buffer has no field markers, so this read order must mirror encode exactly.
            for (int i = 0; i < 5; i++) {
                boolean has = buf.readBoolean();
                sources[i] = has ? FluidStackData.STREAM_CODEC.decode(buf) : FluidStackData.EMPTY;
            }

            int[] amounts = new int[5];
            for (int i = 0; i < 5; i++) {
                amounts[i] = buf.readVarInt();
            }

            ItemStack[] bottom = new ItemStack[5];
            for (int i = 0; i < 5; i++) {
                boolean has = buf.readBoolean();
                // Same flag-then-value layout as the fluids, with an absent stack decoded as
                // ItemStack.EMPTY.
                bottom[i] = has ? ItemStack.STREAM_CODEC.decode(buf) : ItemStack.EMPTY;
            }

            int[] targets = new int[5];
            for (int i = 0; i < 5; i++) {
                targets[i] = buf.readVarInt();
            }

            // Every array here has length five even when n is smaller, so the client handler's
            // fixed loop never indexes past the end.
            return new DripstoneSyncPacket(n, sources, amounts, bottom, targets);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, DripstoneSyncPacket pkt) {
            // The count is written as given; the reader clamps it, so a 9 arrives as 5.
            buf.writeVarInt(pkt.cauldronCount());

            for (int i = 0; i < 5; i++) {
                // A null slot is sent as empty fluid, which becomes a false flag with no payload.
                FluidStackData f = pkt.sources()[i] == null ? FluidStackData.EMPTY : pkt.sources()[i];
                boolean has = !f.isEmpty();
                buf.writeBoolean(has);
                if (has) {
                    FluidStackData.STREAM_CODEC.encode(buf, f);
                }
            }

            for (int i = 0; i < 5; i++) {
                // A null or short array is padded with zeros so the reader always finds five
                // varints; a three-element array sends its three values, then 0 and 0.
                int v = (pkt.amounts() != null && i < pkt.amounts().length) ? pkt.amounts()[i] : 0;
                buf.writeVarInt(v);
            }

            for (int i = 0; i < 5; i++) {
                ItemStack s = (pkt.bottomItems() != null && i < pkt.bottomItems().length) ? pkt.bottomItems()[i] : ItemStack.EMPTY;
                // Null and empty stacks both collapse to a false flag and decode back as
                // ItemStack.EMPTY.
                boolean has = s != null && !s.isEmpty();
                buf.writeBoolean(has);
                if (has) {
                    ItemStack.STREAM_CODEC.encode(buf, s);
                }
            }

            for (int i = 0; i < 5; i++) {
                int v = (pkt.targetContainers() != null && i < pkt.targetContainers().length) ? pkt.targetContainers()[i] : 0;
                buf.writeVarInt(v);
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DripstoneSyncPacket packet, IPayloadContext context) {
        // enqueueWork moves the update onto the main client thread, where it is safe to read the
        // Minecraft player and change item components.
        context.enqueueWork(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) return;
            net.minecraft.world.item.ItemStack worn = com.gallefen.nomadsshell.item.ShellItem.findWornshell(mc.player);
            // Without a worn shell there is nowhere to store the values, so the whole update is
            // dropped.
            if (worn.isEmpty()) return;

            // Set count (store on shell)
            worn.set(com.gallefen.nomadsshell.init.ModDataComponents.DRIP_CAULDRON_COUNT.get(), Math.max(0, Math.min(5, packet.cauldronCount())));

            // Apply per-cauldron fields on the client
            for (int i = 0; i < 5; i++) {
                // Null entries become empty fluid, and a missing or short array yields 0 or EMPTY,
                // matching the encoder's defaults so every slot is overwritten rather than left
                // stale.
                FluidStackData src = packet.sources()[i] == null ? FluidStackData.EMPTY : packet.sources()[i];
                com.gallefen.nomadsshell.util.WidgetDataHelper.setDripSourceFluidAt(mc.player, i, src);

                int mb = (packet.amounts() != null && i < packet.amounts().length) ? packet.amounts()[i] : 0;
                com.gallefen.nomadsshell.util.WidgetDataHelper.setDripCauldronMbAt(mc.player, i, mb);

                net.minecraft.world.item.ItemStack bottom = (packet.bottomItems() != null && i < packet.bottomItems().length) ? packet.bottomItems()[i] : net.minecraft.world.item.ItemStack.EMPTY;
                com.gallefen.nomadsshell.util.WidgetDataHelper.setDripBottomItemAt(mc.player, i, bottom == null ? net.minecraft.world.item.ItemStack.EMPTY : bottom);

                int tgt = (packet.targetContainers() != null && i < packet.targetContainers().length) ? packet.targetContainers()[i] : 0;
                com.gallefen.nomadsshell.util.WidgetDataHelper.setDripTargetContainerAt(mc.player, i, tgt);
            }
        });
    }

    public static DripstoneSyncPacket fromServerPlayer(net.minecraft.server.level.ServerPlayer sp) {
        // All five slots are read whatever the count is, so the packet always carries the full
        // set.
        int count = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripCauldronCount(sp);
        FluidStackData[] sources = new FluidStackData[5];
        int[] amounts = new int[5];
        net.minecraft.world.item.ItemStack[] bottoms = new net.minecraft.world.item.ItemStack[5];
        int[] targets = new int[5];
        for (int i = 0; i < 5; i++) {
            sources[i] = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripSourceFluidAt(sp, i);
            amounts[i] = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripCauldronMbAt(sp, i);
            bottoms[i] = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripBottomItemAt(sp, i);
            targets[i] = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripTargetContainerAt(sp, i);
        }
        return new DripstoneSyncPacket(count, sources, amounts, bottoms, targets);
    }

    public static void sendTo(net.minecraft.server.level.ServerPlayer sp) {
        // Delivered to this one player only.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, fromServerPlayer(sp));
    }
}
