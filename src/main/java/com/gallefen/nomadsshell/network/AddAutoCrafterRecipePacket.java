/*
 * Accepts a client's request to add one recipe to the player's auto-crafter list and applies it on
 * the server. The record carries a single AutoCraftRecipe, written and read by that type's own
 * codec. handle defers the work to the main thread and acts only for a server player. handleServer
 * then drops the request unless the recipe is valid, a worn shell is found, the crafting table
 * widget is unlocked on that shell, the auto-crafter is unlocked for the player, and no stored
 * recipe shares its id.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.AutoCraftRecipe;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet to add an auto-crafter recipe
 */
public record AddAutoCrafterRecipePacket(
        AutoCraftRecipe recipe
) implements CustomPacketPayload {

    public static final Type<AddAutoCrafterRecipePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "add_auto_crafter_recipe")
    );

    /**
     * The recipe is the only field, so the wire form is exactly the recipe's own encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AddAutoCrafterRecipePacket> STREAM_CODEC =
            StreamCodec.composite(
                    AutoCraftRecipe.STREAM_CODEC, AddAutoCrafterRecipePacket::recipe,
                    AddAutoCrafterRecipePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final AddAutoCrafterRecipePacket packet, final IPayloadContext context) {
        // enqueueWork schedules the body on the main game thread, where player data may be
        // changed.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                handleServer(serverPlayer, packet.recipe());
            }
        });
    }

    private static void handleServer(ServerPlayer player, AutoCraftRecipe recipe) {
        if (recipe == null || !recipe.isValid()) {
            return;
        }

        // An empty stack means no shell was found, and the unlock check below needs that shell.
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        if (!com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.isUnlocked(
                com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shell)) {
            return;
        }
        if (!WidgetDataHelper.isAutoCrafterUnlocked(player)) return;

        List<AutoCraftRecipe> existing = WidgetDataHelper.getAutoCrafterRecipes(player);
        // Duplicates are judged by recipe id alone, so a recipe with the same id but other
        // contents is dropped rather than replacing the stored one.
        for (AutoCraftRecipe e : existing) {
            if (e.recipeId().equals(recipe.recipeId())) {
                return;
            }
        }

        WidgetDataHelper.addAutoCrafterRecipe(player, recipe);
    }
}
