/*
 * Asks the server to delete the auto-crafter recipe at a given index. The index is sent as a
 * single VarInt. Before it delegates the deletion to WidgetDataHelper, the server handler checks
 * three things in order: the player wears a shell, that shell has the crafting table widget
 * unlocked, and the player has the auto crafter unlocked.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RemoveAutoCrafterRecipePacket(int index) implements CustomPacketPayload {
    public static final Type<RemoveAutoCrafterRecipePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "nomadsshell", "remove_auto_crafter_recipe"));

    /**
     * The single VarInt field is read back straight into the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveAutoCrafterRecipePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RemoveAutoCrafterRecipePacket::index, RemoveAutoCrafterRecipePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RemoveAutoCrafterRecipePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer sender gets through; other contexts are dropped.
            if (context.player() instanceof ServerPlayer player) {
                handleServer(player, packet.index);
            }
        });
    }

    private static void handleServer(ServerPlayer player, int index) {
        ItemStack shellStack = ShellItem.findWornshell(player);
        // An empty stack from findWornshell means no shell is worn, so nothing is removed.
        if (shellStack.isEmpty()) {
            return;
        }

        // The unlock check runs against the worn shell stack, so a different shell carried
        // elsewhere does not count.
        if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shellStack)) {
            return;
        }

        if (!WidgetDataHelper.isAutoCrafterUnlocked(player)) {
            return;
        }

        // The index is passed on exactly as received from the client.
        WidgetDataHelper.removeAutoCrafterRecipe(player, index);
    }
}
