/*
 * Holds a fixed width-by-height grid of item stacks in one flat list in row-major order, so slot =
 * row * width + col. The constructors fill every slot with the empty stack, so the list size stays
 * at totalSlots. Out-of-range slots read as empty, and writes to them are ignored. addItem first
 * merges into matching stacks and then fills empty slots. save and load turn the grid into and out
 * of a compound tag holding Width, Height and a list of the non-empty slots keyed by Slot. The
 * row-range methods copy rows in and out in the same row-major order.
 */
package com.gallefen.nomadsshell.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class VirtualInventory {
    /**
     * Row-major flat list whose size is set once by the constructors; after that, slots are only
     * replaced with set, never added or removed.
     */
    private final List<ItemStack> items;
    private final int width;
    private final int height;
    private final int totalSlots;
    
    public VirtualInventory(int width, int height) {
        this.width = width;
        this.height = height;
        // Computed once from the two dimensions; a negative product makes the ArrayList
        // constructor throw IllegalArgumentException, and a zero product leaves every slot
        // invalid.
        this.totalSlots = width * height;
        this.items = new ArrayList<>(totalSlots);
        
        for (int i = 0; i < totalSlots; i++) {
            items.add(ItemStack.EMPTY);
        }
    }
    
    public VirtualInventory(int width, int height, List<ItemStack> existingItems) {
        this.width = width;
        this.height = height;
        this.totalSlots = width * height;
        this.items = new ArrayList<>(totalSlots);
        
        for (int i = 0; i < totalSlots; i++) {
            // Copies the given stacks by index: any extra beyond totalSlots are dropped and any
            // shortfall is padded with empty stacks, so a 3×2 grid given 8 stacks keeps the first
            // 6.
            if (i < existingItems.size()) {
                items.add(existingItems.get(i).copy());
            } else {
                items.add(ItemStack.EMPTY);
            }
        }
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public int getTotalSlots() {
        return totalSlots;
    }
    
    public boolean isValidSlot(int slot) {
        return slot >= 0 && slot < totalSlots;
    }
    
    public ItemStack getItem(int slot) {
        if (!isValidSlot(slot)) {
            return ItemStack.EMPTY;
        }
        // Returns the stored stack itself, not a copy, so a caller that changes it changes the
        // inventory.
        return items.get(slot);
    }
    
    public void setItem(int slot, ItemStack stack) {
        if (!isValidSlot(slot)) {
            return;
        }
        // Stored as a copy so later changes to the caller's stack do not reach the grid; stack
        // must be non-null because copy() is called on it.
        items.set(slot, stack.copy());
    }
    
    public ItemStack removeItem(int slot, int count) {
        if (!isValidSlot(slot)) {
            return ItemStack.EMPTY;
        }
        
        ItemStack current = items.get(slot);
        if (current.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        ItemStack removed;
        // Asking for at least the whole stack takes all of it and empties the slot; with 10 in the
        // slot and count 16, all 10 are returned.
        if (current.getCount() <= count) {
            removed = current.copy();
            items.set(slot, ItemStack.EMPTY);
        } else {
            // Partial removal splits the stack: with 10 in the slot and count 3, a copy of 3 is
            // returned and the stored stack shrinks in place to 7.
            removed = current.copy();
            removed.setCount(count);
            current.shrink(count);
        }
        
        return removed;
    }
    
    public ItemStack removeItemNoUpdate(int slot) {
        if (!isValidSlot(slot)) {
            return ItemStack.EMPTY;
        }
        
        // Hands back the stored stack object itself and empties the slot, with no count split.
        ItemStack current = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return current;
    }
    
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }
    
    public void clearContent() {
        for (int i = 0; i < totalSlots; i++) {
            items.set(i, ItemStack.EMPTY);
        }
    }
    
    /**
     * Same effect as clearContent.
     */
    public void clear() {
        clearContent();
    }
    
    public int findFirstEmptySlot() {
        for (int i = 0; i < totalSlots; i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        // -1 means no slot is empty.
        return -1;
    }
    
    public ItemStack addItem(ItemStack itemToAdd) {
        if (itemToAdd.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        // Works on a copy so the caller's stack is never changed; whatever is left of this copy is
        // the result.
        ItemStack remaining = itemToAdd.copy();
        
        // First pass: try to stack with existing items
        for (int i = 0; i < totalSlots && !remaining.isEmpty(); i++) {
            ItemStack current = items.get(i);
            if (!current.isEmpty() && ItemStack.isSameItemSameComponents(current, remaining)) {
                // Space is zero or less for a full stack, which the toAdd > 0 check skips; a
                // 64-max stack holding 50, given 20 more, takes 14 and leaves 6 for the next pass.
                int space = current.getMaxStackSize() - current.getCount();
                int toAdd = Math.min(space, remaining.getCount());
                
                if (toAdd > 0) {
                    current.grow(toAdd);
                    remaining.shrink(toAdd);
                }
            }
        }
        
        // Second pass: find empty slots
        for (int i = 0; i < totalSlots && !remaining.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                // Splits what remains into chunks no larger than the item's max stack size: 150 of
                // a 64-max item fill three empty slots with 64, 64 and 22.
                int maxStackSize = remaining.getMaxStackSize();
                int toAdd = Math.min(remaining.getCount(), maxStackSize);
                
                ItemStack newStack = remaining.copy();
                newStack.setCount(toAdd);
                items.set(i, newStack);
                
                remaining.shrink(toAdd);
            }
        }
        
        // A non-empty return is the part that did not fit.
        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
    }
    
    public int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : items) {
            // Matches on item type alone, ignoring components, and sums counts over all slots.
            if (stack.getItem() == item) {
                count += stack.getCount();
            }
        }
        return count;
    }
    
    public CompoundTag save(HolderLookup.Provider registryAccess) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Width", width);
        tag.putInt("Height", height);
        
        ListTag itemsTag = new ListTag();
        for (int i = 0; i < totalSlots; i++) {
            ItemStack stack = items.get(i);
            // Only non-empty slots are written, each with its index, so the list is sparse and
            // load restores positions from Slot.
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putInt("Slot", i);
                
                Tag stackTag = stack.save(registryAccess);
                itemTag.put("Item", stackTag);
                
                itemsTag.add(itemTag);
            }
        }
        tag.put("Items", itemsTag);
        
        return tag;
    }
    
    public static VirtualInventory load(CompoundTag tag, HolderLookup.Provider registryAccess) {
        // Missing keys read as 0, giving a grid with no valid slots, so every saved entry is then
        // dropped.
        int width = tag.getInt("Width");
        int height = tag.getInt("Height");
        
        VirtualInventory inventory = new VirtualInventory(width, height);
        
        if (tag.contains("Items", Tag.TAG_LIST)) {
            // A stack that fails to parse becomes empty, and entries whose Slot lies outside the
            // new grid are skipped.
            ListTag itemsTag = tag.getList("Items", Tag.TAG_COMPOUND);
            
            for (Tag itemTagRaw : itemsTag) {
                CompoundTag itemTag = (CompoundTag) itemTagRaw;
                
                int slot = itemTag.getInt("Slot");
                if (itemTag.contains("Item")) {
                    Tag stackTag = itemTag.get("Item");
                    ItemStack stack = ItemStack.parse(registryAccess, stackTag).orElse(ItemStack.EMPTY);
                    
                    if (inventory.isValidSlot(slot)) {
                        // Writes the list directly, skipping setItem's copy, because the parsed
                        // stack belongs to no one else.
                        inventory.items.set(slot, stack);
                    }
                }
            }
        }
        
        return inventory;
    }
    
    public List<ItemStack> getAllItems() {
        // Deep copy: changing the returned list or its stacks does not affect the grid.
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : items) {
            copy.add(stack.copy());
        }
        return copy;
    }
    
    public List<ItemStack> getRowRange(int startRow, int endRow) {
        List<ItemStack> view = new ArrayList<>();
        
        // endRow is exclusive and clamped to height, but startRow is not, so rows outside the grid
        // come back as empty stacks through getItem; stacks inside the grid are the stored
        // objects.
        int actualEndRow = Math.min(endRow, height);
        
        for (int row = startRow; row < actualEndRow; row++) {
            for (int col = 0; col < width; col++) {
                int slot = row * width + col;
                view.add(getItem(slot));
            }
        }
        
        return view;
    }
    
    public void setRowRange(int startRow, List<ItemStack> items) {
        int itemIndex = 0;
        
        // Fills rows from startRow in row-major order until the list or the grid runs out; extra
        // items are ignored, and each one is stored as a copy through setItem.
        for (int row = startRow; row < height && itemIndex < items.size(); row++) {
            for (int col = 0; col < width && itemIndex < items.size(); col++) {
                int slot = row * width + col;
                setItem(slot, items.get(itemIndex));
                itemIndex++;
            }
        }
    }
}
