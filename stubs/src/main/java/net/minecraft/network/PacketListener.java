// Stand-in for the host (Minecraft): the side that handles packets.
package net.minecraft.network;

public interface PacketListener {
}
