/*
 * Builds the whole upgrade tree by wiping the registry and then registering each widget type's
 * nodes and the edges between them, with one private method per widget. Each node names its own
 * prerequisites, while edges are registered separately from parent to child, so the two are kept
 * in step by hand. Order matters because the anvil node hangs off auto_crafter, which the crafting
 * chain registers earlier. insertUpgradeBetween later splices a node into an existing edge and
 * re-runs the layout for that widget's nodes.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

public class UpgradeTreeSetup {

    public static void initializeUpgradeTree() {
        // registerNode and registerConnection both append to lists, so without this clear a second
        // call would duplicate every edge and every widget-list entry.
        UpgradeTreeRegistry.clear();

        setupGuardianNodes();
        setupDripstoneNodes();
        setupFurnaceNodes();
        setupFluidNodes();
        setupCraftingChainNodes();
        setupTeleporterNodes();
        setupTravelersGardenNodes();
        setupAnvilNodes();
    }

    private static void setupGuardianNodes() {
        // The constructor arguments run in this order: id, widget type, tier, two integers that
        // vary along each chain, prerequisite ids, icon, display name and layout type.
        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "guardian_base",
                WidgetUnlockSystem.WidgetType.GUARDIAN,
                1,
                64,
                64,
                Arrays.asList("start_node"),
                new ItemStack(Items.ELYTRA),
                "Guardian Widget",
                "vertical"
        ));

        // Tiers 2 to 10 each point back to the node before them. For i = 5 the parent is
        // guardian_tier_4 and the fifth argument is 64 + 4 * 32 = 192, so tiers step by 32.
        for (int i = 2; i <= 10; i++) {
            String nodeId = "guardian_tier_" + i;
            // Tier 2 links to guardian_base because the base node carries that id instead of
            // guardian_tier_1.
            String prevNodeId = i == 2 ? "guardian_base" : "guardian_tier_" + (i - 1);

            UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                    nodeId,
                    WidgetUnlockSystem.WidgetType.GUARDIAN,
                    i,
                    64,
                    64 + (i - 1) * 32,
                    Arrays.asList(prevNodeId),
                    getGuardianTierIcon(i),
                    "Guardian Tier " + i,
                    "vertical"
            ));

            // This edge mirrors the prerequisite list passed just above.
            UpgradeTreeRegistry.registerConnection(prevNodeId, nodeId);
        }
    }

    private static void setupDripstoneNodes() {
        // Tiers in this chain go 1, 3, 4, 5, 6, 7 with no tier 2. Because getNodesForWidget sorts
        // by tier, the sorted order still matches the chain. The fifth argument drops by 30 per
        // step, from -70 to -220.
        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "dripstone_cauldron_1",
                WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM,
                1,
                -45,
                -70,
                Arrays.asList("start_node"),
                new ItemStack(Items.CAULDRON),
                "Cauldron 1",
                "vertical"
        ));

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "dripstone_cauldron_2",
                WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM,
                3,
                -45,
                -100,
                Arrays.asList("dripstone_cauldron_1"),
                new ItemStack(Items.CAULDRON),
                "Cauldron 2",
                "vertical"
        ));

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "dripstone_cauldron_3",
                WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM,
                4,
                -45,
                -130,
                Arrays.asList("dripstone_cauldron_2"),
                new ItemStack(Items.CAULDRON),
                "Cauldron 3",
                "vertical"
        ));

        // The hopper node sits between the third and fourth cauldrons, so cauldron 4 requires it
        // rather than cauldron 3.
        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "dripstone_auto_transfer",
                WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM,
                5,
                -45,
                -160,
                Arrays.asList("dripstone_cauldron_3"),
                new ItemStack(Items.HOPPER),
                "Auto Transfer",
                "vertical"
        ));

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "dripstone_cauldron_4",
                WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM,
                6,
                -45,
                -190,
                Arrays.asList("dripstone_auto_transfer"),
                new ItemStack(Items.CAULDRON),
                "Cauldron 4",
                "vertical"
        ));

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "dripstone_cauldron_5",
                WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM,
                7,
                -45,
                -220,
                Arrays.asList("dripstone_cauldron_4"),
                new ItemStack(Items.CAULDRON),
                "Cauldron 5",
                "vertical"
        ));

        // Like the furnace chain, and unlike the guardian, fluid, teleporter and garden chains,
        // this chain also gets an edge from start_node to its first node.
        UpgradeTreeRegistry.registerConnection("start_node", "dripstone_cauldron_1");
        UpgradeTreeRegistry.registerConnection("dripstone_cauldron_1", "dripstone_cauldron_2");
        UpgradeTreeRegistry.registerConnection("dripstone_cauldron_2", "dripstone_cauldron_3");
        UpgradeTreeRegistry.registerConnection("dripstone_cauldron_3", "dripstone_auto_transfer");
        UpgradeTreeRegistry.registerConnection("dripstone_auto_transfer", "dripstone_cauldron_4");
        UpgradeTreeRegistry.registerConnection("dripstone_cauldron_4", "dripstone_cauldron_5");
    }

    private static void setupFurnaceNodes() {
        // The furnace pair is laid out horizontally: the fourth argument advances from 90 to 120
        // while the fifth stays 0.
        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "furnace_unlock",
                WidgetUnlockSystem.WidgetType.FURNACE,
                1,
                90,
                0,
                Arrays.asList("start_node"),
                new ItemStack(Items.FURNACE),
                "Furnace",
                "horizontal"
        ));

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "furnace_upgrade",
                WidgetUnlockSystem.WidgetType.FURNACE,
                2,
                120,
                0,
                Arrays.asList("furnace_unlock"),
                new ItemStack(Items.BLAST_FURNACE),
                "Furnace Upgrade",
                "horizontal"
        ));

        UpgradeTreeRegistry.registerConnection("start_node", "furnace_unlock");
        UpgradeTreeRegistry.registerConnection("furnace_unlock", "furnace_upgrade");
    }

    private static void setupFluidNodes() {
        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "fluid_base",
                WidgetUnlockSystem.WidgetType.FLUID_TANK,
                1,
                -45,
                64,
                Arrays.asList("start_node"),
                new ItemStack(Items.BUCKET),
                "Fluid Tank",
                "vertical"
        ));

        // Seven tiers follow the base, and the fifth argument steps by 50; tier 8 gives 64 + 7 *
        // 50 = 414. Every tier uses the same water bucket icon.
        for (int i = 2; i <= 8; i++) {
            String nodeId = "fluid_tier_" + i;
            String prevNodeId = i == 2 ? "fluid_base" : "fluid_tier_" + (i - 1);

            UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                    nodeId,
                    WidgetUnlockSystem.WidgetType.FLUID_TANK,
                    i,
                    -45,
                    64 + (i - 1) * 50,
                    Arrays.asList(prevNodeId),
                    new ItemStack(Items.WATER_BUCKET),
                    "Fluid Tier " + i,
                    "vertical"
            ));

            UpgradeTreeRegistry.registerConnection(prevNodeId, nodeId);
        }
    }

    private static void setupCraftingChainNodes() {
        // Both nodes hang off crafting_upgrade and step leftwards: the fourth argument goes from
        // -220 to -360 while the fifth stays -140.
        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "craft_trash_link",
                WidgetUnlockSystem.WidgetType.CRAFTING_TABLE,
                2,
                -220,
                -140,
                Arrays.asList("crafting_upgrade"),
                new ItemStack(Items.LAVA_BUCKET),
                "Trash Bin",
                "horizontal"
        ));

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "auto_crafter",
                WidgetUnlockSystem.WidgetType.CRAFTING_TABLE,
                3,
                -360,
                -140,
                Arrays.asList("craft_trash_link"),
                new ItemStack(Items.REDSTONE_TORCH),
                "Auto Crafter",
                "horizontal"
        ));

        UpgradeTreeRegistry.registerConnection("crafting_upgrade", "craft_trash_link");
        UpgradeTreeRegistry.registerConnection("craft_trash_link", "auto_crafter");
    }

    private static void setupTeleporterNodes() {
        // Tiers are written out rather than looped so that each can take its own icon. The fifth
        // argument still steps by 32 (64, 96, 128, 160, 192), as in the guardian chain, and tiers
        // 3 and 5 share the ender eye.
        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "teleporter_base",
                WidgetUnlockSystem.WidgetType.TELEPORTER,
                1,
                0,
                64,
                Arrays.asList("start_node"),
                new ItemStack(Items.ENDER_PEARL),
                "Teleporter",
                "vertical"
        ));

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "teleporter_tier_2",
                WidgetUnlockSystem.WidgetType.TELEPORTER,
                2,
                0,
                96,
                Arrays.asList("teleporter_base"),
                new ItemStack(Items.FLINT_AND_STEEL),
                "Teleporter Tier 2",
                "vertical"
        ));
        // Registering each edge right after its child node gives the same maps as registering all
        // edges afterwards, since each source here gets exactly one edge.
        UpgradeTreeRegistry.registerConnection("teleporter_base", "teleporter_tier_2");

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "teleporter_tier_3",
                WidgetUnlockSystem.WidgetType.TELEPORTER,
                3,
                0,
                128,
                Arrays.asList("teleporter_tier_2"),
                new ItemStack(Items.ENDER_EYE),
                "Teleporter Tier 3",
                "vertical"
        ));
        UpgradeTreeRegistry.registerConnection("teleporter_tier_2", "teleporter_tier_3");

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "teleporter_tier_4",
                WidgetUnlockSystem.WidgetType.TELEPORTER,
                4,
                0,
                160,
                Arrays.asList("teleporter_tier_3"),
                new ItemStack(Items.ENDER_CHEST),
                "Teleporter Tier 4",
                "vertical"
        ));
        UpgradeTreeRegistry.registerConnection("teleporter_tier_3", "teleporter_tier_4");

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "teleporter_tier_5",
                WidgetUnlockSystem.WidgetType.TELEPORTER,
                5,
                0,
                192,
                Arrays.asList("teleporter_tier_4"),
                new ItemStack(Items.ENDER_EYE),
                "Teleporter Tier 5",
                "vertical"
        ));
        UpgradeTreeRegistry.registerConnection("teleporter_tier_4", "teleporter_tier_5");
    }

    private static void setupTravelersGardenNodes() {
        // Any Throwable from the mod-list lookup is treated as if the mod were absent. In either
        // case none of the garden nodes or edges are registered.
        try {
            if (!ModList.get().isLoaded("travelersgarden")) return;
        } catch (Throwable t) {
            return;
        }

        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "tg_base",
                WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN,
                1,
                128,
                64,
                Arrays.asList("start_node"),
                new ItemStack(Items.OAK_SAPLING),
                "Traveler's Garden",
                "vertical"
        ));

        // Tiers 2 to 6 step the fifth argument by 30; tier 6 gives 64 + 5 * 30 = 214.
        for (int i = 2; i <= 6; i++) {
            String nodeId = "tg_tier_" + i;
            String prevNodeId = i == 2 ? "tg_base" : "tg_tier_" + (i - 1);

            UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                    nodeId,
                    WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN,
                    i,
                    128,
                    64 + (i - 1) * 30,
                    Arrays.asList(prevNodeId),
                    new ItemStack(Items.OAK_SAPLING),
                    "Traveler's Garden Tier " + i,
                    "vertical"
            ));

            UpgradeTreeRegistry.registerConnection(prevNodeId, nodeId);
        }
    }

    private static void setupAnvilNodes() {
        // Its only prerequisite is auto_crafter, which setupCraftingChainNodes registers earlier
        // in initializeUpgradeTree, so that node is already present when this one is added.
        UpgradeTreeRegistry.registerNode(new UpgradeNodeConfig(
                "anvil_base",
                WidgetUnlockSystem.WidgetType.ANVIL,
                1,
                -210,
                0,
                Arrays.asList("auto_crafter"),
                new ItemStack(Items.ANVIL),
                "Portable Anvil",
                "horizontal"
        ));
        UpgradeTreeRegistry.registerConnection("auto_crafter", "anvil_base");
    }

    private static ItemStack getGuardianTierIcon(int tier) {
        // Maps guardian tiers 1 to 10 to distinct icons, and any other tier falls back to the
        // elytra. The setup loop only asks for tiers 2 to 10, since the base node builds its
        // elytra icon directly.
        return switch (tier) {
            case 1 -> new ItemStack(Items.ELYTRA);
            case 2 -> new ItemStack(Items.FEATHER);
            case 3 -> new ItemStack(Items.PHANTOM_MEMBRANE);
            case 4 -> new ItemStack(Items.END_ROD);
            case 5 -> new ItemStack(Items.END_CRYSTAL);
            case 6 -> new ItemStack(Items.TORCH);
            case 7 -> new ItemStack(Items.DRAGON_HEAD);
            case 8 -> new ItemStack(Items.DRAGON_EGG);
            case 9 -> new ItemStack(Items.NETHER_STAR);
            case 10 -> new ItemStack(Items.BEACON);
            default -> new ItemStack(Items.ELYTRA);
        };
    }

    /**
     * Splices newNode into the edge from beforeNodeId to afterNodeId, then re-lays out that
     * widget's nodes. Only the edge map is rewired. The prerequisite lists inside the node
     * configs, including afterNodeId's, stay as they were, and newNode keeps whatever
     * prerequisites the caller built into it.
     */
    public static void insertUpgradeBetween(String beforeNodeId, String afterNodeId, UpgradeNodeConfig newNode) {
        UpgradeTreeRegistry.registerNode(newNode);

        // Drop the direct link so the new node sits between the two
        List<String> connections = UpgradeTreeRegistry.getConnections(beforeNodeId);
        // getConnections hands back the registry's own list, so this removal edits the stored
        // graph, and only the first matching edge is removed. If beforeNodeId has no edges, the
        // immutable empty list just returns false. If the direct edge was absent, the two edges
        // below are still added.
        connections.remove(afterNodeId);

        UpgradeTreeRegistry.registerConnection(beforeNodeId, newNode.id);
        UpgradeTreeRegistry.registerConnection(newNode.id, afterNodeId);

        // The tier-sorted nodes of the new node's widget, newNode included, are passed to the
        // layout engine along with newNode's layout type.
        List<UpgradeNodeConfig> widgetNodes = UpgradeTreeRegistry.getNodesForWidget(newNode.widgetType);
        UpgradeLayoutEngine.calculatePositions(widgetNodes, newNode.layoutType);
    }
}
