/*
 * Handles a client request, with an empty payload, to unlock the auto crafter on the worn shell.
 * On the server thread, each check returns early with nothing changed: a shell must be worn, the
 * crafting table must be at tier II, the trash bin must be unlocked, the auto crafter must not
 * already be unlocked, and then one iron ingot must be taken from the inventory or shell unless
 * the player is in creative. Only after the ingot is taken is the unlocked flag set, the enabled
 * flag set to off, and the stored auto crafter recipes cleared.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.InventoryUtils;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PurchaseAutoCrafterPacket() implements CustomPacketPayload {

    public static final Type<PurchaseAutoCrafterPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "purchase_auto_crafter"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseAutoCrafterPacket> STREAM_CODEC =
        StreamCodec.unit(new PurchaseAutoCrafterPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PurchaseAutoCrafterPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (!(p instanceof ServerPlayer sp)) return;

            ItemStack shell = ShellItem.findWornshell(sp);
            if (shell.isEmpty()) return;

            // Requirements: Crafting Table Tier II + Trash Bin Tier I (any)
            boolean craftingOk = WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shell) &&
                WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shell) ==
                    WidgetUnlockSystem.WidgetTier.TIER_II;
            if (!craftingOk) return; // cannot afford if requirements not met

            // The trash bin only has to be unlocked; its tier is not checked.
            if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.TRASH_BIN, shell)) return;

            // Already unlocked?
            if (shell.getOrDefault(ModDataComponents.AUTO_CRAFTER_UNLOCKED.get(), false)) return;

            // Cost: 1 Iron Ingot (skip for creative)
            boolean consumed = sp.getAbilities().instabuild;
            // consumed doubles as the creative flag. It starts true for creative players, so the
            // cost is skipped; otherwise it takes the result of the removal. A failed removal
            // returns before anything is unlocked.
            if (!consumed) {
                // Counting first avoids a removal attempt when there is no ingot in either the
                // inventory or the shell.
                int have = InventoryUtils.countItemAcrossInventoryAndshell(sp, Items.IRON_INGOT);
                if (have < 1) return;
                consumed = InventoryUtils.consumeItemAcrossInventoryAndshell(sp, Items.IRON_INGOT, 1);
                if (!consumed) return;
            }

            // Unlock
            shell.set(ModDataComponents.AUTO_CRAFTER_UNLOCKED.get(), true);
            // Default OFF
            shell.set(ModDataComponents.AUTO_CRAFTER_ENABLED.get(), false);

            // Initialize empty recipes
            WidgetDataHelper.clearAutoCrafterRecipes(sp);
        });
    }
}
