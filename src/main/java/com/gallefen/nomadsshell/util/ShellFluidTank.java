/*
 * Every call reads the current fluid and capacity fresh through WidgetDataHelper for the stored
 * player and tank number, so the handler keeps no state of its own. Writes happen only for
 * FluidAction.EXECUTE, so a SIMULATE call leaves the shell untouched and returns what EXECUTE
 * would. The tank argument of every method is ignored; each method works on the single tank chosen
 * in the constructor.
 */
package com.gallefen.nomadsshell.util;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * One fluid tank of the worn shell (tank number 1-5) seen as an IFluidHandler, so buckets and
 * bottles can be moved in and out through FluidUtil. Potion data and sync packets are left to
 * the caller.
 */
public class ShellFluidTank implements IFluidHandler {
    private final ServerPlayer player;
    private final int tankIndex;

    public ShellFluidTank(ServerPlayer player, int tankIndex) {
        this.player = player;
        this.tankIndex = tankIndex;
    }

    @Override
    public int getTanks() {
        // One tank per handler, so FluidUtil only ever asks about index 0.
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        FluidStackData data = WidgetDataHelper.getTankFluid(player, tankIndex);
        return data.isEmpty() ? FluidStack.EMPTY : new FluidStack(data.fluid(), data.amount());
    }

    @Override
    public int getTankCapacity(int tank) {
        return WidgetDataHelper.getTankCapacity(player, tankIndex);
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        FluidStack current = getFluidInTank(0);
        // An empty tank accepts any fluid; otherwise only the same fluid is accepted.
        return current.isEmpty() || current.getFluid() == stack.getFluid();
    }

    /**
     * All or nothing, like the other tank writes: a fill that doesn't fit whole takes nothing.
     */
    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !isFluidValid(0, resource)) {
            return 0;
        }
        int stored = getFluidInTank(0).getAmount();
        // With a capacity of 1000 and 500 stored, filling 600 gives 1100, which is above 1000, so
        // nothing is taken; filling 500 gives exactly 1000 and is accepted.
        if (stored + resource.getAmount() > getTankCapacity(0)) {
            return 0;
        }
        if (action.execute()) {
            WidgetDataHelper.setTankFluid(player, tankIndex, new FluidStackData(resource.getFluid(), stored + resource.getAmount()));
        }
        return resource.getAmount();
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        // Only the fluid type is compared; any other data on the requested stack is not checked.
        if (resource.isEmpty() || getFluidInTank(0).getFluid() != resource.getFluid()) {
            return FluidStack.EMPTY;
        }
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        FluidStack current = getFluidInTank(0);
        // With 300 stored, maxDrain 1000 drains 300. A zero or negative maxDrain makes drained
        // zero or less, so nothing is removed.
        int drained = Math.min(maxDrain, current.getAmount());
        if (current.isEmpty() || drained <= 0) {
            return FluidStack.EMPTY;
        }
        if (action.execute()) {
            int left = current.getAmount() - drained;
            // A tank drained to nothing is written as EMPTY rather than as a zero-amount stack of
            // the old fluid.
            WidgetDataHelper.setTankFluid(player, tankIndex, left > 0 ? new FluidStackData(current.getFluid(), left) : FluidStackData.EMPTY);
        }
        return new FluidStack(current.getFluid(), drained);
    }
}
