/*
 * Carries a full snapshot of one player's furnace widget state from the server to that player's
 * client. The snapshot holds the three slot stacks, the progress and burn counters, two
 * eight-entry template lists, the input and fuel tag filters with their whitelist flags, the tag
 * recorder ghost stacks and indexes, and the liquid fuel settings. On the server, fromServerPlayer
 * reads each value through WidgetDataHelper getters, and sendTo sends the result to that same
 * player. The codec writes the fields in a fixed order and reads them back in that order. On the
 * client, handle writes each value back through the matching WidgetDataHelper setter for the local
 * player.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.ArrayList;
import java.util.List;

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
 * A new field needs matching changes in decode, encode, handle and fromServerPlayer. The codec
 * sets the wire order itself, so the order of components here only has to match the two
 * constructor calls.
 */
public record FurnaceSyncPacket(
	// Item slots
	ItemStack inputItem,
	ItemStack fuelItem,
	ItemStack outputItem,
	// Progress
	int smeltingProgress,
	int fuelBurnTime,
	int maxFuelBurnTime,
	// Item templates (8 entries)
	List<ItemStack> inputTemplates,
	List<ItemStack> fuelTemplates,
	// Tag settings
	List<ResourceLocation> inputTags,
	boolean inputWhitelist,
	List<ResourceLocation> fuelTags,
	boolean fuelWhitelist,
	// Tag recorders
	ItemStack inputTagGhost,
	int inputTagIndex,
	ItemStack fuelTagGhost,
	int fuelTagIndex,
	// Input from both
	boolean inputFromBoth,
	// Liquid
	boolean liquidFuelEnabled,
	int liquidFuelTargetTank
) implements CustomPacketPayload {
	/**
	 * Payloads of this kind are matched by this namespaced id, so both sides must use the same id.
	 */
	public static final Type<FurnaceSyncPacket> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("nomadsshell", "furnace_sync"));

	/**
	 * Each list is written as a VarInt size followed by that many entries, which tells decode how
	 * many to read. Every field is read in exactly the order encode wrote it, so moving a single
	 * line shifts every field after it onto the wrong bytes.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, FurnaceSyncPacket> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public FurnaceSyncPacket decode(RegistryFriendlyByteBuf buf) {
			// OPTIONAL_STREAM_CODEC accepts empty stacks, so an empty slot round-trips as
			// ItemStack.EMPTY, where the plain ItemStack codec would reject it.
			ItemStack in = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
			ItemStack fuel = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
			ItemStack out = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
			int smelt = buf.readVarInt();
			int burn = buf.readVarInt();
			int maxBurn = buf.readVarInt();
			// The count comes from the buffer and is not capped here. Any limit of eight entries
			// is applied later, in handle.
			int inTplCount = buf.readVarInt();
			List<ItemStack> inTpl = new ArrayList<>(inTplCount);
			for (int i = 0; i < inTplCount; i++)
				inTpl.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
			int fTplCount = buf.readVarInt();
			List<ItemStack> fTpl = new ArrayList<>(fTplCount);
			for (int i = 0; i < fTplCount; i++)
				fTpl.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
			int inTagCount = buf.readVarInt();
			List<ResourceLocation> inTags = new ArrayList<>(inTagCount);
			for (int i = 0; i < inTagCount; i++)
				inTags.add(ResourceLocation.STREAM_CODEC.decode(buf));
			boolean inWhite = buf.readBoolean();
			int fTagCount = buf.readVarInt();
			List<ResourceLocation> fTags = new ArrayList<>(fTagCount);
			for (int i = 0; i < fTagCount; i++)
				fTags.add(ResourceLocation.STREAM_CODEC.decode(buf));
			boolean fWhite = buf.readBoolean();
			ItemStack inGhost = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
			int inIdx = buf.readVarInt();
			ItemStack fGhost = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
			int fIdx = buf.readVarInt();
			boolean bothEnabled = buf.readBoolean();
			boolean liquidEnabled = buf.readBoolean();
			int liquidTarget = buf.readVarInt();
			return new FurnaceSyncPacket(in, fuel, out, smelt, burn, maxBurn,
				inTpl, fTpl, inTags, inWhite, fTags, fWhite, inGhost, inIdx, fGhost, fIdx, bothEnabled, liquidEnabled, liquidTarget);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buf, FurnaceSyncPacket pkt) {
			ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, pkt.inputItem);
			ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, pkt.fuelItem);
			ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, pkt.outputItem);
			buf.writeVarInt(pkt.smeltingProgress);
			buf.writeVarInt(pkt.fuelBurnTime);
			buf.writeVarInt(pkt.maxFuelBurnTime);
			// The size written is the list's actual size. Packets built by fromServerPlayer always
			// have eight templates, but a packet built any other way is sent with whatever length
			// it has.
			buf.writeVarInt(pkt.inputTemplates.size());
			for (ItemStack s : pkt.inputTemplates)
				ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
			buf.writeVarInt(pkt.fuelTemplates.size());
			for (ItemStack s : pkt.fuelTemplates)
				ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
			buf.writeVarInt(pkt.inputTags.size());
			for (ResourceLocation rl : pkt.inputTags)
				ResourceLocation.STREAM_CODEC.encode(buf, rl);
			buf.writeBoolean(pkt.inputWhitelist);
			buf.writeVarInt(pkt.fuelTags.size());
			for (ResourceLocation rl : pkt.fuelTags)
				ResourceLocation.STREAM_CODEC.encode(buf, rl);
			buf.writeBoolean(pkt.fuelWhitelist);
			ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, pkt.inputTagGhost);
			buf.writeVarInt(pkt.inputTagIndex);
			ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, pkt.fuelTagGhost);
			buf.writeVarInt(pkt.fuelTagIndex);
			buf.writeBoolean(pkt.inputFromBoth);
			buf.writeBoolean(pkt.liquidFuelEnabled);
			buf.writeVarInt(pkt.liquidFuelTargetTank);
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * This handler runs on the client. enqueueWork moves the writes onto the main game thread, and
	 * if there is no local player the snapshot is dropped rather than kept for later.
	 */
	public static void handle(FurnaceSyncPacket packet, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			var mc = Minecraft.getInstance();
			if (mc.player == null) return;
			WidgetDataHelper.setFurnaceInputItem(mc.player, packet.inputItem);
			WidgetDataHelper.setFurnaceFuelItem(mc.player, packet.fuelItem);
			WidgetDataHelper.setFurnaceOutputItem(mc.player, packet.outputItem);
			WidgetDataHelper.setFurnaceSmeltingProgress(mc.player, packet.smeltingProgress);
			WidgetDataHelper.setFurnaceFuelBurnTime(mc.player, packet.fuelBurnTime);
			WidgetDataHelper.setFurnaceMaxFuelBurnTime(mc.player, packet.maxFuelBurnTime);
			// Only indexes below eight are applied. A shorter list leaves the higher slots
			// untouched: with five entries, slots 5 to 7 keep their previous client values.
			for (int i = 0; i < Math.min(8, packet.inputTemplates.size()); i++)
				WidgetDataHelper.setFurnaceInputTemplate(mc.player, i, packet.inputTemplates.get(i));
			for (int i = 0; i < Math.min(8, packet.fuelTemplates.size()); i++)
				WidgetDataHelper.setFurnaceFuelTemplate(mc.player, i, packet.fuelTemplates.get(i));
			// The tag lists are passed on exactly as decoded, with no length limit.
			WidgetDataHelper.setFurnaceInputTags(mc.player, packet.inputTags);
			WidgetDataHelper.setFurnaceInputTagWhitelist(mc.player, packet.inputWhitelist);
			WidgetDataHelper.setFurnaceFuelTags(mc.player, packet.fuelTags);
			WidgetDataHelper.setFurnaceFuelTagWhitelist(mc.player, packet.fuelWhitelist);
			WidgetDataHelper.setInputTagRecorderGhost(mc.player, packet.inputTagGhost);
			WidgetDataHelper.setInputTagRecorderIndex(mc.player, packet.inputTagIndex);
			WidgetDataHelper.setFuelTagRecorderGhost(mc.player, packet.fuelTagGhost);
			WidgetDataHelper.setFuelTagRecorderIndex(mc.player, packet.fuelTagIndex);
			WidgetDataHelper.setFurnaceInputFromBoth(mc.player, packet.inputFromBoth);
			WidgetDataHelper.setFurnaceLiquidFuelEnabled(mc.player, packet.liquidFuelEnabled);
			WidgetDataHelper.setFurnaceLiquidFuelTargetTank(mc.player, packet.liquidFuelTargetTank);
		});
	}

	/**
	 * Builds the snapshot from the values the server holds at call time. The template lists are
	 * copied into new ArrayLists, so the padding below never changes the lists the getters
	 * returned.
	 */
	public static FurnaceSyncPacket fromServerPlayer(ServerPlayer sp) {
		ItemStack in = WidgetDataHelper.getFurnaceInputItem(sp);
		ItemStack fuel = WidgetDataHelper.getFurnaceFuelItem(sp);
		ItemStack out = WidgetDataHelper.getFurnaceOutputItem(sp);
		int smelt = WidgetDataHelper.getFurnaceSmeltingProgress(sp);
		int burn = WidgetDataHelper.getFurnaceFuelBurnTime(sp);
		int maxBurn = WidgetDataHelper.getFurnaceMaxFuelBurnTime(sp);
		List<ItemStack> inTpl = new ArrayList<>(WidgetDataHelper.getFurnaceInputTemplates(sp));
		while (inTpl.size() < 8) inTpl.add(ItemStack.EMPTY);
		// After padding the list has at least eight entries, so subList always cuts it to exactly
		// eight. For example, 3 stored templates become those 3 plus 5 EMPTY, and 10 stored
		// templates keep only the first eight. The result is a view backed by the local copy.
		inTpl = inTpl.subList(0, Math.min(8, inTpl.size()));
		List<ItemStack> fTpl = new ArrayList<>(WidgetDataHelper.getFurnaceFuelTemplates(sp));
		while (fTpl.size() < 8) fTpl.add(ItemStack.EMPTY);
		fTpl = fTpl.subList(0, Math.min(8, fTpl.size()));
		List<ResourceLocation> inTags = WidgetDataHelper.getFurnaceInputTags(sp);
		boolean inWhite = WidgetDataHelper.isFurnaceInputTagWhitelist(sp);
		List<ResourceLocation> fTags = WidgetDataHelper.getFurnaceFuelTags(sp);
		boolean fWhite = WidgetDataHelper.isFurnaceFuelTagWhitelist(sp);
		ItemStack inGhost = WidgetDataHelper.getInputTagRecorderGhost(sp);
		int inIdx = WidgetDataHelper.getInputTagRecorderIndex(sp);
		ItemStack fGhost = WidgetDataHelper.getFuelTagRecorderGhost(sp);
		int fIdx = WidgetDataHelper.getFuelTagRecorderIndex(sp);
		boolean bothEnabled = WidgetDataHelper.getFurnaceInputFromBoth(sp);
		boolean liquidEnabled = WidgetDataHelper.isFurnaceLiquidFuelEnabled(sp);
		int liquidTarget = WidgetDataHelper.getFurnaceLiquidFuelTargetTank(sp);
		return new FurnaceSyncPacket(in, fuel, out, smelt, burn, maxBurn,
			inTpl, fTpl, inTags, inWhite, fTags, fWhite, inGhost, inIdx, fGhost, fIdx, bothEnabled, liquidEnabled, liquidTarget);
	}

	/**
	 * A fresh snapshot is built on every call. FurnaceTemplateSlotPacket.handle calls this after
	 * each accepted template edit.
	 */
	public static void sendTo(ServerPlayer sp) {
		PacketDistributor.sendToPlayer(sp, fromServerPlayer(sp));
	}
}
