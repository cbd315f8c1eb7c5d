// Stand-in for the host (NeoForge): the shared attributes of a fluid (name, bucket volume, physics values).
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    private final Properties properties;

    public FluidType(Properties properties) { this.properties = properties; }

    /**
     * An unset id stays null here; NeoForge derives one from the type's registry name.
     */
    public String getDescriptionId() { return properties.descriptionId; }

    public String getDescriptionId(FluidStack stack) { return getDescriptionId(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getDescription(FluidStack stack) { return Component.translatable(getDescriptionId(stack)); }

    /** The filled bucket for this stack's fluid; empty when the fluid has no bucket. */
    public ItemStack getBucket(FluidStack stack) { return new ItemStack(stack.getFluid().getBucket()); }

    @Override
    public String toString() { return "FluidType{" + properties.descriptionId + "}"; }

    public static final class Properties {
        private String descriptionId;
        private double motionScale = 0.014;
        private boolean canPushEntity = true, canSwim = true, canDrown = true, canExtinguish, canConvertToSource, supportsBoating, canHydrate;
        private float fallDistanceModifier = 0.5F;
        /**
         * Only descriptionId is read here; NeoForge exposes the rest through getters.
         */
        private int lightLevel, density = 1000, temperature = 300, viscosity = 1000;

        private Properties() {}

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String id) { this.descriptionId = id; return this; }
        public Properties motionScale(double v) { this.motionScale = v; return this; }
        public Properties canPushEntity(boolean v) { this.canPushEntity = v; return this; }
        public Properties canSwim(boolean v) { this.canSwim = v; return this; }
        public Properties canDrown(boolean v) { this.canDrown = v; return this; }
        public Properties fallDistanceModifier(float v) { this.fallDistanceModifier = v; return this; }
        public Properties canExtinguish(boolean v) { this.canExtinguish = v; return this; }
        public Properties canConvertToSource(boolean v) { this.canConvertToSource = v; return this; }
        public Properties supportsBoating(boolean v) { this.supportsBoating = v; return this; }
        public Properties canHydrate(boolean v) { this.canHydrate = v; return this; }
        public Properties lightLevel(int v) { this.lightLevel = v; return this; }
        public Properties density(int v) { this.density = v; return this; }
        public Properties temperature(int v) { this.temperature = v; return this; }
        public Properties viscosity(int v) { this.viscosity = v; return this; }
    }
}
