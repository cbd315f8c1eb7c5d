/*
 * Handles an empty client request that unlocks the worn shell's second fluid tank for one iron
 * ingot, once only. The handler needs an unlocked fluid tank widget and a tank 2 not yet unlocked.
 * It takes the ingot from the player inventory, then from an open ShellMenu. After payment it sets
 * tank 2's capacity for the current tier, empties its fluid and syncs the tanks to the player.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.ShellMenu;
import com.gallefen.nomadsshell.util.FluidStackData;
import com.gallefen.nomadsshell.util.InventoryUtils;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: unlock the second tank.
 */
public record PurchaseSecondTankPacket() implements CustomPacketPayload {
	public static final Type<PurchaseSecondTankPacket> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "purchase_second_tank"));

	/**
	 * unit always decodes to the same fieldless instance and writes no bytes.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseSecondTankPacket> STREAM_CODEC =
			StreamCodec.unit(new PurchaseSecondTankPacket());

	@Override
	public Type<? extends CustomPacketPayload> type() { return TYPE; }

	public static void handle(PurchaseSecondTankPacket pkt, IPayloadContext ctx) {
		// Everything below runs on the server's main thread, and a sender that is not a
		// ServerPlayer ends it at once.
		ctx.enqueueWork(() -> {
			if (!(ctx.player() instanceof ServerPlayer sp)) return;
			ItemStack shellStack = ShellItem.findWornshell(sp);
			if (shellStack.isEmpty()) return;
			if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack)) return;
			// Once TANK2_UNLOCKED is true every later request returns here, so the ingot is
			// charged at most once per shell.
			boolean already = shellStack.getOrDefault(ModDataComponents.TANK2_UNLOCKED.get(), false);
			if (already) return;

			// ── Cost: 1 Iron Ingot ──
			boolean isCreative = sp.getAbilities().instabuild;

			if (!isCreative) {
				int have = InventoryUtils.countItemAcrossInventoryAndshell(sp, Items.IRON_INGOT);
				if (have < 1) return;
			}

			// Creative mode owes 0, so no ingot is taken anywhere.
			int remaining = isCreative ? 0 : 1;

			for (int i = 0; i < sp.getInventory().getContainerSize() && remaining > 0; i++) {
				ItemStack st = sp.getInventory().getItem(i);
				if (!st.isEmpty() && st.is(Items.IRON_INGOT)) {
					int c = Math.min(remaining, st.getCount());
					st.shrink(c);
					if (st.isEmpty()) sp.getInventory().setItem(i, ItemStack.EMPTY);
					remaining -= c;
				}
			}
			// Only the open ShellMenu's container is searched after the player inventory. Without
			// that menu an unpaid ingot leaves remaining at 1, and the check below ends the
			// request.
			if (remaining > 0) {
				AbstractContainerMenu menu = sp.containerMenu;
				if (menu instanceof ShellMenu rm) {
					for (int i = 0; i < rm.getshellSlotCount() && remaining > 0; i++) {
						ItemStack st = rm.getshellContainer().getItem(i);
						if (!st.isEmpty() && st.is(Items.IRON_INGOT)) {
							int c = Math.min(remaining, st.getCount());
							st.shrink(c);
							if (st.isEmpty()) rm.getshellContainer().setItem(i, ItemStack.EMPTY);
							remaining -= c;
						}
					}
				}
			}

			if (!isCreative && remaining > 0) return;

			// Unlock and initialize tank #2
			shellStack.set(ModDataComponents.TANK2_UNLOCKED.get(), true);
			// The tier is read after the flag is set, and with tank index 2 picks the default
			// capacity stored for the new tank.
			WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
			int cap = WidgetDataHelper.getDefaultTankCapacity(
					WidgetUnlockSystem.WidgetType.FLUID_TANK, tier, 2);
			shellStack.set(ModDataComponents.TANK2_CAPACITY.get(), cap);
			// The new tank always starts empty, whatever fluid data the shell held before.
			shellStack.set(ModDataComponents.TANK2_FLUID.get(), FluidStackData.EMPTY);

			// Sent last, so the sync carries the unlock flag, capacity and empty fluid together.
			FluidTankSyncPacket.sendTo(sp);
		});
	}
}
