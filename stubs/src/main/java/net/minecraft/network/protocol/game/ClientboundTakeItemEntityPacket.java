// Stand-in for the host (Minecraft): tells the client that an entity picked up an item entity (the pickup animation).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundTakeItemEntityPacket implements Packet<ClientGamePacketListener> {
    private final int itemId, playerId, amount;

    public ClientboundTakeItemEntityPacket(int itemId, int playerId, int amount) {
        this.itemId = itemId;
        this.playerId = playerId;
        this.amount = amount;
    }

    @Override public String toString() { return "TakeItemEntity[item=" + itemId + ", player=" + playerId + ", amount=" + amount + "]"; }
}
