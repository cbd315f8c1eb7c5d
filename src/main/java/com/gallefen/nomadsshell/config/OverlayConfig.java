/*
 * Declares every persistent setting of the overlay widgets as one NeoForge config spec: feature
 * toggles, each widget's pinned flag, screen position and display flags, the stored trash bin and
 * furnace contents, and the settings panel layout and theme. The static initializer pushes a named
 * section onto the shared builder, defines each entry with its default (and bounds for integers),
 * pops the section, and builds SPEC only after every entry exists. Other code reads and writes
 * through the public value handles. setFurnaceConfig routes six furnace key strings to their
 * handles, and the two getters return the stored display mode and theme with 0 as a fallback.
 */
package com.gallefen.nomadsshell.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuration for overlay features
 */
public class OverlayConfig {
    /**
     * Shared builder that every define in the static block writes into. The section path it holds
     * at each call decides where the key sits in the file, so each push must be matched by a pop
     * before the next section starts.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Assigned exactly once, at the end of the static block. Only entries defined before
     * BUILDER.build() belong to this spec, so a new entry must be defined above that call.
     */
    public static final ModConfigSpec SPEC;

    // Enable/Disable overlay features
    public static final ModConfigSpec.BooleanValue ENABLE_TRASH_BIN;
    /**
     * The furnace, crafting table and trash bin each also have a separate "...Enabled" key in the
     * Widget Enable/Disable States section. They are distinct entries with their own stored
     * values, not aliases of these.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_FURNACE;
    public static final ModConfigSpec.BooleanValue ENABLE_CRAFTING_TABLE;
    public static final ModConfigSpec.BooleanValue ENABLE_SETTINGS;
    public static final ModConfigSpec.BooleanValue ENABLE_UPGRADE;
    /**
     * Declared last among the toggles but defined first in the static block. The order of keys in
     * the file follows the static block, not this field list.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_OVERLAY_FEATURES;

    // Trash bin settings
    public static final ModConfigSpec.IntValue TRASH_DELETE_DELAY;

    // Trash bin widget state
    public static final ModConfigSpec.BooleanValue TRASH_BIN_PINNED;
    /**
     * Like every widget X/Y entry, it accepts the full int range with default 0, so negative or
     * off-screen coordinates pass validation.
     */
    public static final ModConfigSpec.IntValue TRASH_BIN_X;
    public static final ModConfigSpec.IntValue TRASH_BIN_Y;
    /**
     * Paired with TRASH_BIN_ITEM_COUNT, which is bounded to zero or more. The string defaults to
     * empty and is stored as text, described as base64-encoded NBT.
     */
    public static final ModConfigSpec.ConfigValue<String> TRASH_BIN_ITEM_NBT;
    public static final ModConfigSpec.IntValue TRASH_BIN_ITEM_COUNT;
    public static final ModConfigSpec.BooleanValue TRASH_BIN_USE_IMAGE_MODE;

    // Fluid Tank widget state
    public static final ModConfigSpec.BooleanValue FLUID_TANK_PINNED;
    public static final ModConfigSpec.IntValue FLUID_TANK_X;
    public static final ModConfigSpec.IntValue FLUID_TANK_Y;
    /**
     * Defaults to false, so the fluid tank starts collapsed until a stored value says otherwise.
     */
    public static final ModConfigSpec.BooleanValue FLUID_TANK_EXPANDED;
    public static final ModConfigSpec.BooleanValue FLUID_TANK_USE_IMAGE_MODE;

    // Dripstone Farm widget state
    public static final ModConfigSpec.BooleanValue DRIPSTONE_PINNED;
    public static final ModConfigSpec.IntValue DRIPSTONE_X;
    public static final ModConfigSpec.IntValue DRIPSTONE_Y;
    public static final ModConfigSpec.BooleanValue DRIPSTONE_USE_IMAGE_MODE;

    // Traveler's Garden widget state
    public static final ModConfigSpec.BooleanValue TRAVELERS_GARDEN_PINNED;
    /**
     * This widget's image-mode flag is declared among the furnace fields further down and stored
     * in a different section ("travelersGarden"), not beside these keys.
     */
    public static final ModConfigSpec.BooleanValue TRAVELERS_GARDEN_EXPANDED;
    public static final ModConfigSpec.IntValue TRAVELERS_GARDEN_X;
    public static final ModConfigSpec.IntValue TRAVELERS_GARDEN_Y;

    // Teleporter widget state
    public static final ModConfigSpec.BooleanValue TELEPORTER_PINNED;
    /**
     * Stored inside the Travelers Garden Widget State section rather than a section of its own, so
     * its file path is nested under that section name.
     */
    public static final ModConfigSpec.IntValue TELEPORTER_X;
    public static final ModConfigSpec.IntValue TELEPORTER_Y;
    public static final ModConfigSpec.BooleanValue TELEPORTER_USE_IMAGE_MODE;

    // Guardian widget state
    public static final ModConfigSpec.BooleanValue GUARDIAN_PINNED;
    public static final ModConfigSpec.IntValue GUARDIAN_X;
    public static final ModConfigSpec.IntValue GUARDIAN_Y;
    public static final ModConfigSpec.BooleanValue GUARDIAN_USE_IMAGE_MODE;

    // Anvil widget state
    public static final ModConfigSpec.BooleanValue ANVIL_PINNED;
    public static final ModConfigSpec.IntValue ANVIL_X;
    public static final ModConfigSpec.IntValue ANVIL_Y;
    public static final ModConfigSpec.BooleanValue ANVIL_USE_IMAGE_MODE;
    /**
     * Defaults to false. It is a separate key from the image-mode flag, so the two are stored
     * independently.
     */
    public static final ModConfigSpec.BooleanValue ANVIL_COLLAPSED;

    // Collector widget state
    public static final ModConfigSpec.BooleanValue COLLECTOR_PINNED;
    public static final ModConfigSpec.IntValue COLLECTOR_X;
    public static final ModConfigSpec.IntValue COLLECTOR_Y;
    public static final ModConfigSpec.BooleanValue COLLECTOR_USE_IMAGE_MODE;

    // Auto Feeder widget state
    public static final ModConfigSpec.BooleanValue AUTO_FEEDER_PINNED;
    public static final ModConfigSpec.IntValue AUTO_FEEDER_X;
    public static final ModConfigSpec.IntValue AUTO_FEEDER_Y;
    public static final ModConfigSpec.BooleanValue AUTO_FEEDER_USE_IMAGE_MODE;
    /**
     * Lives in the Auto Feeder Widget State section. AUTO_FEEDER_ENABLED_GLOBAL is a second key
     * with its own value in the enable/disable section; both default to true.
     */
    public static final ModConfigSpec.BooleanValue AUTO_FEEDER_ENABLED;
    public static final ModConfigSpec.BooleanValue AUTO_FEEDER_FEED_ON_DAMAGE;
    /**
     * Both wait flags default to false, while the feed-on-damage flag defaults to true.
     */
    public static final ModConfigSpec.BooleanValue AUTO_FEEDER_WAIT_FOR_FULL_HUNGER;
    public static final ModConfigSpec.BooleanValue AUTO_FEEDER_WAIT_FOR_FULL_DAMAGE;

    // Magnet widget state
    public static final ModConfigSpec.BooleanValue MAGNET_PINNED;
    public static final ModConfigSpec.IntValue MAGNET_X;
    public static final ModConfigSpec.IntValue MAGNET_Y;
    public static final ModConfigSpec.BooleanValue MAGNET_USE_IMAGE_MODE;
    public static final ModConfigSpec.BooleanValue MAGNET_ENABLED;
    /**
     * Bounded 1 to 16 blocks with default 8.
     */
    public static final ModConfigSpec.IntValue MAGNET_RANGE;

    // Compass widget state
    public static final ModConfigSpec.BooleanValue COMPASS_PINNED;
    public static final ModConfigSpec.IntValue COMPASS_X;
    public static final ModConfigSpec.IntValue COMPASS_Y;
    public static final ModConfigSpec.BooleanValue COMPASS_USE_IMAGE_MODE;

    // Widget enable/disable states
    public static final ModConfigSpec.BooleanValue TRASH_BIN_ENABLED;
    /**
     * Every key in this group is defined in the Widget Enable/Disable States section and defaults
     * to true.
     */
    public static final ModConfigSpec.BooleanValue FURNACE_ENABLED;
    public static final ModConfigSpec.BooleanValue CRAFTING_TABLE_ENABLED;
    public static final ModConfigSpec.BooleanValue DRIPSTONE_FARM_ENABLED;
    public static final ModConfigSpec.BooleanValue TRAVELERS_GARDEN_ENABLED;
    public static final ModConfigSpec.BooleanValue COLLECTOR_ENABLED;
    public static final ModConfigSpec.BooleanValue AUTO_FEEDER_ENABLED_GLOBAL;

    // Furnace widget state
    public static final ModConfigSpec.BooleanValue FURNACE_PINNED;
    public static final ModConfigSpec.BooleanValue FURNACE_EXPANDED;
    public static final ModConfigSpec.IntValue FURNACE_X;
    public static final ModConfigSpec.IntValue FURNACE_Y;
    public static final ModConfigSpec.ConfigValue<String> FURNACE_INPUT_NBT;
    public static final ModConfigSpec.IntValue FURNACE_INPUT_COUNT;
    public static final ModConfigSpec.ConfigValue<String> FURNACE_FUEL_NBT;
    public static final ModConfigSpec.IntValue FURNACE_FUEL_COUNT;
    public static final ModConfigSpec.ConfigValue<String> FURNACE_OUTPUT_NBT;
    public static final ModConfigSpec.IntValue FURNACE_OUTPUT_COUNT;
    /**
     * Progress and both burn times are non-negative ints defaulting to 0. setFurnaceConfig does
     * not handle them, so they can only be written through these handles.
     */
    public static final ModConfigSpec.IntValue FURNACE_SMELTING_PROGRESS;
    public static final ModConfigSpec.IntValue FURNACE_FUEL_BURN_TIME;
    public static final ModConfigSpec.IntValue FURNACE_MAX_FUEL_BURN_TIME;
    public static final ModConfigSpec.BooleanValue FURNACE_USE_IMAGE_MODE;
    /**
     * Declared with the furnace fields but defined in its own "travelersGarden" section. Moving it
     * changes its path in the file, so a previously saved value at the old path would not be read.
     */
    public static final ModConfigSpec.BooleanValue TRAVELERS_GARDEN_USE_IMAGE_MODE;

    // Crafting table widget state
    public static final ModConfigSpec.BooleanValue CRAFTING_TABLE_PINNED;
    public static final ModConfigSpec.BooleanValue CRAFTING_TABLE_EXPANDED;
    public static final ModConfigSpec.IntValue CRAFTING_TABLE_X;
    public static final ModConfigSpec.IntValue CRAFTING_TABLE_Y;
    public static final ModConfigSpec.BooleanValue CRAFTING_TABLE_USE_IMAGE_MODE;
    /**
     * Defaults to false. It is independent of CRAFTING_TABLE_EXPANDED, so both flags can be stored
     * true at once.
     */
    public static final ModConfigSpec.BooleanValue CRAFTING_TABLE_COLLAPSED;

    // Settings widget state
    public static final ModConfigSpec.BooleanValue SETTINGS_PINNED;
    public static final ModConfigSpec.BooleanValue SETTINGS_EXPANDED;
    public static final ModConfigSpec.IntValue SETTINGS_X;
    public static final ModConfigSpec.IntValue SETTINGS_Y;
    /**
     * Defined in the Settings Widget State section alongside the panel position, although it
     * concerns backpack slot tooltips.
     */
    public static final ModConfigSpec.BooleanValue MEMORIZE_SLOT_SHOW_TOOLTIPS;
    /**
     * Also defined under Settings Widget State and defaults to true.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_ITEM_THROWING;

    // Settings content layout (Scroll Bar / Tabs / Scroll Bar+Tabs)
    public static final ModConfigSpec.IntValue SETTINGS_DISPLAY_MODE;
    /**
     * 0 to 512 rows, where 0 selects the automatic height.
     */
    public static final ModConfigSpec.IntValue SETTINGS_VISIBLE_HEIGHT;
    /**
     * The lower bound of 1 keeps the value from ever being zero.
     */
    public static final ModConfigSpec.IntValue SETTINGS_TAB_COUNT;
    /**
     * Its upper bound is Integer.MAX_VALUE, not SETTINGS_TAB_COUNT. With a tab count of 3, a
     * stored index of 5 still passes validation.
     */
    public static final ModConfigSpec.IntValue SETTINGS_CURRENT_TAB;

    // UI theme for overlay widgets and settings screens
    public static final ModConfigSpec.IntValue UI_THEME;

    // Upgrade widget state
    public static final ModConfigSpec.BooleanValue UPGRADE_PINNED;
    /**
     * Upgrade positions accept the full int range with default 0, like the other widgets.
     */
    public static final ModConfigSpec.IntValue UPGRADE_X;
    public static final ModConfigSpec.IntValue UPGRADE_Y;

    static {
        // Overlay Features Configuration
        BUILDER.push("Overlay Features");
        
        // Defaults to true, as do all five per-widget enable toggles below it.
        ENABLE_OVERLAY_FEATURES = BUILDER
                .comment("Enable overlay features like trash bin, sorting, etc.")
                .define("enableOverlayFeatures", true);
        
        ENABLE_TRASH_BIN = BUILDER
                .comment("Enable the trash bin overlay widget")
                .define("enableTrashBin", true);
        
        ENABLE_FURNACE = BUILDER
                .comment("Enable the furnace overlay widget")
                .define("enableFurnace", true);
        
        ENABLE_CRAFTING_TABLE = BUILDER
                .comment("Enable the crafting table overlay widget")
                .define("enableCraftingTable", true);
        
        ENABLE_SETTINGS = BUILDER
                .comment("Enable the settings overlay widget")
                .define("enableSettings", true);
        
        ENABLE_UPGRADE = BUILDER
                .comment("Enable the upgrade overlay widget")
                .define("enableUpgrade", true);
        
        // Bounded 10 to 200 ticks. At 20 ticks per second, the default of 30 is 1.5 seconds and
        // the range is 0.5 to 10 seconds.
        TRASH_DELETE_DELAY = BUILDER
                .comment("Delay in ticks before items are deleted from trash bin (20 ticks = 1 second)")
                .defineInRange("trashDeleteDelay", 30, 10, 200);
        
        // Closes "Overlay Features", so the upgrade keys below start at the top level rather than
        // nested inside it.
        BUILDER.pop();

        // Upgrade widget state
        BUILDER.push("Upgrade Widget State");
        // Upgrade widget state is defined second in the file, although its fields are declared
        // last in the class.
        UPGRADE_PINNED = BUILDER
                .comment("Whether the upgrade widget is pinned")
                .define("upgradePinned", false);
        UPGRADE_X = BUILDER
                .comment("X position of the upgrade widget")
                .defineInRange("upgradeX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        UPGRADE_Y = BUILDER
                .comment("Y position of the upgrade widget")
                .defineInRange("upgradeY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        // Each widget block follows the same push, define, pop shape. Leaving out a pop would nest
        // every later section inside this one and change all their key paths.
        BUILDER.pop();

        // Fluid Tank widget state
        BUILDER.push("Fluid Tank Widget State");
        FLUID_TANK_PINNED = BUILDER
                .comment("Whether the fluid tank widget is pinned")
                .define("fluidTankPinned", false);
        FLUID_TANK_X = BUILDER
                .comment("X position of the fluid tank widget")
                .defineInRange("fluidTankX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        FLUID_TANK_Y = BUILDER
                .comment("Y position of the fluid tank widget")
                .defineInRange("fluidTankY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        FLUID_TANK_EXPANDED = BUILDER
                .comment("Whether the fluid tank widget is expanded")
                .define("fluidTankExpanded", false);
        // Defaults to true, as does every other image-mode flag in this spec.
        FLUID_TANK_USE_IMAGE_MODE = BUILDER
                .comment("Whether the fluid tank widget uses image (cauldron) mode when idle")
                .define("fluidTankUseImageMode", true);
        BUILDER.pop();

        // Dripstone Farm widget state
        BUILDER.push("Dripstone Farm Widget State");
        DRIPSTONE_PINNED = BUILDER
                .comment("Whether the dripstone farm widget is pinned")
                .define("dripstonePinned", false);
        DRIPSTONE_X = BUILDER
                .comment("X position of the dripstone farm widget")
                .defineInRange("dripstoneX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        DRIPSTONE_Y = BUILDER
                .comment("Y position of the dripstone farm widget")
                .defineInRange("dripstoneY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        DRIPSTONE_USE_IMAGE_MODE = BUILDER
                .comment("Whether the dripstone farm widget uses image (logo) mode when idle")
                .define("dripstoneUseImageMode", true);
        BUILDER.pop();

        // Traveler's Garden widget state
        BUILDER.push("Travelers Garden Widget State");
        // Garden pin, expanded flag and position live in this section, and the teleporter entries
        // below are added before it is popped.
        TRAVELERS_GARDEN_PINNED = BUILDER
                .comment("Whether the travelers garden widget is pinned")
                .define("travelersGardenPinned", false);
        TRAVELERS_GARDEN_EXPANDED = BUILDER
                .comment("Whether the travelers garden widget is expanded")
                .define("travelersGardenExpanded", false);
        TRAVELERS_GARDEN_X = BUILDER
                .comment("X position of the travelers garden widget")
                .defineInRange("travelersGardenX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        TRAVELERS_GARDEN_Y = BUILDER
                .comment("Y position of the travelers garden widget")
                .defineInRange("travelersGardenY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        
        // Teleporter widget state (kept in the same section as the traveler's garden)
        TELEPORTER_PINNED = BUILDER
                .comment("Whether the teleporter widget is pinned")
                .define("teleporterPinned", false);
        // Still inside "Travelers Garden Widget State", since no pop or push has happened since
        // the garden keys.
        TELEPORTER_X = BUILDER
                .comment("X position of the teleporter widget")
                .defineInRange("teleporterX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        TELEPORTER_Y = BUILDER
                .comment("Y position of the teleporter widget")
                .defineInRange("teleporterY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        TELEPORTER_USE_IMAGE_MODE = BUILDER
                .comment("Whether the teleporter widget uses image (logo) mode when idle")
                .define("teleporterUseImageMode", true);
        // This single pop closes the section holding both the garden and teleporter keys.
        BUILDER.pop();
        
        // Guardian widget state
        BUILDER.push("Guardian Widget State");
        // The guardian, anvil, collector, auto feeder, magnet and compass blocks each get their
        // own section with pinned, X, Y and image-mode entries.
        GUARDIAN_PINNED = BUILDER
                .comment("Whether the guardian widget is pinned")
                .define("guardianPinned", false);
        GUARDIAN_X = BUILDER
                .comment("X position of the guardian widget")
                .defineInRange("guardianX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        GUARDIAN_Y = BUILDER
                .comment("Y position of the guardian widget")
                .defineInRange("guardianY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        GUARDIAN_USE_IMAGE_MODE = BUILDER
                .comment("Whether the guardian widget uses image (logo) mode when idle")
                .define("guardianUseImageMode", true);
        BUILDER.pop();
        
        // Anvil widget state
        BUILDER.push("Anvil Widget State");
        ANVIL_PINNED = BUILDER
                .comment("Whether the anvil widget is pinned")
                .define("anvilPinned", false);
        ANVIL_X = BUILDER
                .comment("X position of the anvil widget")
                .defineInRange("anvilX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        ANVIL_Y = BUILDER
                .comment("Y position of the anvil widget")
                .defineInRange("anvilY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        ANVIL_USE_IMAGE_MODE = BUILDER
                .comment("Whether the anvil widget uses image (logo) mode when idle")
                .define("anvilUseImageMode", true);
        // The only extra entry in the anvil section, defaulting to false.
        ANVIL_COLLAPSED = BUILDER
                .comment("Whether the anvil widget is collapsed")
                .define("anvilCollapsed", false);
        BUILDER.pop();

        // Enchantment Table widget state (section has no entries)
        BUILDER.push("Enchantment Table Widget State");
        // Pushed and popped with nothing defined in between, so no anvil or later key is placed
        // under this section name.
        BUILDER.pop();
        
        // Collector widget state
        BUILDER.push("Collector Widget State");
        COLLECTOR_PINNED = BUILDER
                .comment("Whether the collector widget is pinned")
                .define("collectorPinned", false);
        COLLECTOR_X = BUILDER
                .comment("X position of the collector widget")
                .defineInRange("collectorX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        COLLECTOR_Y = BUILDER
                .comment("Y position of the collector widget")
                .defineInRange("collectorY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        COLLECTOR_USE_IMAGE_MODE = BUILDER
                .comment("Whether the collector widget uses image (logo) mode when idle")
                .define("collectorUseImageMode", true);
        BUILDER.pop();
        
        // Auto Feeder widget state
        BUILDER.push("Auto Feeder Widget State");
        AUTO_FEEDER_PINNED = BUILDER
                .comment("Whether the auto feeder widget is pinned")
                .define("autoFeederPinned", false);
        AUTO_FEEDER_X = BUILDER
                .comment("X position of the auto feeder widget")
                .defineInRange("autoFeederX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        AUTO_FEEDER_Y = BUILDER
                .comment("Y position of the auto feeder widget")
                .defineInRange("autoFeederY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        AUTO_FEEDER_USE_IMAGE_MODE = BUILDER
                .comment("Whether the auto feeder widget uses image (logo) mode when idle")
                .define("autoFeederUseImageMode", true);
        // Per-widget feature switch, distinct from the pinned and image-mode display flags above
        // it.
        AUTO_FEEDER_ENABLED = BUILDER
                .comment("Whether the auto feeder functionality is enabled")
                .define("autoFeederEnabled", true);
        // Defaults to true.
        AUTO_FEEDER_FEED_ON_DAMAGE = BUILDER
                .comment("Whether to feed when player takes damage")
                .define("autoFeederFeedOnDamage", true);
        AUTO_FEEDER_WAIT_FOR_FULL_HUNGER = BUILDER
                .comment("Whether to wait for full hunger before feeding")
                .define("autoFeederWaitForFullHunger", false);
        // Defaults to false, like the hunger wait flag above it.
        AUTO_FEEDER_WAIT_FOR_FULL_DAMAGE = BUILDER
                .comment("Whether to wait for full damage before feeding")
                .define("autoFeederWaitForFullDamage", false);
        BUILDER.pop();
        
        // Magnet widget state
        BUILDER.push("Magnet Widget State");
        MAGNET_PINNED = BUILDER
                .comment("Whether the magnet widget is pinned")
                .define("magnetPinned", false);
        MAGNET_X = BUILDER
                .comment("X position of the magnet widget")
                .defineInRange("magnetX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        MAGNET_Y = BUILDER
                .comment("Y position of the magnet widget")
                .defineInRange("magnetY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        MAGNET_USE_IMAGE_MODE = BUILDER
                .comment("Whether the magnet widget uses image (logo) mode when idle")
                .define("magnetUseImageMode", true);
        MAGNET_ENABLED = BUILDER
                .comment("Whether the magnet functionality is enabled")
                .define("magnetEnabled", true);
        // The default of 8 sits midway between the bounds 1 and 16.
        MAGNET_RANGE = BUILDER
                .comment("Pull range of the magnet in blocks")
                .defineInRange("magnetRange", 8, 1, 16);
        BUILDER.pop();
        
        // Compass widget state
        BUILDER.push("Compass Widget State");
        COMPASS_PINNED = BUILDER
                .comment("Whether the compass widget is pinned")
                .define("compassPinned", false);
        COMPASS_X = BUILDER
                .comment("X position of the compass widget")
                .defineInRange("compassX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        COMPASS_Y = BUILDER
                .comment("Y position of the compass widget")
                .defineInRange("compassY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        COMPASS_USE_IMAGE_MODE = BUILDER
                .comment("Whether the compass widget uses image (rotating needle) mode when idle")
                .define("compassUseImageMode", true);
        BUILDER.pop();
        
        // Widget enable/disable states
        BUILDER.push("Widget Enable/Disable States");
        // These global flags are defined after the per-widget sections, so they appear later in
        // the file even though the overlay toggles come first.
        TRASH_BIN_ENABLED = BUILDER
                .comment("Whether the trash bin functionality is enabled")
                .define("trashBinEnabled", true);
        FURNACE_ENABLED = BUILDER
                .comment("Whether the furnace functionality is enabled")
                .define("furnaceEnabled", true);
        CRAFTING_TABLE_ENABLED = BUILDER
                .comment("Whether the crafting table (including autocrafter) functionality is enabled")
                .define("craftingTableEnabled", true);
        DRIPSTONE_FARM_ENABLED = BUILDER
                .comment("Whether the dripstone farm functionality is enabled")
                .define("dripstoneFarmEnabled", true);
        TRAVELERS_GARDEN_ENABLED = BUILDER
                .comment("Whether the traveler's garden functionality is enabled")
                .define("travelersGardenEnabled", true);
        COLLECTOR_ENABLED = BUILDER
                .comment("Whether the collector functionality is enabled")
                .define("collectorEnabled", true);
        // Separate from autoFeederEnabled in the Auto Feeder section; the two keys hold values
        // independently.
        AUTO_FEEDER_ENABLED_GLOBAL = BUILDER
                .comment("Whether the auto feeder functionality is globally enabled")
                .define("autoFeederEnabledGlobal", true);
        BUILDER.pop();

        // Trash bin widget state
        BUILDER.push("Trash Bin Widget State");
        TRASH_BIN_PINNED = BUILDER
                .comment("Whether the trash bin widget is pinned")
                .define("trashBinPinned", false);
        TRASH_BIN_X = BUILDER
                .comment("X position of the trash bin widget")
                .defineInRange("trashBinX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        TRASH_BIN_Y = BUILDER
                .comment("Y position of the trash bin widget")
                .defineInRange("trashBinY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        // Default is an empty string, and the bounded count beside it defaults to 0.
        TRASH_BIN_ITEM_NBT = BUILDER
                .comment("NBT data of the item held in the trash bin (base64 encoded)")
                .define("trashBinItemNBT", "");
        // Lower bound 0 stops a negative count from passing validation.
        TRASH_BIN_ITEM_COUNT = BUILDER
                .comment("Count of the item held in the trash bin")
                .defineInRange("trashBinItemCount", 0, 0, Integer.MAX_VALUE);
        TRASH_BIN_USE_IMAGE_MODE = BUILDER
                .comment("Whether the trash bin widget uses image (logo) mode when idle")
                .define("trashBinUseImageMode", true);
        BUILDER.pop();

        // Furnace widget state
        BUILDER.push("Furnace Widget State");
        FURNACE_PINNED = BUILDER
                .comment("Whether the furnace widget is pinned")
                .define("furnacePinned", false);
        FURNACE_EXPANDED = BUILDER
                .comment("Whether the furnace widget is expanded")
                .define("furnaceExpanded", false);
        FURNACE_X = BUILDER
                .comment("X position of the furnace widget")
                .defineInRange("furnaceX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        FURNACE_Y = BUILDER
                .comment("Y position of the furnace widget")
                .defineInRange("furnaceY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        // Input, fuel and output each store a text value plus a non-negative count. Their key
        // names match the case labels in setFurnaceConfig.
        FURNACE_INPUT_NBT = BUILDER
                .comment("NBT data of the input item in the furnace (base64 encoded)")
                .define("furnaceInputNBT", "");
        FURNACE_INPUT_COUNT = BUILDER
                .comment("Count of the input item in the furnace")
                .defineInRange("furnaceInputCount", 0, 0, Integer.MAX_VALUE);
        FURNACE_FUEL_NBT = BUILDER
                .comment("NBT data of the fuel item in the furnace (base64 encoded)")
                .define("furnaceFuelNBT", "");
        FURNACE_FUEL_COUNT = BUILDER
                .comment("Count of the fuel item in the furnace")
                .defineInRange("furnaceFuelCount", 0, 0, Integer.MAX_VALUE);
        FURNACE_OUTPUT_NBT = BUILDER
                .comment("NBT data of the output item in the furnace (base64 encoded)")
                .define("furnaceOutputNBT", "");
        FURNACE_OUTPUT_COUNT = BUILDER
                .comment("Count of the output item in the furnace")
                .defineInRange("furnaceOutputCount", 0, 0, Integer.MAX_VALUE);
        // All three furnace timing values are non-negative ints with default 0.
        FURNACE_SMELTING_PROGRESS = BUILDER
                .comment("Current smelting progress in ticks")
                .defineInRange("furnaceSmeltingProgress", 0, 0, Integer.MAX_VALUE);
        FURNACE_FUEL_BURN_TIME = BUILDER
                .comment("Current fuel burn time remaining")
                .defineInRange("furnaceFuelBurnTime", 0, 0, Integer.MAX_VALUE);
        FURNACE_MAX_FUEL_BURN_TIME = BUILDER
                .comment("Maximum fuel burn time for current fuel")
                .defineInRange("furnaceMaxFuelBurnTime", 0, 0, Integer.MAX_VALUE);
        // Defined last in the furnace section. The garden's image-mode flag follows in a section
        // of its own.
        FURNACE_USE_IMAGE_MODE = BUILDER
                .comment("Whether the furnace widget uses image (logo) mode when idle")
                .define("furnaceUseImageMode", true);
        BUILDER.pop();

        // Traveler's Garden (image mode when idle)
        BUILDER.push("travelersGarden");
        // The only entry in the "travelersGarden" section. That name differs from the "Travelers
        // Garden Widget State" section used for the garden's other keys.
        TRAVELERS_GARDEN_USE_IMAGE_MODE = BUILDER
                .comment("Whether the traveler's garden widget uses image (logo) mode when idle")
                .define("travelersGardenUseImageMode", true);
        BUILDER.pop();

        // Crafting table widget state
        BUILDER.push("Crafting Table Widget State");
        CRAFTING_TABLE_PINNED = BUILDER
                .comment("Whether the crafting table widget is pinned")
                .define("craftingTablePinned", false);
        CRAFTING_TABLE_EXPANDED = BUILDER
                .comment("Whether the crafting table widget is expanded")
                .define("craftingTableExpanded", false);
        CRAFTING_TABLE_X = BUILDER
                .comment("X position of the crafting table widget")
                .defineInRange("craftingTableX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        CRAFTING_TABLE_Y = BUILDER
                .comment("Y position of the crafting table widget")
                .defineInRange("craftingTableY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        CRAFTING_TABLE_USE_IMAGE_MODE = BUILDER
                .comment("Whether the crafting table widget uses image (logo) mode when idle")
                .define("craftingTableUseImageMode", true);
        // Defaults to false, independent of CRAFTING_TABLE_EXPANDED.
        CRAFTING_TABLE_COLLAPSED = BUILDER
                .comment("Whether the crafting table widget is user-collapsed (compact tile)")
                .define("craftingTableCollapsed", false);
        BUILDER.pop();

        // Settings widget state
        BUILDER.push("Settings Widget State");
        SETTINGS_PINNED = BUILDER
                .comment("Whether the settings widget is pinned")
                .define("settingsPinned", false);
        SETTINGS_EXPANDED = BUILDER
                .comment("Whether the settings widget is expanded")
                .define("settingsExpanded", false);
        SETTINGS_X = BUILDER
                .comment("X position of the settings widget")
                .defineInRange("settingsX", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        SETTINGS_Y = BUILDER
                .comment("Y position of the settings widget")
                .defineInRange("settingsY", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        // Bounds 0 to 3 match the four modes listed in the comment, so a stored 4 fails
        // validation.
        SETTINGS_DISPLAY_MODE = BUILDER
                .comment("Display mode: 0=Default, 1=Scroll Bar, 2=Tabs, 3=Both")
                .defineInRange("settingsDisplayMode", 0, 0, 3);
        // Upper bound 512 caps the rows stored for the Scroll Bar and Both modes.
        SETTINGS_VISIBLE_HEIGHT = BUILDER
                .comment("Visible height (rows) when Scroll Bar or Both is selected; 0 uses auto")
                .defineInRange("settingsVisibleHeight", 0, 0, 512);
        // Default and minimum are both 1.
        SETTINGS_TAB_COUNT = BUILDER
                .comment("Tab count when Tabs or Both is selected; minimum 1 (no tabs)")
                .defineInRange("settingsTabCount", 1, 1, 64);
        // Bounded only below by 0, so its stored value is not limited by settingsTabCount.
        SETTINGS_CURRENT_TAB = BUILDER
                .comment("Currently selected tab index (0-based), persisted per session")
                .defineInRange("settingsCurrentTab", 0, 0, Integer.MAX_VALUE);
        // Bounds 0 to 2 cover the three listed themes. It is defined in the Settings Widget State
        // section even though it applies to all widgets.
        UI_THEME = BUILDER
                .comment("UI theme for overlay widgets and settings screens: 0=Dark, 1=Light, 2=Minecraft")
                .defineInRange("uiTheme", 0, 0, 2);
        // Defaults to true.
        MEMORIZE_SLOT_SHOW_TOOLTIPS = BUILDER
                .comment("Show vanilla tooltips for items in backpack slots (can be disabled in memorize slot settings)")
                .define("memorizeSlotShowTooltips", true);
        // Defaults to true. It is the last entry before the section is popped and SPEC is built.
        ENABLE_ITEM_THROWING = BUILDER
                .comment("Enable Q/Ctrl+Q key to throw items from backpack inventory (Q throws one, Ctrl+Q throws all)")
                .define("enableItemThrowing", true);
        BUILDER.pop();

        // Runs after every define and the final pop, so the built spec contains every entry
        // declared in this class.
        SPEC = BUILDER.build();
    }
    
    /**
     * Set a furnace config value by key.
     */
    public static void setFurnaceConfig(String key, Object value) {
        // Only the six item keys below are handled. Any other key, including the furnace timing
        // keys, falls through with no change and no error.
        switch (key) {
            // The NBT cases cast value to String, so a non-String value throws ClassCastException
            // before anything is set.
            case "furnaceInputNBT": FURNACE_INPUT_NBT.set((String) value); break;
            // The count cases cast value to Integer. Passing a Long or Short throws
            // ClassCastException rather than being converted.
            case "furnaceInputCount": FURNACE_INPUT_COUNT.set((Integer) value); break;
            case "furnaceFuelNBT": FURNACE_FUEL_NBT.set((String) value); break;
            case "furnaceFuelCount": FURNACE_FUEL_COUNT.set((Integer) value); break;
            case "furnaceOutputNBT": FURNACE_OUTPUT_NBT.set((String) value); break;
            // Each case writes its own handle and breaks, so one call changes at most one entry.
            case "furnaceOutputCount": FURNACE_OUTPUT_COUNT.set((Integer) value); break;
        }
    }

    /** Display mode: 0=Default, 1=Scroll Bar, 2=Tabs, 3=Both */
    public static int getDisplayMode() {
        // Reads the range-checked int for settingsDisplayMode, for example 2 when Tabs is stored.
        Integer v = SETTINGS_DISPLAY_MODE.get();
        // A null read falls back to 0, the same value as the entry's default, so callers always
        // get a plain int in the 0 to 3 range.
        return v != null ? v : 0;
    }

    /** UI theme for overlay widgets and settings screens: 0=Dark, 1=Light, 2=Minecraft */
    public static int getUiTheme() {
        // Reads the stored uiTheme, bounded 0 to 2 by its definition.
        Integer v = UI_THEME.get();
        // Null falls back to 0, which matches the default defined for uiTheme.
        return v != null ? v : 0;
    }
}
