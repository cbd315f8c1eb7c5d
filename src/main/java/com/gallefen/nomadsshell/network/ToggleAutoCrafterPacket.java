/*
 * Carries one boolean from client to server, and on the server's main thread sets the wearer's
 * auto-crafter flag to that value rather than flipping it. The handler queues work on the context
 * and checks that the player is a ServerPlayer. It then requires a worn shell, an unlocked
 * crafting-table widget on that shell and the per-player auto-crafter unlock before it writes the
 * flag. If any check fails, the request is dropped silently.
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

/**
 * Client -> Server Payload: auto-crafter'ı açıp kapatır.
 * enable=true → aktif, false → deaktif.
 */
public record ToggleAutoCrafterPacket(boolean enable) implements CustomPacketPayload {

    public static final Type<ToggleAutoCrafterPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "toggle_auto_crafter"));

    /**
     * The wire form is a single boolean, which is read back through the record's constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleAutoCrafterPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL,
                    ToggleAutoCrafterPacket::enable,
                    ToggleAutoCrafterPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleAutoCrafterPacket packet, IPayloadContext context) {
        // enqueueWork moves the handling off the network thread and onto the server thread, where
        // player data may be changed.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                handleToggle(packet.enable, serverPlayer);
            }
        });
    }

    private static void handleToggle(boolean enable, ServerPlayer player) {
        ItemStack shellStack = ShellItem.findWornshell(player);
        if (shellStack.isEmpty()) return;

        if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shellStack)) return;
        if (!WidgetDataHelper.isAutoCrafterUnlocked(player)) return;

        // Only the stored flag changes here; this handler sends no reply and no sync packet.
        WidgetDataHelper.setAutoCrafterEnabled(player, enable);
    }
}
