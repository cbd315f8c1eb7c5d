// Stand-in for the host (NeoForge): a fluid handler of an item stack, which may swap the container item.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container after the fills and drains done so far (e.g. a water bucket after filling a bucket). */
    ItemStack getContainer();
}
