// Stand-in for the host (Minecraft): one state of a block.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public boolean is(Block block) { return owner == block; }

    public boolean isAir() { return owner.properties.isAir; }

    public boolean liquid() { return owner.properties.liquid; }

    /** As the host's legacy solidity: forced on or off, else solid when it has a collision box. */
    public boolean isSolid() {
        BlockBehaviour.Properties p = owner.properties;
        return p.forceSolid != null ? p.forceSolid : p.hasCollision && !p.liquid && !p.isAir;
    }

    public boolean blocksMotion() { return owner != Blocks.COBWEB && isSolid(); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Full cube or empty only, whereas the host returns each block's own shape.
        return owner.properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    public FluidState getFluidState() { return owner.getFluidState(this); }
}
