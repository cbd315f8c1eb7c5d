/*
 * Carries a widget type and its new tier to the client, then applies that tier to the shell the
 * local player is wearing. The stream codec writes the two enum fields in declaration order and
 * reads them back in the same order to rebuild the record. `handle` queues the update on the
 * client's main thread through the payload context, so the item stack is not changed from the
 * network thread.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.item.ShellItem;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WidgetUpgradedPacket(WidgetUnlockSystem.WidgetType widgetType,
                                   WidgetUnlockSystem.WidgetTier newTier) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WidgetUpgradedPacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "widget_upgraded"));

    /**
     * `writeEnum` and `readEnum` encode each value by its ordinal, so both sides need the same
     * constant order for `WidgetType` and `WidgetTier`.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WidgetUpgradedPacket> STREAM_CODEC =
        StreamCodec.composite(
            StreamCodec.of(
                (buf, value) -> buf.writeEnum(value),
                buf -> buf.readEnum(WidgetUnlockSystem.WidgetType.class)
            ),
            WidgetUpgradedPacket::widgetType,
            StreamCodec.of(
                (buf, value) -> buf.writeEnum(value),
                buf -> buf.readEnum(WidgetUnlockSystem.WidgetTier.class)
            ),
            WidgetUpgradedPacket::newTier,
            WidgetUpgradedPacket::new
        );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WidgetUpgradedPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // No player exists before a world is joined, and the update is then dropped.
            if (mc.player == null) return;

            ItemStack shellStack = ShellItem.findWornshell(mc.player);
            // If no shell is worn, the returned stack is empty and the new tier is discarded.
            if (shellStack.isEmpty()) return;

            // Update widget tier
            WidgetUnlockSystem.setWidgetTier(packet.widgetType, packet.newTier, shellStack);
        });
    }
}
