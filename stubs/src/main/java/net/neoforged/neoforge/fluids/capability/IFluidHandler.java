// Stand-in for the host (NeoForge): something holding fluid in tanks that can be filled and drained.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    enum FluidAction {
        EXECUTE, SIMULATE;

        /**
         * Unlike NeoForge's FluidAction, there is no simulate() here.
         */
        public boolean execute() { return this == EXECUTE; }

    }

    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Returns the amount accepted (or that would be). */
    int fill(FluidStack resource, FluidAction action);

    /** Drains the given fluid; returns what was (or would be) drained. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to maxDrain of whatever fluid is held. */
    FluidStack drain(int maxDrain, FluidAction action);
}
