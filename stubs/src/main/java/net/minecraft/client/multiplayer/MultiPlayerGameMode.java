// Stand-in for the host (Minecraft): the client's game mode; applies container clicks locally and passes them to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    // Where the client's container actions go: the launcher points this at the integrated server's player.
    public static ServerConnection server = new ServerConnection() { };

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (containerId != menu.containerId) return;
        menu.clicked(slotId, mouseButton, clickType, player);
        server.containerClick(containerId, slotId, mouseButton, clickType);
    }

    // Right-click with an item: used on the client, then the server uses the same hand.
    public InteractionResult useItem(Player player, InteractionHand hand) {
        // Unlike the host, no spectator or item cooldown check stops the use.
        ItemStack stack = player.getItemInHand(hand);
        InteractionResultHolder<ItemStack> result = stack.use(player.level(), player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        server.useItem(hand);
        return result.getResult();
    }

    // Stand-in for the client-to-server container packets.
    public interface ServerConnection {
        default void useItem(InteractionHand hand) { }

        default void containerClick(int containerId, int slotId, int mouseButton, ClickType clickType) { }

        default void containerClosed(int containerId) { }
    }
}
