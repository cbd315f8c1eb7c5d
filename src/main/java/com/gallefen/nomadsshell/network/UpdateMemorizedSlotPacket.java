/*
 * Carries a player's edit to one memorized widget slot from the client to the server, then echoes
 * the stored result back. The outer handler runs as enqueued work and acts only when the sender is
 * a ServerPlayer. It writes the slot through WidgetDataHelper, then sends the nested
 * MemorizedSlotSyncPacket to that same player. That packet's handler writes the same slot on the
 * local client player. Both codecs put a presence flag before the optional item stack, so an empty
 * template adds no stack bytes.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * When clear is true the template is ignored and the slot is emptied. A non-clear packet with an
 * empty template also ends up storing an empty stack, because the codec sends no stack and decode
 * yields ItemStack.EMPTY.
 */
public record UpdateMemorizedSlotPacket(int slotIndex, boolean clear, ItemStack template) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpdateMemorizedSlotPacket> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_memorized_slot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdateMemorizedSlotPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public UpdateMemorizedSlotPacket decode(RegistryFriendlyByteBuf buffer) {
            // Reads the fields in the exact order encode writes them: slot varint, clear flag,
            // presence flag, then the stack only if that flag is true. Any change to one side must
            // be mirrored in the other.
            int idx = buffer.readVarInt();
            boolean clr = buffer.readBoolean();
            boolean hasTemplate = buffer.readBoolean();
            ItemStack tpl = hasTemplate ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
            return new UpdateMemorizedSlotPacket(idx, clr, tpl);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, UpdateMemorizedSlotPacket packet) {
            buffer.writeVarInt(packet.slotIndex);
            buffer.writeBoolean(packet.clear);
            // template must be non-null here because isEmpty is called on it; callers pass
            // ItemStack.EMPTY for no item. Example: slot 2, clear false and one stone writes
            // varint 2, false, true, then the stack.
            boolean hasTemplate = !packet.template.isEmpty();
            buffer.writeBoolean(hasTemplate);
            if (hasTemplate) {
                ItemStack.STREAM_CODEC.encode(buffer, packet.template);
            }
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UpdateMemorizedSlotPacket packet, final IPayloadContext context) {
        // enqueueWork schedules the slot change and the sync as work on the game's main thread
        // instead of running them directly in the handler.
        context.enqueueWork(() -> {
            var player = context.player();
            // Only a server-side player is acted on. For any other player value the packet does
            // nothing and no sync is sent.
            if (player instanceof ServerPlayer serverPlayer) {
                if (packet.clear) {
                    WidgetDataHelper.setMemorizedItemAt(serverPlayer, packet.slotIndex, ItemStack.EMPTY);
                    // Inform client that server state changed so client updates widget immediately
                    MemorizedSlotSyncPacket.sendTo(serverPlayer, packet.slotIndex, ItemStack.EMPTY);
                } else {
                    WidgetDataHelper.setMemorizedItemAt(serverPlayer, packet.slotIndex, packet.template);
                    // Also sync back the stored template to the originating client
                    MemorizedSlotSyncPacket.sendTo(serverPlayer, packet.slotIndex, packet.template);
                }
            }
        });
    }

    // Server -> Client response packet to update client memorized slot immediately
    public record MemorizedSlotSyncPacket(int slotIndex, ItemStack template) implements CustomPacketPayload {
        public static final Type<MemorizedSlotSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "memorized_slot_sync"));

        public static final StreamCodec<RegistryFriendlyByteBuf, MemorizedSlotSyncPacket> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public MemorizedSlotSyncPacket decode(RegistryFriendlyByteBuf buffer) {
                // Mirrors encode: a false presence flag yields ItemStack.EMPTY, so a null or empty
                // template sent by the server arrives as an empty stack.
                int idx = buffer.readVarInt();
                boolean has = buffer.readBoolean();
                ItemStack tpl = has ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
                return new MemorizedSlotSyncPacket(idx, tpl);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, MemorizedSlotSyncPacket packet) {
                buffer.writeVarInt(packet.slotIndex);
                // Unlike the outer codec, this one accepts a null template and treats it like an
                // empty stack.
                boolean has = packet.template != null && !packet.template.isEmpty();
                buffer.writeBoolean(has);
                if (has) ItemStack.STREAM_CODEC.encode(buffer, packet.template);
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(final MemorizedSlotSyncPacket packet, final IPayloadContext context) {
            context.enqueueWork(() -> {
                // On client, set the local player memorized slot so the widget updates immediately
                Minecraft mc = Minecraft.getInstance();
                // Without a local player there is nothing to write the slot into, so the sync is
                // dropped.
                if (mc.player == null) return;
                // The null guard means the client slot is always given a real stack, at worst
                // ItemStack.EMPTY.
                WidgetDataHelper.setMemorizedItemAt(mc.player, packet.slotIndex, packet.template==null? ItemStack.EMPTY : packet.template);
            });
        }

        /**
         * Sends only to the given player. The outer handler uses it so the client that sent the
         * edit sees the value the server stored.
         */
        public static void sendTo(ServerPlayer sp, int slotIndex, ItemStack template) {
            PacketDistributor.sendToPlayer(sp, new MemorizedSlotSyncPacket(slotIndex, template));
        }
    }
}
