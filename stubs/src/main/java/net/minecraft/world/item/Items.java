// Stand-in for the host (Minecraft): the vanilla items, registered under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.Foods;
import net.minecraft.world.level.material.Fluids;

public class Items {
    /**
     * Apart from the buckets, the enchanted book and the chestplates, every entry is a plain Item
     * with no behaviour of its own. In Minecraft, block entries such as stone, chest or furnace
     * are block items that place their block, and items such as the compass, ender pearl or bone
     * meal have their own classes.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item ANDESITE = register("andesite", new Item(new Item.Properties()));
    public static final Item ANVIL = register("anvil", new Item(new Item.Properties()));
    public static final Item BARREL = register("barrel", new Item(new Item.Properties()));
    public static final Item BEACON = register("beacon", new Item(new Item.Properties()));
    public static final Item BLACKSTONE = register("blackstone", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item BONE_BLOCK = register("bone_block", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item CAULDRON = register("cauldron", new Item(new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item CHEST = register("chest", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COAL_BLOCK = register("coal_block", new Item(new Item.Properties()));
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate", new Item(new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item COMMAND_BLOCK = register("command_block", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item CRAFTER = register("crafter", new Item(new Item.Properties()));
    public static final Item CRAFTING_TABLE = register("crafting_table", new Item(new Item.Properties()));
    public static final Item DEEPSLATE = register("deepslate", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIORITE = register("diorite", new Item(new Item.Properties()));
    public static final Item DRAGON_EGG = register("dragon_egg", new Item(new Item.Properties()));
    public static final Item DRAGON_HEAD = register("dragon_head", new Item(new Item.Properties()));
    public static final Item DRIPSTONE_BLOCK = register("dripstone_block", new Item(new Item.Properties()));
    public static final Item ENDER_CHEST = register("ender_chest", new Item(new Item.Properties()));
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
    public static final Item END_CRYSTAL = register("end_crystal", new Item(new Item.Properties()));
    public static final Item END_PORTAL_FRAME = register("end_portal_frame", new Item(new Item.Properties()));
    public static final Item END_ROD = register("end_rod", new Item(new Item.Properties()));
    public static final Item END_STONE = register("end_stone", new Item(new Item.Properties()));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", new Item(new Item.Properties()));
    public static final Item FURNACE = register("furnace", new Item(new Item.Properties()));
    public static final Item BLAST_FURNACE = register("blast_furnace", new Item(new Item.Properties()));
    public static final Item GHAST_TEAR = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item GLASS = register("glass", new Item(new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item GLASS_PANE = register("glass_pane", new Item(new Item.Properties()));
    public static final Item GLOWSTONE = register("glowstone", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GRANITE = register("granite", new Item(new Item.Properties()));
    public static final Item HOPPER = register("hopper", new Item(new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item LODESTONE = register("lodestone", new Item(new Item.Properties()));
    public static final Item MAGMA_BLOCK = register("magma_block", new Item(new Item.Properties()));
    public static final Item MUD = register("mud", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    /**
     * Not marked fireResistant, unlike Minecraft's netherite ingot, which survives fire and lava
     * as a dropped item.
     */
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties()));
    public static final Item OAK_PLANKS = register("oak_planks", new Item(new Item.Properties()));
    public static final Item OAK_SAPLING = register("oak_sapling", new Item(new Item.Properties()));
    public static final Item OBSIDIAN = register("obsidian", new Item(new Item.Properties()));
    public static final Item OMINOUS_BOTTLE = register("ominous_bottle", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", new Item(new Item.Properties()));
    public static final Item POINTED_DRIPSTONE = register("pointed_dripstone", new Item(new Item.Properties()));
    public static final Item POLISHED_BLACKSTONE = register("polished_blackstone", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item REDSTONE_TORCH = register("redstone_torch", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", new Item(new Item.Properties()));
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    public static final Item WHITE_BED = register("white_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ORANGE_BED = register("orange_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MAGENTA_BED = register("magenta_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LIGHT_BLUE_BED = register("light_blue_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item YELLOW_BED = register("yellow_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LIME_BED = register("lime_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item PINK_BED = register("pink_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GRAY_BED = register("gray_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LIGHT_GRAY_BED = register("light_gray_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item CYAN_BED = register("cyan_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item PURPLE_BED = register("purple_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BLUE_BED = register("blue_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BROWN_BED = register("brown_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GREEN_BED = register("green_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item RED_BED = register("red_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BLACK_BED = register("black_bed", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BUNDLE = register("bundle", new Item(new Item.Properties().stacksTo(1)));
    /**
     * A plain Item, so isValidRepairItem stays false. Minecraft's elytra accepts phantom membrane
     * as its repair material.
     */
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1)));

    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().craftRemainder(GLASS_BOTTLE).food(Foods.HONEY_BOTTLE).stacksTo(16)));

    public static final Item CHORUS_FRUIT = register("chorus_fruit", new Item(new Item.Properties().food(Foods.CHORUS_FRUIT)));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(Foods.GOLDEN_APPLE)));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(Foods.GOLDEN_CARROT)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(Foods.BREAD)));

    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties().food(Foods.CARROT)));
    public static final Item POTATO = register("potato", new Item(new Item.Properties().food(Foods.POTATO)));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties().food(Foods.BEETROOT)));
    public static final Item NETHER_WART = register("nether_wart", new Item(new Item.Properties()));
    public static final Item RED_MUSHROOM = register("red_mushroom", new Item(new Item.Properties()));
    public static final Item BROWN_MUSHROOM = register("brown_mushroom", new Item(new Item.Properties()));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(new Item.Properties().food(Foods.SWEET_BERRIES)));
    public static final Item TORCHFLOWER = register("torchflower", new Item(new Item.Properties()));
    public static final Item PITCHER_PLANT = register("pitcher_plant", new Item(new Item.Properties()));

    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", chestplate(ArmorMaterials.LEATHER, 5));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", chestplate(ArmorMaterials.IRON, 15));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", chestplate(ArmorMaterials.GOLD, 7));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", chestplate(ArmorMaterials.DIAMOND, 33));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().fireResistant().durability(ArmorItem.Type.CHESTPLATE.getDurability(37))));

    private static Item chestplate(Holder<ArmorMaterial> material, int durabilityFactor) {
        return new ArmorItem(material, ArmorItem.Type.CHESTPLATE,
                new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(durabilityFactor)));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
