/*
 * Handles an empty client request that adds one extra template slot to the worn shell's furnace,
 * up to 5, for one iron ingot. It runs only when the furnace widget is unlocked and at TIER_II.
 * handle queues handleOnServer on the server thread. There the cost is taken from the player
 * inventory first, then from the shell's open menu container or its stored contents. Only a paid
 * or creative request raises the count, plays a sound and sends a furnace sync to the player.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.ShellMenu;
import com.gallefen.nomadsshell.util.ContainerUtils;
import com.gallefen.nomadsshell.util.InventoryUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: Purchase an extra template slot on the Furnace TIER II widget.
 * Requires 1 Iron Ingot. Max 5 extra slots.
 */
public record PurchaseFurnaceSlotUpgradePacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PurchaseFurnaceSlotUpgradePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "purchase_furnace_slot_upgrade"));

    /**
     * No fields are carried: encoding writes nothing and decoding creates a new instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseFurnaceSlotUpgradePacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> {}, buf -> new PurchaseFurnaceSlotUpgradePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PurchaseFurnaceSlotUpgradePacket packet, IPayloadContext context) {
        // Runs the purchase on the server's main thread, and only when the sender is a
        // ServerPlayer.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                handleOnServer(player);
            }
        });
    }

    private static void handleOnServer(ServerPlayer player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.FURNACE, shell)) return;
        // Being unlocked is not enough; any tier other than TIER_II ends the request before cost
        // or count are looked at.
        if (WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FURNACE, shell) != WidgetUnlockSystem.WidgetTier.TIER_II) return;

        // A missing component reads as 0 extra slots, so the first purchase gives 1.
        int extra = shell.getOrDefault(ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
        if (extra >= 5) return; // Max 5 extra slots

        // ── Costs: 1 Iron Ingot ──
        boolean isCreative = player.getAbilities().instabuild;

        if (!isCreative) {
            // This count gates the purchase before anything is removed; fewer than 1 ingot returns
            // with the shell and inventory untouched.
            int have = InventoryUtils.countItemAcrossInventoryAndshell(player, Items.IRON_INGOT);
            if (have < 1) return;
        }
        // Creative mode starts with nothing owed, which skips all consumption loops and the
        // insufficient check below.
        int remaining = isCreative ? 0 : 1;

        // Consume iron ingots
        for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.is(Items.IRON_INGOT)) {
                int toConsume = Math.min(remaining, stack.getCount());
                stack.shrink(toConsume);
                if (stack.isEmpty()) player.getInventory().setItem(i, ItemStack.EMPTY);
                remaining -= toConsume;
            }
        }
        // Reached only when the player inventory held no ingot. An open ShellMenu has its live
        // container searched; otherwise the shell item's stored contents are used.
        if (remaining > 0) {
            if (player.containerMenu instanceof ShellMenu shellMenu) {
                for (int i = 0; i < shellMenu.getshellSlotCount() && remaining > 0; i++) {
                    ItemStack stack = shellMenu.getshellContainer().getItem(i);
                    if (!stack.isEmpty() && stack.is(Items.IRON_INGOT)) {
                        int toConsume = Math.min(remaining, stack.getCount());
                        stack.shrink(toConsume);
                        if (stack.isEmpty()) shellMenu.getshellContainer().setItem(i, ItemStack.EMPTY);
                        remaining -= toConsume;
                    }
                }
            } else {
                ItemContainerContents contents = ShellItem.getshellContents(shell);
                List<ItemStack> items = new ArrayList<>();
                // Copies are built so shrinking them does not alter the stored component before
                // the result is known.
                for (int i = 0; i < contents.getSlots(); i++) items.add(contents.getStackInSlot(i).copy());
                for (int i = 0; i < items.size() && remaining > 0; i++) {
                    ItemStack stack = items.get(i);
                    if (!stack.isEmpty() && stack.is(Items.IRON_INGOT)) {
                        int toConsume = Math.min(remaining, stack.getCount());
                        stack.shrink(toConsume);
                        if (stack.isEmpty()) items.set(i, ItemStack.EMPTY);
                        remaining -= toConsume;
                    }
                }
                // The new contents replace the old only if the ingot was found; otherwise the
                // copies are dropped and the shell keeps what it had.
                if (remaining == 0) ShellItem.setshellContents(shell, ContainerUtils.createSafeContainerContents(items));
            }
        }

        if (!isCreative && remaining > 0) return; // Insufficient

        // Apply upgrade
        int newExtra = Math.min(5, extra + 1);
        shell.set(ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), newExtra);

        // Broadcast from the player's position to everyone nearby, since no player is excluded;
        // the pitch is slightly higher than the performance upgrade's.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 1.2f);

        // The furnace sync goes out after the slot count is stored.
        FurnaceSyncPacket.sendTo(player);
    }
}
