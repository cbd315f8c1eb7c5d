/*
 * Runs the server side of a shell anvil widget: the client names a slot and an action, and the
 * server moves items between the open menu's carried stack and three per-player anvil slots
 * (input, material, result). handle requires an open IShellMenu with a non-empty shell stack and
 * dispatches by slot type. The slot handlers change slots through the set methods, which update a
 * UUID-keyed in-memory cache and WidgetDataHelper storage together. After each change,
 * updateAnvilResult recomputes the result and repair cost through a VirtualAnvilMenu, and
 * syncAnvilDataToClient sends the whole state back in an AnvilSyncPacket.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.menu.VirtualAnvilMenu;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet for handling anvil slot interactions
 * This packet transmits slot interaction data between the client and server
 */
public record AnvilSlotInteractionPacket(
        SlotType slotType,
        ActionType actionType,
        ItemStack carriedItem,
        String renameText // Rename text for RENAME action
) implements CustomPacketPayload {

    public static final Type<AnvilSlotInteractionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "anvil_slot_interaction")
    );

    /**
     * The codec is hand-written, so decode must read the fields in exactly the order encode writes
     * them: slot enum, action enum, presence flag, optional stack, rename text.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AnvilSlotInteractionPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AnvilSlotInteractionPacket decode(RegistryFriendlyByteBuf buffer) {
            SlotType slotType = buffer.readEnum(SlotType.class);
            ActionType actionType = buffer.readEnum(ActionType.class);
            // The flag carries emptiness, so an empty carried item travels as one boolean and
            // decodes back as ItemStack.EMPTY without the stack codec ever seeing an empty stack.
            boolean hasItem = buffer.readBoolean();
            ItemStack carriedItem = hasItem ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
            // Rename text is always on the wire, even for actions other than RENAME.
            String renameText = buffer.readUtf();
            return new AnvilSlotInteractionPacket(slotType, actionType, carriedItem, renameText);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AnvilSlotInteractionPacket packet) {
            buffer.writeEnum(packet.slotType());
            buffer.writeEnum(packet.actionType());
            boolean hasItem = !packet.carriedItem().isEmpty();
            buffer.writeBoolean(hasItem);
            if (hasItem) {
                ItemStack.STREAM_CODEC.encode(buffer, packet.carriedItem());
            }
            buffer.writeUtf(packet.renameText());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Types of anvil slots
     */
    public enum SlotType {
        INPUT,    // Input slot
        MATERIAL, // Material slot (sacrifice item)
        RESULT    // Result slot
    }
    
    /**
     * Types of actions that can be performed on slots
     */
    public enum ActionType {
        /**
         * Sent with an empty carried item on the INPUT slot, this only asks for the current anvil
         * state.
         */
        PUT_ITEM,     // Put item in slot
        PUT_ONE,      // Put one item
        /**
         * On RESULT, TAKE_ITEM and TAKE_HALF both take the whole result.
         */
        TAKE_ITEM,    // Take item from slot
        TAKE_HALF,    // Take half of item
        /**
         * Acted on only with SlotType INPUT; the material and result handlers have no case for it.
         */
        RENAME        // Rename item with text
    }

    /**
     * PlayerId -> Item caches
     */
    private static final ConcurrentHashMap<String, ItemStack> anvilInputItems = new ConcurrentHashMap<>();
    /**
     * The caches hold only non-empty stacks. Setting an empty stack removes the key, and a getter
     * that misses reads WidgetDataHelper instead, so an empty slot is looked up in storage on
     * every read.
     */
    private static final ConcurrentHashMap<String, ItemStack> anvilMaterialItems = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ItemStack> anvilResultItems = new ConcurrentHashMap<>();

    /**
     * UUID string keys keep each player's slots apart in all three maps.
     */
    private static String getPlayerKey(ServerPlayer player) {
        return player.getUUID().toString();
    }

    /**
     * A cache hit returns the cached stack itself, so a caller that grows, shrinks or splits it
     * changes the cache directly; the slot handlers follow such edits with a set call. On a miss
     * the persisted stack is returned and a copy is cached, so edits to the returned stack do not
     * reach the cache until set is called.
     */
    public static ItemStack getAnvilInputItem(ServerPlayer player) {
        String key = getPlayerKey(player);
        ItemStack cached = anvilInputItems.get(key);
        if (cached != null) return cached;
        ItemStack persisted = WidgetDataHelper.getAnvilInputItem(player);
        if (!persisted.isEmpty()) {
            anvilInputItems.put(key, persisted.copy());
        }
        return persisted;
    }

    /**
     * Cache and storage are written together, so later reads agree whichever source they hit. The
     * cache keeps a copy, so passing the cached stack back in, as the handlers do after grow or
     * shrink, replaces it with a fresh copy.
     */
    public static void setAnvilInputItem(ServerPlayer player, ItemStack item) {
        String key = getPlayerKey(player);
        if (item.isEmpty()) {
            anvilInputItems.remove(key);
        } else {
            anvilInputItems.put(key, item.copy());
        }
        WidgetDataHelper.setAnvilInputItem(player, item);
    }

    /**
     * Same cache-then-storage lookup as the input getter, applied to the material slot.
     */
    public static ItemStack getAnvilMaterialItem(ServerPlayer player) {
        String key = getPlayerKey(player);
        ItemStack cached = anvilMaterialItems.get(key);
        if (cached != null) return cached;
        ItemStack persisted = WidgetDataHelper.getAnvilMaterialItem(player);
        if (!persisted.isEmpty()) {
            anvilMaterialItems.put(key, persisted.copy());
        }
        return persisted;
    }

    public static void setAnvilMaterialItem(ServerPlayer player, ItemStack item) {
        String key = getPlayerKey(player);
        if (item.isEmpty()) {
            anvilMaterialItems.remove(key);
        } else {
            anvilMaterialItems.put(key, item.copy());
        }
        WidgetDataHelper.setAnvilMaterialItem(player, item);
    }

    public static ItemStack getAnvilResultItem(ServerPlayer player) {
        String key = getPlayerKey(player);
        ItemStack cached = anvilResultItems.get(key);
        if (cached != null) return cached;
        ItemStack persisted = WidgetDataHelper.getAnvilResultItem(player);
        if (!persisted.isEmpty()) {
            anvilResultItems.put(key, persisted.copy());
        }
        return persisted;
    }

    /**
     * The result slot is written only by updateAnvilResult and by taking the result.
     */
    public static void setAnvilResultItem(ServerPlayer player, ItemStack item) {
        String key = getPlayerKey(player);
        if (item.isEmpty()) {
            anvilResultItems.remove(key);
        } else {
            anvilResultItems.put(key, item.copy());
        }
        WidgetDataHelper.setAnvilResultItem(player, item);
    }
    
    /**
     * Synchronize anvil data to client
     */
    static void syncAnvilDataToClient(ServerPlayer player) {
        // Slots come through the cached getters, while repair cost and rename text come straight
        // from WidgetDataHelper, where updateAnvilResult and the handlers store them.
        ItemStack input = getAnvilInputItem(player);
        ItemStack material = getAnvilMaterialItem(player);
        ItemStack result = getAnvilResultItem(player);
        int repairCost = WidgetDataHelper.getAnvilRepairCost(player);
        String renameText = WidgetDataHelper.getAnvilRenameText(player);

        // Send anvil sync packet
        AnvilSyncPacket syncPacket = new AnvilSyncPacket(input, material, result, repairCost, renameText);
        // Every sync sends all five values, not just the one that changed.
        PacketDistributor.sendToPlayer(player, syncPacket);
    }

    public static void handle(final AnvilSlotInteractionPacket packet, final IPayloadContext context) {
        // The work is queued onto the main game thread, where the player's menu and stored data
        // are changed.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                // Valid ShellItem control
                AbstractContainerMenu menu = serverPlayer.containerMenu;
                // Only an open shell menu is accepted, so a packet sent while another container is
                // open changes nothing.
                if (!(menu instanceof IShellMenu shellMenu)) {
                    return; // Not in a working menu
                }

                // An empty shell stack means there is no shell to act on, so the request is
                // dropped.
                ItemStack shellStack = shellMenu.getshellStack();
                if (shellStack.isEmpty()) {
                    return;
                }

                // Take carried item from server player
                ItemStack carriedItem = serverPlayer.containerMenu.getCarried();

                // Dispatch based on slot type
                switch (packet.slotType()) {
                    case INPUT:
                        if (packet.actionType() == ActionType.RENAME) {
                            handleRenameTextUpdate(packet, serverPlayer, shellStack);
                        } else {
                            handleInputSlot(packet, serverPlayer, carriedItem, shellStack);
                        }
                        break;
                    case MATERIAL:
                        handleMaterialSlot(packet, serverPlayer, carriedItem, shellStack);
                        break;
                    case RESULT:
                        handleResultSlot(packet, serverPlayer, carriedItem, shellStack);
                        break;
                }
            }
        });
    }

    /**
     * Handle rename text update only (do not change items)
     */
    private static void handleRenameTextUpdate(AnvilSlotInteractionPacket packet, Player player, ItemStack shellStack) {
        // Only update rename text - do not modify items
        WidgetDataHelper.setAnvilRenameText(player, packet.renameText());

        // Update result with new rename text
        updateAnvilResult(player, shellStack);
        // The cast holds because handle passes only a ServerPlayer. When an input is present,
        // updateAnvilResult has already synced once before this call.
        syncAnvilDataToClient((ServerPlayer) player);
    }

    /**
     * currentInputItem may be the cached stack itself, so grow, shrink and split below change the
     * cache before the set call stores a copy. Each action that succeeds updates the result and
     * syncs; an action whose conditions fail returns without a sync.
     */
    private static void handleInputSlot(AnvilSlotInteractionPacket packet, Player player, ItemStack carriedItem, ItemStack shellStack) {
        ItemStack currentInputItem = getAnvilInputItem((ServerPlayer) player);
        
        switch (packet.actionType()) {
            case PUT_ITEM:
                // An empty PUT_ITEM is the widget's request for the anvil's state
                if (packet.carriedItem().isEmpty()) { syncAnvilDataToClient((ServerPlayer) player); break; }
                // A non-empty packet item paired with an empty server carried stack falls through
                // here, and nothing changes.
                if (!carriedItem.isEmpty()) {
                    // Place carried item in slot
                    if (currentInputItem.isEmpty()) {
                        // The slot takes a copy and the cursor is cleared, so the whole stack
                        // moves.
                        setAnvilInputItem((ServerPlayer) player, carriedItem.copy());
                        player.containerMenu.setCarried(ItemStack.EMPTY);
                    } else if (!ItemStack.isSameItemSameComponents(currentInputItem, carriedItem)) {
                        // Different items: swap
                        ItemStack temp = currentInputItem.copy();
                        setAnvilInputItem((ServerPlayer) player, carriedItem.copy());
                        // In a swap, the old slot content goes to the cursor and the carried stack
                        // goes into the slot.
                        player.containerMenu.setCarried(temp);
                    } else {
                        // Same item: try to stack
                        int maxSize = currentInputItem.getMaxStackSize();
                        // Room is the stack limit minus what the slot holds. With 40 in the slot,
                        // 30 carried and a limit of 64, canAdd is min(30, 24) = 24, leaving 64 in
                        // the slot and 6 carried. A full slot gives 0, and nothing moves.
                        int canAdd = Math.min(carriedItem.getCount(), maxSize - currentInputItem.getCount());
                        if (canAdd > 0) {
                            currentInputItem.grow(canAdd);
                            // The carried stack is the menu's own instance, so shrinking it
                            // updates the cursor without calling setCarried.
                            carriedItem.shrink(canAdd);
                            setAnvilInputItem((ServerPlayer) player, currentInputItem);
                        }
                    }
                    
                    // Update anvil result
                    updateAnvilResult(player, shellStack);
                    
                    // Synchronize anvil data
                    syncAnvilDataToClient((ServerPlayer) player);
                }
                break;
                
            case PUT_ONE:
                if (!carriedItem.isEmpty()) {
                    if (currentInputItem.isEmpty()) {
                        // Slot empty: place one item
                        ItemStack singleItem = carriedItem.split(1);
                        setAnvilInputItem((ServerPlayer) player, singleItem);
                        
                        // Update anvil result
                        updateAnvilResult(player, shellStack);
                        
                        // Synchronize anvil data
                        syncAnvilDataToClient((ServerPlayer) player);
                    } else if (ItemStack.isSameItemSameComponents(currentInputItem, carriedItem)) {
                        // Same item: add one
                        if (currentInputItem.getCount() < currentInputItem.getMaxStackSize()) {
                            // Reached only when the slot has room; a different carried item or a
                            // full slot skips the action without a sync.
                            currentInputItem.grow(1);
                            carriedItem.shrink(1);
                            setAnvilInputItem((ServerPlayer) player, currentInputItem);
                            
                            // Update anvil result
                            updateAnvilResult(player, shellStack);
                            
                            // Synchronize anvil data
                            syncAnvilDataToClient((ServerPlayer) player);
                        }
                    }
                }
                break;
                
            case TAKE_ITEM:
                // Taking requires an empty cursor, so nothing is swapped or merged when something
                // is already carried.
                if (!currentInputItem.isEmpty() && carriedItem.isEmpty()) {
                    // Take item from slot to carried
                    player.containerMenu.setCarried(currentInputItem.copy());
                    setAnvilInputItem((ServerPlayer) player, ItemStack.EMPTY);
                    
                    // Update anvil result
                    updateAnvilResult(player, shellStack);
                    
                    // Synchronize anvil data
                    syncAnvilDataToClient((ServerPlayer) player);
                }
                break;
                
            case TAKE_HALF:
                if (!currentInputItem.isEmpty() && carriedItem.isEmpty()) {
                    // Take half of slot
                    int halfCount = currentInputItem.getCount() / 2;
                    // Half rounds down, and the cursor gets the smaller part: 5 items give 2 to
                    // the cursor and leave 3, while a single item gives 0, so nothing moves.
                    if (halfCount > 0) {
                        // split takes the half out of the slot stack in place, and that stack is
                        // then stored back.
                        ItemStack halfStack = currentInputItem.split(halfCount);
                        player.containerMenu.setCarried(halfStack);
                        setAnvilInputItem((ServerPlayer) player, currentInputItem);
                        
                        // Update anvil result
                        updateAnvilResult(player, shellStack);
                        
                        // Synchronize anvil data
                        syncAnvilDataToClient((ServerPlayer) player);
                    }
                }
                break;
        }
    }

    /**
     * Works like the input handler on the material stack, except that an empty PUT_ITEM is not
     * treated as a state request, so here it does nothing.
     */
    private static void handleMaterialSlot(AnvilSlotInteractionPacket packet, Player player, ItemStack carriedItem, ItemStack shellStack) {
        ItemStack currentMaterialItem = getAnvilMaterialItem((ServerPlayer) player);
        
        switch (packet.actionType()) {
            case PUT_ITEM:
                if (!carriedItem.isEmpty()) {
                    // Place carried item in slot
                    if (currentMaterialItem.isEmpty()) {
                        setAnvilMaterialItem((ServerPlayer) player, carriedItem.copy());
                        player.containerMenu.setCarried(ItemStack.EMPTY);
                    } else if (!ItemStack.isSameItemSameComponents(currentMaterialItem, carriedItem)) {
                        // Different items: swap
                        ItemStack temp = currentMaterialItem.copy();
                        setAnvilMaterialItem((ServerPlayer) player, carriedItem.copy());
                        player.containerMenu.setCarried(temp);
                    } else {
                        // Same item: try to stack
                        int maxSize = currentMaterialItem.getMaxStackSize();
                        // With 10 in the slot, 60 carried and a limit of 64, 54 move and 6 stay
                        // carried.
                        int canAdd = Math.min(carriedItem.getCount(), maxSize - currentMaterialItem.getCount());
                        if (canAdd > 0) {
                            currentMaterialItem.grow(canAdd);
                            carriedItem.shrink(canAdd);
                            setAnvilMaterialItem((ServerPlayer) player, currentMaterialItem);
                        }
                    }
                    
                    // Update anvil result
                    updateAnvilResult(player, shellStack);
                    
                    // Synchronize anvil data
                    syncAnvilDataToClient((ServerPlayer) player);
                }
                break;
                
            case PUT_ONE:
                if (!carriedItem.isEmpty()) {
                    if (currentMaterialItem.isEmpty()) {
                        // Slot empty: place one item
                        ItemStack singleItem = carriedItem.split(1);
                        setAnvilMaterialItem((ServerPlayer) player, singleItem);
                        
                        // Update anvil result
                        updateAnvilResult(player, shellStack);
                        
                        // Synchronize anvil data
                        syncAnvilDataToClient((ServerPlayer) player);
                    } else if (ItemStack.isSameItemSameComponents(currentMaterialItem, carriedItem)) {
                        // Same item: add one
                        if (currentMaterialItem.getCount() < currentMaterialItem.getMaxStackSize()) {
                            currentMaterialItem.grow(1);
                            carriedItem.shrink(1);
                            setAnvilMaterialItem((ServerPlayer) player, currentMaterialItem);
                            
                            // Update anvil result
                            updateAnvilResult(player, shellStack);
                            
                            // Synchronize anvil data
                            syncAnvilDataToClient((ServerPlayer) player);
                        }
                    }
                }
                break;
                
            case TAKE_ITEM:
                if (!currentMaterialItem.isEmpty() && carriedItem.isEmpty()) {
                    // Take item from slot to carried
                    player.containerMenu.setCarried(currentMaterialItem.copy());
                    setAnvilMaterialItem((ServerPlayer) player, ItemStack.EMPTY);
                    
                    // Update anvil result
                    updateAnvilResult(player, shellStack);
                    
                    // Synchronize anvil data
                    syncAnvilDataToClient((ServerPlayer) player);
                }
                break;
                
            case TAKE_HALF:
                if (!currentMaterialItem.isEmpty() && carriedItem.isEmpty()) {
                    // Take half of slot
                    int halfCount = currentMaterialItem.getCount() / 2;
                    // For example, 9 items give 4 to the cursor and leave 5.
                    if (halfCount > 0) {
                        ItemStack halfStack = currentMaterialItem.split(halfCount);
                        player.containerMenu.setCarried(halfStack);
                        setAnvilMaterialItem((ServerPlayer) player, currentMaterialItem);
                        
                        // Update anvil result
                        updateAnvilResult(player, shellStack);
                        
                        // Synchronize anvil data
                        syncAnvilDataToClient((ServerPlayer) player);
                    }
                }
                break;
        }
    }

    /**
     * Only taking is handled, so putting into the result slot is ignored. Taking charges the
     * stored repair cost, consumes the inputs and recomputes the then-empty result.
     */
    private static void handleResultSlot(AnvilSlotInteractionPacket packet, Player player, ItemStack carriedItem, ItemStack shellStack) {
        ItemStack currentResultItem = getAnvilResultItem((ServerPlayer) player);
        
        switch (packet.actionType()) {
            case TAKE_ITEM:
            case TAKE_HALF:
                // Whether the action is TAKE_ITEM or TAKE_HALF, the whole result moves, and only
                // onto an empty cursor.
                if (!currentResultItem.isEmpty() && carriedItem.isEmpty()) {
                    // Check and pay the repair cost in experience levels
                    int repairCost = WidgetDataHelper.getAnvilRepairCost(player);
                    // instabuild skips both the level check and the charge.
                    boolean infiniteMaterials = player.getAbilities().instabuild;
                    // Too few levels leaves every slot untouched: with a cost of 5, a player at
                    // level 4 is refused, while a player at level 7 ends at level 2.
                    if (!infiniteMaterials && player.experienceLevel < repairCost) {
                        break;
                    }
                    if (!infiniteMaterials && repairCost > 0) {
                        player.giveExperienceLevels(-repairCost);
                    }

                    // Take result to carried
                    player.containerMenu.setCarried(currentResultItem.copy());
                    setAnvilResultItem((ServerPlayer) player, ItemStack.EMPTY);
                    
                    // Decrement input and material slots
                    int repairItemCount = getVanillaRepairItemCount((ServerPlayer) player);
                    ItemStack inputItem = getAnvilInputItem((ServerPlayer) player);
                    ItemStack materialItem = getAnvilMaterialItem((ServerPlayer) player);
                    
                    if (!inputItem.isEmpty()) {
                        // Shrinking by its own count always empties the input, so the input is
                        // consumed whole.
                        inputItem.shrink(inputItem.getCount());
                        if (inputItem.isEmpty()) {
                            setAnvilInputItem((ServerPlayer) player, ItemStack.EMPTY);
                        } else {
                            setAnvilInputItem((ServerPlayer) player, inputItem);
                        }
                    }
                    
                    if (!materialItem.isEmpty()) {
                        // The material drops by the vanilla count, which is at least one: 4 units
                        // with a count of 3 leave 1, and a vanilla count of 0 still removes 1.
                        materialItem.shrink(repairItemCount);
                        if (materialItem.isEmpty()) {
                            setAnvilMaterialItem((ServerPlayer) player, ItemStack.EMPTY);
                        } else {
                            setAnvilMaterialItem((ServerPlayer) player, materialItem);
                        }
                    }
                    
                    // Reset repair cost and rename text
                    WidgetDataHelper.setAnvilRepairCost(player, 0);
                    WidgetDataHelper.setAnvilRenameText(player, "");
                    
                    // Update anvil result
                    updateAnvilResult(player, shellStack);
                    
                    // Synchronize anvil data
                    syncAnvilDataToClient((ServerPlayer) player);
                }
                break;
        }
    }
    
    /**
     * Update anvil result according to vanilla logic
     */
    private static void updateAnvilResult(Player player, ItemStack shellStack) {
        ItemStack inputItem = getAnvilInputItem((ServerPlayer) player);
        ItemStack materialItem = getAnvilMaterialItem((ServerPlayer) player);
        String renameText = WidgetDataHelper.getAnvilRenameText(player);
        
        if (inputItem.isEmpty()) {
            setAnvilResultItem((ServerPlayer) player, ItemStack.EMPTY);
            WidgetDataHelper.setAnvilRepairCost(player, 0);
            return;
        }
        
        // Use vanilla anvil logic to calculate result
        ItemStack result = calculateAnvilResultUsingVanilla((ServerPlayer) player, inputItem, materialItem, renameText);
        // The setter stores a copy of the vanilla result in both the cache and storage.
        setAnvilResultItem((ServerPlayer) player, result);
        
        // Use vanilla logic to calculate repair cost
        int repairCost = getVanillaRepairCost((ServerPlayer) player, inputItem, materialItem, renameText);
        WidgetDataHelper.setAnvilRepairCost(player, repairCost);
        
        // Synchronize anvil data
        syncAnvilDataToClient((ServerPlayer) player);
    }
    
    /**
     * Calculate anvil result using vanilla logic
     */
    private static ItemStack calculateAnvilResultUsingVanilla(ServerPlayer player, ItemStack inputItem, ItemStack materialItem, String renameText) {
        // Create a virtual anvil menu to use vanilla logic
        VirtualAnvilMenu virtualAnvil = new VirtualAnvilMenu(0, player.getInventory(), player);
        // The virtual menu is built with container id 0 around the player's inventory, then fed
        // the three inputs and run through updateResult, so vanilla anvil rules produce the
        // result.
        virtualAnvil.setInputItem(inputItem);
        virtualAnvil.setMaterialItem(materialItem);
        virtualAnvil.setRenameText(renameText);
        
        // Use vanilla logic to update result
        virtualAnvil.updateResult();
        
        return virtualAnvil.getResultItem();
    }
    
    /**
     * Get repair cost using vanilla logic
     */
    private static int getVanillaRepairCost(ServerPlayer player, ItemStack inputItem, ItemStack materialItem, String renameText) {
        // Create a virtual anvil menu to use vanilla logic
        VirtualAnvilMenu virtualAnvil = new VirtualAnvilMenu(0, player.getInventory(), player);
        // Repeats the setup of the result calculation, because the cost is read from a separate
        // menu instance.
        virtualAnvil.setInputItem(inputItem);
        virtualAnvil.setMaterialItem(materialItem);
        virtualAnvil.setRenameText(renameText);
        
        // Use vanilla logic to update result
        virtualAnvil.updateResult();
        
        return virtualAnvil.getRepairCost();
    }
    
    /**
     * Number of material items the current result uses by vanilla logic, one when none (a rename)
     */
    static int getVanillaRepairItemCount(ServerPlayer player) {
        VirtualAnvilMenu virtualAnvil = new VirtualAnvilMenu(0, player.getInventory(), player);
        virtualAnvil.setInputItem(getAnvilInputItem(player));
        virtualAnvil.setMaterialItem(getAnvilMaterialItem(player));
        virtualAnvil.setRenameText(WidgetDataHelper.getAnvilRenameText(player));
        virtualAnvil.updateResult();
        // Math.max sets the floor at one, so taking the result always removes at least one
        // material item when a material is present.
        return Math.max(1, virtualAnvil.getRepairItemCount());
    }
    
    /**
     * Calculate anvil result (old method)
     */
    @Deprecated
    private static ItemStack calculateAnvilResult(ItemStack inputItem, ItemStack materialItem, String renameText) {
        // An empty input gives no result.
        if (inputItem.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        ItemStack result = inputItem.copy();
        
        // If material exists, do repair/enchant
        if (!materialItem.isEmpty()) {
            // If input is repairable and material is same item: repair
            if (inputItem.isRepairable() && materialItem.is(inputItem.getItem())) {
                // Repair up to a quarter of max durability
                int currentDamage = inputItem.getDamageValue();
                int maxDamage = inputItem.getMaxDamage();
                if (currentDamage > 0) {
                    // Repair restores at most a quarter of max durability: with a max of 250 and
                    // damage of 100, repairAmount is min(100, 62) = 62, and damage becomes 38.
                    int repairAmount = Math.min(currentDamage, maxDamage / 4);
                    result.setDamageValue(Math.max(0, currentDamage - repairAmount));
                }
            }
            // If both are enchanted books: combine them
            else if (inputItem.is(net.minecraft.world.item.Items.ENCHANTED_BOOK) && 
                     materialItem.is(net.minecraft.world.item.Items.ENCHANTED_BOOK)) {
                // Book pairs are tested before the book-on-item case, so two books never reach
                // applyEnchantmentsFromBook.
                result = combineEnchantedBooks(inputItem, materialItem);
            }
            // If material is enchanted book: apply enchant
            else if (materialItem.is(net.minecraft.world.item.Items.ENCHANTED_BOOK)) {
                result = applyEnchantmentsFromBook(inputItem, materialItem);
            }
        }
        
        // When the material fits no rule, the result is an unchanged copy of the input.
        return result;
    }
    
    /**
     * Calculate repair cost (old method)
     */
    @Deprecated
    private static int calculateRepairCost(ItemStack inputItem, ItemStack materialItem) {
        if (inputItem.isEmpty()) {
            return 0;
        }
        
        int cost = 0;
        
        // Base cost: 1 for rename
        if (!inputItem.getHoverName().getString().equals(inputItem.getItem().getDescription().getString())) {
            // A custom name is detected by the hover name differing from the item's default
            // description.
            cost += 1;
        }
        
        // Repair cost
        if (!materialItem.isEmpty()) {
            if (inputItem.isRepairable() && materialItem.is(inputItem.getItem())) {
                // Costs add up: a renamed sword repaired with another sword costs 1 + 2 = 3.
                cost += 2; // Repair cost
            } else if (inputItem.is(net.minecraft.world.item.Items.ENCHANTED_BOOK) && 
                       materialItem.is(net.minecraft.world.item.Items.ENCHANTED_BOOK)) {
                cost += 1; // Enchanted book combination
            } else if (inputItem.isEnchanted() && materialItem.is(net.minecraft.world.item.Items.ENCHANTED_BOOK)) {
                // This branch needs the input to be enchanted already, so an unenchanted item with
                // a book adds nothing here.
                cost += 1; // Enchant application cost
            }
        }
        
        return cost;
    }
    
    /**
     * Combine enchanted books
     */
    private static ItemStack combineEnchantedBooks(ItemStack book1, ItemStack book2) {
        // book1 is copied so that neither input changes, and book2's entries are merged into the
        // copy.
        ItemStack result = book1.copy();
        
        // Get both books' enchants
        net.minecraft.world.item.enchantment.ItemEnchantments enchantments1 = book1.getEnchantments();
        net.minecraft.world.item.enchantment.ItemEnchantments enchantments2 = book2.getEnchantments();
        
        // Combine enchants (apply higher-level enchants only)
        for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> entry : enchantments2.entrySet()) {
            net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment = entry.getKey();
            Integer level = entry.getValue();
            
            // Check if enchant exists in first book
            boolean exists = false;
            int existingLevel = 0;
            // A linear scan of book1 finds the same enchantment holder and its level.
            for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> existingEntry : enchantments1.entrySet()) {
                if (existingEntry.getKey().equals(enchantment)) {
                    exists = true;
                    existingLevel = existingEntry.getValue();
                    break;
                }
            }
            
            if (exists) {
                // Apply only if level is higher
                if (level > existingLevel) {
                    result.enchant(enchantment, level);
                }
            } else {
                // Enchantments found only on book2 are added at book2's level.
                result.enchant(enchantment, level);
            }
        }
        
        return result;
    }
    
    /**
     * Read enchants from a book; the item is returned as a copy without them applied
     */
    private static ItemStack applyEnchantmentsFromBook(ItemStack item, ItemStack book) {
        // This copy is what is returned, and nothing below writes to it.
        ItemStack result = item.copy();
        
        // Get book's enchants
        net.minecraft.world.item.enchantment.ItemEnchantments bookEnchantments = book.getEnchantments();
        
        // For enchanted books, enchants are stored in STORED_ENCHANTMENTS
        net.minecraft.world.item.enchantment.ItemEnchantments storedEnchantments = 
            book.getOrDefault(net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS, 
                             net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
        
        // Fall back to the ENCHANTMENTS component
        net.minecraft.world.item.enchantment.ItemEnchantments oldEnchantments = 
            book.getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS, 
                             net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
        
        // Use stored enchants if available, otherwise use old enchants, otherwise use direct enchants
        net.minecraft.world.item.enchantment.ItemEnchantments enchantmentsToApply = 
            storedEnchantments.size() > 0 ? storedEnchantments : 
            oldEnchantments.size() > 0 ? oldEnchantments : bookEnchantments;
        
        // The source is STORED_ENCHANTMENTS when it is non-empty, else the ENCHANTMENTS component,
        // else getEnchantments(). The loop reads each key and level but applies none of them.
        for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> entry : enchantmentsToApply.entrySet()) {
            net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment = entry.getKey();
            entry.getValue();
        }
        
        return result;
    }
    
}
