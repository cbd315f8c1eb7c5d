// Stand-in for the host (Minecraft): lava, as a source and a flowing variant.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Slope distance, drop-off and tick delay stay 2, 2 and 30 in every level, whereas real lava
 * spreads further and faster in ultrawarm ones.
 */
public abstract class LavaFluid extends FlowingFluid {
    private static final FluidType TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava")
            .canSwim(false).canDrown(false).lightLevel(15).density(3000).viscosity(6000).temperature(1300));

    @Override public Fluid getFlowing() { return Fluids.FLOWING_LAVA; }
    @Override public Fluid getSource() { return Fluids.LAVA; }
    @Override public Item getBucket() { return Items.LAVA_BUCKET; }
    @Override protected int getSlopeFindDistance(LevelReader level) { return 2; }
    @Override protected int getDropOff(LevelReader level) { return 2; }
    @Override public int getTickDelay(LevelReader level) { return 30; }
    @Override protected float getExplosionResistance() { return 100.0F; }
    @Override protected BlockState createLegacyBlock(FluidState state) { return Blocks.LAVA.defaultBlockState(); }
    @Override public FluidType getFluidType() { return TYPE; }

    public static class Source extends LavaFluid {}

    public static class Flowing extends LavaFluid {
        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) { builder.add(LEVEL); }
    }
}
