/*
 * Syncs five guardian toggles (torch, snow, piglin, slowfall and invisibility) from the server to
 * one player's client. fromServer reads each flag through WidgetDataHelper and sendTo sends that
 * snapshot to the player. The codec writes the five booleans in a fixed order. On the client,
 * handle writes them back through the matching setters, but only while the local player is wearing
 * a shell.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GuardianSyncPacket(boolean torch, boolean snow, boolean piglin, boolean slowfall, boolean invisibility) implements CustomPacketPayload {
	public static final Type<GuardianSyncPacket> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("nomadsshell", "guardian_sync"));

	/**
	 * The five flags are written as single booleans in record order, and decode must read them in
	 * the same order. Swapping two lines in only one method silently exchanges those toggles on
	 * the client.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, GuardianSyncPacket> STREAM_CODEC = new StreamCodec<>() {
		@Override
		public GuardianSyncPacket decode(RegistryFriendlyByteBuf buf) {
			boolean torch = buf.readBoolean();
			boolean snow = buf.readBoolean();
			boolean piglin = buf.readBoolean();
			boolean slowfall = buf.readBoolean();
			boolean invis = buf.readBoolean();
			return new GuardianSyncPacket(torch, snow, piglin, slowfall, invis);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buf, GuardianSyncPacket pkt) {
			buf.writeBoolean(pkt.torch);
			buf.writeBoolean(pkt.snow);
			buf.writeBoolean(pkt.piglin);
			buf.writeBoolean(pkt.slowfall);
			buf.writeBoolean(pkt.invisibility);
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(GuardianSyncPacket packet, IPayloadContext ctx) {
		// enqueueWork runs the update on the main game thread. When there is no local player the
		// update is discarded.
		ctx.enqueueWork(() -> {
			var mc = Minecraft.getInstance();
			if (mc.player == null) return;
			// Only apply the update while a shell is worn
			if (ShellItem.findWornshell(mc.player).isEmpty()) return;
			// When no shell is worn the whole update is thrown away, so the client keeps its
			// previous flags until a later sync arrives while a shell is worn.
			WidgetDataHelper.setGuardianTorchEnabled(mc.player, packet.torch);
			WidgetDataHelper.setGuardianSnowEnabled(mc.player, packet.snow);
			WidgetDataHelper.setGuardianPiglinEnabled(mc.player, packet.piglin);
			WidgetDataHelper.setGuardianSlowfallEnabled(mc.player, packet.slowfall);
			WidgetDataHelper.setGuardianInvisibilityEnabled(mc.player, packet.invisibility);
		});
	}

	/**
	 * Each flag is read at call time, so the packet is a snapshot of the server values at that
	 * moment.
	 */
	public static GuardianSyncPacket fromServer(ServerPlayer sp) {
		return new GuardianSyncPacket(
			WidgetDataHelper.isGuardianTorchEnabled(sp),
			WidgetDataHelper.isGuardianSnowEnabled(sp),
			WidgetDataHelper.isGuardianPiglinEnabled(sp),
			WidgetDataHelper.isGuardianSlowfallEnabled(sp),
			WidgetDataHelper.isGuardianInvisibilityEnabled(sp)
		);
	}

	/**
	 * A new snapshot is built and sent to this one player only.
	 */
	public static void sendTo(ServerPlayer sp) {
		PacketDistributor.sendToPlayer(sp, fromServer(sp));
	}
}
