/*
 * Counts, removes and adds items across a player's own inventory and a shell's storage. Count and
 * consume methods look at the player's inventory first and then at one shell source: the open
 * ShellMenu's container if that menu is open, otherwise the worn shell's stored contents. Tag
 * lookups match either the real item tag or a hard-coded item list from TAG_EXPANSIONS. Adding to
 * a shell fills memorized slots from WidgetDataHelper before other slots, and the
 * virtual-inventory paths store their changes on the shell stack only on the logical server.
 */
package com.gallefen.nomadsshell.util;

import com.gallefen.nomadsshell.inventory.VirtualInventory;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.ShellMenu;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Utility methods for inventory operations including counting, consuming, and adding items.
 * Supports item and tag lookups across player inventory and worn shell storage.
 */
public class InventoryUtils {
    /**
     * Extra items that count as members of a tag on top of what the tag itself holds, keyed by the
     * tag location's string form; only stone tool materials and beds are listed, so any other tag
     * has no expansion.
     */
    private static final Map<String, List<Item>> TAG_EXPANSIONS = new HashMap<>();
    
    static {
        TAG_EXPANSIONS.put("minecraft:stone_tool_materials", Arrays.asList(
            Items.COBBLESTONE,
            Items.STONE,
            Items.GRANITE,
            Items.DIORITE,
            Items.ANDESITE,
            Items.BLACKSTONE,
            Items.DEEPSLATE,
            Items.COBBLED_DEEPSLATE,
            Items.POLISHED_BLACKSTONE
        ));
        
        TAG_EXPANSIONS.put("minecraft:beds", Arrays.asList(
            Items.RED_BED,
            Items.BLUE_BED,
            Items.GREEN_BED,
            Items.YELLOW_BED,
            Items.PURPLE_BED,
            Items.PINK_BED,
            Items.ORANGE_BED,
            Items.LIME_BED,
            Items.CYAN_BED,
            Items.LIGHT_BLUE_BED,
            Items.MAGENTA_BED,
            Items.WHITE_BED,
            Items.LIGHT_GRAY_BED,
            Items.GRAY_BED,
            Items.BLACK_BED,
            Items.BROWN_BED
        ));
    }
    
    /**
     * Returns the hard-coded list for a location string such as minecraft:beds, or an empty list
     * when none is registered; callers turn an empty result into a null set so matchesTag falls
     * back to the tag check alone.
     */
    public static List<Item> getTagExpansion(String tagLocation) {
        return TAG_EXPANSIONS.getOrDefault(tagLocation, Collections.emptyList());
    }
    
    /**
     * A stack matches when the item tag contains it or its item is in the expansion set; a null
     * set means only the tag is consulted. Every caller passes only non-empty stacks.
     */
    private static boolean matchesTag(ItemStack stack, TagKey<Item> tag, Set<Item> expandedItems) {
        if (stack.is(tag)) return true;
        if (expandedItems != null && expandedItems.contains(stack.getItem())) return true;
        return false;
    }
    
    /**
     * Counts a specific item type across player inventory and worn shell storage.
     */
    public static int countItemAcrossInventoryAndshell(Player player, Item item) {
        // The loop walks every inventory index, which in vanilla runs main items, then armor, then
        // offhand, so after the skip only the main list and the offhand are counted.
        int totalCount = 0;
        
        // Count in player inventory
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // Worn armor is skipped, since the consume methods never take from it.
            if (i >= player.getInventory().items.size() && i < player.getInventory().items.size() + player.getInventory().armor.size()) continue;
            ItemStack stack = player.getInventory().getItem(i);
            // Compares item identity only, so stacks of the same item with different components
            // are summed together.
            if (!stack.isEmpty() && stack.getItem() == item) {
                totalCount += stack.getCount();
            }
        }
        
        // Count in shell inventory
        totalCount += countItemInshell(player, item);
        
        // The result is the player's items plus those in the open ShellMenu or, when none is open,
        // the worn shell; the two shell sources are never added together.
        return totalCount;
    }
    
    /**
     * Counts items matching a tag across player inventory and worn shell storage.
     */
    public static int countItemByTagAcrossInventoryAndshell(Player player, ResourceLocation tagLocation) {
        // The TagKey is rebuilt from the location on each call; a location with no such tag makes
        // stack.is false, leaving the expansion list as the only source of matches.
        TagKey<Item> tag = TagKey.create(Registries.ITEM, tagLocation);
        int totalCount = 0;
        
        List<Item> expandedItems = getTagExpansion(tagLocation.toString());
        // A null set tells matchesTag to skip the expansion lookup.
        Set<Item> expandedSet = expandedItems.isEmpty() ? null : new HashSet<>(expandedItems);
        
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // Worn armor is skipped, since the consume methods never take from it.
            if (i >= player.getInventory().items.size() && i < player.getInventory().items.size() + player.getInventory().armor.size()) continue;
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                boolean matches = matchesTag(stack, tag, expandedSet);
                if (matches) {
                    totalCount += stack.getCount();
                }
            }
        }
        
        // The same expansion set goes to the shell count, so shell stacks are judged by the same
        // rule as inventory stacks.
        int shellCount = countItemByTagInshell(player, tag, expandedSet);
        totalCount += shellCount;
        
        return totalCount;
    }
    
    /**
     * Consumes a specific amount of items from player inventory and shell.
     */
    public static boolean consumeItemAcrossInventoryAndshell(Player player, Item item, int count) {
        // A zero or negative request succeeds at once without touching anything.
        if (count <= 0) return true;
        
        int remaining = count;
        
        // First consume from player inventory
        remaining -= consumeItemFromPlayerInventory(player, item, remaining);
        
        // Then consume from shell if needed
        if (remaining > 0) {
            remaining -= consumeItemFromshell(player, item, remaining);
        }
        
        // True only when the whole count was taken. On false, whatever was found has already been
        // removed and is not put back: asking for 10 with 6 in the inventory and 3 in the shell
        // removes all 9 and returns false, so a caller that must not lose items on failure has to
        // check the count first.
        return remaining <= 0;
    }
    
    /**
     * Consumes items matching a tag from player inventory and shell.
     */
    public static boolean consumeItemByTagAcrossInventoryAndshell(Player player, ResourceLocation tagLocation, int count) {
        // Same contract as consumeItemAcrossInventoryAndshell, but matching by tag or expansion
        // instead of a single item.
        if (count <= 0) return true;
        
        TagKey<Item> tag = TagKey.create(Registries.ITEM, tagLocation);
        int remaining = count;
        
        List<Item> expandedItems = getTagExpansion(tagLocation.toString());
        Set<Item> expandedSet = expandedItems.isEmpty() ? null : new HashSet<>(expandedItems);
        
        // Main items are drained first in slot order, then the offhand, then the shell; each loop
        // stops as soon as nothing is owed. Stacks are shrunk in place and an emptied slot is
        // reset to ItemStack.EMPTY.
        for (int i = 0; i < player.getInventory().items.size() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().items.get(i);
            if (!stack.isEmpty() && matchesTag(stack, tag, expandedSet)) {
                // Takes the whole stack or only what is still owed: with 5 owed and a stack of 12,
                // 5 are taken and 7 stay.
                int canRemove = Math.min(stack.getCount(), remaining);
                stack.shrink(canRemove);
                if (stack.isEmpty()) {
                    player.getInventory().items.set(i, ItemStack.EMPTY);
                }
                remaining -= canRemove;
            }
        }
        
        for (int i = 0; i < player.getInventory().offhand.size() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().offhand.get(i);
            if (!stack.isEmpty() && matchesTag(stack, tag, expandedSet)) {
                int canRemove = Math.min(stack.getCount(), remaining);
                stack.shrink(canRemove);
                if (stack.isEmpty()) {
                    player.getInventory().offhand.set(i, ItemStack.EMPTY);
                }
                remaining -= canRemove;
            }
        }
        
        if (remaining > 0) {
            // Only the shortfall is requested from the shell.
            remaining -= consumeItemByTagFromshell(player, tag, expandedSet, remaining);
        }
        
        return remaining <= 0;
    }
    
    /**
     * Removes items matching a tag from shell storage, checking the open shell menu first, then the worn shell.
     */
    private static int consumeItemByTagFromshell(Player player, TagKey<Item> tag, Set<Item> expandedItems, int maxToRemove) {
        if (maxToRemove <= 0) return 0;
        
        int removed = 0;
        
        // While a ShellMenu is open only its container is edited and the worn shell's stored
        // contents are left alone; the worn shell is edited only when no ShellMenu is open.
        if (player.containerMenu instanceof ShellMenu shellMenu) {
            for (int i = 0; i < shellMenu.getshellSlotCount() && removed < maxToRemove; i++) {
                ItemStack stack = shellMenu.getshellContainer().getItem(i);
                if (!stack.isEmpty() && matchesTag(stack, tag, expandedItems)) {
                    int canRemove = Math.min(stack.getCount(), maxToRemove - removed);
                    // The slot's stack is copied, shrunk and written back through setItem rather
                    // than shrunk in place, so the change goes through the container's setter.
                    ItemStack newStack = stack.copy();
                    newStack.shrink(canRemove);
                    shellMenu.getshellContainer().setItem(i, newStack.isEmpty() ? ItemStack.EMPTY : newStack);
                    removed += canRemove;
                }
            }
        } else {
            // An empty result from findWornshell leaves removed at 0 and nothing is written.
            ItemStack wornshell = ShellItem.findWornshell(player);
            if (!wornshell.isEmpty()) {
                var contents = ShellItem.getshellContents(wornshell);
                // The contents are read into a list and edited there; replacing list entries does
                // not reach the shell item, which is why the list is written back as a whole
                // below.
                List<ItemStack> items = new ArrayList<ItemStack>();
                for (int i = 0; i < contents.getSlots(); i++) {
                    items.add(contents.getStackInSlot(i));
                }
                
                for (int i = 0; i < items.size() && removed < maxToRemove; i++) {
                    ItemStack stack = items.get(i);
                    if (!stack.isEmpty() && matchesTag(stack, tag, expandedItems)) {
                        int canRemove = Math.min(stack.getCount(), maxToRemove - removed);
                        ItemStack newStack = stack.copy();
                        newStack.shrink(canRemove);
                        items.set(i, newStack.isEmpty() ? ItemStack.EMPTY : newStack);
                        removed += canRemove;
                    }
                }
                
                // The list is stored back even when nothing matched, so the worn shell's contents
                // are rebuilt on every call that finds one.
                var newContents = ContainerUtils.createSafeContainerContents(items);
                ShellItem.setshellContents(wornshell, newContents);
                // An open shell screen keeps its own copy and writes it back, so it gets the same edit.
                if (player.containerMenu instanceof VirtualShellMenu open) for (int i = 0; i < items.size(); i++) open.getVirtualInventory().setItem(i, items.get(i));
            }
        }
        
        // Returns the number taken, from 0 up to maxToRemove.
        return removed;
    }
    
    /**
     * Removes up to maxToRemove items from player inventory (main, hotbar, offhand).
     */
    public static int consumeItemFromPlayerInventory(Player player, Item item, int maxToRemove) {
        // Shrinks matching stacks in place, main list first in slot order and then offhand, never
        // armor, matching by item alone; returns how many were taken, at most maxToRemove.
        if (maxToRemove <= 0) return 0;
        
        int removed = 0;
        
        for (int i = 0; i < player.getInventory().items.size() && removed < maxToRemove; i++) {
            ItemStack stack = player.getInventory().items.get(i);
            if (!stack.isEmpty() && stack.getItem() == item) {
                // With 20 still wanted and a stack of 16, all 16 are taken and the slot is
                // emptied; the next match supplies the other 4.
                int canRemove = Math.min(stack.getCount(), maxToRemove - removed);
                stack.shrink(canRemove);
                if (stack.isEmpty()) {
                    player.getInventory().items.set(i, ItemStack.EMPTY);
                }
                removed += canRemove;
            }
        }
        
        for (int i = 0; i < player.getInventory().offhand.size() && removed < maxToRemove; i++) {
            ItemStack stack = player.getInventory().offhand.get(i);
            if (!stack.isEmpty() && stack.getItem() == item) {
                int canRemove = Math.min(stack.getCount(), maxToRemove - removed);
                stack.shrink(canRemove);
                if (stack.isEmpty()) {
                    player.getInventory().offhand.set(i, ItemStack.EMPTY);
                }
                removed += canRemove;
            }
        }
        
        return removed;
    }
    
    /**
     * Removes up to maxToRemove items from shell storage, checking the open shell menu first, then the worn shell.
     */
    public static int consumeItemFromshell(Player player, Item item, int maxToRemove) {
        // Same shell-source rule, copy-and-set editing and whole-list write-back as
        // consumeItemByTagFromshell, matching by exact item instead of tag.
        if (maxToRemove <= 0) return 0;
        
        int removed = 0;
        
        if (player.containerMenu instanceof ShellMenu shellMenu) {
            for (int i = 0; i < shellMenu.getshellSlotCount() && removed < maxToRemove; i++) {
                ItemStack stack = shellMenu.getshellContainer().getItem(i);
                if (!stack.isEmpty() && stack.getItem() == item) {
                    int canRemove = Math.min(stack.getCount(), maxToRemove - removed);
                    ItemStack newStack = stack.copy();
                    newStack.shrink(canRemove);
                    shellMenu.getshellContainer().setItem(i, newStack.isEmpty() ? ItemStack.EMPTY : newStack);
                    removed += canRemove;
                }
            }
        } else {
            ItemStack wornshell = ShellItem.findWornshell(player);
            if (!wornshell.isEmpty()) {
                var contents = ShellItem.getshellContents(wornshell);
                List<ItemStack> items = new ArrayList<ItemStack>();
                for (int i = 0; i < contents.getSlots(); i++) {
                    items.add(contents.getStackInSlot(i));
                }
                
                for (int i = 0; i < items.size() && removed < maxToRemove; i++) {
                    ItemStack stack = items.get(i);
                    if (!stack.isEmpty() && stack.getItem() == item) {
                        int canRemove = Math.min(stack.getCount(), maxToRemove - removed);
                        ItemStack newStack = stack.copy();
                        newStack.shrink(canRemove);
                        items.set(i, newStack.isEmpty() ? ItemStack.EMPTY : newStack);
                        removed += canRemove;
                    }
                }
                
                var newContents = ContainerUtils.createSafeContainerContents(items);
                ShellItem.setshellContents(wornshell, newContents);
                // An open shell screen keeps its own copy and writes it back, so it gets the same edit.
                if (player.containerMenu instanceof VirtualShellMenu open) for (int i = 0; i < items.size(); i++) open.getVirtualInventory().setItem(i, items.get(i));
            }
        }
        
        return removed;
    }
    
    /**
     * Counts all items across player inventory and shell storage.
     */
    public static Map<Item, Integer> getAllItemCountsAcrossInventoryAndshell(Player player) {
        // Unlike the count methods, this loop covers every inventory index, worn armor included;
        // totals are per item regardless of components.
        Map<Item, Integer> itemCounts = new HashMap<Item, Integer>();
        
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                itemCounts.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
        
        // Shell totals are merged into the same map, so an item held in both places gets one
        // combined entry.
        countAllItemsInshell(player, itemCounts);
        
        return itemCounts;
    }
    
    /**
     * Returns 0 when no ShellMenu is open and no shell is worn. Empty slots need no check here
     * because an empty stack's count is 0.
     */
    private static int countItemInshell(Player player, Item item) {
        if (player.containerMenu instanceof ShellMenu shellMenu) {
            int count = 0;
            for (int i = 0; i < shellMenu.getshellSlotCount(); i++) {
                ItemStack stack = shellMenu.getshellContainer().getItem(i);
                if (stack.getItem() == item) {
                    count += stack.getCount();
                }
            }
            return count;
        } else {
            ItemStack wornshell = ShellItem.findWornshell(player);
            if (!wornshell.isEmpty()) {
                var contents = ShellItem.getshellContents(wornshell);
                int count = 0;
                for (int i = 0; i < contents.getSlots(); i++) {
                    ItemStack stack = contents.getStackInSlot(i);
                    if (stack.getItem() == item) {
                        count += stack.getCount();
                    }
                }
                return count;
            }
        }
        return 0;
    }
    
    /**
     * Counts items matching a tag in shell storage, checking the open shell menu first, then the worn shell.
     */
    private static int countItemByTagInshell(Player player, TagKey<Item> tag, Set<Item> expandedItems) {
        // Same source rule as countItemInshell: the open ShellMenu wins over the worn shell and
        // the two are never both counted.
        if (player.containerMenu instanceof ShellMenu shellMenu) {
            int count = 0;
            for (int i = 0; i < shellMenu.getshellSlotCount(); i++) {
                ItemStack stack = shellMenu.getshellContainer().getItem(i);
                if (!stack.isEmpty() && matchesTag(stack, tag, expandedItems)) {
                    count += stack.getCount();
                }
            }
            return count;
        } else {
            ItemStack wornshell = ShellItem.findWornshell(player);
            if (!wornshell.isEmpty()) {
                var contents = ShellItem.getshellContents(wornshell);
                int count = 0;
                for (int i = 0; i < contents.getSlots(); i++) {
                    ItemStack stack = contents.getStackInSlot(i);
                    if (!stack.isEmpty() && matchesTag(stack, tag, expandedItems)) {
                        count += stack.getCount();
                    }
                }
                return count;
            }
        }
        return 0;
    }
    
    /**
     * Adds into the caller's map instead of returning a new one; with no open ShellMenu and no
     * worn shell the map is left unchanged.
     */
    private static void countAllItemsInshell(Player player, Map<Item, Integer> itemCounts) {
        if (player.containerMenu instanceof ShellMenu shellMenu) {
            for (int i = 0; i < shellMenu.getshellSlotCount(); i++) {
                ItemStack stack = shellMenu.getshellContainer().getItem(i);
                if (!stack.isEmpty()) {
                    itemCounts.merge(stack.getItem(), stack.getCount(), Integer::sum);
                }
            }
        } else {
            ItemStack wornshell = ShellItem.findWornshell(player);
            if (!wornshell.isEmpty()) {
                var contents = ShellItem.getshellContents(wornshell);
                for (int i = 0; i < contents.getSlots(); i++) {
                    ItemStack stack = contents.getStackInSlot(i);
                    if (!stack.isEmpty()) {
                        itemCounts.merge(stack.getItem(), stack.getCount(), Integer::sum);
                    }
                }
            }
        }
    }
    
    /**
     * Attempts to add an item stack to the shell storage. Returns any remaining items that couldn't fit.
     */
    public static ItemStack addItemToShell(Player player, ItemStack itemToAdd) {
        // An empty input returns EMPTY at once. Otherwise the input itself is never changed: work
        // is done on a copy, and what is returned is the part that did not fit.
        if (itemToAdd.isEmpty()) return ItemStack.EMPTY;
        
        ItemStack remaining = itemToAdd.copy();
        
        // The destination depends on the open menu: a ShellMenu's container, a VirtualShellMenu's
        // virtual inventory, or otherwise the worn shell; each branch returns without trying the
        // others.
        if (player.containerMenu instanceof ShellMenu shellMenu) {
            // Memorized slots map a slot index, stored as a string, to a template stack; a slot
            // whose template has the same item and components as the incoming stack is filled
            // first.
            Map<String, ItemStack> mem = WidgetDataHelper.getMemorizedSlots(player);
            for (Map.Entry<String, ItemStack> e : mem.entrySet()) {
                int idx = Integer.parseInt(e.getKey());
                ItemStack tpl = e.getValue();
                if (tpl.isEmpty() || !ItemStack.isSameItemSameComponents(tpl, remaining)) continue;
                final int slotIndex = idx;
                ItemStack itemToTry = remaining.copy();
                // addToSlot returns the leftover, which becomes the input for the next memorized
                // slot.
                remaining = addToSlot(shellMenu.getshellContainer().getItem(slotIndex), remaining, 
                    stack -> shellMenu.getshellContainer().setItem(slotIndex, stack));
                // Stops at the first memorized slot that takes the last item, syncing before the
                // early return.
                if (remaining.isEmpty()) { shellMenu.syncshellContents(); return ItemStack.EMPTY; }
            }
            // The remainder then goes through every slot in index order, topping up a matching
            // stack or filling an empty one, whether or not the slot is memorized.
            for (int i = 0; i < shellMenu.getshellSlotCount(); i++) {
                final int slotIndex = i;
                remaining = addToSlot(shellMenu.getshellContainer().getItem(i), remaining,
                    stack -> shellMenu.getshellContainer().setItem(slotIndex, stack));
                if (remaining.isEmpty()) { shellMenu.syncshellContents(); break; }
            }
            // The container is synced before returning whatever did not fit.
            shellMenu.syncshellContents();
            return remaining;
        } else if (player.containerMenu instanceof VirtualShellMenu virtualMenu) {
            // Here the menu's own inventory is edited, so the open screen shows the change, and
            // the shell stack behind the menu is then updated from it.
            VirtualInventory inv = virtualMenu.getVirtualInventory();
            Map<String, ItemStack> mem = WidgetDataHelper.getMemorizedSlots(player);
            ItemStack rem = remaining.copy();
            
            for (Map.Entry<String, ItemStack> e : mem.entrySet()) {
                int idx = Integer.parseInt(e.getKey());
                ItemStack tpl = e.getValue();
                if (!tpl.isEmpty() && ItemStack.isSameItemSameComponents(tpl, rem)) {
                    ItemStack slotStack = inv.getItem(idx);
                    ItemStack itemToTry = rem.copy();
                    // An empty memorized slot receives at most one full stack; a matching one is
                    // topped up to its max stack size. With 80 arriving into an empty slot of max
                    // 64, 64 go in and 16 remain.
                    if (slotStack.isEmpty()) {
                        int max = itemToTry.getMaxStackSize();
                        int to = Math.min(itemToTry.getCount(), max);
                        ItemStack newS = itemToTry.copy();
                        newS.setCount(to);
                        inv.setItem(idx, newS);
                        rem.shrink(to);
                    } else if (ItemStack.isSameItemSameComponents(slotStack, itemToTry)) {
                        int space = slotStack.getMaxStackSize() - slotStack.getCount();
                        int to = Math.min(space, itemToTry.getCount());
                        if (to > 0) {
                            slotStack.grow(to);
                            rem.shrink(to);
                            inv.setItem(idx, slotStack);
                        }
                    }
                    if (rem.isEmpty()) break;
                }
            }
            
            ItemStack toAdd = rem.copy();
            // Whatever the memorized slots did not take is handed to VirtualInventory.addItem, and
            // its leftover is what this branch returns.
            ItemStack leftover = inv.addItem(toAdd);
            // Only the logical server stores the inventory onto the shell stack.
            if (!player.level().isClientSide) {
                ShellItem.setVirtualInventory(virtualMenu.getshellStack(), inv);
            }
            return leftover;
        }
        
        // The worn shell's virtual inventory is filled in three passes: matching memorized slots,
        // then top-ups of existing matching stacks anywhere, then empty slots. If no shell is
        // worn, the whole copy is returned.
        ItemStack wornshell = ShellItem.findWornshell(player);
        if (!wornshell.isEmpty()) {
            VirtualInventory inv = ShellItem.getVirtualInventory(wornshell);
            int totalSlots = inv.getTotalSlots();
            Map<String, ItemStack> mem = WidgetDataHelper.getMemorizedSlots(player);
            
            if (!mem.isEmpty() && !remaining.isEmpty()) {
                for (Map.Entry<String, ItemStack> e : mem.entrySet()) {
                    if (remaining.isEmpty()) break;
                    // Keys that aren't numbers or fall outside the inventory are skipped instead
                    // of failing.
                    int idx; try { idx = Integer.parseInt(e.getKey()); } catch (Exception ex) { continue; }
                    if (idx < 0 || idx >= totalSlots) continue;
                    ItemStack tpl = e.getValue();
                    if (tpl.isEmpty() || !ItemStack.isSameItemSameComponents(tpl, remaining)) continue;
                    ItemStack slotStack = inv.getItem(idx);
                    if (slotStack.isEmpty()) {
                        int to = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                        if (to > 0) {
                            ItemStack newS = remaining.copy();
                            newS.setCount(to);
                            inv.setItem(idx, newS);
                            remaining.shrink(to);
                        }
                    } else if (ItemStack.isSameItemSameComponents(slotStack, remaining)) {
                        int space = slotStack.getMaxStackSize() - slotStack.getCount();
                        int to = Math.min(space, remaining.getCount());
                        if (to > 0) {
                            slotStack.grow(to);
                            inv.setItem(idx, slotStack);
                            remaining.shrink(to);
                        }
                    }
                }
            }
            
            if (!remaining.isEmpty()) {
                // This pass only adds to stacks already present, so partial stacks fill before any
                // new slot is used.
                for (int i = 0; i < totalSlots && !remaining.isEmpty(); i++) {
                    ItemStack slotStack = inv.getItem(i);
                    if (!slotStack.isEmpty() && ItemStack.isSameItemSameComponents(slotStack, remaining)) {
                        int space = slotStack.getMaxStackSize() - slotStack.getCount();
                        int to = Math.min(space, remaining.getCount());
                        if (to > 0) {
                            slotStack.grow(to);
                            inv.setItem(i, slotStack);
                            remaining.shrink(to);
                        }
                    }
                }
            }
            
            if (!remaining.isEmpty()) {
                for (int i = 0; i < totalSlots && !remaining.isEmpty(); i++) {
                    ItemStack slotStack = inv.getItem(i);
                    if (slotStack.isEmpty()) {
                        // An empty memorized slot is kept for its own template: it takes the
                        // incoming stack only when the template matches, and any other item moves
                        // on to the next slot. Slots without a memory take anything.
                        boolean isReserved = mem.containsKey(String.valueOf(i));
                        if (isReserved) {
                            ItemStack tpl = mem.get(String.valueOf(i));
                            if (tpl != null && !tpl.isEmpty() && ItemStack.isSameItemSameComponents(tpl, remaining)) {
                                int to = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                                if (to > 0) {
                                    ItemStack newS = remaining.copy();
                                    newS.setCount(to);
                                    inv.setItem(i, newS);
                                    remaining.shrink(to);
                                }
                            }
                        } else {
                            int to = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                            if (to > 0) {
                                ItemStack newS = remaining.copy();
                                newS.setCount(to);
                                inv.setItem(i, newS);
                                remaining.shrink(to);
                            }
                        }
                    }
                }
            }
            
            // On the client the inventory is edited but not stored on the shell item; the leftover
            // is returned either way.
            if (!player.level().isClientSide) {
                ShellItem.setVirtualInventory(wornshell, inv);
            }
        }
        return remaining;
    }
    
    /**
     * Puts as much of itemToAdd into one slot as fits and hands the new slot stack to slotSetter
     * instead of mutating slotStack. Returns EMPTY if all fit, a shrunk copy if part fit, and
     * itemToAdd itself if the slot holds a different item or is already full.
     */
    private static ItemStack addToSlot(ItemStack slotStack, ItemStack itemToAdd, Consumer<ItemStack> slotSetter) {
        if (slotStack.isEmpty()) {
            int maxStackSize = itemToAdd.getMaxStackSize();
            int amountToAdd = Math.min(itemToAdd.getCount(), maxStackSize);
            ItemStack newStack = itemToAdd.copy();
            newStack.setCount(amountToAdd);
            slotSetter.accept(newStack);
            
            ItemStack remaining = itemToAdd.copy();
            remaining.shrink(amountToAdd);
            return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
        } else if (ItemStack.isSameItemSameComponents(slotStack, itemToAdd)) {
            // A slot of 60 with max 64 and 10 arriving has space 4, so it becomes 64 and a copy of
            // 6 is returned.
            int space = slotStack.getMaxStackSize() - slotStack.getCount();
            int amountToAdd = Math.min(space, itemToAdd.getCount());
            if (amountToAdd > 0) {
                ItemStack newStack = slotStack.copy();
                newStack.grow(amountToAdd);
                slotSetter.accept(newStack);
                
                ItemStack remaining = itemToAdd.copy();
                remaining.shrink(amountToAdd);
                return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
            }
        }
        return itemToAdd;
    }
    
    /**
     * Attempts to add an item stack to the player inventory. Returns any remaining items that couldn't fit.
     */
    public static ItemStack addItemToPlayerInventory(Player player, ItemStack itemToAdd) {
        // The input is copied and never changed; the return is EMPTY when all fit, otherwise the
        // part left over.
        if (itemToAdd.isEmpty()) return ItemStack.EMPTY;
        
        // Indexes 9 and up, the main storage rows in vanilla's layout, are preferred over the
        // hotbar at 0 to 8: matching stacks are topped up before any empty slot is used, main
        // before hotbar in each step. For 70 cobblestone with a stack of 60 at slot 12, 4 go
        // there, 64 into the first empty main slot and 2 into the next.
        ItemStack remaining = itemToAdd.copy();
        
        // First try to stack with existing items in main inventory
        for (int i = 9; i < player.getInventory().getContainerSize(); i++) {
            ItemStack slotStack = player.getInventory().getItem(i);
            if (!slotStack.isEmpty() && ItemStack.isSameItemSameComponents(slotStack, remaining)) {
                int space = slotStack.getMaxStackSize() - slotStack.getCount();
                int amountToAdd = Math.min(space, remaining.getCount());
                if (amountToAdd > 0) {
                    // Existing stacks are grown in place; only new stacks go through setItem.
                    slotStack.grow(amountToAdd);
                    remaining.shrink(amountToAdd);
                    if (remaining.isEmpty()) return ItemStack.EMPTY;
                }
            }
        }
        
        // Then try hotbar
        for (int i = 0; i < 9; i++) {
            ItemStack slotStack = player.getInventory().getItem(i);
            if (!slotStack.isEmpty() && ItemStack.isSameItemSameComponents(slotStack, remaining)) {
                int space = slotStack.getMaxStackSize() - slotStack.getCount();
                int amountToAdd = Math.min(space, remaining.getCount());
                if (amountToAdd > 0) {
                    slotStack.grow(amountToAdd);
                    remaining.shrink(amountToAdd);
                    if (remaining.isEmpty()) return ItemStack.EMPTY;
                }
            }
        }
        
        // Then try empty slots in main inventory
        for (int i = 9; i < player.getInventory().items.size(); i++) {
            ItemStack slotStack = player.getInventory().getItem(i);
            if (slotStack.isEmpty()) {
                int maxStackSize = remaining.getMaxStackSize();
                int amountToAdd = Math.min(remaining.getCount(), maxStackSize);
                ItemStack newStack = remaining.copy();
                newStack.setCount(amountToAdd);
                player.getInventory().setItem(i, newStack);
                remaining.shrink(amountToAdd);
                if (remaining.isEmpty()) return ItemStack.EMPTY;
            }
        }
        
        // Then try empty slots in hotbar
        for (int i = 0; i < 9; i++) {
            ItemStack slotStack = player.getInventory().getItem(i);
            if (slotStack.isEmpty()) {
                int maxStackSize = remaining.getMaxStackSize();
                int amountToAdd = Math.min(remaining.getCount(), maxStackSize);
                ItemStack newStack = remaining.copy();
                newStack.setCount(amountToAdd);
                player.getInventory().setItem(i, newStack);
                remaining.shrink(amountToAdd);
                if (remaining.isEmpty()) return ItemStack.EMPTY;
            }
        }
        
        // Reached when no slot had room left; the count returned is what could not be placed.
        return remaining;
    }
}
