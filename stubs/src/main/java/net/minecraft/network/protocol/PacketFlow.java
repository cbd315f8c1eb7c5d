// Stand-in for the host (Minecraft): the direction a packet travels.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public boolean isServerbound() { return this == SERVERBOUND; }
    public boolean isClientbound() { return this == CLIENTBOUND; }
}
