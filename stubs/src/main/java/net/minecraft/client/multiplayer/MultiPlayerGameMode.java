// Stand-in for the host (Minecraft): the client's game mode; applies container clicks locally and passes them to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    // Where the client's container actions go: the launcher points this at the integrated server's player.
    public static ServerConnection server = new ServerConnection() { };

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (containerId != menu.containerId) return;
        menu.clicked(slotId, mouseButton, clickType, player);
        server.containerClick(containerId, slotId, mouseButton, clickType);
    }

    // Stand-in for the client-to-server container packets.
    public interface ServerConnection {
        default void containerClick(int containerId, int slotId, int mouseButton, ClickType clickType) { }

        default void containerClosed(int containerId) { }
    }
}
