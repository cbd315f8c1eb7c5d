// Stand-in for the host (Minecraft): player skin data; only the arm model kind is used.
package net.minecraft.client.resources;

public final class PlayerSkin {
    private PlayerSkin() { }

    public enum Model {
        SLIM, WIDE
    }
}
