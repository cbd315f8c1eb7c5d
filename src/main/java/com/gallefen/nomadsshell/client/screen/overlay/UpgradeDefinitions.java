/*
 * Builds a fixed tree of upgrade nodes once, when the class is first initialized, and then serves
 * lookups over it. The static initializer calls initializeAllNodes. That method constructs each
 * UpgradeNode with its grid position, child ids, item costs, optional tag cost, icon, and optional
 * widget type and tier. Each node goes to register, which files it in the shared NODES map under
 * its id. Callers then reach a node by id through getNode, walk every node through getAllNodes, or
 * find the item cost of a widget type and tier through getRequirements. Links between nodes are
 * stored only as child id strings, so following the tree from start means a getNode call per edge.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

/**
 * Every member is static, so the class holds one tree per class loader. Nodes are only added,
 * during class initialization, and never removed by this class.
 */
public class UpgradeDefinitions {

    /**
     * One node of the tree, held in final fields set by the constructors. The fields cannot be
     * reassigned, but the lists and ItemStacks they point to are the very objects passed in, not
     * copies. A change made to one of those objects through a field shows up wherever else that
     * object is used.
     */
    public static class UpgradeNode {

        /**
         * Key under which register files the node in NODES, and the string that parent nodes list
         * in their connections. If a second node is registered with the same id, it replaces the
         * first.
         */
        public final String id;
        /**
         * Translation keys, not display text. Keys here are built as nomadsshell.upgrade, plus a
         * short name, plus .title or .desc. The short name is not always the id: furnace_unlock
         * uses furnace, and collector_unlock uses collector.
         */
        public final String titleKey;
        public final String descriptionKey;
        /**
         * Integer cell coordinates relative to the start node at (0,0). Positive X lies to the
         * right. By the section comments in initializeAllNodes, negative Y is the upper side: the
         * speed branch at Y=-1 is labelled Top and the template branch at Y=1 is labelled Bottom.
         */
        public final int gridX;
        public final int gridY;

        /**
         * A listed id may name a node that was never registered, such as start's
         * travelers_garden_1 when that mod is absent. getNode then returns null for it. An empty
         * list marks a leaf.
         */
        public final List<String> connections; // IDs of child nodes
        /**
         * Item stacks, with counts, that the node costs. An empty list, as on start, means no item
         * cost. getRequirements returns this exact list object for a matching node.
         */
        public final List<ItemStack> requirements;

        // Special support for tag-based requirements
        public final String tagRequirement;
        /**
         * Paired with tagRequirement. The shorter constructor passes a null tag and a count of 0,
         * so a null tagRequirement means the node has no tag cost. In this file only
         * furnace_unlock (8 from minecraft:stone_tool_materials) and teleporter_unlock (1 from
         * minecraft:beds) set one.
         */
        public final int tagCount;

        /**
         * The stack shown as the node's picture. Several nodes share the same item, such as paper
         * on every template node and cauldron on most dripstone nodes, so the icon does not
         * identify a node.
         */
        public final ItemStack icon;

        /**
         * Null on nodes that unlock no widget. getRequirements compares this field with ==, so a
         * null widget type in a query also matches these nodes.
         */
        public final WidgetUnlockSystem.WidgetType widgetType;
        /**
         * Every node with a null widget type here uses TIER_0. Nodes that name a widget type use
         * TIER_I and up, and the travelers garden chain runs TIER_I through TIER_VI.
         */
        public final WidgetUnlockSystem.WidgetTier tier;

        // Control visibility / clickability
        public final boolean alwaysVisible;
        /**
         * Every node registered in this file passes true for both flags.
         */
        public final boolean alwaysClickable;

        /**
         * Form for nodes without a tag cost. All but two registrations in initializeAllNodes use
         * it.
         */
        public UpgradeNode(String id, String titleKey, String descriptionKey,
                int gridX, int gridY,
                List<String> connections, List<ItemStack> requirements,
                ItemStack icon,
                WidgetUnlockSystem.WidgetType widgetType, WidgetUnlockSystem.WidgetTier tier,
                boolean alwaysVisible, boolean alwaysClickable) {
            // Delegates with a null tag and a count of 0, so both constructors end in the same
            // field assignments.
            this(id, titleKey, descriptionKey, gridX, gridY, connections, requirements, null, 0, icon, widgetType,
                    tier, alwaysVisible, alwaysClickable);
        }

        /**
         * Stores each argument as given, with no checks, so null lists, null icons or any
         * coordinates are accepted. The lists passed from initializeAllNodes are either
         * Arrays.asList lists, whose size is fixed but whose elements can be set, or the shared
         * Collections.emptyList, which accepts no change at all.
         */
        public UpgradeNode(String id, String titleKey, String descriptionKey,
                int gridX, int gridY,
                List<String> connections, List<ItemStack> requirements,
                String tagRequirement, int tagCount,
                ItemStack icon,
                WidgetUnlockSystem.WidgetType widgetType, WidgetUnlockSystem.WidgetTier tier,
                boolean alwaysVisible, boolean alwaysClickable) {
            this.id = id;
            this.titleKey = titleKey;
            this.descriptionKey = descriptionKey;
            this.gridX = gridX;
            this.gridY = gridY;
            this.connections = connections;
            this.requirements = requirements;
            this.tagRequirement = tagRequirement;
            this.tagCount = tagCount;
            this.icon = icon;
            this.widgetType = widgetType;
            this.tier = tier;
            this.alwaysVisible = alwaysVisible;
            this.alwaysClickable = alwaysClickable;
        }
    }

    /**
     * HashMap keyed by node id. Iteration in getAllNodes and getRequirements follows hash order,
     * not registration order. register is the only method that writes to it, and register is only
     * called during class initialization.
     */
    private static final Map<String, UpgradeNode> NODES = new HashMap<>();

    static {
        // Runs once, when the class is initialized, so the map is complete before any static
        // method here returns. The mod check in initializeAllNodes is made only at that moment,
        // and its result stays fixed for the life of the class.
        initializeAllNodes();
    }

    /**
     * Registers start and then each branch. The order of the register calls does not affect
     * lookups, because links are ids resolved later through getNode. If an id were repeated, the
     * later registration would silently win.
     */
    private static void initializeAllNodes() {
        // =========================================================================
        // Start Node
        // =========================================================================
        register(new UpgradeNode(
                "start", "nomadsshell.upgrade.start.title", "nomadsshell.upgrade.start.desc",
                0, 0, // Center
                Arrays.asList("furnace_unlock", "collector_unlock", "dripstone_1", "crafting_2x2", "fluid_unlock",
                        "teleporter_unlock", "guardian_leather", "travelers_garden_1"),
                Collections.emptyList(),
                new ItemStack(Items.ENDER_CHEST),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // =========================================================================
        // 1. Smelting (Right: X=6 to 27)
        // =========================================================================
        register(new UpgradeNode(
                "furnace_unlock", "nomadsshell.upgrade.furnace.title", "nomadsshell.upgrade.furnace.desc",
                6, 0,
                Arrays.asList("furnace_tier2"),
                Arrays.asList(new ItemStack(Items.FURNACE, 1)),
                "minecraft:stone_tool_materials", 8,
                new ItemStack(Items.FURNACE),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Sits three columns right of furnace_unlock (X 6 to 9) and is the only fork in the
        // smelting branch. Its two children both start at X=12, one on row -1 and one on row 1.
        register(new UpgradeNode(
                "furnace_tier2", "nomadsshell.upgrade.furnace_tier2.title", "nomadsshell.upgrade.furnace_tier2.desc",
                9, 0,
                Arrays.asList("furnace_smelt_speed_1", "furnace_template_1"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.BLAST_FURNACE, 1),
                        new ItemStack(Items.COAL, 16)),
                new ItemStack(Items.BLAST_FURNACE),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // -------------------------------------------------------------------------
        // SPEED BRANCH (Top)
        // -------------------------------------------------------------------------
        register(new UpgradeNode(
                "furnace_smelt_speed_1", "nomadsshell.upgrade.furnace_smelt_speed_1.title",
                "nomadsshell.upgrade.furnace_smelt_speed_1.desc", 12, -1,
                Arrays.asList("furnace_fuel_eff_1"),
                Arrays.asList(
                        new ItemStack(Items.GOLD_INGOT, 4),
                        new ItemStack(Items.IRON_INGOT, 2),
                        new ItemStack(Items.REDSTONE, 4)),
                new ItemStack(Items.COAL),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Speed and fuel nodes alternate along row -1, each three columns past the last: 12, 15,
        // 18, 21, 24, 27. Each node names only the next one as its child.
        register(new UpgradeNode(
                "furnace_fuel_eff_1", "nomadsshell.upgrade.furnace_fuel_eff_1.title",
                "nomadsshell.upgrade.furnace_fuel_eff_1.desc", 15, -1,
                Arrays.asList("furnace_smelt_speed_2"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.COAL_BLOCK, 2)),
                new ItemStack(Items.LAVA_BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Costs the same gold and iron as furnace_smelt_speed_1 (4 and 2) but doubles the redstone
        // from 4 to 8.
        register(new UpgradeNode(
                "furnace_smelt_speed_2", "nomadsshell.upgrade.furnace_smelt_speed_2.title",
                "nomadsshell.upgrade.furnace_smelt_speed_2.desc", 18, -1,
                Arrays.asList("furnace_fuel_eff_2"),
                Arrays.asList(
                        new ItemStack(Items.GOLD_INGOT, 4),
                        new ItemStack(Items.IRON_INGOT, 2),
                        new ItemStack(Items.REDSTONE, 8)),
                new ItemStack(Items.COAL_BLOCK),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // The fuel nodes move from coal blocks to a lava bucket to blaze powder as the chain goes
        // on, while the iron cost climbs from 8 to 12 to 16.
        register(new UpgradeNode(
                "furnace_fuel_eff_2", "nomadsshell.upgrade.furnace_fuel_eff_2.title",
                "nomadsshell.upgrade.furnace_fuel_eff_2.desc", 21, -1,
                Arrays.asList("furnace_smelt_speed_3"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.LAVA_BUCKET, 1)),
                new ItemStack(Items.BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Links to furnace_fuel_eff_3 at X=27, the right-most cell of the smelting branch.
        register(new UpgradeNode(
                "furnace_smelt_speed_3", "nomadsshell.upgrade.furnace_smelt_speed_3.title",
                "nomadsshell.upgrade.furnace_smelt_speed_3.desc", 24, -1,
                Arrays.asList("furnace_fuel_eff_3"),
                Arrays.asList(
                        new ItemStack(Items.IRON_INGOT, 12),
                        new ItemStack(Items.COAL_BLOCK, 2),
                        new ItemStack(Items.GOLD_INGOT, 4)),
                new ItemStack(Items.BLAZE_POWDER),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Leaf of the speed row; its empty connections list ends the chain.
        register(new UpgradeNode(
                "furnace_fuel_eff_3", "nomadsshell.upgrade.furnace_fuel_eff_3.title",
                "nomadsshell.upgrade.furnace_fuel_eff_3.desc", 27, -1,
                Collections.emptyList(),
                Arrays.asList(new ItemStack(Items.COAL_BLOCK, 4), new ItemStack(Items.IRON_INGOT, 16),
                        new ItemStack(Items.BLAZE_POWDER, 4)),
                new ItemStack(Items.MAGMA_BLOCK),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // -------------------------------------------------------------------------
        // TEMPLATE BRANCH (Bottom)
        // -------------------------------------------------------------------------
        register(new UpgradeNode(
                "furnace_template_1", "nomadsshell.upgrade.furnace_template_1.title",
                "nomadsshell.upgrade.furnace_template_1.desc", 12, 1,
                Arrays.asList("furnace_template_2"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 4), new ItemStack(Items.PAPER, 8)),
                new ItemStack(Items.PAPER),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Template nodes step through X 12, 15, 18, 21 on row 1. The paper cost rises 8, 12, 16,
        // 24 and the iron cost rises 4, 6, 8, 10 along the way.
        register(new UpgradeNode(
                "furnace_template_2", "nomadsshell.upgrade.furnace_template_2.title",
                "nomadsshell.upgrade.furnace_template_2.desc", 15, 1,
                Arrays.asList("furnace_template_3"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 6), new ItemStack(Items.PAPER, 12)),
                new ItemStack(Items.PAPER),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // The first template node to add gold, 2 ingots. The next node doubles this to 4.
        register(new UpgradeNode(
                "furnace_template_3", "nomadsshell.upgrade.furnace_template_3.title",
                "nomadsshell.upgrade.furnace_template_3.desc", 18, 1,
                Arrays.asList("furnace_template_4"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.PAPER, 16),
                        new ItemStack(Items.GOLD_INGOT, 2)),
                new ItemStack(Items.PAPER),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Leads to furnace_tag_puller at X=24, the last cell of the bottom row.
        register(new UpgradeNode(
                "furnace_template_4", "nomadsshell.upgrade.furnace_template_4.title",
                "nomadsshell.upgrade.furnace_template_4.desc", 21, 1,
                Arrays.asList("furnace_tag_puller"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 10), new ItemStack(Items.PAPER, 24),
                        new ItemStack(Items.GOLD_INGOT, 4)),
                new ItemStack(Items.PAPER),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Leaf of the template row. With four entries, its requirement list is the longest in the
        // smelting branch.
        register(new UpgradeNode(
                "furnace_tag_puller", "nomadsshell.upgrade.furnace_tag_puller.title",
                "nomadsshell.upgrade.furnace_tag_puller.desc", 24, 1,
                Collections.emptyList(),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.NAME_TAG, 4),
                        new ItemStack(Items.GOLD_INGOT, 8), new ItemStack(Items.REDSTONE, 8)),
                new ItemStack(Items.NAME_TAG),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // =========================================================================
        // 2. Inventory Management (X=0, Y=6 to 14)
        // =========================================================================
        register(new UpgradeNode(
                "collector_unlock", "nomadsshell.upgrade.collector.title", "nomadsshell.upgrade.collector.desc",
                0, 6,
                Arrays.asList("magnet_unlock"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.CHEST, 4),
                        new ItemStack(Items.HOPPER, 2)),
                new ItemStack(Items.CHEST),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // First node of this column to set a widget type. Because no other node pairs MAGNET with
        // TIER_I, getRequirements(MAGNET, TIER_I) always resolves to this list.
        register(new UpgradeNode(
                "magnet_unlock", "nomadsshell.upgrade.magnet.title", "nomadsshell.upgrade.magnet.desc",
                0, 8,
                Arrays.asList("collector_tier2"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.ENDER_PEARL, 4),
                        new ItemStack(Items.REDSTONE, 8)),
                new ItemStack(Items.LODESTONE),
                WidgetUnlockSystem.WidgetType.MAGNET, WidgetUnlockSystem.WidgetTier.TIER_I, true, true));

        // Has a null widget type with TIER_0, like most nodes, so no lookup by a specific widget
        // type in getRequirements can reach it.
        register(new UpgradeNode(
                "collector_tier2", "nomadsshell.upgrade.collector_tier2.title", "nomadsshell.upgrade.collector_tier2.desc",
                0, 10,
                Arrays.asList("feeder_unlock"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.GOLD_INGOT, 8),
                        new ItemStack(Items.HOPPER, 4)),
                new ItemStack(Items.BARREL),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // getRequirements(AUTO_FEEDER, TIER_I) yields this list: 12 iron ingots, 1 golden apple
        // and 4 golden carrots.
        register(new UpgradeNode(
                "feeder_unlock", "nomadsshell.upgrade.feeder.title", "nomadsshell.upgrade.feeder.desc",
                0, 12,
                Arrays.asList("compass_unlock"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.GOLDEN_APPLE, 1),
                        new ItemStack(Items.GOLDEN_CARROT, 4)),
                new ItemStack(Items.GOLDEN_APPLE),
                WidgetUnlockSystem.WidgetType.AUTO_FEEDER, WidgetUnlockSystem.WidgetTier.TIER_I, true, true));

        // Leaf at Y=14. The inventory column at X=0 holds five nodes, spaced two rows apart from
        // Y=6.
        register(new UpgradeNode(
                "compass_unlock", "nomadsshell.upgrade.compass.title", "nomadsshell.upgrade.compass.desc",
                0, 14,
                Collections.emptyList(),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.COMPASS, 1),
                        new ItemStack(Items.REDSTONE, 4)),
                new ItemStack(Items.COMPASS),
                WidgetUnlockSystem.WidgetType.COMPASS, WidgetUnlockSystem.WidgetTier.TIER_I, true, true));

        // Dripstone (X=-3, Y=6 to 16)
        register(new UpgradeNode(
                "dripstone_1", "nomadsshell.upgrade.dripstone_1.title", "nomadsshell.upgrade.dripstone_1.desc",
                -3, 6,
                Arrays.asList("dripstone_2"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.CAULDRON, 2),
                        new ItemStack(Items.POINTED_DRIPSTONE, 1), new ItemStack(Items.DRIPSTONE_BLOCK, 1)),
                new ItemStack(Items.CAULDRON),
                WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM, WidgetUnlockSystem.WidgetTier.TIER_I, true, true));

        // The dripstone column at X=-3 starts at Y=6 like the inventory column and also steps down
        // two rows per node, running to Y=16. Only dripstone_1 carries DRIPSTONE_FARM; this node
        // and the later ones use a null type with TIER_0.
        register(new UpgradeNode(
                "dripstone_2", "nomadsshell.upgrade.dripstone_2.title", "nomadsshell.upgrade.dripstone_2.desc",
                -3, 8,
                Arrays.asList("dripstone_3"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 10), new ItemStack(Items.CAULDRON, 3),
                        new ItemStack(Items.POINTED_DRIPSTONE, 3), new ItemStack(Items.DRIPSTONE_BLOCK, 3)),
                new ItemStack(Items.CAULDRON),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Each dripstone level from 2 to 4 raises the cauldron, pointed dripstone and dripstone
        // block counts together: 3, 3, 3 here and 4, 4, 4 in the next level.
        register(new UpgradeNode(
                "dripstone_3", "nomadsshell.upgrade.dripstone_3.title", "nomadsshell.upgrade.dripstone_3.desc",
                -3, 10,
                Arrays.asList("dripstone_auto_transfer"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.CAULDRON, 4),
                        new ItemStack(Items.POINTED_DRIPSTONE, 4), new ItemStack(Items.DRIPSTONE_BLOCK, 4)),
                new ItemStack(Items.CAULDRON),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Placed at Y=12, between dripstone_3 and dripstone_4, so the order of the chain comes
        // from connections and not from the numbers in the ids.
        register(new UpgradeNode(
                "dripstone_auto_transfer", "nomadsshell.upgrade.dripstone_auto_transfer.title",
                "nomadsshell.upgrade.dripstone_auto_transfer.desc",
                -3, 12,
                Arrays.asList("dripstone_4"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.HOPPER, 4),
                        new ItemStack(Items.REDSTONE, 8)),
                new ItemStack(Items.HOPPER),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // The first dripstone node to ask for gold, 4 ingots. dripstone_5 doubles it to 8.
        register(new UpgradeNode(
                "dripstone_4", "nomadsshell.upgrade.dripstone_4.title", "nomadsshell.upgrade.dripstone_4.desc",
                -3, 14,
                Arrays.asList("dripstone_5"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 18), new ItemStack(Items.CAULDRON, 6),
                        new ItemStack(Items.POINTED_DRIPSTONE, 5), new ItemStack(Items.DRIPSTONE_BLOCK, 5),
                        new ItemStack(Items.GOLD_INGOT, 4)),
                new ItemStack(Items.CAULDRON),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Leaf at Y=16, the lowest cell of the dripstone column.
        register(new UpgradeNode(
                "dripstone_5", "nomadsshell.upgrade.dripstone_5.title", "nomadsshell.upgrade.dripstone_5.desc",
                -3, 16,
                Collections.emptyList(),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 24), new ItemStack(Items.CAULDRON, 8),
                        new ItemStack(Items.POINTED_DRIPSTONE, 8), new ItemStack(Items.DRIPSTONE_BLOCK, 8),
                        new ItemStack(Items.GOLD_INGOT, 8)),
                new ItemStack(Items.CAULDRON),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // =========================================================================
        // 3. Crafting (Left: X=-6 to -18, Y=0)
        // =========================================================================
        // Crafting
        register(new UpgradeNode(
                "crafting_2x2", "nomadsshell.upgrade.crafting_2x2.title", "nomadsshell.upgrade.crafting_2x2.desc",
                -6, 0,
                Arrays.asList("crafting_3x3"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 6), new ItemStack(Items.CRAFTING_TABLE, 1)),
                new ItemStack(Items.CRAFTING_TABLE),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // The crafting branch runs leftward on row 0 in steps of three columns: -6, -9, -12, -15,
        // -18.
        register(new UpgradeNode(
                "crafting_3x3", "nomadsshell.upgrade.crafting_3x3.title", "nomadsshell.upgrade.crafting_3x3.desc",
                -9, 0,
                Arrays.asList("trash_unlock"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.CRAFTING_TABLE, 2),
                        new ItemStack(Items.GOLD_INGOT, 4)),
                new ItemStack(Items.CRAFTING_TABLE),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Trash (Branches from 3x3)
        register(new UpgradeNode(
                "trash_unlock", "nomadsshell.upgrade.trash.title", "nomadsshell.upgrade.trash.desc",
                -12, 0,
                Arrays.asList("auto_crafter_unlock"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.LAVA_BUCKET, 4)),
                new ItemStack(Items.LAVA_BUCKET),
                WidgetUnlockSystem.WidgetType.TRASH_BIN, WidgetUnlockSystem.WidgetTier.TIER_I, true, true));

        // Requires both a crafting table and a crafter, and uses a redstone torch as its icon
        // rather than either of them.
        register(new UpgradeNode(
                "auto_crafter_unlock", "nomadsshell.upgrade.auto_crafter.title", "nomadsshell.upgrade.auto_crafter.desc",
                -15, 0,
                Arrays.asList("anvil_unlock"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.REDSTONE, 12),
                        new ItemStack(Items.CRAFTING_TABLE, 1), new ItemStack(Items.CRAFTER, 1)),
                new ItemStack(Items.REDSTONE_TORCH),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Leaf at X=-18, the left-most cell of the tree. getRequirements(ANVIL, TIER_I) resolves
        // here: 20 iron ingots, 1 anvil and 4 iron blocks.
        register(new UpgradeNode(
                "anvil_unlock", "nomadsshell.upgrade.anvil.title", "nomadsshell.upgrade.anvil.desc",
                -18, 0,
                Collections.emptyList(),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 20), new ItemStack(Items.ANVIL, 1),
                        new ItemStack(Items.IRON_BLOCK, 4)),
                new ItemStack(Items.ANVIL),
                WidgetUnlockSystem.WidgetType.ANVIL, WidgetUnlockSystem.WidgetTier.TIER_I, true, true));

        // =========================================================================
        // 4. Miscellaneous
        // =========================================================================
        // Fluids (X=-3, Y=-6 to -20)
        register(new UpgradeNode(
                "fluid_unlock", "nomadsshell.upgrade.fluid.title", "nomadsshell.upgrade.fluid.desc",
                -3, -6,
                Arrays.asList("fluid_tier2"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 6), new ItemStack(Items.BUCKET, 2),
                        new ItemStack(Items.GLASS, 4)),
                new ItemStack(Items.BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Fluid nodes climb at X=-3 from Y=-6 to Y=-20 in steps of two rows, eight nodes in all.
        // From fluid_tier7 on, glass panes take the place of glass.
        register(new UpgradeNode(
                "fluid_tier2", "nomadsshell.upgrade.fluid_tier2.title", "nomadsshell.upgrade.fluid_tier2.desc",
                -3, -8,
                Arrays.asList("fluid_tier3"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.BUCKET, 4),
                        new ItemStack(Items.GLASS, 6)),
                new ItemStack(Items.WATER_BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Each fluid level raises the iron, bucket and glass counts. Compared with fluid_tier2's
        // 8, 4 and 6, this level asks for 10, 6 and 8.
        register(new UpgradeNode(
                "fluid_tier3", "nomadsshell.upgrade.fluid_tier3.title", "nomadsshell.upgrade.fluid_tier3.desc",
                -3, -10,
                Arrays.asList("fluid_tier4"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 10), new ItemStack(Items.BUCKET, 6),
                        new ItemStack(Items.GLASS, 8)),
                new ItemStack(Items.WATER_BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // The first fluid level to add gold, 2 ingots, rising by 2 per level to 8 at fluid_tier7.
        register(new UpgradeNode(
                "fluid_tier4", "nomadsshell.upgrade.fluid_tier4.title", "nomadsshell.upgrade.fluid_tier4.desc",
                -3, -12,
                Arrays.asList("fluid_tier5"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.BUCKET, 8),
                        new ItemStack(Items.GLASS, 12), new ItemStack(Items.GOLD_INGOT, 2)),
                new ItemStack(Items.WATER_BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Doubles fluid_tier3's bucket count, from 6 to 12.
        register(new UpgradeNode(
                "fluid_tier5", "nomadsshell.upgrade.fluid_tier5.title", "nomadsshell.upgrade.fluid_tier5.desc",
                -3, -14,
                Arrays.asList("fluid_tier6"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.BUCKET, 12),
                        new ItemStack(Items.GLASS, 16), new ItemStack(Items.GOLD_INGOT, 4)),
                new ItemStack(Items.WATER_BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // The glass count jumps from 16 to 24 here, the last level to use plain glass.
        register(new UpgradeNode(
                "fluid_tier6", "nomadsshell.upgrade.fluid_tier6.title", "nomadsshell.upgrade.fluid_tier6.desc",
                -3, -16,
                Arrays.asList("fluid_tier7"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 20), new ItemStack(Items.BUCKET, 16),
                        new ItemStack(Items.GLASS, 24), new ItemStack(Items.GOLD_INGOT, 6)),
                new ItemStack(Items.WATER_BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Adds a single diamond, the first in the fluid chain. fluid_tier8 raises this to 4.
        register(new UpgradeNode(
                "fluid_tier7", "nomadsshell.upgrade.fluid_tier7.title", "nomadsshell.upgrade.fluid_tier7.desc",
                -3, -18,
                Arrays.asList("fluid_tier8"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 24), new ItemStack(Items.BUCKET, 24),
                        new ItemStack(Items.GLASS_PANE, 32), new ItemStack(Items.GOLD_INGOT, 8),
                        new ItemStack(Items.DIAMOND, 1)),
                new ItemStack(Items.WATER_BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Leaf at Y=-20. Its icon is a water bucket, like every fluid node from fluid_tier2 on.
        register(new UpgradeNode(
                "fluid_tier8", "nomadsshell.upgrade.fluid_tier8.title", "nomadsshell.upgrade.fluid_tier8.desc",
                -3, -20,
                Collections.emptyList(),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 32), new ItemStack(Items.GOLD_INGOT, 12),
                        new ItemStack(Items.GLASS_PANE, 32), new ItemStack(Items.DIAMOND, 4)),
                new ItemStack(Items.WATER_BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Teleporter
        register(new UpgradeNode(
                "teleporter_unlock", "nomadsshell.upgrade.teleporter.title", "nomadsshell.upgrade.teleporter.desc",
                0, -6,
                Arrays.asList("teleporter_nether"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.ENDER_PEARL, 16)),
                "minecraft:beds", 1,
                new ItemStack(Items.ENDER_PEARL),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // The teleporter column at X=0 runs from Y=-6 to Y=-14. teleporter_unlock, above it, also
        // carries a tag cost of one item from minecraft:beds in addition to its item list.
        register(new UpgradeNode(
                "teleporter_nether", "nomadsshell.upgrade.teleporter_nether.title",
                "nomadsshell.upgrade.teleporter_nether.desc",
                0, -8,
                Arrays.asList("teleporter_near"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.ENDER_PEARL, 8),
                        new ItemStack(Items.OBSIDIAN, 16)),
                new ItemStack(Items.OBSIDIAN),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Requires 4 diamonds but shows a chorus fruit as its icon.
        register(new UpgradeNode(
                "teleporter_near", "nomadsshell.upgrade.teleporter_near.title",
                "nomadsshell.upgrade.teleporter_near.desc",
                0, -10,
                Arrays.asList("teleporter_pocket"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 24), new ItemStack(Items.ENDER_PEARL, 12),
                        new ItemStack(Items.DIAMOND, 4)),
                new ItemStack(Items.CHORUS_FRUIT),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Shows an ender chest, the same icon as start, so icon equality cannot tell the two nodes
        // apart.
        register(new UpgradeNode(
                "teleporter_pocket", "nomadsshell.upgrade.teleporter_pocket.title",
                "nomadsshell.upgrade.teleporter_pocket.desc",
                0, -12,
                Arrays.asList("teleporter_end"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 24), new ItemStack(Items.ENDER_EYE, 4),
                        new ItemStack(Items.GHAST_TEAR, 1)),
                new ItemStack(Items.ENDER_CHEST),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Leaf of the teleporter column. It is the only node in that column with no iron
        // requirement.
        register(new UpgradeNode(
                "teleporter_end", "nomadsshell.upgrade.teleporter_end.title", "nomadsshell.upgrade.teleporter_end.desc",
                0, -14,
                Collections.emptyList(),
                Arrays.asList(new ItemStack(Items.ENDER_PEARL, 12), new ItemStack(Items.ENDER_EYE, 12),
                        new ItemStack(Items.CHORUS_FRUIT, 12), new ItemStack(Items.END_STONE, 16)),
                new ItemStack(Items.END_CRYSTAL),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Guardian
        register(new UpgradeNode(
                "guardian_leather", "nomadsshell.upgrade.guardian_leather.title",
                "nomadsshell.upgrade.guardian_leather.desc",
                3, -6,
                Arrays.asList("guardian_gold"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 6), new ItemStack(Items.LEATHER, 8)),
                new ItemStack(Items.LEATHER_CHESTPLATE),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // The guardian column at X=3 is the longest chain, ten nodes from Y=-6 to Y=-24. Each node
        // names only the next one.
        register(new UpgradeNode(
                "guardian_gold", "nomadsshell.upgrade.guardian_gold.title", "nomadsshell.upgrade.guardian_gold.desc",
                3, -8,
                Arrays.asList("guardian_iron"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.GOLD_INGOT, 12)),
                new ItemStack(Items.GOLDEN_CHESTPLATE),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Costs 16 iron and 4 gold, where the previous node took 8 iron and 12 gold.
        register(new UpgradeNode(
                "guardian_iron", "nomadsshell.upgrade.guardian_iron.title", "nomadsshell.upgrade.guardian_iron.desc",
                3, -10,
                Arrays.asList("guardian_diamond"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.GOLD_INGOT, 4)),
                new ItemStack(Items.IRON_CHESTPLATE),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Requires 12 diamonds, the most diamonds asked by any node in this file.
        register(new UpgradeNode(
                "guardian_diamond", "nomadsshell.upgrade.guardian_diamond.title",
                "nomadsshell.upgrade.guardian_diamond.desc",
                3, -12,
                Arrays.asList("guardian_netherite"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.DIAMOND, 12),
                        new ItemStack(Items.GOLD_INGOT, 6)),
                new ItemStack(Items.DIAMOND_CHESTPLATE),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // The only node that asks for a netherite ingot.
        register(new UpgradeNode(
                "guardian_netherite", "nomadsshell.upgrade.guardian_netherite.title",
                "nomadsshell.upgrade.guardian_netherite.desc",
                3, -14,
                Arrays.asList("guardian_light"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 20), new ItemStack(Items.NETHERITE_INGOT, 1),
                        new ItemStack(Items.GOLD_INGOT, 8)),
                new ItemStack(Items.NETHERITE_CHESTPLATE),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Light
        register(new UpgradeNode(
                "guardian_light", "nomadsshell.upgrade.guardian_light.title",
                "nomadsshell.upgrade.guardian_light.desc",
                3, -16,
                Arrays.asList("guardian_powder_snow"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.GLOWSTONE, 16),
                        new ItemStack(Items.TORCH, 32)),
                new ItemStack(Items.TORCH),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Powder Snow
        register(new UpgradeNode(
                "guardian_powder_snow", "nomadsshell.upgrade.guardian_powder_snow.title",
                "nomadsshell.upgrade.guardian_powder_snow.desc",
                3, -18,
                Arrays.asList("guardian_piglin"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.POWDER_SNOW_BUCKET, 4),
                        new ItemStack(Items.LEATHER, 8)),
                new ItemStack(Items.POWDER_SNOW_BUCKET),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Piglin
        register(new UpgradeNode(
                "guardian_piglin", "nomadsshell.upgrade.guardian_piglin.title",
                "nomadsshell.upgrade.guardian_piglin.desc",
                3, -20,
                Arrays.asList("guardian_slowfall"),
                Arrays.asList(new ItemStack(Items.IRON_INGOT, 20), new ItemStack(Items.GOLD_INGOT, 24)),
                new ItemStack(Items.GOLD_INGOT),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Slow Falling
        register(new UpgradeNode(
                "guardian_slowfall", "nomadsshell.upgrade.guardian_slowfall.title",
                "nomadsshell.upgrade.guardian_slowfall.desc",
                3, -22,
                Arrays.asList("guardian_invisibility"),
                Arrays.asList(
                        new ItemStack(Items.IRON_INGOT, 24),
                        new ItemStack(Items.FEATHER, 16),
                        new ItemStack(Items.PHANTOM_MEMBRANE, 4),
                        new ItemStack(Items.DIAMOND, 4)),
                new ItemStack(Items.FEATHER),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // Invisibility (Final Node)
        register(new UpgradeNode(
                "guardian_invisibility", "nomadsshell.upgrade.guardian_invisibility.title",
                "nomadsshell.upgrade.guardian_invisibility.desc",
                3, -24,
                Collections.emptyList(),
                Arrays.asList(new ItemStack(Items.NETHER_STAR, 1), new ItemStack(Items.GLASS, 32),
                        new ItemStack(Items.ENDER_PEARL, 16), new ItemStack(Items.FERMENTED_SPIDER_EYE, 4)),
                new ItemStack(Items.GLASS),
                null, WidgetUnlockSystem.WidgetTier.TIER_0, true, true));

        // =========================================================================
        // 5. Travelers Garden (Compat - Visually connected to Start)
        // =========================================================================
        if (isModLoaded("travelersgarden")) {
            // First level is a child of Start (which is at 0,0). Positioned diagonally.

            // Level 1 (X=+5, Y=-5)
            register(new UpgradeNode("travelers_garden_1", "nomadsshell.upgrade.travelers_garden_1.title",
                    "nomadsshell.upgrade.travelers_garden_1.desc", 5, -5,
                    Arrays.asList("travelers_garden_2"),
                    Arrays.asList(new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.BONE_MEAL, 16)),
                    new ItemStack(Items.OAK_SAPLING),
                    WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN, WidgetUnlockSystem.WidgetTier.TIER_I, true, true));

            // Level 2 (X=+7, Y=-7)
            register(new UpgradeNode("travelers_garden_2", "nomadsshell.upgrade.travelers_garden_2.title",
                    "nomadsshell.upgrade.travelers_garden_2.desc", 7, -7,
                    Arrays.asList("travelers_garden_3"),
                    Arrays.asList(new ItemStack(Items.IRON_INGOT, 16), new ItemStack(Items.BONE_MEAL, 24)),
                    new ItemStack(Items.OAK_SAPLING),
                    WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN, WidgetUnlockSystem.WidgetTier.TIER_II, true, true));

            // Level 3 (X=+9, Y=-9)
            register(new UpgradeNode("travelers_garden_3", "nomadsshell.upgrade.travelers_garden_3.title",
                    "nomadsshell.upgrade.travelers_garden_3.desc", 9, -9,
                    Arrays.asList("travelers_garden_4"),
                    Arrays.asList(new ItemStack(Items.IRON_INGOT, 20), new ItemStack(Items.BONE_MEAL, 32),
                            new ItemStack(Items.MUD, 8)),
                    new ItemStack(Items.OAK_SAPLING),
                    WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN, WidgetUnlockSystem.WidgetTier.TIER_III, true, true));

            // Level 4 (X=+11, Y=-11)
            register(new UpgradeNode("travelers_garden_4", "nomadsshell.upgrade.travelers_garden_4.title",
                    "nomadsshell.upgrade.travelers_garden_4.desc", 11, -11,
                    Arrays.asList("travelers_garden_5"),
                    Arrays.asList(new ItemStack(Items.IRON_INGOT, 28), new ItemStack(Items.BONE_MEAL, 48),
                            new ItemStack(Items.DIAMOND, 1)),
                    new ItemStack(Items.OAK_SAPLING),
                    WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN, WidgetUnlockSystem.WidgetTier.TIER_IV, true, true));

            // Level 5 (X=+13, Y=-13)
            register(new UpgradeNode("travelers_garden_5", "nomadsshell.upgrade.travelers_garden_5.title",
                    "nomadsshell.upgrade.travelers_garden_5.desc", 13, -13,
                    Arrays.asList("travelers_garden_6"),
                    Arrays.asList(new ItemStack(Items.IRON_INGOT, 32), new ItemStack(Items.BONE_MEAL, 64),
                            new ItemStack(Items.DIAMOND, 2), new ItemStack(Items.MUD, 16)),
                    new ItemStack(Items.OAK_SAPLING),
                    WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN, WidgetUnlockSystem.WidgetTier.TIER_V, true, true));

            // Level 6 (X=+15, Y=-15)
            register(new UpgradeNode("travelers_garden_6", "nomadsshell.upgrade.travelers_garden_6.title",
                    "nomadsshell.upgrade.travelers_garden_6.desc", 15, -15,
                    Collections.emptyList(),
                    Arrays.asList(new ItemStack(Items.IRON_INGOT, 40), new ItemStack(Items.BONE_BLOCK, 16),
                            new ItemStack(Items.DIAMOND, 4), new ItemStack(Items.MUD, 24)),
                    new ItemStack(Items.OAK_SAPLING),
                    WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN, WidgetUnlockSystem.WidgetTier.TIER_VI, true, true));
        }
    }

    /**
     * Uses put, so registering an id twice keeps only the last node and raises no error. This is
     * the only code that writes to NODES.
     */
    private static void register(UpgradeNode node) {
        // The node's own id is the key, so a null id would be stored under the null key, which a
        // HashMap permits.
        NODES.put(node.id, node);
    }

    /**
     * Returns null for an unknown id. This includes child ids whose nodes were skipped because a
     * mod was absent when the class was initialized.
     */
    public static UpgradeNode getNode(String id) {
        // A plain map read with no fallback node. Callers walking connections must handle the null
        // themselves.
        return NODES.get(id);
    }

    /**
     * Gives the map's values view, not a snapshot, in hash order. Removing an element through it
     * also removes that entry from NODES.
     */
    public static Collection<UpgradeNode> getAllNodes() {
        // Backed by NODES directly, so no copy is made per call.
        return NODES.values();
    }

    /**
     * Retrieves requirements based on type and tier by searching all nodes.
     */
    public static List<ItemStack> getRequirements(WidgetUnlockSystem.WidgetType widgetType,
            WidgetUnlockSystem.WidgetTier tier) {
        // A linear scan that returns the first match. Each non-null widget type and tier pair set
        // in this file sits on at most one node. A null type with TIER_0 is shared by most nodes,
        // so that query gets whichever of them hash order yields first.
        for (UpgradeNode node : NODES.values()) {
            // == compares enum constants by identity and also lets a null argument match a null
            // field.
            if (node.widgetType == widgetType && node.tier == tier) {
                // Returns the node's own list. For example, getRequirements(TRAVELERS_GARDEN,
                // TIER_III) gives travelers_garden_3's list of 20 iron ingots, 32 bone meal and 8
                // mud.
                return node.requirements;
            }
        }
        // Reached when no node matches, for example any TRAVELERS_GARDEN tier when that mod was
        // not loaded at class initialization. A new single-element list holding one iron ingot is
        // built on each call, and that list cannot be changed.
        return Collections.singletonList(new ItemStack(Items.IRON_INGOT, 1));
    }

    /**
     * Guards the compat branch of initializeAllNodes. Because it runs during static
     * initialization, it decides once whether the travelers garden nodes exist.
     */
    private static boolean isModLoaded(String modId) {
        try {
            // Asks the mod loader's list whether a mod with this id is loaded.
            return ModList.get().isLoaded(modId);
        } catch (Throwable t) {
            // Any error or exception thrown while querying the loader counts as not loaded. The
            // travelers garden nodes are then not registered, and the class still initializes.
            return false;
        }
    }
}
