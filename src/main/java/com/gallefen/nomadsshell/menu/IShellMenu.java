package com.gallefen.nomadsshell.menu;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Common contract for shell menus.
 */
public interface IShellMenu {
    Container getshellContainer();

    ItemStack getshellStack();

    // Optional: menus that support dynamic resizing may apply new dimensions here.
    default void applyDimensions(int width, int height) {
        // default does nothing. Concrete menus may override if they support resizing.
    }

    // Optional hook for menus whose layout can change
    default void requestLayoutRefresh() {
        // default no-op. Menus that support layout changes should override this
    }
}
