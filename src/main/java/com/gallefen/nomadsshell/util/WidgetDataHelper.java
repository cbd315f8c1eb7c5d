/*
 * Reads and writes per-widget state as data components on the shell stack that
 * ShellItem.findWornshell returns, for the trash bin, furnace, fluid tanks, dripstone cauldrons,
 * anvil, auto crafter, crafting table, guardian toggles, slot memory, collector and auto feeder.
 * Most methods repeat that lookup; when it yields an empty stack, getters return a fixed default
 * and setters write nothing. Numbered slots map to separate components chosen by switch or if
 * chains, while list and map state is copied, changed and written back whole. Tank availability
 * derives from the FLUID_TANK tier, and the extract helpers take one matching item from the player
 * inventory, when input-from-both is on, and then from shell storage.
 */
package com.gallefen.nomadsshell.util;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.ShellMenu;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.material.Fluids;

/**
 * Helper class for managing widget data stored on the worn shell
 * Provides easy access to widget data with default values
 */
public class WidgetDataHelper {
    
    /**
     * Trash Bin Widget Data Helpers
     */
    
    public static ItemStack getTrashBinItem(Player player) {
        // Every getter starts with this lookup; an empty stack from it short-circuits to
        // ItemStack.EMPTY, so a caller cannot tell a missing shell from an empty bin.
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        // When the shell has no TRASH_BIN_ITEM component yet, getOrDefault hands back
        // ItemStackData.EMPTY, which toItemStack turns into the empty result.
        ItemStackData data = shell.getOrDefault(ModDataComponents.TRASH_BIN_ITEM.get(), ItemStackData.EMPTY);
        return data.toItemStack();
    }
    
    public static void setTrashBinItem(Player player, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // An empty item is written as ItemStackData.EMPTY rather than removing the component, so
        // after clearing the component is present but holds the empty marker; the getter treats
        // both cases alike.
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        shell.set(ModDataComponents.TRASH_BIN_ITEM.get(), data);
    }
    
    public static void clearTrashBinItem(Player player) {
        // Clearing goes through the setter, so it inherits the missing-shell check and writes the
        // empty marker the same way.
        setTrashBinItem(player, ItemStack.EMPTY);
    }
    
    /**
     * Furnace Widget Data Helpers
     */
    
    public static ItemStack getFurnaceInputItem(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        // Same read pattern as the trash bin: an absent component falls back to
        // ItemStackData.EMPTY and converts to an empty stack.
        ItemStackData data = shell.getOrDefault(ModDataComponents.FURNACE_INPUT_ITEM.get(), ItemStackData.EMPTY);
        return data.toItemStack();
    }
    
    public static void setFurnaceInputItem(Player player, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // The caller's stack is passed to ItemStackData.of as given; the tank and drip item
        // setters further down pass a copy of the stack instead.
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        shell.set(ModDataComponents.FURNACE_INPUT_ITEM.get(), data);
    }

    // Input tag ghost item (recorder)
    public static ItemStack getInputTagRecorderGhost(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The input recorder ghost lives in its own component, apart from FURNACE_INPUT_ITEM, so
        // setting one never changes the other.
        ItemStackData data = shell.getOrDefault(ModDataComponents.FURNACE_INPUT_TAG_RECORDER_ITEM.get(), ItemStackData.EMPTY);
        return data.toItemStack();
    }

    public static void setInputTagRecorderGhost(Player player, ItemStack stack) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        // Empty stacks collapse to ItemStackData.EMPTY inline, matching the other item setters.
        shell.set(ModDataComponents.FURNACE_INPUT_TAG_RECORDER_ITEM.get(), stack.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(stack));
    }

    public static int getInputTagRecorderIndex(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return 0;
        }
        // Returns 0 both when no shell is found and when no index was ever recorded, so index 0 is
        // also the starting point.
        return shell.getOrDefault(ModDataComponents.FURNACE_INPUT_TAG_RECORDER_INDEX.get(), 0);
    }

    public static void setInputTagRecorderIndex(Player player, int idx) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        // The index is stored as given with no clamping, unlike the progress and burn-time
        // setters.
        shell.set(ModDataComponents.FURNACE_INPUT_TAG_RECORDER_INDEX.get(), idx);
    }

    // Fuel tag ghost item (recorder)
    public static ItemStack getFuelTagRecorderGhost(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Fuel recorder state uses the FURNACE_FUEL_TAG_RECORDER components, so the input and fuel
        // recorders keep independent ghost items and indices.
        ItemStackData data = shell.getOrDefault(ModDataComponents.FURNACE_FUEL_TAG_RECORDER_ITEM.get(), ItemStackData.EMPTY);
        return data.toItemStack();
    }

    public static void setFuelTagRecorderGhost(Player player, ItemStack stack) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.FURNACE_FUEL_TAG_RECORDER_ITEM.get(), stack.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(stack));
    }

    public static int getFuelTagRecorderIndex(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return 0;
        }
        // Defaults to 0, like the input recorder index.
        return shell.getOrDefault(ModDataComponents.FURNACE_FUEL_TAG_RECORDER_INDEX.get(), 0);
    }

    public static void setFuelTagRecorderIndex(Player player, int idx) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.FURNACE_FUEL_TAG_RECORDER_INDEX.get(), idx);
    }
    
    public static ItemStack getFurnaceFuelItem(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        // Reads the fuel slot item, falling back to an empty stack when the component is absent.
        ItemStackData data = shell.getOrDefault(ModDataComponents.FURNACE_FUEL_ITEM.get(), ItemStackData.EMPTY);
        return data.toItemStack();
    }
    
    public static void setFurnaceFuelItem(Player player, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Empty fuel is stored as the empty marker, so a later getFurnaceFuelItem returns
        // ItemStack.EMPTY.
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        shell.set(ModDataComponents.FURNACE_FUEL_ITEM.get(), data);
    }
    
    public static ItemStack getFurnaceOutputItem(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        // Output slot read, with the same absent-component fallback as the input and fuel slots.
        ItemStackData data = shell.getOrDefault(ModDataComponents.FURNACE_OUTPUT_ITEM.get(), ItemStackData.EMPTY);
        return data.toItemStack();
    }
    
    public static void setFurnaceOutputItem(Player player, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        shell.set(ModDataComponents.FURNACE_OUTPUT_ITEM.get(), data);
    }
    
    public static int getFurnaceSmeltingProgress(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return 0;
        }
        
        // Progress defaults to 0 when it was never written, so a fresh shell reads as zero
        // progress.
        return shell.getOrDefault(ModDataComponents.FURNACE_SMELTING_PROGRESS.get(), 0);
    }
    
    public static void setFurnaceSmeltingProgress(Player player, int progress) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Negative values are raised to 0, for example -3 is stored as 0; there is no upper bound,
        // so any limit on progress must come from the caller.
        shell.set(ModDataComponents.FURNACE_SMELTING_PROGRESS.get(), Math.max(0, progress));
    }
    
    public static int getFurnaceFuelBurnTime(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return 0;
        }
        
        return shell.getOrDefault(ModDataComponents.FURNACE_FUEL_BURN_TIME.get(), 0);
    }
    
    public static void setFurnaceFuelBurnTime(Player player, int burnTime) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Clamped at zero the same way: a burn time of -20 is stored as 0, while large values pass
        // through unchanged.
        shell.set(ModDataComponents.FURNACE_FUEL_BURN_TIME.get(), Math.max(0, burnTime));
    }
    
    public static int getFurnaceMaxFuelBurnTime(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return 0;
        }
        
        // Returns 0 when unset, the same default as the current burn time.
        return shell.getOrDefault(ModDataComponents.FURNACE_MAX_FUEL_BURN_TIME.get(), 0);
    }
    
    public static void setFurnaceMaxFuelBurnTime(Player player, int maxBurnTime) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Only the lower bound is enforced; nothing here compares the maximum with the current
        // burn time.
        shell.set(ModDataComponents.FURNACE_MAX_FUEL_BURN_TIME.get(), Math.max(0, maxBurnTime));
    }
    
    /**
     * Clear all furnace data
     */
    public static void clearFurnaceData(Player player) {
        // Resets input, fuel, output, progress, burn time and max burn time in turn, each setter
        // repeating the shell lookup; templates, tags, recorder ghosts, the performance level and
        // the input-from-both flag keep their values.
        setFurnaceInputItem(player, ItemStack.EMPTY);
        setFurnaceFuelItem(player, ItemStack.EMPTY);
        setFurnaceOutputItem(player, ItemStack.EMPTY);
        setFurnaceSmeltingProgress(player, 0);
        setFurnaceFuelBurnTime(player, 0);
        setFurnaceMaxFuelBurnTime(player, 0);
    }
    
    /**
     * Fluid Tank Widget Data Helpers
     */
    
    /**
     * Get default tank capacity based on widget tier
     */
    public static int getDefaultTankCapacity(WidgetUnlockSystem.WidgetType widgetType, WidgetUnlockSystem.WidgetTier tier, int tankIndex) {
        // Use tier-based capacity for all tanks
        return switch (tier) {
            // The result depends only on tier; widgetType and tankIndex are not consulted, so
            // every tank of one shell gets the same default, for example 12000 mB for each tank at
            // TIER_V.
            case TIER_I -> 3000;      // Tank 1: 3000 mB
            case TIER_II -> 6000;     // Tank 1&2: 6000 mB
            case TIER_III -> 6000;    // Tank 1&2: 6000 mB
            case TIER_IV -> 6000;     // Tank 1,2&3: 6000 mB
            case TIER_V -> 12000;     // Tank 1,2&3: 12000 mB
            case TIER_VI -> 12000;    // Tank 1,2,3&4: 12000 mB
            case TIER_VII -> 20000;   // Tank 1,2,3&4: 20000 mB
            case TIER_VIII -> 20000;  // Tank 1,2,3,4&5: 20000 mB
            case TIER_IX -> 20000;    // Tank 1,2,3,4&5: 20000 mB
            case TIER_X -> 20000;     // Tank 1,2,3,4&5: 20000 mB
            // Tiers not listed above, such as TIER_0, fall back to the TIER_I capacity of 3000 mB.
            default -> 3000;
        };
    }
    
    /**
     * Get fluid in specific tank (1-5)
     */
    public static FluidStackData getTankFluid(Player player, int tankIndex) {
        // A missing shell yields FluidStackData.EMPTY, the same value as an unset tank.
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return FluidStackData.EMPTY;
        }
        
        // Tank indices are 1-based here, unlike the 0-based drip, collector and feeder slots; each
        // index maps to its own TANKn_FLUID component.
        if (tankIndex == 1) {
            return shell.getOrDefault(ModDataComponents.TANK1_FLUID.get(), FluidStackData.EMPTY);
        } else if (tankIndex == 2) {
            return shell.getOrDefault(ModDataComponents.TANK2_FLUID.get(), FluidStackData.EMPTY);
        } else if (tankIndex == 3) {
            return shell.getOrDefault(ModDataComponents.TANK3_FLUID.get(), FluidStackData.EMPTY);
        } else if (tankIndex == 4) {
            return shell.getOrDefault(ModDataComponents.TANK4_FLUID.get(), FluidStackData.EMPTY);
        } else if (tankIndex == 5) {
            return shell.getOrDefault(ModDataComponents.TANK5_FLUID.get(), FluidStackData.EMPTY);
        }
        
        // Any index outside 1 to 5, including 0, reads as empty.
        return FluidStackData.EMPTY;
    }

    /**
     * Get potion item vessel in specific tank (1-5)
     */
    public static ItemStack getTankPotionItem(Player player, int tankIndex) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (tankIndex == 1) {
            // The stored vessel item for a tank's potion is converted back to an ItemStack; an
            // unset tank reads as empty.
            return shell.getOrDefault(ModDataComponents.TANK1_POTION_ITEM.get(), ItemStackData.EMPTY).toItemStack();
        } else if (tankIndex == 2) {
            return shell.getOrDefault(ModDataComponents.TANK2_POTION_ITEM.get(), ItemStackData.EMPTY).toItemStack();
        } else if (tankIndex == 3) {
            return shell.getOrDefault(ModDataComponents.TANK3_POTION_ITEM.get(), ItemStackData.EMPTY).toItemStack();
        } else if (tankIndex == 4) {
            return shell.getOrDefault(ModDataComponents.TANK4_POTION_ITEM.get(), ItemStackData.EMPTY).toItemStack();
        } else if (tankIndex == 5) {
            return shell.getOrDefault(ModDataComponents.TANK5_POTION_ITEM.get(), ItemStackData.EMPTY).toItemStack();
        }
        // Out-of-range indices return an empty stack rather than throwing.
        return ItemStack.EMPTY;
    }

    /**
     * Potion support for tanks
     */
    public static PotionContents getTankPotionContents(Player player, int tankIndex) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return PotionContents.EMPTY;
        }
        if (tankIndex == 1) {
            // Potion contents default to PotionContents.EMPTY when the tank has never held a
            // potion.
            return shell.getOrDefault(ModDataComponents.TANK1_POTION_CONTENTS.get(), PotionContents.EMPTY);
        } else if (tankIndex == 2) {
            return shell.getOrDefault(ModDataComponents.TANK2_POTION_CONTENTS.get(), PotionContents.EMPTY);
        } else if (tankIndex == 3) {
            return shell.getOrDefault(ModDataComponents.TANK3_POTION_CONTENTS.get(), PotionContents.EMPTY);
        } else if (tankIndex == 4) {
            return shell.getOrDefault(ModDataComponents.TANK4_POTION_CONTENTS.get(), PotionContents.EMPTY);
        } else if (tankIndex == 5) {
            return shell.getOrDefault(ModDataComponents.TANK5_POTION_CONTENTS.get(), PotionContents.EMPTY);
        }
        // Indices outside 1 to 5 read as PotionContents.EMPTY.
        return PotionContents.EMPTY;
    }

    public static void setTankPotionContents(Player player, int tankIndex, PotionContents contents) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return;
        }
        if (tankIndex == 1) {
            // The contents object is stored as passed, with no empty substitution, and indices
            // outside 1 to 5 match no branch and write nothing.
            shell.set(ModDataComponents.TANK1_POTION_CONTENTS.get(), contents);
        } else if (tankIndex == 2) {
            shell.set(ModDataComponents.TANK2_POTION_CONTENTS.get(), contents);
        } else if (tankIndex == 3) {
            shell.set(ModDataComponents.TANK3_POTION_CONTENTS.get(), contents);
        } else if (tankIndex == 4) {
            shell.set(ModDataComponents.TANK4_POTION_CONTENTS.get(), contents);
        } else if (tankIndex == 5) {
            shell.set(ModDataComponents.TANK5_POTION_CONTENTS.get(), contents);
        }
    }

    public static void setTankPotionItem(Player player, int tankIndex, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return;
        }
        // The item is copied before wrapping, so later changes to the caller's stack cannot reach
        // what this call hands to ItemStackData.of.
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item.copy());
        // A switch statement with no default, so an index outside 1 to 5 writes nothing.
        switch (tankIndex) {
            case 1 -> shell.set(ModDataComponents.TANK1_POTION_ITEM.get(), data);
            case 2 -> shell.set(ModDataComponents.TANK2_POTION_ITEM.get(), data);
            case 3 -> shell.set(ModDataComponents.TANK3_POTION_ITEM.get(), data);
            case 4 -> shell.set(ModDataComponents.TANK4_POTION_ITEM.get(), data);
            case 5 -> shell.set(ModDataComponents.TANK5_POTION_ITEM.get(), data);
        }
    }

    // Water layer per tank
    public static PotionContents getTankWaterContents(Player player, int tankIndex) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return PotionContents.EMPTY;
        return switch (tankIndex) {
            // Each tank keeps a water layer beside its potion layer in separate components; both
            // read PotionContents.EMPTY when unset.
            case 1 -> shell.getOrDefault(ModDataComponents.TANK1_WATER_CONTENTS.get(), PotionContents.EMPTY);
            case 2 -> shell.getOrDefault(ModDataComponents.TANK2_WATER_CONTENTS.get(), PotionContents.EMPTY);
            case 3 -> shell.getOrDefault(ModDataComponents.TANK3_WATER_CONTENTS.get(), PotionContents.EMPTY);
            case 4 -> shell.getOrDefault(ModDataComponents.TANK4_WATER_CONTENTS.get(), PotionContents.EMPTY);
            case 5 -> shell.getOrDefault(ModDataComponents.TANK5_WATER_CONTENTS.get(), PotionContents.EMPTY);
            default -> PotionContents.EMPTY;
        };
    }

    public static void setTankWaterContents(Player player, int tankIndex, PotionContents contents) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        switch (tankIndex) {
            // Stored as passed; indices outside 1 to 5 match no case and are dropped.
            case 1 -> shell.set(ModDataComponents.TANK1_WATER_CONTENTS.get(), contents);
            case 2 -> shell.set(ModDataComponents.TANK2_WATER_CONTENTS.get(), contents);
            case 3 -> shell.set(ModDataComponents.TANK3_WATER_CONTENTS.get(), contents);
            case 4 -> shell.set(ModDataComponents.TANK4_WATER_CONTENTS.get(), contents);
            case 5 -> shell.set(ModDataComponents.TANK5_WATER_CONTENTS.get(), contents);
        }
    }

    public static ItemStack getTankWaterItem(Player player, int tankIndex) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        return switch (tankIndex) {
            // Water vessel items mirror the potion vessel items, one component per tank, and read
            // empty when unset or out of range.
            case 1 -> shell.getOrDefault(ModDataComponents.TANK1_WATER_ITEM.get(), ItemStackData.EMPTY).toItemStack();
            case 2 -> shell.getOrDefault(ModDataComponents.TANK2_WATER_ITEM.get(), ItemStackData.EMPTY).toItemStack();
            case 3 -> shell.getOrDefault(ModDataComponents.TANK3_WATER_ITEM.get(), ItemStackData.EMPTY).toItemStack();
            case 4 -> shell.getOrDefault(ModDataComponents.TANK4_WATER_ITEM.get(), ItemStackData.EMPTY).toItemStack();
            case 5 -> shell.getOrDefault(ModDataComponents.TANK5_WATER_ITEM.get(), ItemStackData.EMPTY).toItemStack();
            default -> ItemStack.EMPTY;
        };
    }

    public static void setTankWaterItem(Player player, int tankIndex, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        // Copied before wrapping, as in setTankPotionItem.
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item.copy());
        switch (tankIndex) {
            case 1 -> shell.set(ModDataComponents.TANK1_WATER_ITEM.get(), data);
            case 2 -> shell.set(ModDataComponents.TANK2_WATER_ITEM.get(), data);
            case 3 -> shell.set(ModDataComponents.TANK3_WATER_ITEM.get(), data);
            case 4 -> shell.set(ModDataComponents.TANK4_WATER_ITEM.get(), data);
            case 5 -> shell.set(ModDataComponents.TANK5_WATER_ITEM.get(), data);
        }
    }
    
    /**
     * Set fluid in specific tank (1-5)
     */
    public static void setTankFluid(Player player, int tankIndex, FluidStackData fluid) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return;
        }
        
        // Writes only the fluid component; the tank's capacity, potion and water components stay
        // unchanged, and indices outside 1 to 5 are ignored.
        if (tankIndex == 1) {
            shell.set(ModDataComponents.TANK1_FLUID.get(), fluid);
        } else if (tankIndex == 2) {
            shell.set(ModDataComponents.TANK2_FLUID.get(), fluid);
        } else if (tankIndex == 3) {
            shell.set(ModDataComponents.TANK3_FLUID.get(), fluid);
        } else if (tankIndex == 4) {
            shell.set(ModDataComponents.TANK4_FLUID.get(), fluid);
        } else if (tankIndex == 5) {
            shell.set(ModDataComponents.TANK5_FLUID.get(), fluid);
        }
    }
    
    /**
     * Get tank capacity (1-5) with dynamic tank selection
     */
    public static int getTankCapacity(Player player, int tankIndex) {
        // With no shell the capacity is 0, which differs from an unset tank on a found shell,
        // where the tier default applies.
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return 0;
        }
        
        // Get tank count based on widget tier
        var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shell);
        // Tier to tank count: TIER_III allows 2 tanks and TIER_VII allows 4, while a tier not
        // listed, such as TIER_0, gets 1. These bounds line up with the tier thresholds in
        // isTank2Unlocked through isTank5Unlocked.
        int maxTanks = switch (tier) {
            case TIER_I -> 1;      // 1 tank
            case TIER_II, TIER_III -> 2;   // 2 tanks
            case TIER_IV, TIER_V -> 3;     // 3 tanks
            case TIER_VI, TIER_VII -> 4;   // 4 tanks
            case TIER_VIII, TIER_IX, TIER_X -> 5;   // 5 tanks
            default -> 1;
        };
        
        // Check if tank is available
        if (tankIndex > maxTanks) {
            // This check comes before the stored lookup, so a stored capacity for a tank above the
            // tier's count is never returned; at TIER_III tank 3 reads 0.
            return 0;
        }
        
        // An index of 0 or below passes the check above and lands in the default arm, reading 0.
        int storedCapacity = switch (tankIndex) {
            case 1 -> shell.getOrDefault(ModDataComponents.TANK1_CAPACITY.get(), 0);
            case 2 -> shell.getOrDefault(ModDataComponents.TANK2_CAPACITY.get(), 0);
            case 3 -> shell.getOrDefault(ModDataComponents.TANK3_CAPACITY.get(), 0);
            case 4 -> shell.getOrDefault(ModDataComponents.TANK4_CAPACITY.get(), 0);
            case 5 -> shell.getOrDefault(ModDataComponents.TANK5_CAPACITY.get(), 0);
            default -> 0;
        };
        
        // If stored capacity is 0 (not set), return default based on widget tier
        if (storedCapacity == 0 && tankIndex <= maxTanks) {
            // A stored 0 counts as unset: at TIER_II, tank 2 with nothing stored returns 6000,
            // while a stored 4000 is returned as is. Because the index check has only an upper
            // bound, index 0 also reaches this branch and returns the tier default.
            return getDefaultTankCapacity(WidgetUnlockSystem.WidgetType.FLUID_TANK, tier, tankIndex);
        }
        
        return storedCapacity;
    }
    
    /**
     * Set tank capacity (1-5)
     */
    public static void setTankCapacity(Player player, int tankIndex, int capacity) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return;
        }
        
        if (tankIndex == 1) {
            // Negative capacities are stored as 0, and a stored 0 makes getTankCapacity fall back
            // to the tier default, so writing 0 restores the default rather than giving the tank
            // zero room.
            shell.set(ModDataComponents.TANK1_CAPACITY.get(), Math.max(0, capacity));
        } else if (tankIndex == 2) {
            shell.set(ModDataComponents.TANK2_CAPACITY.get(), Math.max(0, capacity));
        } else if (tankIndex == 3) {
            shell.set(ModDataComponents.TANK3_CAPACITY.get(), Math.max(0, capacity));
        } else if (tankIndex == 4) {
            shell.set(ModDataComponents.TANK4_CAPACITY.get(), Math.max(0, capacity));
        } else if (tankIndex == 5) {
            shell.set(ModDataComponents.TANK5_CAPACITY.get(), Math.max(0, capacity));
        }
    }
    
    /**
     * Check if tank 2 is unlocked (Widget Tier II+)
     */
    public static boolean isTank2Unlocked(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return false;
        }
        
        // Check widget tier: Tank2 unlocked at Tier II+
        var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shell);
        // Relies on WidgetTier declaration order: ordinals must rise with tier, so reordering the
        // enum changes which shells see tank 2. Tiers ordered before TIER_II return false.
        return tier.ordinal() >= WidgetUnlockSystem.WidgetTier.TIER_II.ordinal();
    }
    
    /**
     * Set tank 2 unlocked status (Widget Tier II+)
     */
    public static void setTank2Unlocked(Player player, boolean unlocked) {
        // Tank unlock status is based on widget tier, not stored separately; does nothing
    }
    
    /**
     * Check if tank 3 is unlocked (Widget Tier IV+)
     */
    public static boolean isTank3Unlocked(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return false;
        }
        
        // Check widget tier: Tank3 unlocked at Tier IV+
        var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shell);
        // Tank 3 needs TIER_IV or later, matching the 3-tank bound that getTankCapacity gives
        // TIER_IV and TIER_V.
        return tier.ordinal() >= WidgetUnlockSystem.WidgetTier.TIER_IV.ordinal();
    }
    
    /**
     * Set tank 3 unlocked status (Widget Tier IV+)
     */
    public static void setTank3Unlocked(Player player, boolean unlocked) {
        // Tank unlock status is based on widget tier, not stored separately; does nothing
    }
    
    /**
     * Check if tank 4 is unlocked (Widget Tier VI+)
     */
    public static boolean isTank4Unlocked(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return false;
        }
        
        // Check widget tier: Tank4 unlocked at Tier VI+
        var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shell);
        // Tank 4 needs TIER_VI or later, the first tier whose count in getTankCapacity reaches 4.
        return tier.ordinal() >= WidgetUnlockSystem.WidgetTier.TIER_VI.ordinal();
    }
    
    /**
     * Set tank 4 unlocked status (Widget Tier VI+)
     */
    public static void setTank4Unlocked(Player player, boolean unlocked) {
        // Tank unlock status is based on widget tier, not stored separately; does nothing
    }
    
    /**
     * Check if tank 5 is unlocked (Widget Tier VIII+)
     */
    public static boolean isTank5Unlocked(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return false;
        }
        
        // Check widget tier: Tank5 unlocked at Tier VIII+
        var tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shell);
        // Tank 5 needs TIER_VIII or later, which getTankCapacity maps to 5 tanks.
        return tier.ordinal() >= WidgetUnlockSystem.WidgetTier.TIER_VIII.ordinal();
    }
    
    /**
     * Set tank 5 unlocked status (Widget Tier VIII+)
     */
    public static void setTank5Unlocked(Player player, boolean unlocked) {
        // Tank unlock status is based on widget tier, not stored separately; does nothing
    }
    
    /**
     * Drain tank (set to empty)
     */
    public static void drainTank(Player player, int tankIndex) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return;
        }
        
        // Writes an explicit empty-fluid record with amount 0 through setTankFluid, which repeats
        // the shell lookup; the tank's capacity, potion and water components are left untouched.
        FluidStackData emptyFluid = new FluidStackData(Fluids.EMPTY, 0);
        setTankFluid(player, tankIndex, emptyFluid);
    }
    
    // ==================== FURNACE PERFORMANCE UPGRADE ====================
    
    /**
     * Get Furnace performance upgrade level (0-6)
     */
    public static int getFurnacePerfUpgradeLevel(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return 0;
        
        // Read values are clamped as well, so a stored 9 reads as 6 and a stored -1 as 0, whatever
        // wrote the component.
        int lvl = shell.getOrDefault(ModDataComponents.FURNACE_PERF_UPGRADE_LEVEL.get(), 0);
        // Clamp level to valid range
        if (lvl < 0) lvl = 0;
        else if (lvl > 6) lvl = 6;
        return lvl;
    }
    
    /**
     * Set Furnace performance upgrade level (0-6)
     */
    public static void setFurnacePerfUpgradeLevel(Player player, int level) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Clamp level to valid range
        int lvl = Math.max(0, Math.min(6, level));
        // The clamped value is what gets stored: level 8 is saved as 6.
        shell.set(ModDataComponents.FURNACE_PERF_UPGRADE_LEVEL.get(), lvl);
    }
    
    // ========== Furnace Input From Both Helpers ==========
    
    /**
     * Get Furnace input from both mode
     */
    public static boolean getFurnaceInputFromBoth(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        
        // Defaults to false, so until the flag is set the template and tag extraction helpers only
        // search shell storage, not the player's own inventory.
        return shell.getOrDefault(ModDataComponents.FURNACE_INPUT_FROM_BOTH.get(), false);
    }
    
    /**
     * Set Furnace input from both mode
     */
    public static void setFurnaceInputFromBoth(Player player, boolean inputFromBoth) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Written as given; hasTemplateItem, extractTemplateItem and extractItemMatchingTags read
        // it afresh on each call.
        shell.set(ModDataComponents.FURNACE_INPUT_FROM_BOTH.get(), inputFromBoth);
    }
    
    /**
     * Get Furnace previous input item for comparison
     */
    public static ItemStack getFurnacePreviousInputItem(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        // Kept in its own component, apart from FURNACE_INPUT_ITEM; unset reads as empty.
        ItemStackData data = shell.getOrDefault(ModDataComponents.FURNACE_PREVIOUS_INPUT_ITEM.get(), ItemStackData.EMPTY);
        return data.toItemStack();
    }
    
    /**
     * Set Furnace previous input item for comparison
     */
    public static void setFurnacePreviousInputItem(Player player, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        shell.set(ModDataComponents.FURNACE_PREVIOUS_INPUT_ITEM.get(), data);
    }

    // ========== DripStone widget helpers ==========

    public static int getDripCauldronCount(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return 0;
        int c = shell.getOrDefault(ModDataComponents.DRIP_CAULDRON_COUNT.get(), 0);
        // The count is clamped on read to 0 to 5, matching the five numbered drip components: a
        // stored 7 reads as 5.
        return Math.max(0, Math.min(5, c));
    }

    public static void setDripCauldronCount(Player player, int count) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        // Clamped the same way on write, so a count of 6 is stored as 5 and -2 as 0.
        int c = Math.max(0, Math.min(5, count));
        shell.set(ModDataComponents.DRIP_CAULDRON_COUNT.get(), c);
    }

    /**
     * Maps a 0-based cauldron index to its source fluid component; every caller in this class
     * clamps the index to 0 to 4 before calling.
     */
    private static DataComponentType<FluidStackData> dripSourceKey(int idx) {
        return switch (idx) {
            case 0 -> ModDataComponents.DRIP_SOURCE_FLUID_0.get();
            case 1 -> ModDataComponents.DRIP_SOURCE_FLUID_1.get();
            case 2 -> ModDataComponents.DRIP_SOURCE_FLUID_2.get();
            case 3 -> ModDataComponents.DRIP_SOURCE_FLUID_3.get();
            case 4 -> ModDataComponents.DRIP_SOURCE_FLUID_4.get();
            default -> ModDataComponents.DRIP_SOURCE_FLUID_0.get();
        };
    }

    /**
     * Same index-to-component mapping for the DRIP_CAULDRON_MB amount of each cauldron.
     */
    private static DataComponentType<Integer> dripMbKey(int idx) {
        return switch (idx) {
            case 0 -> ModDataComponents.DRIP_CAULDRON_MB_0.get();
            case 1 -> ModDataComponents.DRIP_CAULDRON_MB_1.get();
            case 2 -> ModDataComponents.DRIP_CAULDRON_MB_2.get();
            case 3 -> ModDataComponents.DRIP_CAULDRON_MB_3.get();
            case 4 -> ModDataComponents.DRIP_CAULDRON_MB_4.get();
            default -> ModDataComponents.DRIP_CAULDRON_MB_0.get();
        };
    }

    /**
     * Index-to-component mapping for each cauldron's progress counter.
     */
    private static DataComponentType<Integer> dripProgKey(int idx) {
        return switch (idx) {
            case 0 -> ModDataComponents.DRIP_PROGRESS_0.get();
            case 1 -> ModDataComponents.DRIP_PROGRESS_1.get();
            case 2 -> ModDataComponents.DRIP_PROGRESS_2.get();
            case 3 -> ModDataComponents.DRIP_PROGRESS_3.get();
            case 4 -> ModDataComponents.DRIP_PROGRESS_4.get();
            default -> ModDataComponents.DRIP_PROGRESS_0.get();
        };
    }

    /**
     * Index-to-component mapping for the item under each cauldron.
     */
    private static DataComponentType<ItemStackData> dripBottomKey(int idx) {
        return switch (idx) {
            case 0 -> ModDataComponents.DRIP_BOTTOM_ITEM_0.get();
            case 1 -> ModDataComponents.DRIP_BOTTOM_ITEM_1.get();
            case 2 -> ModDataComponents.DRIP_BOTTOM_ITEM_2.get();
            case 3 -> ModDataComponents.DRIP_BOTTOM_ITEM_3.get();
            case 4 -> ModDataComponents.DRIP_BOTTOM_ITEM_4.get();
            default -> ModDataComponents.DRIP_BOTTOM_ITEM_0.get();
        };
    }

    public static FluidStackData getDripSourceFluidAt(Player player, int index) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return FluidStackData.EMPTY;
        // Out-of-range indices are clamped instead of rejected: index 7 reads cauldron 4 and index
        // -1 reads cauldron 0.
        int idx = Math.max(0, Math.min(4, index));
        return shell.getOrDefault(dripSourceKey(idx), FluidStackData.EMPTY);
    }

    public static void setDripSourceFluidAt(Player player, int index, FluidStackData fluid) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        int idx = Math.max(0, Math.min(4, index));
        // A null fluid is stored as FluidStackData.EMPTY, so reads of this component never see
        // null written from here.
        shell.set(dripSourceKey(idx), fluid == null ? FluidStackData.EMPTY : fluid);
    }

    public static int getDripCauldronMbAt(Player player, int index) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return 0;
        int idx = Math.max(0, Math.min(4, index));
        // Returns the stored amount unclamped; only the setter enforces the 0 to 1000 range.
        return shell.getOrDefault(dripMbKey(idx), 0);
    }

    public static void setDripCauldronMbAt(Player player, int index, int mb) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        int idx = Math.max(0, Math.min(4, index));
        // Amounts are kept within 0 to 1000: 1250 is stored as 1000 and -5 as 0.
        shell.set(dripMbKey(idx), Math.max(0, Math.min(1000, mb)));
    }

    public static int getDripProgressAt(Player player, int index) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return 0;
        int idx = Math.max(0, Math.min(4, index));
        return shell.getOrDefault(dripProgKey(idx), 0);
    }

    public static void setDripProgressAt(Player player, int index, int value) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        int idx = Math.max(0, Math.min(4, index));
        // Progress is clamped only from below, like the furnace counters.
        shell.set(dripProgKey(idx), Math.max(0, value));
    }

    public static ItemStack getDripBottomItemAt(Player player, int index) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        int idx = Math.max(0, Math.min(4, index));
        // Bottom items are per cauldron and read as empty when unset.
        ItemStackData data = shell.getOrDefault(dripBottomKey(idx), ItemStackData.EMPTY);
        return data.toItemStack();
    }

    public static void setDripBottomItemAt(Player player, int index, ItemStack stack) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        int idx = Math.max(0, Math.min(4, index));
        // The stack is copied before wrapping, as in the tank item setters.
        ItemStackData data = stack.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(stack.copy());
        shell.set(dripBottomKey(idx), data);
    }

    // Wrappers operating on slot 0
    public static FluidStackData getDripSourceFluid(Player player) { return getDripSourceFluidAt(player, 0); }
    /**
     * These single-cauldron forms inherit each indexed method's clamps, so setDripCauldronMb with
     * 1500 stores 1000 in cauldron 0.
     */
    public static void setDripSourceFluid(Player player, FluidStackData fluid) { setDripSourceFluidAt(player, 0, fluid); }
    public static int getDripCauldronMb(Player player) { return getDripCauldronMbAt(player, 0); }
    public static void setDripCauldronMb(Player player, int mb) { setDripCauldronMbAt(player, 0, mb); }
    public static int getDripProgress(Player player) { return getDripProgressAt(player, 0); }
    public static void setDripProgress(Player player, int value) { setDripProgressAt(player, 0, value); }

    // ========== Auto Transfer Widget Helpers ==========

    /**
     * Get Auto Transfer enabled state
     */
    public static boolean isDripAutoTransferEnabled(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        // One flag covers every cauldron; where each cauldron sends its output comes from the
        // DRIP_TARGET_CONTAINER components.
        return shell.getOrDefault(ModDataComponents.DRIP_AUTO_TRANSFER_ENABLED.get(), false);
    }

    /**
     * Set Auto Transfer enabled state
     */
    public static void setDripAutoTransferEnabled(Player player, boolean enabled) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.DRIP_AUTO_TRANSFER_ENABLED.get(), enabled);
    }

    /**
     * Get target container for specific Stalactite
     * Returns: 0 for none, 1-5 for a tank
     */
    public static int getDripTargetContainerAt(Player player, int index) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return 0;
        
        // The cauldron index is clamped to 0 to 4 before a component is chosen, and the stored
        // target is returned without being rechecked against the current tanks.
        int idx = Math.max(0, Math.min(4, index));
        return switch (idx) {
            case 0 -> shell.getOrDefault(ModDataComponents.DRIP_TARGET_CONTAINER_0.get(), 0);
            case 1 -> shell.getOrDefault(ModDataComponents.DRIP_TARGET_CONTAINER_1.get(), 0);
            case 2 -> shell.getOrDefault(ModDataComponents.DRIP_TARGET_CONTAINER_2.get(), 0);
            case 3 -> shell.getOrDefault(ModDataComponents.DRIP_TARGET_CONTAINER_3.get(), 0);
            case 4 -> shell.getOrDefault(ModDataComponents.DRIP_TARGET_CONTAINER_4.get(), 0);
            default -> 0;
        };
    }

    /**
     * Set target container for specific Stalactite
     */
    public static void setDripTargetContainerAt(Player player, int index, int targetContainer) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        int idx = Math.max(0, Math.min(4, index));
        // Targets are clamped to 0 to 5, so 9 becomes 5; unlock and fluid compatibility are not
        // checked here, only in getValidDripTargetContainers and through
        // cycleDripTargetContainerAt.
        int container = Math.max(0, Math.min(5, targetContainer));
        
        switch (idx) {
            case 0 -> shell.set(ModDataComponents.DRIP_TARGET_CONTAINER_0.get(), container);
            case 1 -> shell.set(ModDataComponents.DRIP_TARGET_CONTAINER_1.get(), container);
            case 2 -> shell.set(ModDataComponents.DRIP_TARGET_CONTAINER_2.get(), container);
            case 3 -> shell.set(ModDataComponents.DRIP_TARGET_CONTAINER_3.get(), container);
            case 4 -> shell.set(ModDataComponents.DRIP_TARGET_CONTAINER_4.get(), container);
        }
    }

    // ========== Advanced Anvil widget helpers ==========

    /**
     * Get first input item in the anvil
     */
    public static ItemStack getAnvilInputItem(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        
        // An absent component reads as an empty stack, the same as a cleared slot.
        ItemStackData data = shell.getOrDefault(ModDataComponents.ANVIL_INPUT_ITEM.get(), ItemStackData.EMPTY);
        ItemStack result = data.toItemStack();
        return result;
    }

    /**
     * Set first input item in the anvil
     */
    public static void setAnvilInputItem(Player player, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Stores the first anvil input; empty stacks become the empty marker.
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        shell.set(ModDataComponents.ANVIL_INPUT_ITEM.get(), data);
    }

    /**
     * Get material item (second slot) for combining
     */
    public static ItemStack getAnvilMaterialItem(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        
        ItemStackData data = shell.getOrDefault(ModDataComponents.ANVIL_MATERIAL_ITEM.get(), ItemStackData.EMPTY);
        ItemStack result = data.toItemStack();
        return result;
    }

    /**
     * Set material item (second slot) for combining
     */
    public static void setAnvilMaterialItem(Player player, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        shell.set(ModDataComponents.ANVIL_MATERIAL_ITEM.get(), data);
    }

    /**
     * Get result item of the anvil operation
     */
    public static ItemStack getAnvilResultItem(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        
        ItemStackData data = shell.getOrDefault(ModDataComponents.ANVIL_RESULT_ITEM.get(), ItemStackData.EMPTY);
        return data.toItemStack();
    }

    /**
     * Set result item of the anvil operation
     */
    public static void setAnvilResultItem(Player player, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // The result slot is stored like the inputs; nothing here recomputes it when the inputs
        // change.
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        shell.set(ModDataComponents.ANVIL_RESULT_ITEM.get(), data);
    }

    /**
     * Get repair cost in levels
     */
    public static int getAnvilRepairCost(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return 0;
        
        // The cost defaults to 0 levels.
        return shell.getOrDefault(ModDataComponents.ANVIL_REPAIR_COST.get(), 0);
    }

    /**
     * Set repair cost in levels
     */
    public static void setAnvilRepairCost(Player player, int cost) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Stored as given with no clamping, so any int, negative included, is kept.
        shell.set(ModDataComponents.ANVIL_REPAIR_COST.get(), cost);
    }

    /**
     * Get rename text
     */
    public static String getAnvilRenameText(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return "";
        
        return shell.getOrDefault(ModDataComponents.ANVIL_RENAME_TEXT.get(), "");
    }

    /**
     * Set rename text
     */
    public static void setAnvilRenameText(Player player, String text) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // The rename text is stored as passed; no length limit is applied here.
        shell.set(ModDataComponents.ANVIL_RENAME_TEXT.get(), text);
    }

    // ========== Auto Crafter widget helpers ==========

    /**
     * Check if auto crafter is unlocked
     */
    public static boolean isAutoCrafterUnlocked(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        
        // Unlike the fluid tanks, whose availability comes from the widget tier, this unlock is a
        // plain stored flag that defaults to false.
        return shell.getOrDefault(ModDataComponents.AUTO_CRAFTER_UNLOCKED.get(), false);
    }

    /**
     * Set auto crafter unlocked status
     */
    public static void setAutoCrafterUnlocked(Player player, boolean unlocked) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        shell.set(ModDataComponents.AUTO_CRAFTER_UNLOCKED.get(), unlocked);
    }

    /**
     * Check if auto crafter is enabled
     */
    public static boolean isAutoCrafterEnabled(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        
        // Enabled is kept apart from unlocked; neither setter checks the other flag.
        return shell.getOrDefault(ModDataComponents.AUTO_CRAFTER_ENABLED.get(), false);
    }

    /**
     * Set auto crafter enabled status
     */
    public static void setAutoCrafterEnabled(Player player, boolean enabled) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        shell.set(ModDataComponents.AUTO_CRAFTER_ENABLED.get(), enabled);
    }

    /**
     * Get list of crafting recipes
     */
    public static java.util.List<AutoCraftRecipe> getAutoCrafterRecipes(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return java.util.Collections.emptyList();
        
        // The fallback is Collections.emptyList(), which cannot be modified, so callers that edit
        // the result copy it first, as addAutoCrafterRecipe and removeAutoCrafterRecipe do.
        return shell.getOrDefault(ModDataComponents.AUTO_CRAFTER_RECIPES.get(), java.util.Collections.emptyList());
    }

    /**
     * Set list of crafting recipes
     */
    public static void setAutoCrafterRecipes(Player player, java.util.List<AutoCraftRecipe> recipes) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // The list is stored as passed, without the copy that setFurnaceInputTags makes.
        shell.set(ModDataComponents.AUTO_CRAFTER_RECIPES.get(), recipes);
    }

    /**
     * Add a crafting recipe to the list
     */
    public static void addAutoCrafterRecipe(Player player, AutoCraftRecipe recipe) {
        // Copied into an ArrayList first because the stored or default list may be unmodifiable;
        // the recipe is appended at the end and duplicates are allowed.
        java.util.List<AutoCraftRecipe> recipes = new java.util.ArrayList<>(getAutoCrafterRecipes(player));
        recipes.add(recipe);
        setAutoCrafterRecipes(player, recipes);
    }

    /**
     * Remove a crafting recipe from the list
     */
    public static void removeAutoCrafterRecipe(Player player, int index) {
        java.util.List<AutoCraftRecipe> recipes = new java.util.ArrayList<>(getAutoCrafterRecipes(player));
        // An index outside the list writes nothing at all, so a bad index leaves the stored
        // recipes as they were.
        if (index >= 0 && index < recipes.size()) {
            // index is an int, so this calls List.remove(int) and removes by position rather than
            // by value.
            recipes.remove(index);
            setAutoCrafterRecipes(player, recipes);
        }
    }

    /**
     * Clear all crafting recipes
     */
    public static void clearAutoCrafterRecipes(Player player) {
        // Stores an empty list instead of removing the component; getAutoCrafterRecipes returns
        // empty either way.
        setAutoCrafterRecipes(player, java.util.Collections.emptyList());
    }

    /**
     * Get valid target containers for specific stalactite based on fluid type
     * Rules:
     * - 0 (none) is always valid
     * - Lava stalactite → only empty or lava tanks
     * - Other stalactites → only empty or non-lava tanks
     */
    public static int[] getValidDripTargetContainers(Player player, int dripstoneIndex) {
        // The list always begins with 0 and then gains tank indices in ascending order, which lets
        // cycleDripTargetContainerAt wrap back to none.
        java.util.List<Integer> validTargets = new java.util.ArrayList<>();
        
        // Always allow 0 (none)
        validTargets.add(0);
        
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty() || !com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.isUnlocked(
                com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.FLUID_TANK, shell)) {
            // With no shell or a locked FLUID_TANK widget, a fresh one-element array is returned
            // and the list built above is discarded.
            return new int[]{0}; // Only none
        }
        
        // Get stalactite fluid type
        FluidStackData sourceFluid = getDripSourceFluidAt(player, dripstoneIndex);
        // Lava is detected by the fluid's registry path containing lava, so any fluid whose path
        // includes that word counts; an empty source fluid counts as non-lava.
        boolean isProducingLava = sourceFluid.isEmpty() ? false : 
            sourceFluid.fluid().builtInRegistryHolder().key().location().getPath().contains("lava");
        
        // Check all available fluid tanks (max 5)
        for (int tankIndex = 1; tankIndex <= 5; tankIndex++) {
            boolean unlockedTank = true;
            boolean isUnlocked = switch (tankIndex) {
                // Tank 1 needs no tier check once the FLUID_TANK widget is unlocked; the others
                // use isTank2Unlocked to isTank5Unlocked, each repeating the shell lookup.
                case 1 -> unlockedTank;
                case 2 -> isTank2Unlocked(player);
                case 3 -> isTank3Unlocked(player);
                case 4 -> isTank4Unlocked(player);
                case 5 -> isTank5Unlocked(player);
                default -> false;
            };
            
            if (!isUnlocked) continue;
            
            // Empty tanks skip the comparison below and are always accepted.
            FluidStackData tankFluid = getTankFluid(player, tankIndex);
            
            // Strict fluid matching: empty or same fluid type ONLY
            if (!tankFluid.isEmpty()) {
                boolean tankHasLava = tankFluid.fluid().builtInRegistryHolder().key().location().getPath().contains("lava");
                
                // Reject if fluid types don't match
                if ((isProducingLava && !tankHasLava) || (!isProducingLava && tankHasLava)) {
                    // Only lava versus non-lava is compared: a water-producing cauldron accepts a
                    // tank holding any non-lava fluid, and a lava cauldron only empty or lava
                    // tanks. At TIER_IV with a water source, tank 1 empty, tank 2 lava and tank 3
                    // water, the result is 0, 1, 3.
                    continue;
                }
            }
            
            // Tank passes validation (empty or same fluid type)
            validTargets.add(tankIndex);
        }
        
        // Unboxes the list into an int array for the cycle helper and other callers.
        return validTargets.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Cycle to next valid target container for specific stalactite
     * Returns the new target container index
     */
    public static int cycleDripTargetContainerAt(Player player, int index) {
        int[] validTargets = getValidDripTargetContainers(player, index);
        // The current target is read as stored, so it may name a tank that has since become
        // invalid.
        int current = getDripTargetContainerAt(player, index);
        
        // If only "None" option, stay on it
        if (validTargets.length == 1 && validTargets[0] == 0) {
            // With no tank choices the target is forced back to 0, clearing any stale stored tank.
            setDripTargetContainerAt(player, index, 0);
            return 0;
        }
        
        // Find index of current target in validTargets array
        int currentIndex = -1;
        // Linear search for the current target's position; the valid list holds at most six
        // entries, 0 plus five tanks.
        for (int i = 0; i < validTargets.length; i++) {
            if (validTargets[i] == current) {
                currentIndex = i;
                break;
            }
        }
        
        // If current not found, reset to first valid target
        if (currentIndex == -1) {
            // A stored target missing from the valid list, such as tank 2 after it filled with
            // lava for a water cauldron, resets to the first entry, which is always 0.
            setDripTargetContainerAt(player, index, validTargets[0]);
            return validTargets[0];
        }
        
        // Cycle to next
        int nextIndex = (currentIndex + 1) % validTargets.length;
        // Wraps around: with valid targets 0, 1, 3 and current 3 at position 2, (2 + 1) % 3 = 0,
        // so the next target is 0.
        int next = validTargets[nextIndex];
        // The new target is both stored and returned.
        setDripTargetContainerAt(player, index, next);
        return next;
    }

    /**
     * Check if stalactite should auto-transfer to its target container
     */
    public static boolean shouldAutoTransferAt(Player player, int index) {
        // Needs both the shared enable flag and a nonzero target; the target is not rechecked
        // against tank contents here.
        return isDripAutoTransferEnabled(player) && getDripTargetContainerAt(player, index) > 0;
    }

    // ========== Input/Fuel Templates Widget Helpers ==========

    /**
     * Get Furnace input slot templates (up to 8 slots)
     */
    public static java.util.List<ItemStack> getFurnaceInputTemplates(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        // Without a shell an eight-entry list of empty stacks is returned, the same shape as an
        // unset component.
        if (shell.isEmpty()) return getEmptyTemplateList();
        
        java.util.List<ItemStackData> templates = shell.getOrDefault(ModDataComponents.FURNACE_INPUT_TEMPLATES.get(), 
                getEmptyTemplateDataList());
        // Converts each stored entry to an ItemStack in order; the length follows the stored list,
        // which the setters pad to at least eight.
        return templates.stream().map(ItemStackData::toItemStack).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Set Furnace input slot template at specific index (0-7)
     */
    public static void setFurnaceInputTemplate(Player player, int slotIndex, ItemStack templateItem) {
        final int MAX_SLOTS = 8;
        // Indices outside 0 to 7 are rejected before the shell lookup, so nothing is written.
        if (slotIndex < 0 || slotIndex >= MAX_SLOTS) return;
        
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // The stored or default list is copied into an ArrayList because the default from
        // Arrays.asList is fixed-size and the padding below adds entries.
        java.util.List<ItemStackData> templates = new java.util.ArrayList<>(
                shell.getOrDefault(ModDataComponents.FURNACE_INPUT_TEMPLATES.get(), getEmptyTemplateDataList()));
        
        // Ensure list has correct size
        while (templates.size() < MAX_SLOTS) {
            // Pads shorter stored lists to eight: a stored list of 3 entries gets 5 empty ones
            // before the chosen slot is set. Longer lists keep their length.
            templates.add(ItemStackData.EMPTY);
        }
        
        // Set the template
        templates.set(slotIndex, templateItem.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(templateItem));
        
        // The whole list is written back as the new component value.
        shell.set(ModDataComponents.FURNACE_INPUT_TEMPLATES.get(), templates);
    }

    /**
     * Get Furnace fuel slot templates (up to 8 slots)
     */
    public static java.util.List<ItemStack> getFurnaceFuelTemplates(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return getEmptyTemplateList();
        
        java.util.List<ItemStackData> templates = shell.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.FURNACE_FUEL_TEMPLATES.get(),
            getEmptyTemplateDataList());
        return templates.stream().map(ItemStackData::toItemStack).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Set Furnace fuel template at specific index (0-7)
     */
    public static void setFurnaceFuelTemplate(Player player, int slotIndex, ItemStack templateItem) {
        final int MAX_SLOTS = 8;
        // Same 0 to 7 bound, copy and padding as the input templates, applied to
        // FURNACE_FUEL_TEMPLATES.
        if (slotIndex < 0 || slotIndex >= MAX_SLOTS) return;
        
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        java.util.List<ItemStackData> templates = new java.util.ArrayList<>(
                shell.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.FURNACE_FUEL_TEMPLATES.get(), getEmptyTemplateDataList()));
        
        // Ensure list has correct size
        while (templates.size() < MAX_SLOTS) {
            templates.add(ItemStackData.EMPTY);
        }
        
        // Set the template
        templates.set(slotIndex, templateItem.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(templateItem));
        
        shell.set(com.gallefen.nomadsshell.init.ModDataComponents.FURNACE_FUEL_TEMPLATES.get(), templates);
    }

    /**
     * Get allowed number of template slots based on shell upgrades
     * Base: 3 slots, each upgrade unlocks +1 slot (max 8 total)
     */
    public static int getAllowedTemplateSlots(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        // With no shell the base count of 3 is still returned.
        if (shell.isEmpty()) return 3;
        
        int extra = shell.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
        // Stored upgrade counts outside 0 to 5 are clamped: 7 gives 5 extra slots for 8 in all,
        // and 2 gives 5 in all.
        extra = Math.max(0, Math.min(5, extra)); // Clamp to 0-5 upgrades
        
        return 3 + extra; // 3 base + up to 5 from upgrades = 8 max
    }

    /**
     * Check if player has item matching template in inventory (Main Inventory, Hotbar, or Shell)
     */
    public static boolean hasTemplateItem(Player player, ItemStack templateItem) {
        // An empty template never matches, before any inventory is scanned.
        if (templateItem.isEmpty()) return false;
        
        // The same input-from-both flag decides here whether the player's own inventory counts, so
        // this check and extractTemplateItem look in the same places.
        boolean inputFromBoth = getFurnaceInputFromBoth(player);
        
        // Check player inventory only if "input from both" is enabled
        if (inputFromBoth) {
            // Scans every slot of the player's inventory container, comparing item and components
            // exactly; stack count is ignored.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (ItemStack.isSameItemSameComponents(stack, templateItem)) {
                    return true;
                }
            }
        }
        
        // Check Shell slots
        if (player.containerMenu instanceof ShellMenu shellMenu) {
            // Exactly one shell source is searched, picked by the open menu: the ShellMenu
            // container, the virtual inventory of a VirtualShellMenu, or else the contents stored
            // on the worn shell.
            for (int i = 0; i < shellMenu.getshellSlotCount(); i++) {
                ItemStack stack = shellMenu.getshellContainer().getItem(i);
                if (ItemStack.isSameItemSameComponents(stack, templateItem)) {
                    return true;
                }
            }
        } else if (player.containerMenu instanceof VirtualShellMenu virtualMenu) {
            // Check virtual Shell inventory (for popup screen)
            com.gallefen.nomadsshell.inventory.VirtualInventory inv = virtualMenu.getVirtualInventory();
            // The virtual inventory is scanned over all slots reported by getTotalSlots.
            int total = inv.getTotalSlots();
            for (int i = 0; i < total; i++) {
                ItemStack stack = inv.getItem(i);
                if (ItemStack.isSameItemSameComponents(stack, templateItem)) {
                    return true;
                }
            }
        } else {
            // Check Shell inventory even if no ShellMenu is open (for templates only)
            ItemStack shell = ShellItem.findWornshell(player);
            if (!shell.isEmpty()) {
                // With neither menu open, the shell's stored contents are read directly; nothing
                // is modified.
                var shellContents = ShellItem.getshellContents(shell);
                for (int i = 0; i < shellContents.getSlots(); i++) {
                    ItemStack stack = shellContents.getStackInSlot(i);
                    if (ItemStack.isSameItemSameComponents(stack, templateItem)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Pull template item from inventory to slot (priority to main inventory when setting templates)
     * Returns true if item was moved successfully
     */
    public static boolean pullTemplateItem(Player player, ItemStack templateItem, java.util.function.Consumer<ItemStack> setSlotItem) {
        if (templateItem.isEmpty()) return false;
        
        // Try to find and extract the item
        ItemStack extracted = extractTemplateItem(player, templateItem);
        
        // The consumer runs only when one item was actually removed; on failure nothing is taken
        // and the slot callback is never called.
        if (!extracted.isEmpty()) {
            // Set extracted item to slot
            setSlotItem.accept(extracted);
            return true;
        }
        
        return false;
    }

    /**
     * Extract one matching item for template. Prefers main inventory only when input-from-both is enabled.
     */
    private static ItemStack extractTemplateItem(Player player, ItemStack templateItem) {
        // Uses the same flag and source order as hasTemplateItem: player inventory first when
        // allowed, then one shell source chosen by the open menu.
        boolean inputFromBoth = getFurnaceInputFromBoth(player);
        
        // Try to extract from player inventory only when allowed
        if (inputFromBoth) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (ItemStack.isSameItemSameComponents(stack, templateItem) && !stack.isEmpty()) {
                    // A one-item copy is taken and the player's stack shrunk in place, so a stack
                    // of 5 coal becomes 4 and the returned stack holds 1.
                    ItemStack extracted = stack.copy();
                    extracted.setCount(1);
                    stack.shrink(1);
                    if (stack.isEmpty()) {
                        // An emptied slot is reset to ItemStack.EMPTY explicitly.
                        player.getInventory().setItem(i, ItemStack.EMPTY);
                    }
                    return extracted;
                }
            }
        }
        
        if (player.containerMenu instanceof ShellMenu shellMenu) {
            // Extract from shell slots
            for (int i = 0; i < shellMenu.getshellSlotCount(); i++) {
                // The shell menu slot is not edited in place: a shrunk copy is written back
                // through the container's setItem.
                ItemStack stack = shellMenu.getshellContainer().getItem(i);
                if (ItemStack.isSameItemSameComponents(stack, templateItem) && !stack.isEmpty()) {
                    ItemStack extracted = stack.copy();
                    extracted.setCount(1);
                    ItemStack newStack = stack.copy();
                    newStack.shrink(1);
                    shellMenu.getshellContainer().setItem(i, newStack.isEmpty() ? ItemStack.EMPTY : newStack);
                    return extracted;
                }
            }
        } else if (player.containerMenu instanceof VirtualShellMenu virtualMenu) {
            // Extract from virtual Shell inventory
            com.gallefen.nomadsshell.inventory.VirtualInventory inv = virtualMenu.getVirtualInventory();
            int total = inv.getTotalSlots();
            for (int i = 0; i < total; i++) {
                ItemStack stack = inv.getItem(i);
                if (ItemStack.isSameItemSameComponents(stack, templateItem) && !stack.isEmpty()) {
                    // Removal goes through the virtual inventory's removeItem; the returned item
                    // is built from a copy of the matched stack forced to count 1.
                    inv.removeItem(i, 1);
                    // Only on the server side is the changed virtual inventory saved back into the
                    // menu's shell stack.
                    if (!player.level().isClientSide) {
                        ShellItem.setVirtualInventory(virtualMenu.getshellStack(), inv);
                    }
                    ItemStack extracted = stack.copy();
                    extracted.setCount(1);
                    return extracted;
                }
            }
        } else {
            // Extract from Shell inventory even if no ShellMenu is open (for templates only)
            ItemStack shell = ShellItem.findWornshell(player);
            if (!shell.isEmpty()) {
                var shellContents = ShellItem.getshellContents(shell);
                // Works on copies of every slot, then commits by building new contents with
                // ContainerUtils.createSafeContainerContents and storing them on the shell,
                // replacing the contents as a whole.
                java.util.List<ItemStack> shellItems = new java.util.ArrayList<>();
                for (int i = 0; i < shellContents.getSlots(); i++) {
                    shellItems.add(shellContents.getStackInSlot(i).copy());
                }
                
                for (int i = 0; i < shellItems.size(); i++) {
                    ItemStack stack = shellItems.get(i);
                    if (ItemStack.isSameItemSameComponents(stack, templateItem) && !stack.isEmpty()) {
                        // split(1) takes one item from the copied stack: a copy of 3 iron ore
                        // leaves 2 in the list and returns 1.
                        ItemStack extracted = stack.split(1);
                        if (stack.isEmpty()) {
                            shellItems.set(i, ItemStack.EMPTY);
                        }
                        var newContents = com.gallefen.nomadsshell.util.ContainerUtils.createSafeContainerContents(shellItems);
                        ShellItem.setshellContents(shell, newContents);
                        return extracted;
                    }
                }
            }
        }
        
        // No source held a match; the caller receives an empty stack and nothing was removed.
        return ItemStack.EMPTY;
    }

    // ========== Crafting Table widget helpers ==========

    /**
     * Get crafting table grid (9 slots)
     */
    public static List<ItemStack> getCraftingTableGrid(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            // Without a shell a nine-entry list of empty stacks is returned.
            return getEmptyCraftingGrid();
        }
        
        List<ItemStackData> grid = shell.getOrDefault(ModDataComponents.CRAFTING_TABLE_GRID.get(), 
                getEmptyCraftingGridData());
        // Converted in order; the length follows the stored list, which the setters pad to at
        // least nine.
        return grid.stream().map(ItemStackData::toItemStack).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Set crafting table grid (9 slots)
     */
    public static void setCraftingTableGrid(Player player, List<ItemStack> grid) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Each input stack is mapped to ItemStackData, empty stacks becoming the empty marker; the
        // caller's list itself is not stored.
        List<ItemStackData> gridData = grid.stream()
                .map(stack -> stack.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(stack))
                .collect(java.util.stream.Collectors.toList());
        
        // Pad to at least 9 slots
        while (gridData.size() < 9) {
            // Short grids are padded to nine, so a four-entry list gets five empty slots; longer
            // lists are stored at full length.
            gridData.add(ItemStackData.EMPTY);
        }
        
        shell.set(ModDataComponents.CRAFTING_TABLE_GRID.get(), gridData);
    }

    /**
     * Set crafting table grid slot at specific index
     */
    public static void setCraftingTableGridSlot(Player player, int slotIndex, ItemStack item) {
        // Indices outside 0 to 8 return before any lookup or write.
        if (slotIndex < 0 || slotIndex >= 9) return;
        
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Copied into an ArrayList because the default grid from Arrays.asList is fixed-size and
        // cannot be padded.
        List<ItemStackData> grid = new ArrayList<>(
                shell.getOrDefault(ModDataComponents.CRAFTING_TABLE_GRID.get(), getEmptyCraftingGridData()));
        
        // Pad to at least 9 slots
        while (grid.size() < 9) {
            grid.add(ItemStackData.EMPTY);
        }
        
        // Only the one slot changes; the result slot is not recomputed here.
        grid.set(slotIndex, item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item));
        shell.set(ModDataComponents.CRAFTING_TABLE_GRID.get(), grid);
    }

    /**
     * Get crafting table result
     */
    public static ItemStack getCraftingTableResult(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        ItemStackData resultData = shell.getOrDefault(ModDataComponents.CRAFTING_TABLE_RESULT.get(), ItemStackData.EMPTY);
        return resultData.toItemStack();
    }

    /**
     * Set crafting table result
     */
    public static void setCraftingTableResult(Player player, ItemStack result) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        ItemStackData resultData = result.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(result);
        shell.set(ModDataComponents.CRAFTING_TABLE_RESULT.get(), resultData);
    }

    /**
     * Clear crafting table grid and result
     */
    public static void clearCraftingTableData(Player player) {
        // Writes a nine-empty grid and an empty result, each through its setter and so each
        // repeating the shell lookup.
        setCraftingTableGrid(player, getEmptyCraftingGrid());
        setCraftingTableResult(player, ItemStack.EMPTY);
    }

    /**
     * Get empty crafting grid (9 empty ItemStacks)
     */
    private static List<ItemStack> getEmptyCraftingGrid() {
        // Arrays.asList gives a fixed-size list: entries can be replaced but not added or removed.
        return Arrays.asList(
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY
        );
    }

    /**
     * Get empty crafting grid data (9 empty ItemStackData)
     */
    private static List<ItemStackData> getEmptyCraftingGridData() {
        // Default for the grid component; fixed-size, which is why the slot setter copies it
        // before padding.
        return Arrays.asList(
            ItemStackData.EMPTY, ItemStackData.EMPTY, ItemStackData.EMPTY,
            ItemStackData.EMPTY, ItemStackData.EMPTY, ItemStackData.EMPTY,
            ItemStackData.EMPTY, ItemStackData.EMPTY, ItemStackData.EMPTY
        );
    }

    /**
     * Get empty template list (8 empty ItemStacks)
     */
    private static List<ItemStack> getEmptyTemplateList() {
        // Eight entries, matching the eight template slots that MAX_SLOTS allows.
        return Arrays.asList(
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
            ItemStack.EMPTY, ItemStack.EMPTY
        );
    }

    /**
     * Get empty template data list (8 empty ItemStackData)
     */
    private static List<ItemStackData> getEmptyTemplateDataList() {
        return Arrays.asList(
            ItemStackData.EMPTY, ItemStackData.EMPTY, ItemStackData.EMPTY,
            ItemStackData.EMPTY, ItemStackData.EMPTY, ItemStackData.EMPTY,
            ItemStackData.EMPTY, ItemStackData.EMPTY
        );
    }

    // ========== Input/Fuel Tags persistence helpers ==========

    /**
     * Input TagEmi (tag resource locations list)
     */
    public static java.util.List<net.minecraft.resources.ResourceLocation> getFurnaceInputTags(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return java.util.Collections.emptyList();
        // Returns a fresh ArrayList, so callers may edit the result without touching the stored
        // component.
        return new ArrayList<>(shell.getOrDefault(ModDataComponents.FURNACE_INPUT_TAGS.get(), java.util.Collections.emptyList()));
    }

    public static void setFurnaceInputTags(Player player, java.util.List<net.minecraft.resources.ResourceLocation> tags) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        // The incoming list is copied before storing, so later edits to the caller's list do not
        // reach the shell.
        shell.set(ModDataComponents.FURNACE_INPUT_TAGS.get(), new ArrayList<>(tags));
    }

    /**
     * Input TagEmi whitelist mode (true = whitelist, false = blacklist)
     */
    public static boolean isFurnaceInputTagWhitelist(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return true;
        // Whitelist is the default both with no shell and with no stored flag.
        return shell.getOrDefault(ModDataComponents.FURNACE_INPUT_TAG_WHITELIST.get(), Boolean.TRUE);
    }

    public static void setFurnaceInputTagWhitelist(Player player, boolean whitelist) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.FURNACE_INPUT_TAG_WHITELIST.get(), whitelist);
    }

    /**
     * Fuel TagEmi (tag resource locations list)
     */
    public static java.util.List<net.minecraft.resources.ResourceLocation> getFurnaceFuelTags(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return java.util.Collections.emptyList();
        // Fuel tags use the same copy-on-read pattern as the input tags, and the setter below
        // copies on write.
        return new ArrayList<>(shell.getOrDefault(ModDataComponents.FURNACE_FUEL_TAGS.get(), java.util.Collections.emptyList()));
    }

    public static void setFurnaceFuelTags(Player player, java.util.List<net.minecraft.resources.ResourceLocation> tags) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.FURNACE_FUEL_TAGS.get(), new ArrayList<>(tags));
    }

    /**
     * Fuel TagEmi whitelist mode (true = whitelist, false = blacklist)
     */
    public static boolean isFurnaceFuelTagWhitelist(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return true;
        return shell.getOrDefault(ModDataComponents.FURNACE_FUEL_TAG_WHITELIST.get(), Boolean.TRUE);
    }

    public static void setFurnaceFuelTagWhitelist(Player player, boolean whitelist) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.FURNACE_FUEL_TAG_WHITELIST.get(), whitelist);
    }

    /**
     * Check if item matches configured tags for inputs/fuel
     * Empty stacks or an empty tag list never match.
     */
    public static boolean itemMatchesTags(ItemStack stack, java.util.List<net.minecraft.resources.ResourceLocation> tags, boolean whitelist) {
        // The early return comes before the whitelist check, so in blacklist mode an empty tag
        // list still matches nothing rather than everything.
        if (stack.isEmpty() || tags.isEmpty()) return false;
        boolean match = false;
        for (net.minecraft.resources.ResourceLocation rl : tags) {
            // Each ResourceLocation becomes an item TagKey tested with stack.is, and the loop
            // stops at the first tag the item belongs to.
            net.minecraft.tags.TagKey<net.minecraft.world.item.Item> key = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, rl);
            if (stack.is(key)) { match = true; break; }
        }
        // Blacklist mode inverts the result: with tags A and B and an item only in B, a whitelist
        // returns true and a blacklist false.
        return whitelist ? match : !match;
    }

    /**
     * Extract exactly one item matching tags (and burn time for fuel) from inventory or shell into a single-count stack.
     * Prioritizes player inventory (hotbar+main), then shell.
     */
    public static ItemStack extractItemMatchingTags(Player player, java.util.List<net.minecraft.resources.ResourceLocation> tags, boolean whitelist, boolean requireFuel) {
        // Delegates with ItemStack.EMPTY as expectedSameAs, which turns off the same-item
        // requirement.
        return extractItemMatchingTags(player, tags, whitelist, requireFuel, ItemStack.EMPTY);
    }

    /**
     * Extract exactly one item matching tags. If expectedSameAs is non-empty, also require it to be the same item/components.
     */
    public static ItemStack extractItemMatchingTags(Player player, java.util.List<net.minecraft.resources.ResourceLocation> tags, boolean whitelist, boolean requireFuel, ItemStack expectedSameAs) {
        // An empty tag list yields nothing, in line with itemMatchesTags never matching on an
        // empty list.
        if (tags.isEmpty()) return ItemStack.EMPTY;
        // The player inventory is searched too only when "input from both" is enabled
        boolean fromBoth = getFurnaceInputFromBoth(player);
        java.util.function.Predicate<ItemStack> predicate = s -> {
            if (s.isEmpty()) return false;
            // When requireFuel is set, items with a smelting burn time of 0 or less are rejected
            // before the tag test.
            if (requireFuel && s.getBurnTime(net.minecraft.world.item.crafting.RecipeType.SMELTING) <= 0) return false;
            if (!itemMatchesTags(s, tags, whitelist)) return false;
            // A non-empty expectedSameAs also requires identical item and components, so passing
            // the tag filter alone is not enough.
            if (!expectedSameAs.isEmpty() && !ItemStack.isSameItemSameComponents(s, expectedSameAs)) return false;
            return true;
        };

        // Priority 1: Player inventory
        if (fromBoth) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (predicate.test(stack)) {
                    // split(1) shrinks the player's stack in place and returns one item; the slot
                    // is cleared if that took the last one.
                    ItemStack out = stack.split(1);
                    if (stack.isEmpty()) player.getInventory().setItem(i, ItemStack.EMPTY);
                    return out;
                }
            }
        }

        // Priority 2: Shell
        if (player.containerMenu instanceof ShellMenu shellMenu) {
            for (int i = 0; i < shellMenu.getshellSlotCount(); i++) {
                ItemStack stack = shellMenu.getshellContainer().getItem(i);
                if (predicate.test(stack)) {
                    // As in extractTemplateItem, the shell menu slot gets a shrunk copy written
                    // back through setItem.
                    ItemStack newStack = stack.copy();
                    ItemStack out = newStack.split(1);
                    shellMenu.getshellContainer().setItem(i, newStack.isEmpty() ? ItemStack.EMPTY : newStack);
                    return out;
                }
            }
        } else if (player.containerMenu instanceof VirtualShellMenu virtualMenu) {
            var inv = virtualMenu.getVirtualInventory();
            int total = inv.getTotalSlots();
            for (int i = 0; i < total; i++) {
                ItemStack stack = inv.getItem(i);
                if (predicate.test(stack)) {
                    // Removes one from the virtual inventory and saves it to the shell stack only
                    // on the server side; the returned stack is a count-1 copy of the matched
                    // stack.
                    inv.removeItem(i, 1);
                    if (!player.level().isClientSide) {
                        ShellItem.setVirtualInventory(virtualMenu.getshellStack(), inv);
                    }
                    ItemStack out = stack.copy();
                    out.setCount(1);
                    return out;
                }
            }
        } else {
            ItemStack shell = ShellItem.findWornshell(player);
            if (!shell.isEmpty()) {
                var contents = ShellItem.getshellContents(shell);
                java.util.List<ItemStack> items = new java.util.ArrayList<>();
                // Copies every slot first, then takes one item and rebuilds and stores the whole
                // contents.
                for (int i = 0; i < contents.getSlots(); i++) items.add(contents.getStackInSlot(i).copy());
                for (int i = 0; i < items.size(); i++) {
                    ItemStack stack = items.get(i);
                    if (predicate.test(stack)) {
                        ItemStack out = stack.split(1);
                        // The partly used stack, or EMPTY when its last item was taken, replaces
                        // the slot's entry before the contents are rebuilt.
                        items.set(i, stack.isEmpty() ? ItemStack.EMPTY : stack);
                        var newContents = com.gallefen.nomadsshell.util.ContainerUtils.createSafeContainerContents(items);
                        ShellItem.setshellContents(shell, newContents);
                        return out;
                    }
                }
            }
        }
        return ItemStack.EMPTY;
    }

    // ========== Guardian widget helpers ==========

    /**
     * Guardian Torch state
     */
    public static boolean isGuardianTorchEnabled(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        // Every guardian toggle defaults to false, both with no shell and with no stored value.
        return shell.getOrDefault(ModDataComponents.GUARDIAN_TORCH_ENABLED.get(), Boolean.FALSE);
    }

    public static void setGuardianTorchEnabled(Player player, boolean enabled) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        // Each toggle is its own boolean component written as given, so switching one never
        // touches the others.
        shell.set(ModDataComponents.GUARDIAN_TORCH_ENABLED.get(), enabled);
    }

    /**
     * Guardian Snow state
     */
    public static boolean isGuardianSnowEnabled(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        return shell.getOrDefault(ModDataComponents.GUARDIAN_SNOW_ENABLED.get(), Boolean.FALSE);
    }

    public static void setGuardianSnowEnabled(Player player, boolean enabled) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.GUARDIAN_SNOW_ENABLED.get(), enabled);
    }

    /**
     * Guardian Piglin state
     */
    public static boolean isGuardianPiglinEnabled(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        return shell.getOrDefault(ModDataComponents.GUARDIAN_PIGLIN_ENABLED.get(), Boolean.FALSE);
    }

    public static void setGuardianPiglinEnabled(Player player, boolean enabled) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.GUARDIAN_PIGLIN_ENABLED.get(), enabled);
    }

    /**
     * Guardian Slow Falling state
     */
    public static boolean isGuardianSlowfallEnabled(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        return shell.getOrDefault(ModDataComponents.GUARDIAN_SLOWFALL_ENABLED.get(), Boolean.FALSE);
    }

    public static void setGuardianSlowfallEnabled(Player player, boolean enabled) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.GUARDIAN_SLOWFALL_ENABLED.get(), enabled);
    }

    /**
     * Guardian Invisibility button state
     */
    public static boolean isGuardianInvisibilityEnabled(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        return shell.getOrDefault(ModDataComponents.GUARDIAN_INVISIBILITY_ENABLED.get(), Boolean.FALSE);
    }

    public static void setGuardianInvisibilityEnabled(Player player, boolean enabled) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.GUARDIAN_INVISIBILITY_ENABLED.get(), enabled);
    }
    
    // ==================== SLOT MEMORY ====================
    
    /**
     * Get all memorized slots data
     */
    public static java.util.Map<String, ItemStack> getMemorizedSlots(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        // A new HashMap is returned on every path, including when no shell is found, so callers
        // may modify it freely.
        java.util.Map<String, ItemStack> out = new java.util.HashMap<>();
        if (shell.isEmpty()) return out;
        
        // The default is a new empty HashMap, so the loop below runs over nothing when the
        // component is unset.
        java.util.Map<String, ItemStackData> data = shell.getOrDefault(
            ModDataComponents.MEMORIZED_SLOTS.get(), 
            new java.util.HashMap<>()
        );
        
        for (var e : data.entrySet()) {
            // Keys are slot indices written as decimal strings; null values become empty stacks,
            // so the result holds no nulls.
            out.put(e.getKey(), e.getValue() == null ? ItemStack.EMPTY : e.getValue().toItemStack());
        }
        return out;
    }
    
    /**
     * Get memorized item for a specific slot
     */
    public static ItemStack getMemorizedItemAt(Player player, int slotIndex) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        
        java.util.Map<String, ItemStackData> data = shell.getOrDefault(
            ModDataComponents.MEMORIZED_SLOTS.get(),
            new java.util.HashMap<>()
        );
        
        // Looks up by String.valueOf(slotIndex), so slot 12 lives under the key 12; a missing key
        // reads as empty.
        ItemStackData isd = data.get(String.valueOf(slotIndex));
        return isd == null ? ItemStack.EMPTY : isd.toItemStack();
    }
    
    /**
     * Set memorized item for a specific slot (or clear if empty/null)
     */
    public static void setMemorizedItemAt(Player player, int slotIndex, ItemStack template) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // The stored map is copied into a new HashMap before editing, and the edited copy then
        // replaces the component value.
        java.util.Map<String, ItemStackData> data = new java.util.HashMap<>(
            shell.getOrDefault(ModDataComponents.MEMORIZED_SLOTS.get(), new java.util.HashMap<>())
        );
        
        String key = String.valueOf(slotIndex);
        // Null or empty templates delete the key instead of storing an empty entry, so the map
        // only holds memorized slots.
        if (template == null || template.isEmpty()) {
            data.remove(key);
        } else {
            // A copy of the template is stored, so later changes to the caller's stack do not
            // follow it.
            data.put(key, ItemStackData.of(template.copy()));
        }
        
        shell.set(ModDataComponents.MEMORIZED_SLOTS.get(), data);
    }
    
    /**
     * Clear all memorized slot data
     */
    public static void clearAllMemorizedSlots(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Stores an empty map rather than removing the component; both read as no memorized slots.
        shell.set(ModDataComponents.MEMORIZED_SLOTS.get(), new java.util.HashMap<>());
    }
    
    // ==================== FURNACE LIQUID FUEL HELPERS ====================
    
    /**
     * Get Furnace liquid fuel enabled state
     */
    public static boolean isFurnaceLiquidFuelEnabled(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        // Liquid fuel is off by default.
        return shell.getOrDefault(ModDataComponents.FURNACE_LIQUID_FUEL_ENABLED.get(), false);
    }
    
    /**
     * Set Furnace liquid fuel enabled state
     */
    public static void setFurnaceLiquidFuelEnabled(Player player, boolean enabled) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        shell.set(ModDataComponents.FURNACE_LIQUID_FUEL_ENABLED.get(), enabled);
    }
    
    /**
     * Get target tank for Furnace liquid fuel
     * Returns: 0=none, 1-5=tank number
     */
    public static int getFurnaceLiquidFuelTargetTank(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return 0;
        // Returns the stored tank number without checking that it is still valid for the current
        // tanks.
        return shell.getOrDefault(ModDataComponents.FURNACE_LIQUID_FUEL_TARGET_TANK.get(), 0);
    }
    
    /**
     * Set target tank for Furnace liquid fuel
     * @param targetTank 0=none, 1-5=tank number
     */
    public static void setFurnaceLiquidFuelTargetTank(Player player, int targetTank) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        // Clamped to 0 to 5, so 8 becomes 5 and -1 becomes 0; unlock and tank contents are not
        // checked here.
        int tank = Math.max(0, Math.min(5, targetTank));
        shell.set(ModDataComponents.FURNACE_LIQUID_FUEL_TARGET_TANK.get(), tank);
    }
    
    /**
     * Get valid target tanks for Furnace liquid fuel (empty or lava tanks)
     * Similar to DripStone target selection - only shows compatible tanks
     */
    public static int[] getValidFurnaceLiquidFuelTargetTanks(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        // Without a shell only 0 is offered.
        if (shell.isEmpty()) return new int[]{0};
        
        // Check if tank widget is unlocked
        if (!com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.isUnlocked(
                com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.FLUID_TANK, shell)) {
            // A locked FLUID_TANK widget also limits the choice to 0.
            return new int[]{0}; // Only none/disabled
        }
        
        // Check how many tanks are available based on widget tier
        var tankTier = com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.getWidgetTier(
            com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.FLUID_TANK, shell);
        
        // This tank count by tier follows the mapping in getTankCapacity. Here TIER_0 and
        // TIER_I allow 1 tank, II–III allow 2, IV–V allow 3, VI–VII allow 4, and every later tier
        // allows 5.
        int maxTanks = switch (tankTier) {
            case TIER_0, TIER_I -> 1;
            case TIER_II, TIER_III -> 2;
            case TIER_IV, TIER_V -> 3;
            case TIER_VI, TIER_VII -> 4;
            default -> 5;
        };
        
        // The list starts with 0 and gains qualifying tanks in ascending order.
        java.util.List<Integer> validTanks = new java.util.ArrayList<>();
        validTanks.add(0); // Always allow "disabled"
        
        // Check each tank
        for (int tankIndex = 1; tankIndex <= maxTanks; tankIndex++) {
            // At TIER_V with tank 1 empty, tank 2 water and tank 3 lava, the loop runs to 3 and
            // the result is 0, 1, 3.
            FluidStackData tankFluid = getTankFluid(player, tankIndex);
            
            // Valid if tank is empty or contains lava
            if (tankFluid.isEmpty() || isLava(tankFluid)) {
                validTanks.add(tankIndex);
            }
        }
        
        return validTanks.stream().mapToInt(Integer::intValue).toArray();
    }
    
    /**
     * Cycle through valid target tanks for Furnace liquid fuel
     */
    public static int cycleFurnaceLiquidFuelTargetTank(Player player, boolean forward) {
        int[] validTargets = getValidFurnaceLiquidFuelTargetTanks(player);
        int current = getFurnaceLiquidFuelTargetTank(player);
        
        // With only 0 available the stored target is forced to 0.
        if (validTargets.length == 1 && validTargets[0] == 0) {
            setFurnaceLiquidFuelTargetTank(player, 0);
            return 0;
        }
        
        int currentIndex = -1;
        // Finds where the stored target sits among the valid choices.
        for (int i = 0; i < validTargets.length; i++) {
            if (validTargets[i] == current) {
                currentIndex = i;
                break;
            }
        }
        
        if (currentIndex == -1) {
            // A stored tank no longer valid, such as one that now holds water, resets to the first
            // choice, which is 0.
            setFurnaceLiquidFuelTargetTank(player, validTargets[0]);
            return validTargets[0];
        }
        
        int nextIndex;
        if (forward) {
            // Forward: with choices 0, 1, 3 and current 3 at position 2, (2 + 1) % 3 = 0 gives 0.
            nextIndex = (currentIndex + 1) % validTargets.length;
        } else {
            // Backward adds the length before the remainder so position 0 wraps to the end: (0 - 1
            // + 3) % 3 = 2, giving tank 3.
            nextIndex = (currentIndex - 1 + validTargets.length) % validTargets.length;
        }
        
        int next = validTargets[nextIndex];
        // The new target is both stored and returned.
        setFurnaceLiquidFuelTargetTank(player, next);
        return next;
    }
    
    /**
     * Cycle through valid target tanks for Furnace liquid fuel (forward only)
     */
    public static int cycleFurnaceLiquidFuelTargetTank(Player player) {
        return cycleFurnaceLiquidFuelTargetTank(player, true);
    }
    
    /**
     * Check if should use liquid fuel (enabled and has valid tank)
     */
    public static boolean shouldUseFurnaceLiquidFuel(Player player) {
        // Requires the enable flag and a nonzero stored tank; tank contents are not rechecked
        // here.
        return isFurnaceLiquidFuelEnabled(player) && getFurnaceLiquidFuelTargetTank(player) > 0;
    }
    
    /**
     * Check if fluid is lava
     */
    private static boolean isLava(FluidStackData data) {
        // Same lava test as the dripstone targets: an empty record is never lava, otherwise the
        // registry path must contain lava.
        return !data.isEmpty() && data.fluid().builtInRegistryHolder().key().location().getPath().contains("lava");
    }
    
    // ==================== COLLECTOR WIDGET HELPERS ====================
    
    /**
     * Get item from collector slot (0-4 index)
     */
    public static ItemStack getCollectorItem(Player player, int slotIndex) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        
        // Collector slots are 0-based, 0 to 4; any other index reads empty.
        return switch (slotIndex) {
            case 0 -> shell.getOrDefault(ModDataComponents.COLLECTOR_ITEM_0.get(), ItemStackData.EMPTY).toItemStack();
            case 1 -> shell.getOrDefault(ModDataComponents.COLLECTOR_ITEM_1.get(), ItemStackData.EMPTY).toItemStack();
            case 2 -> shell.getOrDefault(ModDataComponents.COLLECTOR_ITEM_2.get(), ItemStackData.EMPTY).toItemStack();
            case 3 -> shell.getOrDefault(ModDataComponents.COLLECTOR_ITEM_3.get(), ItemStackData.EMPTY).toItemStack();
            case 4 -> shell.getOrDefault(ModDataComponents.COLLECTOR_ITEM_4.get(), ItemStackData.EMPTY).toItemStack();
            default -> ItemStack.EMPTY;
        };
    }
    
    /**
     * Set item in collector slot (0-4 index)
     */
    public static void setCollectorItem(Player player, int slotIndex, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // The caller's stack goes to ItemStackData.of as given, without the copy the tank setters
        // make; indices outside 0 to 4 write nothing.
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        switch (slotIndex) {
            case 0 -> shell.set(ModDataComponents.COLLECTOR_ITEM_0.get(), data);
            case 1 -> shell.set(ModDataComponents.COLLECTOR_ITEM_1.get(), data);
            case 2 -> shell.set(ModDataComponents.COLLECTOR_ITEM_2.get(), data);
            case 3 -> shell.set(ModDataComponents.COLLECTOR_ITEM_3.get(), data);
            case 4 -> shell.set(ModDataComponents.COLLECTOR_ITEM_4.get(), data);
        }
    }
    
    /**
     * Clear all collector data
     */
    public static void clearCollectorData(Player player) {
        // Clears the five slots one by one, each call repeating the shell lookup; the tag ghost,
        // tag list and whitelist flag keep their values.
        setCollectorItem(player, 0, ItemStack.EMPTY);
        setCollectorItem(player, 1, ItemStack.EMPTY);
        setCollectorItem(player, 2, ItemStack.EMPTY);
        setCollectorItem(player, 3, ItemStack.EMPTY);
        setCollectorItem(player, 4, ItemStack.EMPTY);
    }
    
    /**
     * Get tag ghost item from collector widget
     */
    public static ItemStack getCollectorTagGhost(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        
        // The tag ghost is a single item kept apart from the five collector slots.
        return shell.getOrDefault(ModDataComponents.COLLECTOR_TAG_GHOST.get(), ItemStackData.EMPTY).toItemStack();
    }
    
    /**
     * Set tag ghost item from collector widget
     */
    public static void setCollectorTagGhost(Player player, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        shell.set(ModDataComponents.COLLECTOR_TAG_GHOST.get(), data);
    }
    
    /**
     * Get collector tags list
     */
    public static java.util.List<net.minecraft.resources.ResourceLocation> getCollectorTags(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return new java.util.ArrayList<>();
        
        // Unlike the furnace tag getters, no copy is made here: the stored list is returned when
        // present, and a new ArrayList when not.
        return shell.getOrDefault(ModDataComponents.COLLECTOR_TAGS.get(), new java.util.ArrayList<>());
    }
    
    /**
     * Set collector tags list
     */
    public static void setCollectorTags(Player player, java.util.List<net.minecraft.resources.ResourceLocation> tags) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // The setter copies the incoming list before storing it.
        shell.set(ModDataComponents.COLLECTOR_TAGS.get(), new java.util.ArrayList<>(tags));
    }
    
    /**
     * Get collector tag whitelist mode
     */
    public static boolean isCollectorTagWhitelist(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return true; // default to whitelist
        
        // Whitelist mode is the default, with or without a shell.
        return shell.getOrDefault(ModDataComponents.COLLECTOR_TAG_WHITELIST.get(), true);
    }
    
    /**
     * Set collector tag whitelist mode
     */
    public static void setCollectorTagWhitelist(Player player, boolean whitelist) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        shell.set(ModDataComponents.COLLECTOR_TAG_WHITELIST.get(), whitelist);
    }
    
    // ==================== AUTO FEEDER WIDGET HELPERS ====================
    
    /**
     * Get food item from auto feeder slot (0-4 index)
     */
    public static ItemStack getAutoFeederFood(Player player, int slotIndex) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        
        // Food slots use 0-based indices 0 to 4; any other index reads empty.
        return switch (slotIndex) {
            case 0 -> shell.getOrDefault(ModDataComponents.AUTO_FEEDER_FOOD_0.get(), ItemStackData.EMPTY).toItemStack();
            case 1 -> shell.getOrDefault(ModDataComponents.AUTO_FEEDER_FOOD_1.get(), ItemStackData.EMPTY).toItemStack();
            case 2 -> shell.getOrDefault(ModDataComponents.AUTO_FEEDER_FOOD_2.get(), ItemStackData.EMPTY).toItemStack();
            case 3 -> shell.getOrDefault(ModDataComponents.AUTO_FEEDER_FOOD_3.get(), ItemStackData.EMPTY).toItemStack();
            case 4 -> shell.getOrDefault(ModDataComponents.AUTO_FEEDER_FOOD_4.get(), ItemStackData.EMPTY).toItemStack();
            default -> ItemStack.EMPTY;
        };
    }
    
    /**
     * Set food item in auto feeder slot (0-4 index)
     */
    public static void setAutoFeederFood(Player player, int slotIndex, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Empty stacks are stored as the empty marker; indices outside 0 to 4 match no case and
        // write nothing.
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        switch (slotIndex) {
            case 0 -> shell.set(ModDataComponents.AUTO_FEEDER_FOOD_0.get(), data);
            case 1 -> shell.set(ModDataComponents.AUTO_FEEDER_FOOD_1.get(), data);
            case 2 -> shell.set(ModDataComponents.AUTO_FEEDER_FOOD_2.get(), data);
            case 3 -> shell.set(ModDataComponents.AUTO_FEEDER_FOOD_3.get(), data);
            case 4 -> shell.set(ModDataComponents.AUTO_FEEDER_FOOD_4.get(), data);
        }
    }
    
    /**
     * Clear all auto feeder data
     */
    public static void clearAutoFeederData(Player player) {
        // Only the five food slots are reset; tags, the ghost item and the feed options keep their
        // values.
        setAutoFeederFood(player, 0, ItemStack.EMPTY);
        setAutoFeederFood(player, 1, ItemStack.EMPTY);
        setAutoFeederFood(player, 2, ItemStack.EMPTY);
        setAutoFeederFood(player, 3, ItemStack.EMPTY);
        setAutoFeederFood(player, 4, ItemStack.EMPTY);
    }
    
    /**
     * Get tag ghost item from auto feeder widget
     */
    public static ItemStack getAutoFeederTagGhost(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        
        return shell.getOrDefault(ModDataComponents.AUTO_FEEDER_TAG_GHOST.get(), ItemStackData.EMPTY).toItemStack();
    }
    
    /**
     * Set tag ghost item from auto feeder widget
     */
    public static void setAutoFeederTagGhost(Player player, ItemStack item) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        ItemStackData data = item.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(item);
        shell.set(ModDataComponents.AUTO_FEEDER_TAG_GHOST.get(), data);
    }
    
    /**
     * Get auto feeder tags list
     */
    public static java.util.List<net.minecraft.resources.ResourceLocation> getAutoFeederTags(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return new java.util.ArrayList<>();
        
        // Returns the stored list when present, or a new ArrayList when not, with no copy made of
        // the stored one.
        return shell.getOrDefault(ModDataComponents.AUTO_FEEDER_TAGS.get(), new java.util.ArrayList<>());
    }
    
    /**
     * Set auto feeder tags list
     */
    public static void setAutoFeederTags(Player player, java.util.List<net.minecraft.resources.ResourceLocation> tags) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        shell.set(ModDataComponents.AUTO_FEEDER_TAGS.get(), new java.util.ArrayList<>(tags));
    }
    
    /**
     * Get auto feeder tag whitelist mode
     */
    public static boolean isAutoFeederTagWhitelist(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return true; // default to whitelist
        
        // Defaults to whitelist, like the collector.
        return shell.getOrDefault(ModDataComponents.AUTO_FEEDER_TAG_WHITELIST.get(), true);
    }
    
    /**
     * Set auto feeder tag whitelist mode
     */
    public static void setAutoFeederTagWhitelist(Player player, boolean whitelist) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        shell.set(ModDataComponents.AUTO_FEEDER_TAG_WHITELIST.get(), whitelist);
    }
    
    /**
     * Get auto feeder feed on damage option
     */
    public static boolean isAutoFeederFeedOnDamage(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        // Like the whitelist flag, feed-on-damage defaults to true, both without a shell and when
        // unset.
        if (shell.isEmpty()) return true; // default to feed on damage
        
        return shell.getOrDefault(ModDataComponents.AUTO_FEEDER_FEED_ON_DAMAGE.get(), true);
    }
    
    /**
     * Set auto feeder feed on damage option
     */
    public static void setAutoFeederFeedOnDamage(Player player, boolean feedOnDamage) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        shell.set(ModDataComponents.AUTO_FEEDER_FEED_ON_DAMAGE.get(), feedOnDamage);
    }
    
    /**
     * Get auto feeder wait for full hunger option
     */
    public static boolean isAutoFeederWaitForFullHunger(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        
        // Waiting for full hunger is off unless set.
        return shell.getOrDefault(ModDataComponents.AUTO_FEEDER_WAIT_FOR_FULL_HUNGER.get(), false);
    }
    
    /**
     * Set auto feeder wait for full hunger option
     */
    public static void setAutoFeederWaitForFullHunger(Player player, boolean waitForFullHunger) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        shell.set(ModDataComponents.AUTO_FEEDER_WAIT_FOR_FULL_HUNGER.get(), waitForFullHunger);
    }
    
    /**
     * Get auto feeder wait for full damage option
     */
    public static boolean isAutoFeederWaitForFullDamage(Player player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        
        // Waiting for full damage is off unless set.
        return shell.getOrDefault(ModDataComponents.AUTO_FEEDER_WAIT_FOR_FULL_DAMAGE.get(), false);
    }
    
    /**
     * Set auto feeder wait for full damage option
     */
    public static void setAutoFeederWaitForFullDamage(Player player, boolean waitForFullDamage) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        shell.set(ModDataComponents.AUTO_FEEDER_WAIT_FOR_FULL_DAMAGE.get(), waitForFullDamage);
    }
}
