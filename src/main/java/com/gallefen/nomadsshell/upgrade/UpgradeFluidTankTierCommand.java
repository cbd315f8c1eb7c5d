/*
 * Raises the fluid tank widget to one fixed tier and resizes the shell's five tank slots to match.
 * The target tier comes from the constructor, and canExecute allows the upgrade only on an
 * unlocked tank whose current level is below it. execute first writes the tier, then
 * updateTankCapacities uses that same target tier to derive how many tanks are active and their
 * capacity. Both results are stored as data components on the stack.
 */
package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.util.FluidStackData;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrade command for Fluid Tank to specific tier.
 */
public class UpgradeFluidTankTierCommand implements UpgradeCommand {
    private final WidgetTier targetTier;
    
    public UpgradeFluidTankTierCommand(WidgetTier tier) {
        this.targetTier = tier;
    }
    
    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        // The tier is written before the capacities, but updateTankCapacities uses targetTier
        // directly rather than reading the stored tier back.
        WidgetUnlockSystem.setWidgetTier(
            WidgetType.FLUID_TANK,
            targetTier,
            shellStack
        );
        
        // Update all tank capacities based on new tier
        updateTankCapacities(shellStack, targetTier);
    }
    
    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        if (!WidgetUnlockSystem.isUnlocked(WidgetType.FLUID_TANK, shellStack)) {
            return false;
        }
        
        // Check if already at this tier or higher
        WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(WidgetType.FLUID_TANK, shellStack);
        // Only a higher tier passes, and tiers need not be taken in order: a tank at tier II can
        // take the tier V command directly.
        return currentTier.getLevel() < targetTier.getLevel();
    }
    
    @Override
    public String getCommandId() {
        // For TIER_IV this yields "upgrade_fluid_tank_tier_iv", the key the registry stores it
        // under.
        return "upgrade_fluid_tank_" + targetTier.name().toLowerCase();
    }
    
    /**
     * Update all tank capacities based on the tier.
     */
    private void updateTankCapacities(ItemStack shellStack, WidgetTier tier) {
        int maxTanks = getMaxTanksForTier(tier);
        
        // Walks all five fixed tank slots. For TIER_V, three tanks are active: tanks 1 to 3 get
        // 12000 and tanks 4 and 5 get 0.
        for (int i = 1; i <= 5; i++) {
            if (i <= maxTanks) {
                int capacity = getCorrectTankCapacity(tier, i);
                shellStack.set(getTankCapacityComponent(i), capacity);
                // Initialize tank with empty fluid if not set
                if (shellStack.get(getTankFluidComponent(i)) == null) {
                    shellStack.set(getTankFluidComponent(i), FluidStackData.EMPTY);
                }
            } else {
                // Clear unused tanks
                shellStack.set(getTankCapacityComponent(i), 0);
            }
        }
    }
    
    /**
     * Get correct tank capacity based on tier.
     */
    private static int getCorrectTankCapacity(WidgetTier tier, int tankIndex) {
        return switch (tier) {
            case TIER_I -> 3000;
            case TIER_II -> 3000;
            case TIER_III -> 6000;
            case TIER_IV -> 6000;
            case TIER_V -> 12000;
            case TIER_VI -> 12000;
            case TIER_VII -> 20000;
            case TIER_VIII -> 20000;
            case TIER_IX, TIER_X -> 20000;
            default -> 3000;
        };
    }
    
    /**
     * Get maximum number of tanks for a tier.
     */
    private static int getMaxTanksForTier(WidgetTier tier) {
        return switch (tier) {
            case TIER_I -> 1;
            case TIER_II, TIER_III -> 2;
            case TIER_IV, TIER_V -> 3;
            case TIER_VI, TIER_VII -> 4;
            case TIER_VIII, TIER_IX, TIER_X -> 5;
            default -> 1;
        };
    }
    
    /**
     * Get tank capacity component for a given tank index.
     */
    private static DataComponentType<Integer> getTankCapacityComponent(int tankIndex) {
        return switch (tankIndex) {
            case 1 -> ModDataComponents.TANK1_CAPACITY.get();
            case 2 -> ModDataComponents.TANK2_CAPACITY.get();
            case 3 -> ModDataComponents.TANK3_CAPACITY.get();
            case 4 -> ModDataComponents.TANK4_CAPACITY.get();
            case 5 -> ModDataComponents.TANK5_CAPACITY.get();
            // Only indices 1 to 5 have components; any other index throws.
            default -> throw new IllegalArgumentException("Invalid tank index: " + tankIndex);
        };
    }
    
    /**
     * Get tank fluid component for a given tank index.
     */
    private static DataComponentType<FluidStackData> getTankFluidComponent(int tankIndex) {
        return switch (tankIndex) {
            case 1 -> ModDataComponents.TANK1_FLUID.get();
            case 2 -> ModDataComponents.TANK2_FLUID.get();
            case 3 -> ModDataComponents.TANK3_FLUID.get();
            case 4 -> ModDataComponents.TANK4_FLUID.get();
            case 5 -> ModDataComponents.TANK5_FLUID.get();
            default -> throw new IllegalArgumentException("Invalid tank index: " + tankIndex);
        };
    }
}
