// Stand-in for the host (Minecraft): a player's server-side connection; sent packets go to a host hook.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.BiConsumer;

public class ServerGamePacketListenerImpl {
    public static BiConsumer<ServerPlayer, Packet<?>> packetSink = (player, packet) -> { };

    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        packetSink.accept(player, packet);
    }
}
