/*
 * Flips, on the server, whether a Tier II furnace widget takes its input from the backpack alone
 * or from the backpack plus the inventory. The payload has no fields. The server reads the
 * player's current flag, stores its inverse, plays a click sound at the player and pushes
 * FurnaceSyncPacket so the client sees the new state. Nothing changes unless a shell is worn, its
 * furnace widget is unlocked and its tier is exactly TIER_II.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server Payload: Tier II Furnace'da input kaynağını toggle etmek için
 * Backpack-only ↔ Backpack+Inventory arası geçiş yapar.
 */
public record ToggleFurnaceInputSourcePacket() implements CustomPacketPayload {

    public static final Type<ToggleFurnaceInputSourcePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "toggle_furnace_input_source"));

    /**
     * The payload is empty: the encoder writes nothing and the decoder builds a fresh instance, so
     * the packet's arrival is the whole message.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleFurnaceInputSourcePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {},
                    buf -> new ToggleFurnaceInputSourcePacket()
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleFurnaceInputSourcePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                handleToggle(serverPlayer);
            }
        });
    }

    private static void handleToggle(ServerPlayer player) {
        ItemStack shellStack = ShellItem.findWornshell(player);
        if (shellStack.isEmpty()) return;

        WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.FURNACE;
        if (!WidgetUnlockSystem.isUnlocked(widgetType, shellStack)) return;

        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shellStack);
        // This is an equality check, not a minimum, so any other tier, higher or lower, is
        // ignored.
        if (currentTier != WidgetUnlockSystem.WidgetTier.TIER_II) return;

        boolean currentSetting = WidgetDataHelper.getFurnaceInputFromBoth(player);
        // The value is toggled rather than set, so two packets in a row cancel out; for example,
        // true becomes false and then true again.
        boolean newSetting = !currentSetting;

        WidgetDataHelper.setFurnaceInputFromBoth(player, newSetting);

        String source = newSetting ? "both backpack and inventory" : "backpack only";

        // With null as the player argument, the server plays the sound to everyone nearby,
        // including the sender.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.0f);

        // The sync goes out after the flag is saved, so the client receives the new value.
        FurnaceSyncPacket.sendTo(player);
    }
}
