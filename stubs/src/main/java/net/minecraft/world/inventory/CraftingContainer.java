// Stand-in for the host (Minecraft): a width x height crafting grid.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

/**
 * Unlike vanilla, declares no width, height or item list.
 */
public interface CraftingContainer extends Container {
}
