package com.gallefen.nomadsshell.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Utility class for safe container operations
 */
public class ContainerUtils {

    /**
     * Maximum number of items put into container contents
     */
    public static final int MAX_CONTAINER_ITEMS = 256;

    /**
     * Safely creates ItemContainerContents with size limits
     * 
     * @param items List of items to put in the container
     * @return ItemContainerContents with validated size
     */
    public static ItemContainerContents createSafeContainerContents(List<ItemStack> items) {
        if (items.isEmpty()) {
            return ItemContainerContents.EMPTY;
        }

        // Ensure we don't exceed the maximum container size
        List<ItemStack> safeItems = new ArrayList<>(items);
        // The copy is truncated, not the caller's list, so the caller's items stay untouched.
        if (safeItems.size() > MAX_CONTAINER_ITEMS) {
            safeItems = safeItems.subList(0, MAX_CONTAINER_ITEMS);
        }

        // If the vanilla factory rejects the list, empty stacks are dropped and it is tried once
        // more.
        try {
            return ItemContainerContents.fromItems(safeItems);
        } catch (IllegalArgumentException e) {
            // Retry with only the non-empty items, falling back to an empty container
            List<ItemStack> nonEmptyItems = safeItems.stream()
                    .filter(stack -> !stack.isEmpty())
                    .collect(Collectors.toList());
            if (nonEmptyItems.size() > MAX_CONTAINER_ITEMS) {
                nonEmptyItems = nonEmptyItems.subList(0, MAX_CONTAINER_ITEMS);
            }
            try {
                return ItemContainerContents.fromItems(nonEmptyItems);
            } catch (IllegalArgumentException fallbackError) {
                // Any second rejection yields an empty container instead of propagating the
                // exception.
                return ItemContainerContents.EMPTY;
            }
        }
    }

    /**
     * Validates container size before creation
     * 
     * @param requestedSize Requested container size
     * @return Requested size capped at 256
     */
    public static int getSafeContainerSize(int requestedSize) {
        // Only the upper bound is enforced; zero and negative sizes pass through unchanged.
        return Math.min(requestedSize, MAX_CONTAINER_ITEMS);
    }

    /**
     * Checks if a container size is within safe limits
     * 
     * @param size Container size to check
     * @return true if size is safe
     */
    public static boolean isContainerSizeSafe(int size) {
        // Negative sizes also count as safe here; only sizes above 256 are rejected.
        return size <= MAX_CONTAINER_ITEMS;
    }
}
