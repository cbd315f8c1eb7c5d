/*
 * Handles a client request, with an empty payload, to add one dripstone cauldron to the worn
 * shell's dripstone farm. On the server thread, handleOnServer checks that a shell is worn, that
 * the farm is unlocked and that the count is below 5. It then takes the ingot from the player's
 * inventory first and from the shell only if that is still needed. A purchase that has been paid
 * for raises DRIP_CAULDRON_COUNT by one, plays a sound for nearby players and sends the buyer a
 * dripstone sync.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server: purchase the next Dripstone Cauldron if allowed.
 * Cost: 1 iron ingot per cauldron. Skips cost/removal for creative players.
 */
public record PurchaseDripstoneCauldronPacket() implements CustomPacketPayload {
    public static final Type<PurchaseDripstoneCauldronPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "purchase_dripstone_cauldron"));

    /**
     * The encoder writes nothing and the decoder builds a fresh packet, so the request has no
     * payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseDripstoneCauldronPacket> STREAM_CODEC =
            StreamCodec.of((buf, pkt) -> {}, buf -> new PurchaseDripstoneCauldronPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PurchaseDripstoneCauldronPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                handleOnServer(serverPlayer);
            }
        });
    }

    private static void handleOnServer(ServerPlayer player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Check if Dripstone Farm is unlocked
        if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM, shell)) {
            return;
        }

        // A shell without the component counts as 0 cauldrons. At 5 or more, the request stops
        // before any ingot is taken.
        int current = shell.getOrDefault(ModDataComponents.DRIP_CAULDRON_COUNT.get(), 0);
        if (current >= 5) return; // Max 5 cauldrons
        
        boolean isCreative = player.getAbilities().instabuild;
        
        // Check iron ingot availability (skip for creative)
        if (!isCreative) {
            // This count covers the inventory and the shell together, so the removal below can
            // find the ingot in either place.
            int have = InventoryUtils.countItemAcrossInventoryAndshell(player, Items.IRON_INGOT);
            if (have < 1) return;
        }

        // remaining holds how many ingots still have to be removed. At 0 for creative players,
        // both removal passes are skipped.
        int remaining = isCreative ? 0 : 1; // Skip cost for creative
        
        // Remove 1 iron from player inventory (skip if remaining is already 0)
        for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
            ItemStack st = player.getInventory().getItem(i);
            // The inventory is searched slot by slot, and at most remaining ingots are taken from
            // each matching stack. Example: a stack of 7 gives up 1 and keeps 6.
            if (!st.isEmpty() && st.is(Items.IRON_INGOT)) {
                int c = Math.min(remaining, st.getCount());
                st.shrink(c);
                if (st.isEmpty()) player.getInventory().setItem(i, ItemStack.EMPTY);
                remaining -= c;
            }
        }
        
        // Then, if needed, remove from shell
        if (remaining > 0) {
            // If the player has the shell menu open, the ingot is taken from that menu's container
            // in place. Otherwise, the shell's stored contents are used.
            var currentMenu = player.containerMenu;
            if (currentMenu instanceof ShellMenu shellMenu) {
                for (int i = 0; i < shellMenu.getshellSlotCount() && remaining > 0; i++) {
                    ItemStack st = shellMenu.getshellContainer().getItem(i);
                    if (!st.isEmpty() && st.is(Items.IRON_INGOT)) {
                        int c = Math.min(remaining, st.getCount());
                        st.shrink(c);
                        if (st.isEmpty()) shellMenu.getshellContainer().setItem(i, ItemStack.EMPTY);
                        remaining -= c;
                    }
                }
            } else {
                // Every stored slot is copied, so the removal works on the copies. The shell's
                // contents change only when the result is written back.
                ItemContainerContents contents = ShellItem.getshellContents(shell);
                List<ItemStack> items = new ArrayList<>();
                for (int i = 0; i < contents.getSlots(); i++) {
                    items.add(contents.getStackInSlot(i).copy());
                }
                for (int i = 0; i < items.size() && remaining > 0; i++) {
                    ItemStack st = items.get(i);
                    if (!st.isEmpty() && st.is(Items.IRON_INGOT)) {
                        int c = Math.min(remaining, st.getCount());
                        st.shrink(c);
                        if (st.isEmpty()) {
                            items.set(i, ItemStack.EMPTY);
                        }
                        remaining -= c;
                    }
                }
                // The edited copies are written back only when the full cost was found; otherwise
                // they are discarded and the stored contents stay as they were.
                if (remaining == 0) {
                    ItemContainerContents newContents = ContainerUtils.createSafeContainerContents(items);
                    ShellItem.setshellContents(shell, newContents);
                }
            }
        }

        // If not creative and couldn't remove iron, abort
        if (!isCreative && remaining > 0) return;

        // The cap at 5 repeats the earlier check. Example: a count of 4 becomes 5, and any later
        // request returns early.
        int newCount = Math.min(5, current + 1);
        shell.set(ModDataComponents.DRIP_CAULDRON_COUNT.get(), newCount);

        // Small feedback sound for the buyer
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f, 1.2f);

        // Update HUD for the buyer
        DripstoneSyncPacket.sendTo(player);
    }
}
