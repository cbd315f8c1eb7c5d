// Stand-in for the host (NeoForge): the outcome of filling or emptying a container item.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.item.ItemStack;

public class FluidActionResult {
    public static final FluidActionResult FAILURE = new FluidActionResult(false, ItemStack.EMPTY);

    public final boolean success;
    public final ItemStack result;

    public FluidActionResult(ItemStack result) { this(true, result); }

    public FluidActionResult(boolean success, ItemStack result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() { return success; }

    public ItemStack getResult() { return result; }
}
