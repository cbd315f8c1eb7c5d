/*
 * Carries no data. Receiving it resets every widget unlock through WidgetUnlockSystem.resetAll.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ResetWidgetUnlocksPacket() implements CustomPacketPayload {
    @SuppressWarnings("null")
    public static final Type<ResetWidgetUnlocksPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "reset_widget_unlocks")
    );

    /**
     * A unit codec writes no bytes and decodes to this one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResetWidgetUnlocksPacket> STREAM_CODEC =
            StreamCodec.unit(new ResetWidgetUnlocksPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ResetWidgetUnlocksPacket packet, IPayloadContext context) {
        // Unlike the other handlers here, it does not check context.player(), so the reset runs
        // for whichever side receives the packet.
        context.enqueueWork(() -> {
            WidgetUnlockSystem.resetAll();
        });
    }
}
