package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.util.FluidStackData;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Unlocks the Fluid Tank widget.
 * Initializes tank 1 with correct tier-based capacity and clears all other tanks.
 */
public class UnlockFluidTankCommand implements UpgradeCommand {

    /**
     * Reads the tier after unlocking, so the capacities follow whatever tier the shell currently
     * stores, not just Tier I.
     */
    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        // Unlock the fluid tank widget
        WidgetUnlockSystem.unlock(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);

        // Get current tier to determine tank capacity
        WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);

        // Initialize tank 1 with correct tier-based capacity
        int tank1Capacity = getCorrectTankCapacity(tier, 1);
        // Tank 1 is always available, so its capacity is set directly. Its components are separate
        // from the index lookups, which only cover tanks 2 to 5.
        shellStack.set(ModDataComponents.TANK1_CAPACITY.get(), tank1Capacity);
        shellStack.set(ModDataComponents.TANK1_FLUID.get(), FluidStackData.EMPTY);

        // Initialize tanks 2-5 based on tier
        int maxTanks = getMaxTanksForTier(tier);
        // Every tank from 2 to 5 is written, so no stale capacity or fluid from earlier data
        // remains. With TIER_III, for example, tank 2 gets 6000 and tanks 3 to 5 get 0.
        for (int i = 2; i <= 5; i++) {
            if (i <= maxTanks) {
                // This tank is available in the current tier
                int capacity = getCorrectTankCapacity(tier, i);
                shellStack.set(getTankCapacityComponent(i), capacity);
            } else {
                // This tank is locked in the current tier
                shellStack.set(getTankCapacityComponent(i), 0);
            }
            // Fluid is cleared in available and locked tanks alike.
            shellStack.set(getTankFluidComponent(i), FluidStackData.EMPTY);
        }
    }

    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        // Runs only on the first unlock, because it resets all tank contents.
        return !WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
    }

    @Override
    public String getCommandId() {
        return "unlock_fluid_tank";
    }

    /**
     * Get the correct tank capacity for a given tier and tank index.
     * All tanks have the same capacity within a tier.
     *
     * @param tier The current tier
     * @param tankIndex The tank index (1-5)
     * @return The capacity
     */
    private static int getCorrectTankCapacity(WidgetUnlockSystem.WidgetTier tier, int tankIndex) {
        return switch (tier) {
            case TIER_I -> 3000;
            case TIER_II -> 3000;
            case TIER_III -> 6000;
            case TIER_IV -> 6000;
            case TIER_V -> 12000;
            case TIER_VI -> 12000;
            case TIER_VII -> 20000;
            case TIER_VIII -> 20000;
            case TIER_IX -> 20000;
            case TIER_X -> 20000;
            default -> 3000;
        };
    }

    /**
     * Get the maximum number of tanks available for a given tier.
     * Locked tanks beyond this should have 0 capacity displayed.
     *
     * @param tier The current tier
     * @return Number of available tanks (1-5)
     */
    private static int getMaxTanksForTier(WidgetUnlockSystem.WidgetTier tier) {
        // Tank count grows one step behind capacity: 1 at Tier I, then one more tank every two
        // tiers, reaching 5 at Tier VIII.
        return switch (tier) {
            case TIER_I -> 1;        // only tank 1
            case TIER_II -> 2;       // tanks 1-2
            case TIER_III -> 2;      // tanks 1-2
            case TIER_IV -> 3;       // tanks 1-3
            case TIER_V -> 3;        // tanks 1-3
            case TIER_VI -> 4;       // tanks 1-4
            case TIER_VII -> 4;      // tanks 1-4
            case TIER_VIII -> 5;     // tanks 1-5
            case TIER_IX -> 5;       // tanks 1-5
            case TIER_X -> 5;        // tanks 1-5
            default -> 1;
        };
    }

    /**
     * Only tanks 2 to 5 are mapped; tank 1 uses its own components, so index 1 throws here.
     */
    private static DataComponentType<Integer> getTankCapacityComponent(int tankIndex) {
        return switch (tankIndex) {
            case 2 -> ModDataComponents.TANK2_CAPACITY.get();
            case 3 -> ModDataComponents.TANK3_CAPACITY.get();
            case 4 -> ModDataComponents.TANK4_CAPACITY.get();
            case 5 -> ModDataComponents.TANK5_CAPACITY.get();
            default -> throw new IllegalArgumentException("Invalid tank index: " + tankIndex);
        };
    }

    private static DataComponentType<FluidStackData> getTankFluidComponent(int tankIndex) {
        return switch (tankIndex) {
            case 2 -> ModDataComponents.TANK2_FLUID.get();
            case 3 -> ModDataComponents.TANK3_FLUID.get();
            case 4 -> ModDataComponents.TANK4_FLUID.get();
            case 5 -> ModDataComponents.TANK5_FLUID.get();
            default -> throw new IllegalArgumentException("Invalid tank index: " + tankIndex);
        };
    }
}
