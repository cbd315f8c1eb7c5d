/*
 * Chestplate-type armor item whose contents live in a VirtualInventory serialized into the
 * VIRTUAL_INVENTORY data component of the stack. Grid size comes from the shell_DIMENSIONS
 * component, or by default from the tier's configured columns and rows. On the server, use either
 * opens the menu of the worn shell when it is the same item, or swaps the held stack into the
 * chest slot. getVirtualInventory and setVirtualInventory convert between tag and grid. Without
 * registry access, the tag keeps only the dimensions plus an "incomplete" flag, which a later
 * getVirtualInventory with registry access replaces by a full save. The content helpers,
 * Curios-style hooks and tooltip all go through getVirtualInventory.
 */
package com.gallefen.nomadsshell.item;

import com.gallefen.nomadsshell.init.ModArmorMaterials;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.inventory.VirtualInventory;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;
import com.gallefen.nomadsshell.util.RegistryHelper;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ShellItem extends ArmorItem {
    
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    
    /**
     * Fixed per item instance; supplies default dimensions, the no-arg size methods and the
     * next-tier tooltip.
     */
    private final ShellTier tier;
    
    public ShellItem(Properties properties, ShellTier tier) {
        super(ModArmorMaterials.shell, ArmorItem.Type.CHESTPLATE, 
              properties);        
        this.tier = tier;
    }
    
    public ShellTier getTier() {
        return tier;
    }
    
    /**
     * Check if Guardian widget is unlocked and enabled in the worn shell.
     * If enabled, piglins will treat player as wearing gold armor.
     */
    private boolean isPiglinProtectionEnabled(ItemStack stack, net.minecraft.world.entity.player.Player player) {
        if (player == null) return false;
        
        // Find the worn shell in player
        ItemStack wornshell = findWornshell(player);
        // The checked stack must equal the worn shell, so a shell that is not currently worn gives
        // no protection.
        if (wornshell.isEmpty() || !wornshell.equals(stack)) {
            return false;
        }
        
        // Check widget unlock status
        java.util.Set<?> unlockedWidgets = (java.util.Set<?>)
            wornshell.getOrDefault(ModDataComponents.UNLOCKED_WIDGETS.get(), java.util.Set.of());
        
        // The unlocked set is read from a component that defaults to empty, so a stack without the
        // component counts as not unlocked.
        if (!unlockedWidgets.contains(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.GUARDIAN)) {
            return false; // Widget not unlocked - no piglin protection
        }
        
        // Check widget tier (level) - Guardian needs tier 7+
        java.util.Map<?, ?> widgetTiers = (java.util.Map<?, ?>)
            wornshell.getOrDefault(ModDataComponents.WIDGET_TIERS.get(), java.util.Map.of());
        
        // Read from an untyped map; a missing entry gives null, which fails the check below.
        com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier guardianTier = 
            (com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier)
            widgetTiers.get(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.GUARDIAN);
        
        // Protection needs all of these at once: Guardian unlocked, its level at least 7, and the
        // player's own toggle on; the first failing check returns false.
        if (guardianTier == null || guardianTier.getLevel() < 7) {
            return false; // Widget not high enough tier
        }
        
        // Check if player has enabled it
        return com.gallefen.nomadsshell.util.WidgetDataHelper.isGuardianPiglinEnabled(player);
    }
    
    /**
     * Non-players, and players failing the Guardian check, get the superclass result.
     */
    @Override
    public boolean makesPiglinsNeutral(ItemStack stack, net.minecraft.world.entity.LivingEntity livingEntity) {
        // Only players can show piglin protection
        if (livingEntity instanceof net.minecraft.world.entity.player.Player player) {
            // Check if Guardian piglin protection is active
            if (isPiglinProtectionEnabled(stack, player)) {
                return true; // Treat as gold armor for piglins
            }
        }
        // Default behavior
        return super.makesPiglinsNeutral(stack, livingEntity);
    }
    
    public int getWidth(ItemStack stack) {
        // When the component is absent, the default is built from the tier's configured values;
        // index 0 is the width (columns) and index 1 the height (rows).
        java.util.List<Integer> dimensions = stack.getOrDefault(ModDataComponents.shell_DIMENSIONS.get(), java.util.Arrays.asList(tier.getColumns(), tier.getRows()));
        return dimensions.get(0);
    }
    
    public int getHeight(ItemStack stack) {
        java.util.List<Integer> dimensions = stack.getOrDefault(ModDataComponents.shell_DIMENSIONS.get(), java.util.Arrays.asList(tier.getColumns(), tier.getRows()));
        return dimensions.get(1);
    }
    
    public int getshellSize(ItemStack stack) {
        // Uses this stack's dimensions, unlike the no-arg getshellSize, which reads the tier's
        // configured total.
        return getWidth(stack) * getHeight(stack);
    }
    
    public void setDimensions(ItemStack stack, int width, int height) {
        // Only seeds an inventory tag when none exists; an existing tag keeps its own Width and
        // Height, which getVirtualInventory reads before the stack dimensions.
        stack.set(ModDataComponents.shell_DIMENSIONS.get(), java.util.Arrays.asList(width, height));
        
        if (!stack.has(ModDataComponents.VIRTUAL_INVENTORY.get())) {
            CompoundTag inventoryTag = new CompoundTag();
            inventoryTag.putInt("Width", width);
            inventoryTag.putInt("Height", height);
            // The incomplete flag makes the next getVirtualInventory that has registry access
            // replace this stub with a full saved tag.
            inventoryTag.putBoolean("incomplete", true);
            stack.set(ModDataComponents.VIRTUAL_INVENTORY.get(), inventoryTag);
        }
    }
    
    /**
     * Tier-wide value that ignores any per-stack dimensions.
     */
    public int getshellSize() {
        return tier.getTotalSlots();
    }
    
    public int getRows() {
        return tier.getRows();
    }
    
    public int getColumns() {
        return tier.getColumns();
    }
    
    public static ItemStack findWornshell(Player player) {
        return com.gallefen.nomadsshell.compat.CuriosCompat.findWornShell(player);
    }
    
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack itemStack = player.getItemInHand(usedHand);

        // The client just reports success; equipping and menu opening happen on the server only.
        if (level.isClientSide) {
            return InteractionResultHolder.success(itemStack);
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.success(itemStack);
        }

        ItemStack wornshell = findWornshell(player);
        // Compares item type, not the stack, so using a held shell of the same kind opens the worn
        // one rather than the held one.
        if (!wornshell.isEmpty() && ItemStack.isSameItem(wornshell, itemStack)) {
            openshell(serverPlayer, wornshell);
            return InteractionResultHolder.success(itemStack);
        }

        if (wornshell.isEmpty()) {
            ItemStack chestSlot = player.getItemBySlot(EquipmentSlot.CHEST);
            
            if (chestSlot.isEmpty()) {
                // Empty chest slot: a copy of the held shell goes on and the hand is cleared.
                player.setItemSlot(EquipmentSlot.CHEST, itemStack.copy());
                player.setItemInHand(usedHand, ItemStack.EMPTY);
                return InteractionResultHolder.success(ItemStack.EMPTY);
            } else {
                // Occupied chest slot: the held shell and the chest piece trade places.
                player.setItemSlot(EquipmentSlot.CHEST, itemStack.copy());
                player.setItemInHand(usedHand, chestSlot.copy());
                return InteractionResultHolder.success(chestSlot);
            }
        }
        else {
            // A shell is worn but of a different item, so the held stack is still swapped into the
            // chest slot and the old chest item goes to the hand.
            ItemStack chestSlot = player.getItemBySlot(EquipmentSlot.CHEST);
            player.setItemSlot(EquipmentSlot.CHEST, itemStack.copy());
            player.setItemInHand(usedHand, chestSlot.copy());
            return InteractionResultHolder.success(chestSlot);
        }
    }
    
    public static void openshell(ServerPlayer player, ItemStack shellStack) {
        // Empty or non-shell stacks open nothing.
        if (shellStack.isEmpty() || !(shellStack.getItem() instanceof ShellItem)) {
            return;
        }
        
        player.openMenu(new net.minecraft.world.MenuProvider() {
            @Override
            public Component getDisplayName() {
                if (shellStack.getItem() instanceof ShellItem shellItem) {
                    int width = shellItem.getWidth(shellStack);
                    int height = shellItem.getHeight(shellStack);
                    // Title is the tier's translation plus the grid size, for example " (9×4)" for
                    // width 9 and height 4.
                    return Component.translatable("container.nomadsshell.shell." + shellItem.getTier().getName())
                                .append(" (" + width + "×" + height + ")");
                }
                return Component.translatable("container.nomadsshell.shell");
            }
            
            @Nullable
            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
                // The menu is given the same stack object that was passed in, here the worn shell.
                return new VirtualShellMenu(containerId, playerInventory, shellStack);
            }
        });
    }
    
    // ==== VIRTUAL INVENTORY METHODS ====
    
    public static VirtualInventory getVirtualInventory(ItemStack stack) {
        if (stack.getItem() instanceof ShellItem shellItem) {
            CompoundTag inventoryTag = stack.get(ModDataComponents.VIRTUAL_INVENTORY.get());
            
            HolderLookup.Provider registryAccess = RegistryHelper.getRegistryAccess();
            
            // With no saved tag or no registry access, a fresh empty grid of the stack's current
            // size is returned; it is not written back to the stack.
            if (inventoryTag == null || registryAccess == null) {
                // Create new inventory with correct dimensions
                int width = shellItem.getWidth(stack);
                int height = shellItem.getHeight(stack);
                return new VirtualInventory(width, height);
            }
            
            // Accept "width"/"height" (lowercase) in place of "Width"/"Height"
            if (!inventoryTag.contains("Width") && inventoryTag.contains("width")) {
                inventoryTag.putInt("Width", inventoryTag.getInt("width"));
            }
            if (!inventoryTag.contains("Height") && inventoryTag.contains("height")) {
                inventoryTag.putInt("Height", inventoryTag.getInt("height"));
            }
            
            // Fallback: if no valid Width/Height found, use the item's dimensions
            if (inventoryTag.getInt("Width") <= 0 || inventoryTag.getInt("Height") <= 0) {
                int width = shellItem.getWidth(stack);
                int height = shellItem.getHeight(stack);
                inventoryTag.putInt("Width", width);
                inventoryTag.putInt("Height", height);
            }
            
            VirtualInventory inv = VirtualInventory.load(inventoryTag, registryAccess);
            // A stub marked incomplete is replaced once by a full save of what was just loaded,
            // with the flag cleared so the upgrade does not repeat.
            if (inventoryTag.getBoolean("incomplete")) {
                CompoundTag full = inv.save(registryAccess);
                full.putBoolean("incomplete", false);
                stack.set(ModDataComponents.VIRTUAL_INVENTORY.get(), full);
            }
            return inv;
        }
        // A non-shell stack gets an empty 9×4 grid that is never saved.
        return new VirtualInventory(9, 4);
    }
    
    public static void setVirtualInventory(ItemStack stack, VirtualInventory inventory) {
        HolderLookup.Provider registryAccess = RegistryHelper.getRegistryAccess();
        
        if (registryAccess != null) {
            // Full save, then the flag is cleared so getVirtualInventory does not rewrite it.
            CompoundTag inventoryTag = inventory.save(registryAccess);
            inventoryTag.putBoolean("incomplete", false);
            stack.set(ModDataComponents.VIRTUAL_INVENTORY.get(), inventoryTag);
        } else {
            // Fallback when registryAccess is not available:
            // store just the dimensions and mark the data incomplete
            CompoundTag inventoryTag = new CompoundTag();
            inventoryTag.putInt("Width", inventory.getWidth());
            inventoryTag.putInt("Height", inventory.getHeight());
            inventoryTag.putBoolean("incomplete", true);
            stack.set(ModDataComponents.VIRTUAL_INVENTORY.get(), inventoryTag);
        }
    }
    
    // ==== CONTENT MANAGEMENT ====
    
    public static ItemContainerContents getshellContents(ItemStack stack) {
        VirtualInventory virtualInventory = getVirtualInventory(stack);
        if (virtualInventory != null) {
            // Copies at most 256 slots: a 16×20 grid (320 slots) yields only its first 256.
            NonNullList<ItemStack> items = NonNullList.withSize(
                Math.min(virtualInventory.getWidth() * virtualInventory.getHeight(), 256), // Capped at 256 slots
                ItemStack.EMPTY
            );
            
            for (int i = 0; i < items.size(); i++) {
                ItemStack item = virtualInventory.getItem(i);
                items.set(i, item);
            }
            
            return ItemContainerContents.fromItems(items);
        }
        
        return stack.getOrDefault(ModDataComponents.shell_CONTENTS.get(), ItemContainerContents.EMPTY);
    }
    
    public static void setshellContents(ItemStack stack, ItemContainerContents contents) {
        VirtualInventory virtualInventory = getVirtualInventory(stack);
        if (virtualInventory != null) {
            // Fill virtual inventory with container contents; the slots past them are emptied
            for (int i = 0; i < virtualInventory.getTotalSlots(); i++) {
                ItemStack item = i < contents.getSlots() ? contents.getStackInSlot(i) : ItemStack.EMPTY;
                virtualInventory.setItem(i, item);
            }
            setVirtualInventory(stack, virtualInventory);
        } else {
            // Fallback to traditional container contents
            stack.set(ModDataComponents.shell_CONTENTS.get(), contents);
        }
    }
    
    // ==== CURIOS INTERFACE ====
    
    public boolean canEquip(Object slotContext, ItemStack stack) {
        // Only allow equipping in the "back" slot
        if (com.gallefen.nomadsshell.compat.CuriosCompat.isCuriosAvailable()) {
            try {
                // Reads the slot identifier through reflection, so the slot context type is needed
                // only at run time; any failure in the lookup or call lands in the catch.
                Method identifierMethod = slotContext.getClass().getMethod("identifier");
                Object identifierObj = identifierMethod.invoke(slotContext);
                String id;
                if (identifierObj instanceof net.minecraft.resources.ResourceLocation rl) {
                    // For a ResourceLocation only the path counts, so "curios:back" becomes
                    // "back"; other values are compared by their string form.
                    id = rl.getPath();
                } else {
                    id = identifierObj != null ? identifierObj.toString() : "";
                }
                return "back".equals(id) || "curios:back".equals(id);
            } catch (Exception e) {
                // If we can't check, deny equipping
                return false;
            }
        }
        // Without Curios, equipping is not limited here.
        return true;
    }
    
    public boolean canUnequip(Object slotContext, ItemStack stack) {
        return true; // Always allow unequipping
    }
    
    public boolean canEquipFromUse(Object slotContext, ItemStack stack) {
        // Same slot rule as canEquip.
        return canEquip(slotContext, stack);
    }
    
    public void onEquip(Object slotContext, ItemStack prevStack, ItemStack stack) {
        // Called when the Shell is equipped in Curios slot
    }
    
    public void onUnequip(Object slotContext, ItemStack newStack, ItemStack stack) {
        // Called when the Shell is unequipped from Curios slot
    }
    
    public void curioTick(Object slotContext, ItemStack stack) {
        // Called each tick when Shell is equipped in Curios slot
    }

    @Override
    @SuppressWarnings("null")
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        
        // Show used slots and upgrade tier information
        VirtualInventory inventory = getVirtualInventory(stack);
        if (!inventory.isEmpty()) {
            // Total comes from the stack's dimensions, while the used count walks the loaded
            // inventory's own slots.
            int width = getWidth(stack);
            int height = getHeight(stack);
            int totalSlots = width * height;
            int usedSlots = 0;
            for (int i = 0; i < inventory.getTotalSlots(); i++) {
                if (!inventory.getItem(i).isEmpty()) {
                    usedSlots++;
                }
            }
            
            // Use translatable key for used slots
            Component usedText = Component.translatable("nomadsshell.tooltip.used_format", usedSlots, totalSlots);
            // The translated text is resolved to a plain string before the blue style is applied;
            // this line appears only when at least one slot holds an item.
            tooltipComponents.add(Component.literal(usedText.getString()).withStyle(ChatFormatting.BLUE));
        }
        
        // Show next upgrade tier or max tier reached message
        if (tier.hasNextTier()) {
            ShellTier nextTier = tier.getNextTier();
            // Underscores become spaces and only the first letter is upper-cased, so
            // "diamond_block" shows as "Diamond block".
            String nextTierName = nextTier.getName().replace("_", " ");
            String capitalizedNextTier = nextTierName.substring(0, 1).toUpperCase() + nextTierName.substring(1);
            tooltipComponents.add(Component.literal("Next: " + capitalizedNextTier + " Shell").withStyle(ChatFormatting.GREEN));
        } else {
            // Use translatable key for max tier reached
            Component maxTierText = Component.translatable("nomadsshell.tooltip.max_tier_reached");
            tooltipComponents.add(Component.literal(maxTierText.getString()).withStyle(ChatFormatting.AQUA));
        }
    }
}
