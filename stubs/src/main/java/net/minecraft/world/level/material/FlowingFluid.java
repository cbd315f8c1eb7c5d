// Stand-in for the host (Minecraft): a fluid with a source and a flowing variant (water, lava).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Flowing states carry only LEVEL, without the real falling flag; flow is always zero, the shape
 * always empty, replacement always refused, and height ignores fluid above.
 */
public abstract class FlowingFluid extends Fluid {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 8);

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    protected abstract int getSlopeFindDistance(LevelReader level);

    protected abstract int getDropOff(LevelReader level);

    @Override
    public boolean isSame(Fluid fluid) { return fluid == getSource() || fluid == getFlowing(); }

    @Override
    protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) { return false; }

    @Override
    protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) { return Vec3.ZERO; }

    @Override
    public float getOwnHeight(FluidState state) { return state.getAmount() / 9.0F; }

    @Override
    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) { return getOwnHeight(state); }

    @Override
    public VoxelShape getShape(FluidState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }

    @Override
    public boolean isSource(FluidState state) { return state.getType() == getSource(); }

    @Override
    public int getAmount(FluidState state) { return isSource(state) ? 8 : state.getValue(LEVEL); }
}
