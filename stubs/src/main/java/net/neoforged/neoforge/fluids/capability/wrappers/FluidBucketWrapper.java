// Stand-in for the host (NeoForge): the fluid handler of a bucket item; always a whole bucket or nothing.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class FluidBucketWrapper implements IFluidHandlerItem {
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) { this.container = container; }

    @Override
    public ItemStack getContainer() { return container; }

    /** The fluid held: a bucket item's fluid, one bucket's worth. */
    public FluidStack getFluid() {
        if (container.getItem() instanceof BucketItem bucket && bucket.content != Fluids.EMPTY) {
            return new FluidStack(bucket.content, FluidType.BUCKET_VOLUME);
        }
        return FluidStack.EMPTY;
    }

    /** Only fluids with a bucket item can go in. */
    public boolean canFillFluidType(FluidStack fluid) {
        return !fluid.getFluidType().getBucket(fluid).isEmpty();
    }

    protected void setFluid(FluidStack stack) {
        container = stack.isEmpty() ? new ItemStack(Items.BUCKET) : stack.getFluidType().getBucket(stack);
    }

    @Override
    public int getTanks() { return 1; }

    @Override
    public FluidStack getFluidInTank(int tank) { return getFluid(); }

    @Override
    public int getTankCapacity(int tank) { return FluidType.BUCKET_VOLUME; }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) { return true; }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.getAmount() < FluidType.BUCKET_VOLUME
                || !getFluid().isEmpty() || !canFillFluidType(resource)) return 0;
        if (action.execute()) setFluid(resource);
        return FluidType.BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.getAmount() < FluidType.BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack held = getFluid();
        if (!held.isEmpty() && FluidStack.isSameFluidSameComponents(held, resource)) {
            if (action.execute()) setFluid(FluidStack.EMPTY);
            return held;
        }
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.getCount() != 1 || maxDrain < FluidType.BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack held = getFluid();
        if (!held.isEmpty()) {
            if (action.execute()) setFluid(FluidStack.EMPTY);
            return held;
        }
        return FluidStack.EMPTY;
    }
}
