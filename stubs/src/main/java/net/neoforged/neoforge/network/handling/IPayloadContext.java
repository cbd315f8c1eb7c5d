// Stand-in for the host (NeoForge): what a payload handler knows about the receiving side.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the ServerPlayer on the server, the local player on the client. */
    Player player();

    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The direction the payload travelled. */
    PacketFlow flow();

    /** Sends a payload back to the side the handled one came from. */
    void reply(CustomPacketPayload payload);
}
