/*
 * Handles an empty client request that raises the worn shell's furnace performance level by one,
 * up to 6, for one iron ingot. handle queues handleOnServer on the server thread. handleOnServer
 * first needs a worn shell, an unlocked furnace widget and a level below 6. It then takes the
 * ingot from the player inventory first, then from the shell. Only after payment succeeds does it
 * write the level, play a sound and send a furnace sync; creative players skip both the check and
 * the payment.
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
 * Client → Server: Purchase the next tier of furnace performance upgrade.
 * Requires 1 Iron Ingot. Max level = 6.
 */
public record PurchaseFurnacePerfUpgradePacket() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PurchaseFurnacePerfUpgradePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "purchase_furnace_perf_upgrade"));

    /**
     * The packet has no fields, so encoding writes nothing and decoding just builds a new
     * instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseFurnacePerfUpgradePacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> {}, buf -> new PurchaseFurnacePerfUpgradePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PurchaseFurnacePerfUpgradePacket packet, IPayloadContext context) {
        // Deferred to the server's main thread before any inventory or component is touched; a
        // context whose player is not a ServerPlayer is ignored.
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

        // A shell without the component counts as level 0, so the first purchase sets it to 1.
        int level = shell.getOrDefault(ModDataComponents.FURNACE_PERF_UPGRADE_LEVEL.get(), 0);
        if (level >= 6) return; // Already maxed

        // ── Costs: 1 Iron Ingot per level ──
        boolean isCreative = player.getAbilities().instabuild;

        if (!isCreative) {
            // Checked before anything is consumed, so a player with no ingot in the counted places
            // leaves with nothing changed.
            int have = InventoryUtils.countItemAcrossInventoryAndshell(player, Items.IRON_INGOT);
            if (have < 1) return;
        }
        // For creative players remaining starts at 0, so every consumption loop below is skipped.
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
        // The shell is searched only when the main inventory had no ingot: through the open
        // ShellMenu's container if there is one, otherwise through the contents stored on the
        // shell item.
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
                // The stored stacks are copied and only the copies shrink, so the shell's
                // component is unchanged unless the write-back below runs.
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
                // Written back only when the whole cost came from the copies; with no ingot among
                // them remaining stays 1 and the old contents stay.
                if (remaining == 0) ShellItem.setshellContents(shell, ContainerUtils.createSafeContainerContents(items));
            }
        }

        if (!isCreative && remaining > 0) return; // Insufficient

        // Apply upgrade
        int newLevel = Math.min(6, level + 1);
        // level is already under 6, so the min only guards the cap; level 5 becomes 6, and later
        // requests return at the max check.
        shell.set(ModDataComponents.FURNACE_PERF_UPGRADE_LEVEL.get(), newLevel);

        // A null player argument plays the sound for all nearby players, the buyer included.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 1.1f);

        // Sent after the component write, so the sync reflects the new level.
        FurnaceSyncPacket.sendTo(player);
    }
}
