/*
 * Carries one template-slot edit: which list it targets (input or fuel), the slot index, and the
 * item to place there. The handler runs only for a server player. It limits the index by the
 * player's allowed template slot count, writes the item through WidgetDataHelper, and then sends a
 * full FurnaceSyncPacket back so the client sees the resulting state.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FurnaceTemplateSlotPacket(
	FurnaceTemplateSlotPacket.SlotType slotType,
	int slotIndex,
	ItemStack templateItem
) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<FurnaceTemplateSlotPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "furnace_template_slot"));

	/**
	 * A boolean presence flag comes before the stack, and the stack is written only when it is
	 * non-empty. An empty template is therefore sent as the flag alone and decoded as
	 * ItemStack.EMPTY, which keeps the non-optional ItemStack codec from ever seeing an empty
	 * stack.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, FurnaceTemplateSlotPacket> STREAM_CODEC = new StreamCodec<RegistryFriendlyByteBuf, FurnaceTemplateSlotPacket>() {
		public FurnaceTemplateSlotPacket decode(RegistryFriendlyByteBuf buffer) {
			SlotType slotType = SlotType.STREAM_CODEC.decode(buffer);
			int slotIndex = buffer.readVarInt();
			boolean hasTemplateItem = buffer.readBoolean();
			ItemStack templateItem = hasTemplateItem ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
			return new FurnaceTemplateSlotPacket(slotType, slotIndex, templateItem);
		}

		public void encode(RegistryFriendlyByteBuf buffer, FurnaceTemplateSlotPacket packet) {
			SlotType.STREAM_CODEC.encode(buffer, packet.slotType);
			buffer.writeVarInt(packet.slotIndex);
			boolean hasTemplateItem = !packet.templateItem.isEmpty();
			buffer.writeBoolean(hasTemplateItem);
			if (hasTemplateItem)
				ItemStack.STREAM_CODEC.encode(buffer, packet.templateItem);
		}
	};

	public CustomPacketPayload.Type<FurnaceTemplateSlotPacket> type() {
		return TYPE;
	}

	public static void handle(FurnaceTemplateSlotPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player player = context.player();
			// When the packet arrives for a player that is not a ServerPlayer, nothing is changed
			// and no sync is sent.
			if (!(player instanceof ServerPlayer serverPlayer))
				return;

			// If getAllowedTemplateSlots throws, the default of 3 is kept. The result is clamped
			// to 0..8, so a helper value of 12 becomes 8 and -1 becomes 0.
			int allowed = 3;
			try {
				allowed = Math.max(0, Math.min(8, WidgetDataHelper.getAllowedTemplateSlots(serverPlayer)));
			} catch (Throwable ignored) {
			}

			// The index must fall in 0..allowed-1. With allowed at 3, index 3 is dropped silently
			// and no sync is sent.
			if (packet.slotIndex < 0 || packet.slotIndex >= allowed)
				return;

			switch (packet.slotType) {
				case INPUT ->
					WidgetDataHelper.setFurnaceInputTemplate(serverPlayer, packet.slotIndex, packet.templateItem);
				case FUEL ->
					WidgetDataHelper.setFurnaceFuelTemplate(serverPlayer, packet.slotIndex, packet.templateItem);
			}

			// The whole furnace state is sent back, not just the one slot that changed.
			FurnaceSyncPacket.sendTo(serverPlayer);
		});
	}

	public enum SlotType {
		INPUT, FUEL;

		/**
		 * writeEnum sends the constant's ordinal, so reordering INPUT and FUEL would change what
		 * old encodings mean.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, SlotType> STREAM_CODEC = StreamCodec.of((buf, slotType) -> buf.writeEnum(slotType), (buf) -> buf.readEnum(SlotType.class));
	}
}
