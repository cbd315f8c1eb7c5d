/*
 * Tracks which shell widgets are unlocked and how far each has been upgraded, stored as data
 * components on a shell ItemStack, with a separate static map kept for the one-argument global
 * calls. getWidgetTier reports TIER_0 for any widget missing from the unlocked set, and TIER_I for
 * an unlocked widget with no stored tier. canUpgrade decides whether a widget may move up, and
 * getUpgradeRequirements works out the next tier and asks UpgradeDefinitions for its items.
 * hasUpgradeItems then counts those items across the player's inventory and shell. Every write
 * reads the current component value, builds a new collection from it and sets it back on the
 * stack.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.util.InventoryUtils;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class WidgetUnlockSystem {

    /**
     * Shared by every caller in the JVM and not tied to any stack; only the one-argument methods
     * use it, because the shell-based methods declare locals of the same name that hide this
     * field.
     */
    private static final Map<WidgetType, Boolean> unlockedWidgets = new HashMap<>();

    // Widget Tier System for Upgrades
    public enum WidgetTier implements StringRepresentable {
        TIER_0(0, "Locked"),
        TIER_I(1, "Basic"),
        TIER_II(2, "Improved"),
        TIER_III(3, "Enhanced"),
        TIER_IV(4, "Advanced"),
        TIER_V(5, "Expert"),
        TIER_VI(6, "Master"),
        TIER_VII(7, "Legendary"),
        TIER_VIII(8, "Ultimate"),
        TIER_IX(9, "Mythical"),
        TIER_X(10, "Transcendent");
        
        /**
         * Encodes each tier by getSerializedName, so TIER_III is written as "tier_iii".
         */
        public static final Codec<WidgetTier> CODEC = StringRepresentable.fromEnum(WidgetTier::values);
        
        /**
         * Numeric rank that fromLevel matches on; it equals the ordinal, from 0 for TIER_0 to 10
         * for TIER_X.
         */
        private final int level;
        private final String displayName;
        
        WidgetTier(int level, String displayName) {
            this.level = level;
            this.displayName = displayName;
        }
        
        public int getLevel() { return level; }
        public String getDisplayName() { return displayName; }
        @Override public String getSerializedName() { return name().toLowerCase(); }
        /**
         * Linear search over all eleven tiers; any level outside 0 to 10, such as 11 or -1, falls
         * back to TIER_0 rather than failing.
         */
        public static WidgetTier fromLevel(int level) {
            for (WidgetTier tier : values()) {
                if (tier.level == level) return tier;
            }
            return TIER_0;
        }
    }
    
    // Define the widgets we support with their requirements
    public enum WidgetType implements StringRepresentable {
        CRAFTING_TABLE("crafting_table", "Portable Crafting Table", 
            "Craft items anywhere! Starts 2x2, upgrades to 3x3!",
            List.of()), // Requirements defined in UpgradeDefinitions
        
        TRAVELERS_GARDEN("travelers_garden", "Traveler's Garden",
            "Grow and harvest crops from Traveler's Garden inside your shell.",
            List.of()),
        
        TRASH_BIN("trash_bin", "Trash Bin",
            "When you put something here it is gone!",
            List.of()),

        FURNACE("furnace", "Portable Furnace",
            "A compact furnace for smelting on the go!",
            List.of()),

        FLUID_TANK("fluid_tank", "Fluid Tanks",
            "Store and transfer any fluid. Two ports: one input, one output.",
            List.of()),
        
        DRIPSTONE_FARM("dripstone_farm", "Dripstone Farm",
            "Simulate pointed dripstone over a cauldron: feed a fluid bucket on top, collect at the bottom later.",
            List.of()),
        
        GUARDIAN("guardian", "Guardian",
            "Protective backpack features: armor presets + snow walk + piglin neutrality + slow fall & still invis.",
            List.of()),

        TELEPORTER("teleporter", "Teleporter",
            "Travel utilities: bed/spawn, nether/overworld toggle, end spawn, and personal pocket.",
            List.of()),

        ANVIL("anvil", "Portable Anvil",
            "Repair, rename, and combine items using the real anvil system!",
            List.of()),

        ENCHANTMENT_TABLE("enchantment_table", "Enchantment Table",
            "Enchant items with bookshelves for power and lapis for cost!",
            List.of()),

        COLLECTOR("collector", "Collector",
            "Automatically collects items from nearby chests and containers.",
            List.of()),

        MAGNET("magnet", "Magnet",
            "Pulls items from far away into your shell automatically.",
            List.of()),

        AUTO_FEEDER("auto_feeder", "Auto Feeder",
            "Automatically feeds the player selected food from the shell when needed.",
            List.of()),

        COMPASS("compass", "Compass",
            "Shows your current direction (N/S/E/W) at a glance.",
            List.of());

        /**
         * Encodes each widget by its lowercase id from the constructor, so FLUID_TANK is written
         * as "fluid_tank".
         */
        public static final Codec<WidgetType> CODEC = StringRepresentable.fromEnum(WidgetType::values);
        
        private final String name;
        private final String displayName;
        private final String description;
        private final List<ItemRequirement> requirements;
        
        WidgetType(String name, String displayName, String description, List<ItemRequirement> requirements) {
            this.name = name;
            this.displayName = displayName;
            this.description = description;
            this.requirements = requirements;
        }
        
        @Override public String getSerializedName() { return name; }
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
        // All widget types use UpgradeDefinitions for requirements
        public List<ItemRequirement> getRequirements() { 
            // Treats the TIER_I requirements from UpgradeDefinitions as the unlock cost, turning
            // each stack into an item and count pair; e.g. a stack of 4 of some item becomes a
            // requirement of that item with count 4.
            List<ItemStack> stacks = UpgradeDefinitions.getRequirements(this, WidgetTier.TIER_I);
            return stacks.stream().map(stack -> new ItemRequirement(stack.getItem(), stack.getCount())).toList();
        }
        
        // Upgrade-specific requirement methods
        public List<ItemRequirement> getUpgradeRequirements(WidgetTier fromTier, WidgetTier toTier) {
            // Only the target tier is passed on, so the cost depends solely on the tier being
            // reached.
            List<ItemStack> stacks = UpgradeDefinitions.getRequirements(this, toTier);
            return stacks.stream().map(stack -> new ItemRequirement(stack.getItem(), stack.getCount())).toList();
        }
    }
    
    /**
     * Immutable pair of an item and the amount needed of it, used both for unlock and upgrade
     * costs.
     */
    public static class ItemRequirement {
        private final Item item;
        private final int count;
        
        public ItemRequirement(Item item, int count) {
            this.item = item;
            this.count = count;
        }
        
        public Item getItem() { return item; }
        public int getCount() { return count; }
        /**
         * Builds a fresh stack on each call, so callers may change the result freely.
         */
        public ItemStack getItemStack() { return new ItemStack(item, count); }
    }
    
    // Tier System Methods
    public static WidgetTier getWidgetTier(WidgetType widgetType, ItemStack shellStack) {
        // An empty stack has no components to read, so every widget is reported as locked.
        if (shellStack.isEmpty()) return WidgetTier.TIER_0;
        
        // The stored map is read before the unlock check, but its value is only used once the
        // widget is known to be unlocked.
        var tierMap = shellStack.getOrDefault(ModDataComponents.WIDGET_TIERS.get(), 
            new java.util.EnumMap<WidgetType, WidgetTier>(WidgetType.class));
        // If widget is not unlocked, return TIER_0 regardless of stored tier
        
        if (!isUnlocked(widgetType, shellStack)) {
            return WidgetTier.TIER_0;
        }
        
        // An unlocked widget with no entry counts as TIER_I, matching the tier unlock writes on
        // first unlock.
        return tierMap.getOrDefault(widgetType, WidgetTier.TIER_I);
    }
    
    /**
     * Does not check the unlock set, so a tier stored for a locked widget is kept but hidden by
     * getWidgetTier until it is unlocked again.
     */
    public static void setWidgetTier(WidgetType type, WidgetTier tier, ItemStack shellStack) {
        if (shellStack.isEmpty()) return;
        
        var tierMap = shellStack.getOrDefault(ModDataComponents.WIDGET_TIERS.get(), 
            new EnumMap<WidgetType, WidgetTier>(WidgetType.class));
        
        // Works on a copy so the map already attached to the stack is not changed in place; the
        // new value takes effect only through set.
        var newTierMap = new EnumMap<WidgetType, WidgetTier>(WidgetType.class);
        newTierMap.putAll(tierMap);
        newTierMap.put(type, tier);
        shellStack.set(ModDataComponents.WIDGET_TIERS.get(), newTierMap);
    }
    
    /**
     * Gives each widget its highest reachable tier: fluid tank and guardian reach X, travelers
     * garden VI, teleporter V, dripstone farm IV and every other widget II.
     */
    public static boolean canUpgrade(WidgetType type, ItemStack shellStack) {
        if (shellStack.isEmpty() || !isUnlocked(type, shellStack)) return false;
        WidgetTier currentTier = getWidgetTier(type, shellStack);
        
        // Special restriction: Dripstone Farm Tier I requires 3 cauldrons to be connected
        if (type == WidgetType.DRIPSTONE_FARM && currentTier == WidgetTier.TIER_I) {
            // A stack without the count reads as 0, so a dripstone farm at TIER_I is blocked until
            // the count is at least 3; with 2 this returns false, with 3 it falls through to the
            // TIER_I case and returns true.
            int cauldronCount = shellStack.getOrDefault(ModDataComponents.DRIP_CAULDRON_COUNT.get(), 0);
            if (cauldronCount < 3) return false;
        }
        
        return switch (currentTier) {
            // Reached only when an unlocked widget has TIER_0 stored explicitly, because locked
            // widgets have already returned false above.
            case TIER_0 -> false; // Must be unlocked first
            case TIER_I -> true; // Can go to Tier II
            case TIER_II -> type == WidgetType.FLUID_TANK || type == WidgetType.DRIPSTONE_FARM || type == WidgetType.GUARDIAN || type == WidgetType.TELEPORTER || type == WidgetType.TRAVELERS_GARDEN; // fluid tank/dripstone farm/guardian/teleporter/travelers garden can go to Tier III
            case TIER_III -> type == WidgetType.FLUID_TANK || type == WidgetType.DRIPSTONE_FARM || type == WidgetType.GUARDIAN || type == WidgetType.TELEPORTER || type == WidgetType.TRAVELERS_GARDEN; // fluid tank/dripstone farm/guardian/teleporter/travelers garden can go to Tier IV
            case TIER_IV -> type == WidgetType.FLUID_TANK || type == WidgetType.GUARDIAN || type == WidgetType.TELEPORTER || type == WidgetType.TRAVELERS_GARDEN; // fluid tank/guardian/teleporter/travelers garden can go to Tier V
            case TIER_V -> type == WidgetType.FLUID_TANK || type == WidgetType.GUARDIAN || type == WidgetType.TRAVELERS_GARDEN; // fluid tank/guardian/travelers garden can go to Tier VI
            case TIER_VI -> type == WidgetType.FLUID_TANK || type == WidgetType.GUARDIAN; // fluid tank/guardian can go to Tier VII
            case TIER_VII -> type == WidgetType.FLUID_TANK || type == WidgetType.GUARDIAN; // fluid tank/guardian can go to Tier VIII
            case TIER_VIII -> type == WidgetType.FLUID_TANK || type == WidgetType.GUARDIAN; // fluid tank/guardian can go to Tier IX
            case TIER_IX -> type == WidgetType.FLUID_TANK || type == WidgetType.GUARDIAN; // fluid tank/guardian can go to Tier X (max)
            case TIER_X -> false; // Max tier reached
        };
    }
    
    public static List<ItemRequirement> getUpgradeRequirements(WidgetType type, ItemStack shellStack) {
        // Returns nothing when no upgrade is allowed, which also makes a locked or maxed widget
        // report an empty cost.
        if (!canUpgrade(type, shellStack)) return List.of();
        
        WidgetTier currentTier = getWidgetTier(type, shellStack);
        // After canUpgrade passes, the current tier is one of TIER_I to TIER_IX, so the default
        // branch only covers TIER_0 and TIER_X; e.g. a teleporter at TIER_IV gives TIER_V and the
        // cost becomes UpgradeDefinitions.getRequirements(TELEPORTER, TIER_V).
        WidgetTier nextTier;
        
        // Every tier from TIER_I up maps to the next one, so for example TIER_III becomes TIER_IV;
        // a null result yields no requirements. At TIER_IX the fluid tank and the guardian map to
        // TIER_X.
        nextTier = switch (currentTier) {
            case TIER_I -> WidgetTier.TIER_II;
            case TIER_II -> type == WidgetType.FLUID_TANK ? WidgetTier.TIER_III
                : (type == WidgetType.DRIPSTONE_FARM ? WidgetTier.TIER_III
                : (type == WidgetType.GUARDIAN ? WidgetTier.TIER_III
                : (type == WidgetType.TELEPORTER ? WidgetTier.TIER_III
                : (type == WidgetType.TRAVELERS_GARDEN ? WidgetTier.TIER_III
                : (type == WidgetType.COLLECTOR ? WidgetTier.TIER_III
                : (type == WidgetType.MAGNET ? WidgetTier.TIER_III
                : (type == WidgetType.AUTO_FEEDER ? WidgetTier.TIER_III : null)))))));
            case TIER_III -> type == WidgetType.FLUID_TANK ? WidgetTier.TIER_IV
                : (type == WidgetType.DRIPSTONE_FARM ? WidgetTier.TIER_IV
                : (type == WidgetType.GUARDIAN ? WidgetTier.TIER_IV
                : (type == WidgetType.TELEPORTER ? WidgetTier.TIER_IV
                : (type == WidgetType.TRAVELERS_GARDEN ? WidgetTier.TIER_IV
                : (type == WidgetType.COLLECTOR ? WidgetTier.TIER_IV
                : (type == WidgetType.MAGNET ? WidgetTier.TIER_IV
                : (type == WidgetType.AUTO_FEEDER ? WidgetTier.TIER_IV : null)))))));
            case TIER_IV -> type == WidgetType.FLUID_TANK ? WidgetTier.TIER_V
                : (type == WidgetType.GUARDIAN ? WidgetTier.TIER_V
                : (type == WidgetType.TELEPORTER ? WidgetTier.TIER_V
                : (type == WidgetType.TRAVELERS_GARDEN ? WidgetTier.TIER_V
                : (type == WidgetType.COLLECTOR ? WidgetTier.TIER_V
                : (type == WidgetType.MAGNET ? WidgetTier.TIER_V
                : (type == WidgetType.AUTO_FEEDER ? WidgetTier.TIER_V : null))))));
            case TIER_V -> type == WidgetType.FLUID_TANK ? WidgetTier.TIER_VI
                : (type == WidgetType.GUARDIAN ? WidgetTier.TIER_VI
                : (type == WidgetType.TRAVELERS_GARDEN ? WidgetTier.TIER_VI
                : (type == WidgetType.COLLECTOR ? WidgetTier.TIER_VI
                : (type == WidgetType.MAGNET ? WidgetTier.TIER_VI
                : (type == WidgetType.AUTO_FEEDER ? WidgetTier.TIER_VI : null)))));
            case TIER_VI -> type == WidgetType.FLUID_TANK ? WidgetTier.TIER_VII
                : (type == WidgetType.GUARDIAN ? WidgetTier.TIER_VII
                : (type == WidgetType.COLLECTOR ? WidgetTier.TIER_VII
                : (type == WidgetType.MAGNET ? WidgetTier.TIER_VII
                : (type == WidgetType.AUTO_FEEDER ? WidgetTier.TIER_VII : null))));
            case TIER_VII -> type == WidgetType.FLUID_TANK ? WidgetTier.TIER_VIII
                : (type == WidgetType.GUARDIAN ? WidgetTier.TIER_VIII
                : (type == WidgetType.COLLECTOR ? WidgetTier.TIER_VIII
                : (type == WidgetType.MAGNET ? WidgetTier.TIER_VIII
                : (type == WidgetType.AUTO_FEEDER ? WidgetTier.TIER_VIII : null))));
            case TIER_VIII -> type == WidgetType.FLUID_TANK ? WidgetTier.TIER_IX
                : (type == WidgetType.GUARDIAN ? WidgetTier.TIER_IX
                : (type == WidgetType.COLLECTOR ? WidgetTier.TIER_IX
                : (type == WidgetType.MAGNET ? WidgetTier.TIER_IX
                : (type == WidgetType.AUTO_FEEDER ? WidgetTier.TIER_IX : null))));
            case TIER_IX -> type == WidgetType.FLUID_TANK ? WidgetTier.TIER_X
                : (type == WidgetType.GUARDIAN ? WidgetTier.TIER_X : null);
            default -> null;
        };
        
        // A null next tier yields an empty list rather than a lookup with no target.
        if (nextTier != null) {
            return type.getUpgradeRequirements(currentTier, nextTier);
        }
        return List.of();
    }
    
    public static boolean hasUpgradeItems(WidgetType type, ItemStack shellStack, Player player) {
        List<ItemRequirement> requirements = getUpgradeRequirements(type, shellStack);
        
        // Each requirement is counted across both the player's inventory and the shell, and the
        // first short item ends the check; e.g. needing 8 of an item while holding 5 in total
        // returns false.
        for (ItemRequirement req : requirements) {
            int playerHas = InventoryUtils.countItemAcrossInventoryAndshell(player, req.getItem());
            if (playerHas < req.getCount()) {
                return false;
            }
        }
        // An empty requirement list also lands here, including the one returned when canUpgrade is
        // false, so a true result alone does not show that an upgrade is allowed.
        return true;
    }
    
    // Shell-based unlock system
    public static boolean isUnlocked(WidgetType type, ItemStack shellStack) {
        if (shellStack.isEmpty()) return false;
        
        // Prefer the canonical set-based storage
        var unlockedWidgets = shellStack.getOrDefault(ModDataComponents.UNLOCKED_WIDGETS.get(), EnumSet.noneOf(WidgetType.class));
        // A missing UNLOCKED_WIDGETS component counts as an empty set, so nothing is unlocked.
        return unlockedWidgets.contains(type);
    }
    
    /**
     * Updates up to three components on the stack: the unlocked set, the tier map on first unlock
     * and the unlock order list.
     */
    public static void unlock(WidgetType type, ItemStack shellStack) {
        if (shellStack.isEmpty()) return;
        
        // Canonical: add to the UNLOCKED_WIDGETS set
        var unlockedWidgets = shellStack.getOrDefault(ModDataComponents.UNLOCKED_WIDGETS.get(), EnumSet.noneOf(WidgetType.class));
        // The set read from the stack is copied before adding, so the stored value is replaced
        // rather than edited.
        var newUnlockedWidgets = EnumSet.copyOf(unlockedWidgets);
        newUnlockedWidgets.add(type);
        shellStack.set(ModDataComponents.UNLOCKED_WIDGETS.get(), newUnlockedWidgets);
        
        // If this is the first time unlocking, set tier to TIER_I
        if (!unlockedWidgets.contains(type)) {
            // The check uses the set as it was before the add, so unlocking a widget that is
            // already unlocked keeps its tier, while unlocking one that was locked again resets it
            // to TIER_I even if a higher tier was stored.
            setWidgetTier(type, WidgetTier.TIER_I, shellStack);
        }
        
        // Maintain explicit unlock order list for slot assignment (keep existing if already present)
        List<WidgetType> unlockOrder = shellStack.getOrDefault(ModDataComponents.WIDGET_UNLOCK_ORDER.get(), new ArrayList<>());
        // A widget is appended only once, so the list has no duplicates and each widget keeps the
        // position of its first unlock.
        if (!unlockOrder.contains(type)) {
            var newOrder = new ArrayList<WidgetType>(unlockOrder);
            newOrder.add(type);
            shellStack.set(ModDataComponents.WIDGET_UNLOCK_ORDER.get(), newOrder);
        }
    }

    // Remove a widget from the unlocked set on a shell stack
    public static void lock(WidgetType type, ItemStack shellStack) {
        // Only the unlocked set changes; the stored tier and the unlock order entry stay, so a
        // later unlock puts the widget back in its old slot position.
        if (shellStack.isEmpty()) return;

        // Remove from canonical unlocked set
        var unlockedWidgets = shellStack.getOrDefault(ModDataComponents.UNLOCKED_WIDGETS.get(), EnumSet.noneOf(WidgetType.class));
        var newUnlockedWidgets = EnumSet.copyOf(unlockedWidgets);
        newUnlockedWidgets.remove(type);
        // Removing a widget that is not in the set still writes a new copy of the same set back.
        shellStack.set(ModDataComponents.UNLOCKED_WIDGETS.get(), newUnlockedWidgets);
    }
    
    // Expose explicit unlock order for slot assignment
    public static List<WidgetType> getUnlockOrder(ItemStack shellStack) {
        if (shellStack.isEmpty()) return List.of();
        // Can list widgets that have since been locked, since lock leaves the order list as it is.
        return shellStack.getOrDefault(ModDataComponents.WIDGET_UNLOCK_ORDER.get(), List.of());
    }
    
    // Legacy global system
    public static boolean isUnlocked(WidgetType type) {
        // A widget never touched counts as locked, the same as one set to false by lock.
        return unlockedWidgets.getOrDefault(type, false);
    }
    
    public static void unlock(WidgetType type) {
        unlockedWidgets.put(type, true);
    }
    
    public static void lock(WidgetType type) {
        // Stores false instead of removing the key; isUnlocked treats both the same way.
        unlockedWidgets.put(type, false);
    }
    
    public static List<ItemRequirement> getRequirements(WidgetType type) {
        return type.getRequirements();
    }
    
    /**
     * Uses the TIER_I cost from UpgradeDefinitions, checked against one combined count map built
     * for the player's inventory and shell.
     */
    public static boolean hasRequiredItems(WidgetType type, net.minecraft.world.entity.player.Player player) {
        // Get all items in player's inventory + shell inventory
        var availableItems = InventoryUtils.getAllItemCountsAcrossInventoryAndshell(player);
        
        // Check if player has enough of each required item
        for (ItemRequirement requirement : type.getRequirements()) {
            // An item absent from the combined counts is treated as 0 held.
            int available = availableItems.getOrDefault(requirement.getItem(), 0);
            if (available < requirement.getCount()) {
                return false;
            }
        }
        // A widget with no requirements always passes, since the loop never runs.
        return true;
    }
    
    // Reset all global unlock flags
    public static void resetAll() {
        // Clears only the static global map; unlock data stored on shell stacks is untouched.
        unlockedWidgets.clear();
    }
}
