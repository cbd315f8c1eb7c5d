// Stand-in for the host (Minecraft + NeoForge's fluid extension): a fluid type with its states.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Only states and abstract queries are here; ticking, particles and the real fluid's other
 * behaviour are absent.
 */
public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(FluidState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {}

    protected final void registerDefaultState(FluidState state) { this.defaultFluidState = state; }

    public final FluidState defaultFluidState() { return defaultFluidState; }

    public boolean isSame(Fluid fluid) { return fluid == this; }

    protected boolean isEmpty() { return false; }

    /**
     * Looks the holder up in the fluid registry on each call and throws if unregistered, instead
     * of keeping one from construction.
     */
    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.getResourceKey(this).flatMap(BuiltInRegistries.FLUID::getHolder)
                .orElseThrow(() -> new IllegalStateException("Unregistered fluid " + getClass().getName()));
    }

    public abstract Item getBucket();

    protected abstract boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction);

    protected abstract Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state);

    public abstract int getTickDelay(LevelReader level);

    protected abstract float getExplosionResistance();

    public abstract float getHeight(FluidState state, BlockGetter level, BlockPos pos);

    public abstract float getOwnHeight(FluidState state);

    protected abstract BlockState createLegacyBlock(FluidState state);

    public abstract boolean isSource(FluidState state);

    public abstract int getAmount(FluidState state);

    public abstract VoxelShape getShape(FluidState state, BlockGetter level, BlockPos pos);

    /** NeoForge: the FluidType carrying this fluid's shared attributes. */
    public abstract FluidType getFluidType();
}
