/*
 * Asks the server to teleport the sending player in one of five ways. The packet carries only the
 * chosen Action. writeEnum writes it as the constant's ordinal, and readEnum restores it on
 * decode. The server handler runs on the server thread and, for a ServerPlayer sender, maps each
 * Action to one TeleportServerActions method.
 */
package com.gallefen.nomadsshell.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TeleportRequestPacket(Action action) implements CustomPacketPayload {

    public static final Type<TeleportRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "teleport_request"));

    /**
     * This codec is typed on the plain FriendlyByteBuf, since the payload needs no registry data.
     */
    public static final StreamCodec<FriendlyByteBuf, TeleportRequestPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(FriendlyByteBuf buf, TeleportRequestPacket msg) {
                    buf.writeEnum(msg.action);
                }

                @Override
                public TeleportRequestPacket decode(FriendlyByteBuf buf) {
                    Action action = buf.readEnum(Action.class);
                    return new TeleportRequestPacket(action);
                }
            };

    @Override
    @SuppressWarnings("null")  
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TeleportRequestPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Senders that are not server players are ignored.
            if (context.player() instanceof ServerPlayer player) {
                // Each of the five constants has exactly one case, so every decoded action leads
                // to a teleport call.
                switch (packet.action) {
                    case BED_OR_SPAWN -> TeleportServerActions.teleportToBedOrSpawn(player);
                    case TOGGLE_NETHER_OVERWORLD -> TeleportServerActions.teleportToggleNetherOverworld(player);
                    case END_SPAWN -> TeleportServerActions.teleportToEndSpawn(player);
                    case POCKET_DIMENSION -> TeleportServerActions.teleportToPocket(player);
                    case RANDOM_LOCAL -> TeleportServerActions.teleportRandomLocal(player);
                }
            }
        });
    }

    /**
     * The ordinal is what goes over the wire, so reordering these constants changes which action a
     * sent value selects.
     */
    public enum Action {
        BED_OR_SPAWN,
        TOGGLE_NETHER_OVERWORLD,
        END_SPAWN,
        POCKET_DIMENSION,
        RANDOM_LOCAL
    }
}
