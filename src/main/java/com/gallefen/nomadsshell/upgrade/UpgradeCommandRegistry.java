/*
 * Maps upgrade-node IDs to command IDs, and command IDs to shared UpgradeCommand instances. An
 * upgrade request therefore takes two lookups: getCommandIdForNode turns a node ID into a command
 * ID, then getCommand returns the instance whose canExecute and execute act on the shell stack.
 * The static initializer fills one HashMap when the class loads, and every caller shares those
 * same instances. A null from either lookup means no command is available for that node or ID.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for all upgrade commands.
 * Add new commands here as they are created.
 */
public class UpgradeCommandRegistry {
    /**
     * Keyed by command ID. The static block uses literal keys, and for the tier commands these
     * match what getCommandId reports: UpgradeGuardianTierCommand(TIER_II) reports
     * "upgrade_guardian_tier_ii", the same string it is stored under. A second put with the same
     * key replaces the earlier command.
     */
    private static final Map<String, UpgradeCommand> commands = new HashMap<>();
    
    static {
        // Register all upgrade commands
        commands.put("add_dripstone_cauldron_1", new AddDripstoneCauldronCommand(1));
        commands.put("add_dripstone_cauldron_2", new AddDripstoneCauldronCommand(2));
        commands.put("add_dripstone_cauldron_3", new AddDripstoneCauldronCommand(3));
        commands.put("add_dripstone_cauldron_4", new AddDripstoneCauldronCommand(4));
        commands.put("add_dripstone_cauldron_5", new AddDripstoneCauldronCommand(5));
        commands.put("enable_dripstone_auto_pusher", new EnableDripstoneAutoPusherCommand());
        
        // Collector commands
        commands.put("unlock_collector", new UnlockCollectorCommand());
        commands.put("upgrade_collector_tier2", new UpgradeCollectorTier2Command());
        
        // Furnace commands
        commands.put("unlock_furnace", new UnlockFurnaceCommand());
        commands.put("upgrade_furnace_tier2", new UpgradeFurnaceTier2Command());
        commands.put("upgrade_furnace_performance", new UpgradeFurnacePerformanceCommand());
        commands.put("upgrade_furnace_template_slots", new UpgradeFurnaceTemplateSlotsCommand());
        
        // Guardian commands
        commands.put("unlock_guardian", new UnlockGuardianCommand());
        // There is one instance per target tier. Each instance compares the current tier only
        // against its own target, so a guardian below tier III can take the tier V command
        // directly.
        commands.put("upgrade_guardian_tier_ii", new UpgradeGuardianTierCommand(WidgetTier.TIER_II));
        commands.put("upgrade_guardian_tier_iii", new UpgradeGuardianTierCommand(WidgetTier.TIER_III));
        commands.put("upgrade_guardian_tier_iv", new UpgradeGuardianTierCommand(WidgetTier.TIER_IV));
        commands.put("upgrade_guardian_tier_v", new UpgradeGuardianTierCommand(WidgetTier.TIER_V));
        commands.put("upgrade_guardian_tier_vi", new UpgradeGuardianTierCommand(WidgetTier.TIER_VI));
        commands.put("upgrade_guardian_tier_vii", new UpgradeGuardianTierCommand(WidgetTier.TIER_VII));
        commands.put("upgrade_guardian_tier_viii", new UpgradeGuardianTierCommand(WidgetTier.TIER_VIII));
        commands.put("upgrade_guardian_tier_ix", new UpgradeGuardianTierCommand(WidgetTier.TIER_IX));
        commands.put("upgrade_guardian_tier_x", new UpgradeGuardianTierCommand(WidgetTier.TIER_X));
        
        // Teleporter commands
        commands.put("unlock_teleporter", new UnlockTeleporterCommand());
        commands.put("upgrade_teleporter_tier_ii", new UpgradeTeleporterTierCommand(WidgetTier.TIER_II));
        commands.put("upgrade_teleporter_tier_iii", new UpgradeTeleporterTierCommand(WidgetTier.TIER_III));
        commands.put("upgrade_teleporter_tier_iv", new UpgradeTeleporterTierCommand(WidgetTier.TIER_IV));
        commands.put("upgrade_teleporter_tier_v", new UpgradeTeleporterTierCommand(WidgetTier.TIER_V));
        
        // Fluid Tank commands
        commands.put("unlock_fluid_tank", new UnlockFluidTankCommand());
        // Each of these also rewrites the shell's tank capacity components when executed, not only
        // the widget tier.
        commands.put("upgrade_fluid_tank_tier_ii", new UpgradeFluidTankTierCommand(WidgetTier.TIER_II));
        commands.put("upgrade_fluid_tank_tier_iii", new UpgradeFluidTankTierCommand(WidgetTier.TIER_III));
        commands.put("upgrade_fluid_tank_tier_iv", new UpgradeFluidTankTierCommand(WidgetTier.TIER_IV));
        commands.put("upgrade_fluid_tank_tier_v", new UpgradeFluidTankTierCommand(WidgetTier.TIER_V));
        commands.put("upgrade_fluid_tank_tier_vi", new UpgradeFluidTankTierCommand(WidgetTier.TIER_VI));
        commands.put("upgrade_fluid_tank_tier_vii", new UpgradeFluidTankTierCommand(WidgetTier.TIER_VII));
        commands.put("upgrade_fluid_tank_tier_viii", new UpgradeFluidTankTierCommand(WidgetTier.TIER_VIII));
        
        // Crafting Table commands
        commands.put("unlock_crafting", new UnlockCraftingCommand());
        commands.put("upgrade_crafting_tier2", new UpgradeCraftingTier2Command());
        
        // Auto Crafter commands
        commands.put("unlock_auto_crafter", new UnlockAutoCrafterCommand());
    }
    
    /**
     * Get a command by its ID.
     */
    public static UpgradeCommand getCommand(String commandId) {
        // Returns null for any ID not in the map, so a caller that goes straight on to canExecute
        // or execute without checking gets a NullPointerException.
        return commands.get(commandId);
    }
    
    /**
     * Register a new command under its own ID.
     */
    public static void registerCommand(UpgradeCommand command) {
        // Stores the command under the ID it reports itself. This replaces any command already
        // held under that ID, including one put by the static block.
        commands.put(command.getCommandId(), command);
    }
    
    /**
     * Map node ID to command ID for the command-based upgrade system.
     * <p>
     * Nodes without a command mapping use the packet-based system.
     * </p>
     *
     * @param nodeId The upgrade node ID (e.g., "dripstone_1", "collector_unlock")
     * @return The command ID to execute (e.g., "add_dripstone_cauldron_1"), or null if there is no mapping
     */
    public static String getCommandIdForNode(String nodeId) {
        // A switch on a String throws NullPointerException for a null nodeId, so null never
        // reaches the default branch. Any other unmatched ID yields null.
        return switch (nodeId) {
            // Dripstone farm cauldrons
            case "dripstone_1" -> "add_dripstone_cauldron_1";
            case "dripstone_2" -> "add_dripstone_cauldron_2";
            case "dripstone_3" -> "add_dripstone_cauldron_3";
            case "dripstone_4" -> "add_dripstone_cauldron_4";
            case "dripstone_5" -> "add_dripstone_cauldron_5";
            case "dripstone_auto_transfer" -> "enable_dripstone_auto_pusher";

            // Collector
            case "collector_unlock" -> "unlock_collector";
            case "collector_tier2" -> "upgrade_collector_tier2";

            // Furnace
            case "furnace_unlock" -> "unlock_furnace";
            case "furnace_tier2" -> "upgrade_furnace_tier2";
            // Six node IDs share one command. That command increments a counter on the stack and
            // allows at most six increments, so each of these nodes adds one level rather than
            // setting a fixed level.
            case "furnace_smelt_speed_1", "furnace_fuel_eff_1", "furnace_smelt_speed_2",
                 "furnace_fuel_eff_2", "furnace_smelt_speed_3", "furnace_fuel_eff_3" ->
                "upgrade_furnace_performance";
            // Five node IDs share the template-slot command, whose counter caps at 5. Each
            // executed node adds one extra slot, whichever of the five it is.
            case "furnace_template_1", "furnace_template_2", "furnace_template_3",
                 "furnace_template_4", "furnace_tag_puller" ->
                "upgrade_furnace_template_slots";

            // Guardian
            case "guardian_leather" -> "unlock_guardian";
            // Guardian node names map in order onto tiers II to X, with guardian_leather as the
            // unlock. The caller passes the node name, not the tier number.
            case "guardian_gold" -> "upgrade_guardian_tier_ii";
            case "guardian_iron" -> "upgrade_guardian_tier_iii";
            case "guardian_diamond" -> "upgrade_guardian_tier_iv";
            case "guardian_netherite" -> "upgrade_guardian_tier_v";
            case "guardian_light" -> "upgrade_guardian_tier_vi";
            case "guardian_powder_snow" -> "upgrade_guardian_tier_vii";
            case "guardian_piglin" -> "upgrade_guardian_tier_viii";
            case "guardian_slowfall" -> "upgrade_guardian_tier_ix";
            case "guardian_invisibility" -> "upgrade_guardian_tier_x";

            // Teleporter
            case "teleporter_unlock" -> "unlock_teleporter";
            case "teleporter_nether" -> "upgrade_teleporter_tier_ii";
            case "teleporter_near" -> "upgrade_teleporter_tier_iii";
            case "teleporter_pocket" -> "upgrade_teleporter_tier_iv";
            case "teleporter_end" -> "upgrade_teleporter_tier_v";

            // Fluid Tank
            case "fluid_unlock" -> "unlock_fluid_tank";
            case "fluid_tier2" -> "upgrade_fluid_tank_tier_ii";
            case "fluid_tier3" -> "upgrade_fluid_tank_tier_iii";
            case "fluid_tier4" -> "upgrade_fluid_tank_tier_iv";
            case "fluid_tier5" -> "upgrade_fluid_tank_tier_v";
            case "fluid_tier6" -> "upgrade_fluid_tank_tier_vi";
            case "fluid_tier7" -> "upgrade_fluid_tank_tier_vii";
            case "fluid_tier8" -> "upgrade_fluid_tank_tier_viii";

            // Crafting Table
            case "crafting_2x2" -> "unlock_crafting";
            // crafting_3x3 leads to the command that sets the crafting table to tier II. That
            // command's canExecute refuses until crafting_2x2's unlock has been applied.
            case "crafting_3x3" -> "upgrade_crafting_tier2";

            // Auto Crafter
            case "auto_crafter_unlock" -> "unlock_auto_crafter";

            // No mapping - use legacy packet system
            default -> null;
        };
    }
}
