/*
 * Registers every shell component type with one DeferredRegister under the nomadsshell namespace.
 * Each static field calls register, which pairs a persistent Codec (used when the stack is saved)
 * with a StreamCodec (used when it is sent over the network), and the small factories at the end
 * choose that pair for the common value kinds. Static fields are initialised in source order when
 * the class loads, so DATA_COMPONENTS and the private codecs must stay above the fields that use
 * them. None of the returned suppliers can be resolved until register(IEventBus) has attached the
 * register to the mod bus and the registry event has run.
 */
package com.gallefen.nomadsshell.init;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.util.AutoCraftRecipe;
import com.gallefen.nomadsshell.util.FluidStackData;
import com.gallefen.nomadsshell.util.ItemStackData;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The shell's stored data: every widget keeps its state on the shell stack as one of these
 * components, saved with the stack and sent with it to the client.
 */
public class ModDataComponents {
    /**
     * Declared first because every field below calls register on it during static initialisation;
     * placed lower, it would still be null when those calls run and the class would fail to load.
     * Every name shares the nomadsshell namespace, so each must be unique, since DeferredRegister
     * throws on a repeated name.
     */
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS = DeferredRegister.create(BuiltInRegistries.DATA_COMPONENT_TYPE, "nomadsshell");

    // The virtual inventory, its size (width, height) and the vanilla-style contents
    public static final Supplier<DataComponentType<CompoundTag>> VIRTUAL_INVENTORY = register("virtual_inventory",
            CompoundTag.CODEC, ByteBufCodecs.COMPOUND_TAG);
    /**
     * A plain list of ints, VAR_INT-encoded on the wire. Neither codec fixes the length, so code
     * that reads width and then height must handle a shorter or empty list itself.
     */
    public static final Supplier<DataComponentType<List<Integer>>> shell_DIMENSIONS = register("shell_dimensions",
            Codec.INT.listOf(), ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()));
    /**
     * Uses vanilla's own ItemContainerContents codecs, so the slot contents are saved and synced
     * in the same form vanilla uses for container items.
     */
    public static final Supplier<DataComponentType<ItemContainerContents>> shell_CONTENTS = register("shell_contents",
            ItemContainerContents.CODEC, ItemContainerContents.STREAM_CODEC);

    // Widget unlocks; the set is always an EnumSet, since WidgetUnlockSystem copies it with EnumSet.copyOf
    private static final Codec<Set<WidgetType>> WIDGET_SET_CODEC = WidgetType.CODEC.listOf().xmap(
            list -> list.isEmpty() ? EnumSet.noneOf(WidgetType.class) : EnumSet.copyOf(list), ArrayList::new);
    /**
     * Relies on WIDGET_SET_CODEC being initialised just above. Its empty-list branch is needed
     * because EnumSet.copyOf throws on an empty collection that is not itself an EnumSet. Encoding
     * copies the set into a list in its iteration order (ordinal order for an EnumSet), and the
     * network side goes through the same codec, so the client also decodes an EnumSet.
     */
    public static final Supplier<DataComponentType<Set<WidgetType>>> UNLOCKED_WIDGETS = register("unlocked_widgets",
            WIDGET_SET_CODEC, ByteBufCodecs.fromCodec(WIDGET_SET_CODEC));
    /**
     * Codec.unboundedMap decodes into an immutable map, so code that reads this component must
     * copy the map before changing it.
     */
    private static final Codec<Map<WidgetType, WidgetTier>> WIDGET_TIER_CODEC = Codec.unboundedMap(WidgetType.CODEC, WidgetTier.CODEC);
    /**
     * Sent through fromCodec with the same map codec that is used for saving, so the client also
     * receives an immutable map.
     */
    public static final Supplier<DataComponentType<Map<WidgetType, WidgetTier>>> WIDGET_TIERS = register("widget_tiers",
            WIDGET_TIER_CODEC, ByteBufCodecs.fromCodec(WIDGET_TIER_CODEC));
    /**
     * A List, unlike the set in UNLOCKED_WIDGETS, so the order of entries and any repeats survive
     * saving and syncing. Nothing here ties its contents to the unlock set.
     */
    public static final Supplier<DataComponentType<List<WidgetType>>> WIDGET_UNLOCK_ORDER = register("widget_unlock_order",
            WidgetType.CODEC.listOf(), ByteBufCodecs.fromCodec(WidgetType.CODEC.listOf()));

    // Slot number (as text) to the item memorized for it
    public static final Supplier<DataComponentType<Map<String, ItemStackData>>> MEMORIZED_SLOTS = register("memorized_slots",
            Codec.unboundedMap(Codec.STRING, ItemStackData.CODEC),
            ByteBufCodecs.map(java.util.HashMap::new, ByteBufCodecs.STRING_UTF8, ItemStackData.STREAM_CODEC));

    /**
     * STRING_UTF8 on the wire allows at most 32767 characters, so a longer value fails when the
     * stack is sent. An empty string is a valid value.
     */
    public static final Supplier<DataComponentType<String>> ANVIL_RENAME_TEXT = register("anvil_rename_text",
            Codec.STRING, ByteBufCodecs.STRING_UTF8);
    /**
     * ByteBufCodecs.list() writes the entry count as a VarInt before the recipes, and each recipe
     * then uses AutoCraftRecipe's own stream codec.
     */
    public static final Supplier<DataComponentType<List<AutoCraftRecipe>>> AUTO_CRAFTER_RECIPES = register("auto_crafter_recipes",
            AutoCraftRecipe.CODEC.listOf(), AutoCraftRecipe.STREAM_CODEC.apply(ByteBufCodecs.list()));
    /**
     * Raw CompoundTags, so this layer checks nothing inside each plant entry; the keys are set by
     * whatever code writes them.
     */
    public static final Supplier<DataComponentType<List<CompoundTag>>> TG_PLANTS = register("tg_plants",
            CompoundTag.CODEC.listOf(), ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list()));

    // Integer values
    public static final Supplier<DataComponentType<Integer>> FURNACE_INPUT_TAG_RECORDER_INDEX = intValue("furnace_input_tag_recorder_index");
    /**
     * Like every field in this group, built by intValue: a signed int saved as such and sent as a
     * VarInt, so small non-negative counts and indices stay short on the wire, while a negative
     * value takes five bytes.
     */
    public static final Supplier<DataComponentType<Integer>> FURNACE_FUEL_TAG_RECORDER_INDEX = intValue("furnace_fuel_tag_recorder_index");
    public static final Supplier<DataComponentType<Integer>> FURNACE_SMELTING_PROGRESS = intValue("furnace_smelting_progress");
    public static final Supplier<DataComponentType<Integer>> FURNACE_FUEL_BURN_TIME = intValue("furnace_fuel_burn_time");
    public static final Supplier<DataComponentType<Integer>> FURNACE_MAX_FUEL_BURN_TIME = intValue("furnace_max_fuel_burn_time");
    public static final Supplier<DataComponentType<Integer>> FURNACE_PERF_UPGRADE_LEVEL = intValue("furnace_perf_upgrade_level");
    public static final Supplier<DataComponentType<Integer>> FURNACE_EXTRA_TEMPLATE_SLOTS = intValue("furnace_extra_template_slots");
    public static final Supplier<DataComponentType<Integer>> FURNACE_LIQUID_FUEL_TARGET_TANK = intValue("furnace_liquid_fuel_target_tank");
    /**
     * Capacities are five separate component types, one per tank number 1 to 5, rather than one
     * list, so each tank number reaches its value through its own field.
     */
    public static final Supplier<DataComponentType<Integer>> TANK1_CAPACITY = intValue("tank1_capacity");
    public static final Supplier<DataComponentType<Integer>> TANK2_CAPACITY = intValue("tank2_capacity");
    public static final Supplier<DataComponentType<Integer>> TANK3_CAPACITY = intValue("tank3_capacity");
    public static final Supplier<DataComponentType<Integer>> TANK4_CAPACITY = intValue("tank4_capacity");
    public static final Supplier<DataComponentType<Integer>> TANK5_CAPACITY = intValue("tank5_capacity");
    /**
     * The per-cauldron components that follow come in five numbered copies, 0 to 4, so no storage
     * exists for a cauldron index above 4.
     */
    public static final Supplier<DataComponentType<Integer>> DRIP_CAULDRON_COUNT = intValue("drip_cauldron_count");
    public static final Supplier<DataComponentType<Integer>> DRIP_CAULDRON_MB_0 = intValue("drip_cauldron_mb_0");
    public static final Supplier<DataComponentType<Integer>> DRIP_CAULDRON_MB_1 = intValue("drip_cauldron_mb_1");
    public static final Supplier<DataComponentType<Integer>> DRIP_CAULDRON_MB_2 = intValue("drip_cauldron_mb_2");
    public static final Supplier<DataComponentType<Integer>> DRIP_CAULDRON_MB_3 = intValue("drip_cauldron_mb_3");
    public static final Supplier<DataComponentType<Integer>> DRIP_CAULDRON_MB_4 = intValue("drip_cauldron_mb_4");
    public static final Supplier<DataComponentType<Integer>> DRIP_PROGRESS_0 = intValue("drip_progress_0");
    public static final Supplier<DataComponentType<Integer>> DRIP_PROGRESS_1 = intValue("drip_progress_1");
    public static final Supplier<DataComponentType<Integer>> DRIP_PROGRESS_2 = intValue("drip_progress_2");
    public static final Supplier<DataComponentType<Integer>> DRIP_PROGRESS_3 = intValue("drip_progress_3");
    public static final Supplier<DataComponentType<Integer>> DRIP_PROGRESS_4 = intValue("drip_progress_4");
    public static final Supplier<DataComponentType<Integer>> DRIP_TARGET_CONTAINER_0 = intValue("drip_target_container_0");
    public static final Supplier<DataComponentType<Integer>> DRIP_TARGET_CONTAINER_1 = intValue("drip_target_container_1");
    public static final Supplier<DataComponentType<Integer>> DRIP_TARGET_CONTAINER_2 = intValue("drip_target_container_2");
    public static final Supplier<DataComponentType<Integer>> DRIP_TARGET_CONTAINER_3 = intValue("drip_target_container_3");
    public static final Supplier<DataComponentType<Integer>> DRIP_TARGET_CONTAINER_4 = intValue("drip_target_container_4");
    /**
     * Kept together with the ANVIL_* item components and ANVIL_RENAME_TEXT; together they hold the
     * anvil widget's state on the stack.
     */
    public static final Supplier<DataComponentType<Integer>> ANVIL_REPAIR_COST = intValue("anvil_repair_cost");
    public static final Supplier<DataComponentType<Integer>> TG_PLANT_SLOTS = intValue("tg_plant_slots");
    public static final Supplier<DataComponentType<Integer>> TG_HARVEST_SLOTS = intValue("tg_harvest_slots");
    public static final Supplier<DataComponentType<Integer>> TG_SPEED_BONUS = intValue("tg_speed_bonus");

    // Boolean flags
    public static final Supplier<DataComponentType<Boolean>> FURNACE_INPUT_FROM_BOTH = boolValue("furnace_input_from_both");
    /**
     * Like every flag in this group, built by boolValue and sent as one byte. An absent component
     * is not the same as false, so every reader picks its own default.
     */
    public static final Supplier<DataComponentType<Boolean>> FURNACE_INPUT_TAG_WHITELIST = boolValue("furnace_input_tag_whitelist");
    public static final Supplier<DataComponentType<Boolean>> FURNACE_FUEL_TAG_WHITELIST = boolValue("furnace_fuel_tag_whitelist");
    public static final Supplier<DataComponentType<Boolean>> FURNACE_LIQUID_FUEL_ENABLED = boolValue("furnace_liquid_fuel_enabled");
    public static final Supplier<DataComponentType<Boolean>> DRIP_AUTO_TRANSFER_ENABLED = boolValue("drip_auto_transfer_enabled");
    public static final Supplier<DataComponentType<Boolean>> AUTO_CRAFTER_UNLOCKED = boolValue("auto_crafter_unlocked");
    public static final Supplier<DataComponentType<Boolean>> AUTO_CRAFTER_ENABLED = boolValue("auto_crafter_enabled");
    public static final Supplier<DataComponentType<Boolean>> GUARDIAN_TORCH_ENABLED = boolValue("guardian_torch_enabled");
    public static final Supplier<DataComponentType<Boolean>> GUARDIAN_SNOW_ENABLED = boolValue("guardian_snow_enabled");
    public static final Supplier<DataComponentType<Boolean>> GUARDIAN_PIGLIN_ENABLED = boolValue("guardian_piglin_enabled");
    public static final Supplier<DataComponentType<Boolean>> GUARDIAN_SLOWFALL_ENABLED = boolValue("guardian_slowfall_enabled");
    public static final Supplier<DataComponentType<Boolean>> GUARDIAN_INVISIBILITY_ENABLED = boolValue("guardian_invisibility_enabled");
    public static final Supplier<DataComponentType<Boolean>> COLLECTOR_TAG_WHITELIST = boolValue("collector_tag_whitelist");
    public static final Supplier<DataComponentType<Boolean>> AUTO_FEEDER_TAG_WHITELIST = boolValue("auto_feeder_tag_whitelist");
    public static final Supplier<DataComponentType<Boolean>> AUTO_FEEDER_FEED_ON_DAMAGE = boolValue("auto_feeder_feed_on_damage");
    public static final Supplier<DataComponentType<Boolean>> AUTO_FEEDER_WAIT_FOR_FULL_HUNGER = boolValue("auto_feeder_wait_for_full_hunger");
    public static final Supplier<DataComponentType<Boolean>> AUTO_FEEDER_WAIT_FOR_FULL_DAMAGE = boolValue("auto_feeder_wait_for_full_damage");
    /**
     * Unlock flags exist only for tanks 2 to 5; tank 1 has no flag in this group.
     */
    public static final Supplier<DataComponentType<Boolean>> TANK2_UNLOCKED = boolValue("tank2_unlocked");
    public static final Supplier<DataComponentType<Boolean>> TANK3_UNLOCKED = boolValue("tank3_unlocked");
    public static final Supplier<DataComponentType<Boolean>> TANK4_UNLOCKED = boolValue("tank4_unlocked");
    public static final Supplier<DataComponentType<Boolean>> TANK5_UNLOCKED = boolValue("tank5_unlocked");
    public static final Supplier<DataComponentType<Boolean>> TG_AUTO_PUSH_ENABLED = boolValue("tg_auto_push_enabled");

    // Stored items
    public static final Supplier<DataComponentType<ItemStackData>> TRASH_BIN_ITEM = itemValue("trash_bin_item");
    /**
     * Each stored item is its own component rather than a slot of VIRTUAL_INVENTORY, so it travels
     * with the stack but is not part of the shell's grid.
     */
    public static final Supplier<DataComponentType<ItemStackData>> FURNACE_INPUT_ITEM = itemValue("furnace_input_item");
    public static final Supplier<DataComponentType<ItemStackData>> FURNACE_FUEL_ITEM = itemValue("furnace_fuel_item");
    public static final Supplier<DataComponentType<ItemStackData>> FURNACE_OUTPUT_ITEM = itemValue("furnace_output_item");
    public static final Supplier<DataComponentType<ItemStackData>> FURNACE_PREVIOUS_INPUT_ITEM = itemValue("furnace_previous_input_item");
    public static final Supplier<DataComponentType<ItemStackData>> FURNACE_INPUT_TAG_RECORDER_ITEM = itemValue("furnace_input_tag_recorder_item");
    public static final Supplier<DataComponentType<ItemStackData>> FURNACE_FUEL_TAG_RECORDER_ITEM = itemValue("furnace_fuel_tag_recorder_item");
    /**
     * Each tank number has two item components, a potion one and a water one, each matched by a
     * PotionContents component further down.
     */
    public static final Supplier<DataComponentType<ItemStackData>> TANK1_POTION_ITEM = itemValue("tank1_potion_item");
    public static final Supplier<DataComponentType<ItemStackData>> TANK2_POTION_ITEM = itemValue("tank2_potion_item");
    public static final Supplier<DataComponentType<ItemStackData>> TANK3_POTION_ITEM = itemValue("tank3_potion_item");
    public static final Supplier<DataComponentType<ItemStackData>> TANK4_POTION_ITEM = itemValue("tank4_potion_item");
    public static final Supplier<DataComponentType<ItemStackData>> TANK5_POTION_ITEM = itemValue("tank5_potion_item");
    public static final Supplier<DataComponentType<ItemStackData>> TANK1_WATER_ITEM = itemValue("tank1_water_item");
    public static final Supplier<DataComponentType<ItemStackData>> TANK2_WATER_ITEM = itemValue("tank2_water_item");
    public static final Supplier<DataComponentType<ItemStackData>> TANK3_WATER_ITEM = itemValue("tank3_water_item");
    public static final Supplier<DataComponentType<ItemStackData>> TANK4_WATER_ITEM = itemValue("tank4_water_item");
    public static final Supplier<DataComponentType<ItemStackData>> TANK5_WATER_ITEM = itemValue("tank5_water_item");
    public static final Supplier<DataComponentType<ItemStackData>> DRIP_BOTTOM_ITEM_0 = itemValue("drip_bottom_item_0");
    public static final Supplier<DataComponentType<ItemStackData>> DRIP_BOTTOM_ITEM_1 = itemValue("drip_bottom_item_1");
    public static final Supplier<DataComponentType<ItemStackData>> DRIP_BOTTOM_ITEM_2 = itemValue("drip_bottom_item_2");
    public static final Supplier<DataComponentType<ItemStackData>> DRIP_BOTTOM_ITEM_3 = itemValue("drip_bottom_item_3");
    public static final Supplier<DataComponentType<ItemStackData>> DRIP_BOTTOM_ITEM_4 = itemValue("drip_bottom_item_4");
    public static final Supplier<DataComponentType<ItemStackData>> ANVIL_INPUT_ITEM = itemValue("anvil_input_item");
    public static final Supplier<DataComponentType<ItemStackData>> ANVIL_MATERIAL_ITEM = itemValue("anvil_material_item");
    public static final Supplier<DataComponentType<ItemStackData>> ANVIL_RESULT_ITEM = itemValue("anvil_result_item");
    /**
     * The crafting result is kept apart from the grid list in CRAFTING_TABLE_GRID, so the two are
     * written separately.
     */
    public static final Supplier<DataComponentType<ItemStackData>> CRAFTING_TABLE_RESULT = itemValue("crafting_table_result");
    public static final Supplier<DataComponentType<ItemStackData>> COLLECTOR_ITEM_0 = itemValue("collector_item_0");
    public static final Supplier<DataComponentType<ItemStackData>> COLLECTOR_ITEM_1 = itemValue("collector_item_1");
    public static final Supplier<DataComponentType<ItemStackData>> COLLECTOR_ITEM_2 = itemValue("collector_item_2");
    public static final Supplier<DataComponentType<ItemStackData>> COLLECTOR_ITEM_3 = itemValue("collector_item_3");
    public static final Supplier<DataComponentType<ItemStackData>> COLLECTOR_ITEM_4 = itemValue("collector_item_4");
    public static final Supplier<DataComponentType<ItemStackData>> COLLECTOR_TAG_GHOST = itemValue("collector_tag_ghost");
    public static final Supplier<DataComponentType<ItemStackData>> AUTO_FEEDER_FOOD_0 = itemValue("auto_feeder_food_0");
    public static final Supplier<DataComponentType<ItemStackData>> AUTO_FEEDER_FOOD_1 = itemValue("auto_feeder_food_1");
    public static final Supplier<DataComponentType<ItemStackData>> AUTO_FEEDER_FOOD_2 = itemValue("auto_feeder_food_2");
    public static final Supplier<DataComponentType<ItemStackData>> AUTO_FEEDER_FOOD_3 = itemValue("auto_feeder_food_3");
    public static final Supplier<DataComponentType<ItemStackData>> AUTO_FEEDER_FOOD_4 = itemValue("auto_feeder_food_4");
    public static final Supplier<DataComponentType<ItemStackData>> AUTO_FEEDER_TAG_GHOST = itemValue("auto_feeder_tag_ghost");

    // Stored fluids
    public static final Supplier<DataComponentType<FluidStackData>> TANK1_FLUID = fluidValue("tank1_fluid");
    /**
     * Built by fluidValue. FluidStackData is the same record that ShellFluidTank reads and writes
     * through WidgetDataHelper.
     */
    public static final Supplier<DataComponentType<FluidStackData>> TANK2_FLUID = fluidValue("tank2_fluid");
    public static final Supplier<DataComponentType<FluidStackData>> TANK3_FLUID = fluidValue("tank3_fluid");
    public static final Supplier<DataComponentType<FluidStackData>> TANK4_FLUID = fluidValue("tank4_fluid");
    public static final Supplier<DataComponentType<FluidStackData>> TANK5_FLUID = fluidValue("tank5_fluid");
    public static final Supplier<DataComponentType<FluidStackData>> DRIP_SOURCE_FLUID_0 = fluidValue("drip_source_fluid_0");
    public static final Supplier<DataComponentType<FluidStackData>> DRIP_SOURCE_FLUID_1 = fluidValue("drip_source_fluid_1");
    public static final Supplier<DataComponentType<FluidStackData>> DRIP_SOURCE_FLUID_2 = fluidValue("drip_source_fluid_2");
    public static final Supplier<DataComponentType<FluidStackData>> DRIP_SOURCE_FLUID_3 = fluidValue("drip_source_fluid_3");
    public static final Supplier<DataComponentType<FluidStackData>> DRIP_SOURCE_FLUID_4 = fluidValue("drip_source_fluid_4");

    // Potion data of the tanks
    public static final Supplier<DataComponentType<PotionContents>> TANK1_POTION_CONTENTS = potionValue("tank1_potion_contents");
    /**
     * Built by potionValue with vanilla's PotionContents codecs, so the effects are saved in the
     * form vanilla uses for potion items.
     */
    public static final Supplier<DataComponentType<PotionContents>> TANK2_POTION_CONTENTS = potionValue("tank2_potion_contents");
    public static final Supplier<DataComponentType<PotionContents>> TANK3_POTION_CONTENTS = potionValue("tank3_potion_contents");
    public static final Supplier<DataComponentType<PotionContents>> TANK4_POTION_CONTENTS = potionValue("tank4_potion_contents");
    public static final Supplier<DataComponentType<PotionContents>> TANK5_POTION_CONTENTS = potionValue("tank5_potion_contents");
    public static final Supplier<DataComponentType<PotionContents>> TANK1_WATER_CONTENTS = potionValue("tank1_water_contents");
    public static final Supplier<DataComponentType<PotionContents>> TANK2_WATER_CONTENTS = potionValue("tank2_water_contents");
    public static final Supplier<DataComponentType<PotionContents>> TANK3_WATER_CONTENTS = potionValue("tank3_water_contents");
    public static final Supplier<DataComponentType<PotionContents>> TANK4_WATER_CONTENTS = potionValue("tank4_water_contents");
    public static final Supplier<DataComponentType<PotionContents>> TANK5_WATER_CONTENTS = potionValue("tank5_water_contents");

    // Item lists
    public static final Supplier<DataComponentType<List<ItemStackData>>> FURNACE_INPUT_TEMPLATES = itemListValue("furnace_input_templates");
    /**
     * Built by itemListValue. Nothing here fixes a list's size, so the code that fills a list
     * decides its slot count.
     */
    public static final Supplier<DataComponentType<List<ItemStackData>>> FURNACE_FUEL_TEMPLATES = itemListValue("furnace_fuel_templates");
    public static final Supplier<DataComponentType<List<ItemStackData>>> CRAFTING_TABLE_GRID = itemListValue("crafting_table_grid");
    public static final Supplier<DataComponentType<List<ItemStackData>>> TG_HARVEST_BUFFER = itemListValue("tg_harvest_buffer");

    // Tag filters
    public static final Supplier<DataComponentType<List<ResourceLocation>>> FURNACE_INPUT_TAGS = tagListValue("furnace_input_tags");
    /**
     * Built by tagListValue. Each entry only names a tag, so decoding checks the name's syntax but
     * not whether the tag exists.
     */
    public static final Supplier<DataComponentType<List<ResourceLocation>>> FURNACE_FUEL_TAGS = tagListValue("furnace_fuel_tags");
    public static final Supplier<DataComponentType<List<ResourceLocation>>> COLLECTOR_TAGS = tagListValue("collector_tags");
    public static final Supplier<DataComponentType<List<ResourceLocation>>> AUTO_FEEDER_TAGS = tagListValue("auto_feeder_tags");

    /**
     * Every component in this class passes through here, so each one is both persistent (saved
     * with the stack) and network synchronized. The Supplier returned is the DeferredRegister's
     * holder, which resolves only after registration, and calling get() before then fails.
     */
    private static <T> Supplier<DataComponentType<T>> register(String name, Codec<T> codec,
            StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        // The builder runs lazily inside the supplier during registration, not at class load. The
        // name becomes the id nomadsshell:<name>, which is also the key the value is saved under,
        // so renaming it leaves stacks saved under the old id without a match for this component.
        return DATA_COMPONENTS.register(name,
                () -> DataComponentType.<T>builder().persistent(codec).networkSynchronized(streamCodec).build());
    }

    /**
     * Saved as a plain int and sent as a VarInt; for example, 300 goes over the network in two
     * bytes instead of four.
     */
    private static Supplier<DataComponentType<Integer>> intValue(String name) {
        return register(name, Codec.INT, ByteBufCodecs.VAR_INT);
    }

    /**
     * Codec.BOOL when saving and a single byte on the wire.
     */
    private static Supplier<DataComponentType<Boolean>> boolValue(String name) {
        return register(name, Codec.BOOL, ByteBufCodecs.BOOL);
    }

    /**
     * Both codecs come from ItemStackData, so that record decides how an item and its count are
     * written.
     */
    private static Supplier<DataComponentType<ItemStackData>> itemValue(String name) {
        return register(name, ItemStackData.CODEC, ItemStackData.STREAM_CODEC);
    }

    /**
     * Both codecs come from FluidStackData, so that record decides how a fluid and its amount are
     * written.
     */
    private static Supplier<DataComponentType<FluidStackData>> fluidValue(String name) {
        return register(name, FluidStackData.CODEC, FluidStackData.STREAM_CODEC);
    }

    /**
     * Vanilla's PotionContents codecs, shared with the ten tank potion and water components.
     */
    private static Supplier<DataComponentType<PotionContents>> potionValue(String name) {
        return register(name, PotionContents.CODEC, PotionContents.STREAM_CODEC);
    }

    /**
     * On the wire, list() prefixes the entry count as a VarInt; no size limit is set here in
     * either form.
     */
    private static Supplier<DataComponentType<List<ItemStackData>>> itemListValue(String name) {
        return register(name, ItemStackData.CODEC.listOf(), ItemStackData.STREAM_CODEC.apply(ByteBufCodecs.list()));
    }

    /**
     * A tag name such as minecraft:logs is saved as that string, and the network form uses
     * ResourceLocation's stream codec once per entry.
     */
    private static Supplier<DataComponentType<List<ResourceLocation>>> tagListValue(String name) {
        return register(name, ResourceLocation.CODEC.listOf(), ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list()));
    }

    /**
     * Must be called on the mod event bus while the mod is being built, before the registry event
     * fires; until then every supplier above is unbound.
     */
    public static void register(IEventBus eventBus) {
        DATA_COMPONENTS.register(eventBus);
    }
}
