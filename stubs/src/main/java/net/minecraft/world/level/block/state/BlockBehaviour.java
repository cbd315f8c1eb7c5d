// Stand-in for the host (Minecraft): the behaviour shared by blocks, with its Properties builder.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Properties holds only the collision, air, liquid and forced-solid flags of the real builder's
 * many settings.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    public static class Properties {
        boolean hasCollision = true;
        boolean isAir;
        boolean liquid;
        Boolean forceSolid;

        public static Properties of() { return new Properties(); }

        public Properties noCollission() { hasCollision = false; return this; }

        public Properties air() { isAir = true; return this; }

        public Properties liquid() { liquid = true; return this; }

        public Properties forceSolidOn() { forceSolid = Boolean.TRUE; return this; }

    }
}
