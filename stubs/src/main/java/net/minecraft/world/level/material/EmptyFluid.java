// Stand-in for the host (Minecraft): the empty fluid ("minecraft:empty").
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidType;

public class EmptyFluid extends Fluid {
    private static final FluidType TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air")
            .canSwim(false).canDrown(false).canPushEntity(false).density(0).temperature(0).viscosity(0));

    @Override public Item getBucket() { return Items.AIR; }
    @Override protected boolean isEmpty() { return true; }
    @Override protected boolean canBeReplacedWith(FluidState s, BlockGetter l, BlockPos p, Fluid f, Direction d) { return true; }
    @Override protected Vec3 getFlow(BlockGetter l, BlockPos p, FluidState s) { return Vec3.ZERO; }
    @Override public int getTickDelay(LevelReader level) { return 0; }
    @Override protected float getExplosionResistance() { return 0.0F; }
    @Override public float getHeight(FluidState s, BlockGetter l, BlockPos p) { return 0.0F; }
    @Override public float getOwnHeight(FluidState s) { return 0.0F; }
    @Override protected BlockState createLegacyBlock(FluidState s) { return Blocks.AIR.defaultBlockState(); }
    @Override public boolean isSource(FluidState s) { return false; }
    @Override public int getAmount(FluidState s) { return 0; }
    @Override public VoxelShape getShape(FluidState s, BlockGetter l, BlockPos p) { return Shapes.empty(); }
    /**
     * Returns a FluidType built privately here, not the registered empty type the real fluid
     * returns.
     */
    @Override public FluidType getFluidType() { return TYPE; }
}
