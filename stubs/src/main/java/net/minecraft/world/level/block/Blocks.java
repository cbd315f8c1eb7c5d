// Stand-in for the host (Minecraft): the vanilla blocks the mod names, registered under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/**
 * Only these vanilla blocks exist, and all but light, water and lava are plain Block instances, so
 * fire, cactus, campfire, magma, lightning rod and others lack the real blocks' own classes,
 * shapes and effects.
 */
public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission()));
    public static final Block BARRIER = register("barrier", new Block(Properties.of()));
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().noCollission()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().noCollission().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().noCollission().liquid()));
    public static final Block FIRE = register("fire", new Block(Properties.of().noCollission()));
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(Properties.of()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of()));
    public static final Block CACTUS = register("cactus", new Block(Properties.of()));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(Properties.of().noCollission()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Properties.of().noCollission()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().noCollission()));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollission().forceSolidOn()));
    public static final Block LIGHTNING_ROD = register("lightning_rod", new Block(Properties.of()));
    public static final Block END_STONE = register("end_stone", new Block(Properties.of()));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of()));

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
