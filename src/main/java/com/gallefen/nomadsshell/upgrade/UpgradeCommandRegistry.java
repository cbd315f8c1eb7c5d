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
     * Keys are the IDs callers pass to getCommand; a later put with the same key silently replaces
     * the earlier command.
     */
    private static final Map<String, UpgradeCommand> commands = new HashMap<>();
    
    static {
        // Register all upgrade commands
        commands.put("add_dripstone_cauldron_1", new AddDripstoneCauldronCommand(1));
        // Each cauldron key carries its own count, so these five commands differ only in the
        // number handed to the constructor.
        commands.put("add_dripstone_cauldron_2", new AddDripstoneCauldronCommand(2));
        commands.put("add_dripstone_cauldron_3", new AddDripstoneCauldronCommand(3));
        commands.put("add_dripstone_cauldron_4", new AddDripstoneCauldronCommand(4));
        commands.put("add_dripstone_cauldron_5", new AddDripstoneCauldronCommand(5));
        commands.put("enable_dripstone_auto_pusher", new EnableDripstoneAutoPusherCommand());
        
        // Collector commands
        commands.put("unlock_collector", new UnlockCollectorCommand());
        // Static keys here are hand-written and must match what getCommandId returns if the
        // command is ever re-registered through registerCommand.
        commands.put("upgrade_collector_tier2", new UpgradeCollectorTier2Command());
        
        // Furnace commands
        commands.put("unlock_furnace", new UnlockFurnaceCommand());
        commands.put("upgrade_furnace_tier2", new UpgradeFurnaceTier2Command());
        commands.put("upgrade_furnace_performance", new UpgradeFurnacePerformanceCommand());
        commands.put("upgrade_furnace_template_slots", new UpgradeFurnaceTemplateSlotsCommand());
        
        // Guardian commands
        commands.put("unlock_guardian", new UnlockGuardianCommand());
        // Tier keys match getCommandId, which builds "upgrade_guardian_" plus the lowercased enum
        // name, e.g. TIER_II gives "upgrade_guardian_tier_ii".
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
        // Teleporter tiers stop at TIER_V; higher tiers have no key, so getCommand returns null
        // for them.
        commands.put("upgrade_teleporter_tier_ii", new UpgradeTeleporterTierCommand(WidgetTier.TIER_II));
        commands.put("upgrade_teleporter_tier_iii", new UpgradeTeleporterTierCommand(WidgetTier.TIER_III));
        commands.put("upgrade_teleporter_tier_iv", new UpgradeTeleporterTierCommand(WidgetTier.TIER_IV));
        commands.put("upgrade_teleporter_tier_v", new UpgradeTeleporterTierCommand(WidgetTier.TIER_V));
        
        // Fluid Tank commands
        commands.put("unlock_fluid_tank", new UnlockFluidTankCommand());
        // Fluid tank tiers stop at TIER_VIII even though capacity and tank-count tables also cover
        // TIER_IX and TIER_X.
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
        // Returns null for an unknown ID, so callers must check before calling execute or
        // canExecute.
        return commands.get(commandId);
    }
    
    /**
     * Register a new command under its own ID.
     */
    public static void registerCommand(UpgradeCommand command) {
        // Keyed by the command's own ID, so registering a command whose ID already exists replaces
        // the static entry.
        commands.put(command.getCommandId(), command);
    }
}
