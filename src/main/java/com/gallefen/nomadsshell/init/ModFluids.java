/*
 * Registers four fluids and their fluid types. Each fluid is a PlaceholderFluid that reports a
 * full, still source with no shape and air as its block, and it is paired with a vanilla item as
 * its bucket. Fluids and types are linked by name through FLUID_TYPE_ENTRIES: the static block
 * fills it, and each fluid's constructor later looks up its type there.
 */
package com.gallefen.nomadsshell.init;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Placeholder fluid registrations.
 *
 * These fluids never spread, flow or tick, and place no block in the world.
 */
public class ModFluids {
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(BuiltInRegistries.FLUID, "nomadsshell");
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "nomadsshell");
    /**
     * Maps a fluid name to its registered type supplier. The keys must match the names passed to
     * PlaceholderFluid, because the constructor stores whatever get returns for that name.
     */
    private static final Map<String, Supplier<FluidType>> FLUID_TYPE_ENTRIES = new HashMap<>();

    /**
     * The constructor lambda runs later, during registration. By then the static block below has
     * filled FLUID_TYPE_ENTRIES, even though that block comes after these fields.
     */
    public static final Supplier<Fluid> MILK = FLUIDS.register("milk",
            () -> new PlaceholderFluid("milk", Items.MILK_BUCKET));
    public static final Supplier<Fluid> POWDER_SNOW = FLUIDS.register("powder_snow",
            () -> new PlaceholderFluid("powder_snow", Items.POWDER_SNOW_BUCKET));
    public static final Supplier<Fluid> HONEY = FLUIDS.register("honey",
            () -> new PlaceholderFluid("honey", Items.HONEY_BOTTLE));
    public static final Supplier<Fluid> POTION = FLUIDS.register("potion",
            () -> new PlaceholderFluid("potion", Items.POTION));

    static {
        // Each lambda captures its own loop variable, so every type gets the description key for
        // its own name, for example fluid.nomadsshell.honey.
        for (String name : new String[] {"milk", "powder_snow", "honey", "potion"}) {
            FLUID_TYPE_ENTRIES.put(name, FLUID_TYPES.register(name,
                    () -> PlaceholderFluid.createFluidType("fluid.nomadsshell." + name)));
        }
    }

    /**
     * Both registers have to be attached to the bus, and the types are attached first here.
     */
    public static void register(IEventBus eventBus) {
        FLUID_TYPES.register(eventBus);
        FLUIDS.register(eventBus);
    }

    /**
     * A fluid with no state properties whose queries return fixed values, whatever the position or
     * state.
     */
    private static final class PlaceholderFluid extends Fluid {
        private final String descriptionId;
        private final Item bucketItem;
        private final Supplier<FluidType> fluidType;

        private PlaceholderFluid(String name, Item bucketItem) {
            this.fluidType = FLUID_TYPE_ENTRIES.get(name);
            this.descriptionId = "fluid.nomadsshell." + name;
            this.bucketItem = bucketItem;
        }

        @Override
        public String toString() {
            return descriptionId;
        }

        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            // No properties required.
        }

        @Override
        public boolean isSame(Fluid fluid) {
            // Only the same instance counts, so none of these four fluids matches another or any
            // vanilla fluid.
            return fluid == this;
        }

        @Override
        public boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) {
            // Nothing may replace this fluid, from any direction.
            return false;
        }

        @Override
        public int getTickDelay(LevelReader level) {
            return 0;
        }

        @Override
        protected float getExplosionResistance() {
            return 100.0F;
        }

        @Override
        public Item getBucket() {
            return bucketItem;
        }

        @Override
        public VoxelShape getShape(FluidState state, BlockGetter level, BlockPos pos) {
            return Shapes.empty();
        }

        @Override
        public boolean isSource(FluidState state) {
            // Every state counts as a source, and the amount below is the full 8, since the fluid
            // has no levels.
            return true;
        }

        @Override
        public int getAmount(FluidState state) {
            return 8;
        }

        @Override
        public BlockState createLegacyBlock(FluidState state) {
            // Air is returned as the block form, so this fluid's state maps to no fluid block.
            return Blocks.AIR.defaultBlockState();
        }

        @Override
        public float getOwnHeight(FluidState state) {
            return 1.0F;
        }

        @Override
        public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
            return 1.0F;
        }

        @Override
        public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            // The flow vector is zero, so the fluid has no flow direction.
            return Vec3.ZERO;
        }

        public int getSlopeFindDistance(LevelReader level) {
            return 0;
        }

        public int getDropOff(LevelReader level) {
            return 0;
        }

        /**
         * Resolved on each call from the supplier stored by the constructor, so it depends on a
         * type having been registered under this fluid's name.
         */
        @Override
        public FluidType getFluidType() {
            return fluidType.get();
        }

        /**
         * Builds a FluidType with every interaction turned off and with zero motion, fall
         * distance, light, density, temperature and viscosity. The anonymous subclass returns the
         * description as a translatable component of the given key.
         */
        private static FluidType createFluidType(String descriptionId) {
            return new FluidType(FluidType.Properties.create()
                    .descriptionId(descriptionId)
                    .canSwim(false)
                    .canDrown(false)
                    .canExtinguish(false)
                    .canConvertToSource(false)
                    .supportsBoating(false)
                    .canHydrate(false)
                    .canPushEntity(false)
                    .motionScale(0.0)
                    .fallDistanceModifier(0.0F)
                    .lightLevel(0)
                    .density(0)
                    .temperature(0)
                    .viscosity(0)) {
                @Override
                public Component getDescription() {
                    return Component.translatable(descriptionId);
                }
            };
        }
    }
}
