// Stand-in for the host (NeoForge): sends payloads between the joined player's client and server through their codecs.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.NetworkRegistry.PayloadRegistration;

public final class PacketDistributor {
    /** Stand-in: the one connection between the joined player's client and the integrated server; the launcher sets it. */
    public static Connection connection;

    /** Stand-in: what the launcher provides for the connection. */
    public interface Connection {
        /** The joined player on the server. */
        ServerPlayer serverPlayer();

        /** The same player on the client (the LocalPlayer). */
        Player clientPlayer();

        RegistryAccess registryAccess();

        /** Called after the server handled a payload from this client (the host syncs the open container then). */
        default void afterServerHandled(ServerPlayer player) { }
    }

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(PacketFlow.SERVERBOUND, null, payload);
        for (CustomPacketPayload p : payloads) deliver(PacketFlow.SERVERBOUND, null, p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(PacketFlow.CLIENTBOUND, player, payload);
        for (CustomPacketPayload p : payloads) deliver(PacketFlow.CLIENTBOUND, player, p);
    }

    private static void deliver(PacketFlow flow, ServerPlayer target, CustomPacketPayload payload) {
        boolean toServer = flow == PacketFlow.SERVERBOUND;
        ResourceLocation id = payload.type().id();
        PayloadRegistration<?> registration = NetworkRegistry.get(id);
        if (registration == null)
            throw new UnsupportedOperationException("Payload " + id + " is not registered and cannot be sent to the " + (toServer ? "server" : "client"));
        if (toServer ? !registration.toServer() : !registration.toClient())
            throw new UnsupportedOperationException("Payload " + id + " may not be sent to the " + (toServer ? "server" : "client"));
        Connection conn = connection;
        if (toServer && conn == null) throw new IllegalStateException("Cannot send " + id + " to the server: not connected");
        // A player without a connection to a client receives nothing.
        if (!toServer && (conn == null || conn.serverPlayer() != target)) return;
        // The handler runs inside this send call, before it returns; NeoForge queues the payload
        // on the connection and the receiving side handles it later.
        handle(registration, flow, conn, payload);
    }

    private static <T extends CustomPacketPayload> void handle(PayloadRegistration<T> registration, PacketFlow flow, Connection conn, CustomPacketPayload payload) {
        T received = roundTrip(registration, conn.registryAccess(), payload);
        Context context = new Context(flow, conn);
        registration.handler().handle(received, context);
        if (flow == PacketFlow.SERVERBOUND) conn.afterServerHandled(conn.serverPlayer());
    }

    /** Encodes the payload with its registered codec and decodes it again, as it crosses the wire. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(PayloadRegistration<T> registration, RegistryAccess access, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            registration.codec().encode(buf, (T) payload);
            T decoded = registration.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + registration.type().id() + " was larger than expected, found " + buf.readableBytes() + " bytes extra whilst reading it");
            return decoded;
        } finally {
            buf.release();
        }
    }

    private static final class Context implements IPayloadContext {
        private final PacketFlow flow;
        private final Connection conn;

        Context(PacketFlow flow, Connection conn) {
            this.flow = flow;
            this.conn = conn;
        }

        @Override
        public Player player() {
            return flow == PacketFlow.SERVERBOUND ? conn.serverPlayer() : conn.clientPlayer();
        }

        /** One thread here: the work runs now, as on the receiving side's main thread. */
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
                throw t;
            }
            return future;
        }

        @Override
        public PacketFlow flow() {
            return flow;
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (flow == PacketFlow.SERVERBOUND) sendToPlayer(conn.serverPlayer(), payload);
            else sendToServer(payload);
        }
    }
}
