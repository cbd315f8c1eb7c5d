// Stand-in for the host (Minecraft): a player's server-side connection; the vanilla packets the mod sends
// (the item pick-up animation) only draw on the client, so they go nowhere.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    /**
     * Drops every packet, where the host sends it to the client.
     */
    public void send(Packet<?> packet) {
    }
}
