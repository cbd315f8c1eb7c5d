package com.gallefen.nomadsshell.upgrade;

import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.util.FluidStackData;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Command to add a new dripstone cauldron to the shell.
 * Only allowed while the current cauldron count is exactly one below the cauldron index.
 */
public class AddDripstoneCauldronCommand implements UpgradeCommand {
    /**
     * One-based: index N creates the Nth cauldron, stored in the components suffixed N-1.
     */
    private final int cauldronIndex; // 1-5

    public AddDripstoneCauldronCommand(int cauldronIndex) {
        this.cauldronIndex = cauldronIndex;
    }

    @Override
    public void execute(ItemStack shellStack, ServerPlayer player) {
        // Increment cauldron count
        int currentCount = shellStack.getOrDefault(ModDataComponents.DRIP_CAULDRON_COUNT.get(), 0);
        // The count goes up by exactly one and is not set to cauldronIndex, so cauldrons stay
        // contiguous only if indices are applied in order 1, 2, 3.
        shellStack.set(ModDataComponents.DRIP_CAULDRON_COUNT.get(), currentCount + 1);

        // Initialize new cauldron components
        shellStack.set(getCauldronFluidComponent(cauldronIndex), FluidStackData.EMPTY);
        // Current fill in millibuckets; a new cauldron starts empty.
        shellStack.set(getCauldronMbComponent(cauldronIndex), 0);
        shellStack.set(getCauldronProgressComponent(cauldronIndex), 0);
    }

    @Override
    public boolean canExecute(ItemStack shellStack, ServerPlayer player) {
        int currentCount = shellStack.getOrDefault(ModDataComponents.DRIP_CAULDRON_COUNT.get(), 0);
        // With count 2, only index 3 passes; any index from 1 to the count is refused because that
        // cauldron already exists, and higher indices wait so cauldrons stay contiguous.
        return currentCount == cauldronIndex - 1; // Index must be the next after the current count
    }

    @Override
    public String getCommandId() {
        return "add_dripstone_cauldron_" + cauldronIndex;
    }

    /**
     * Indices outside 1 to 5 throw; the three lookups below share this mapping and the same range.
     */
    private DataComponentType<FluidStackData> getCauldronFluidComponent(int cauldronIndex) {
        return switch (cauldronIndex) {
            case 1 -> ModDataComponents.DRIP_SOURCE_FLUID_0.get();
            case 2 -> ModDataComponents.DRIP_SOURCE_FLUID_1.get();
            case 3 -> ModDataComponents.DRIP_SOURCE_FLUID_2.get();
            case 4 -> ModDataComponents.DRIP_SOURCE_FLUID_3.get();
            case 5 -> ModDataComponents.DRIP_SOURCE_FLUID_4.get();
            default -> throw new IllegalArgumentException("Invalid cauldron index: " + cauldronIndex);
        };
    }

    private DataComponentType<Integer> getCauldronMbComponent(int cauldronIndex) {
        return switch (cauldronIndex) {
            case 1 -> ModDataComponents.DRIP_CAULDRON_MB_0.get();
            case 2 -> ModDataComponents.DRIP_CAULDRON_MB_1.get();
            case 3 -> ModDataComponents.DRIP_CAULDRON_MB_2.get();
            case 4 -> ModDataComponents.DRIP_CAULDRON_MB_3.get();
            case 5 -> ModDataComponents.DRIP_CAULDRON_MB_4.get();
            default -> throw new IllegalArgumentException("Invalid cauldron index: " + cauldronIndex);
        };
    }

    private DataComponentType<Integer> getCauldronProgressComponent(int cauldronIndex) {
        return switch (cauldronIndex) {
            case 1 -> ModDataComponents.DRIP_PROGRESS_0.get();
            case 2 -> ModDataComponents.DRIP_PROGRESS_1.get();
            case 3 -> ModDataComponents.DRIP_PROGRESS_2.get();
            case 4 -> ModDataComponents.DRIP_PROGRESS_3.get();
            case 5 -> ModDataComponents.DRIP_PROGRESS_4.get();
            default -> throw new IllegalArgumentException("Invalid cauldron index: " + cauldronIndex);
        };
    }
}
