// Stand-in for the host (NeoForge): moves fluid between container items and fluid handlers.
package net.neoforged.neoforge.fluids;

import java.util.Optional;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;

public final class FluidUtil {
    private FluidUtil() {}

    /** The item's fluid handler, acting on the given stack: buckets (any BucketItem) have one, as on the host. */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        if (!stack.isEmpty() && stack.getItem() instanceof BucketItem) return Optional.of(new FluidBucketWrapper(stack));
        return Optional.empty();
    }

    /** What one of these container items holds (as much as could be drained at once), if anything. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.isEmpty()) return Optional.empty();
        return getFluidHandler(container.copyWithCount(1))
                .map(h -> h.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE))
                .filter(fs -> !fs.isEmpty());
    }

    /** Fills one container item from the source; the result holds the filled container. The given stack is not changed. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler fluidSource, int maxAmount, Player player, boolean doFill) {
        return getFluidHandler(container.copyWithCount(1)).map(handler -> {
            FluidStack simulated = tryFluidTransfer(handler, fluidSource, maxAmount, false);
            if (simulated.isEmpty()) return FluidActionResult.FAILURE;
            // The player is ignored and no sound plays, whereas NeoForge plays the bucket-fill
            // sound for a given player.
            if (doFill) tryFluidTransfer(handler, fluidSource, maxAmount, true);
            else handler.fill(simulated, IFluidHandler.FluidAction.EXECUTE); // acts on the copy only
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /** Empties one container item into the destination; the result holds the emptied container. The given stack is not changed. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler fluidDestination, int maxAmount, Player player, boolean doDrain) {
        return getFluidHandler(container.copyWithCount(1)).map(handler -> {
            // There is no bucket-empty sound either, which NeoForge plays when doDrain is set and
            // a player is given.
            FluidStack moved = tryFluidTransfer(fluidDestination, handler, maxAmount, doDrain);
            if (moved.isEmpty()) return FluidActionResult.FAILURE;
            if (!doDrain) handler.drain(moved, IFluidHandler.FluidAction.EXECUTE); // acts on the copy only
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /** Moves up to maxAmount from source to destination; returns what moved (or would move). */
    public static FluidStack tryFluidTransfer(IFluidHandler destination, IFluidHandler source, int maxAmount, boolean doTransfer) {
        FluidStack drainable = source.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (drainable.isEmpty()) return FluidStack.EMPTY;
        int fillable = destination.fill(drainable, IFluidHandler.FluidAction.SIMULATE);
        if (fillable <= 0) return FluidStack.EMPTY;
        FluidStack toMove = drainable.copyWithAmount(fillable);
        if (!doTransfer) return toMove;
        FluidStack drained = source.drain(toMove, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) return FluidStack.EMPTY;
        FluidStack moved = drained.copy();
        moved.setAmount(destination.fill(drained, IFluidHandler.FluidAction.EXECUTE));
        return moved;
    }
}
