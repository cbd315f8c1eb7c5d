/*
 * Handles a client request to pull items out of one of the shell's widget slots (furnace, trash
 * bin, crafting table, anvil) into the worn shell's storage. The codec carries a widget type, a
 * slot type and a grid index. handle passes them to handleMoveToshell on the server thread, which
 * reads the chosen slot through WidgetDataHelper or AnvilSlotInteractionPacket, offers the stack
 * to InventoryUtils.addItemToShell and writes back whatever did not fit. Crafting table moves
 * recompute the result with the server's recipe manager and push a CraftingTableSyncPacket, while
 * anvil requests always end with an anvil sync. The pickup sound plays only when at least one item
 * actually moved.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.InventoryUtils;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * widgetType and slotType together pick the slot; slotIndex is read only by the crafting table
 * GRID case and ignored by every other case.
 */
public record MoveItemToShellPacket(
    WidgetType widgetType,
    SlotType slotType,
    int slotIndex
) implements CustomPacketPayload {

    /**
     * Shorthand for slots that have no index; the 0 it fills in matters only if the slot type is
     * GRID.
     */
    public MoveItemToShellPacket(WidgetType widgetType, SlotType slotType) {
        this(widgetType, slotType, 0);
    }

    public enum WidgetType {
        FURNACE,
        TRASH_BIN,
        CRAFTING_TABLE,
        ANVIL
    }

    /**
     * Not every widget and slot pairing is handled: a slot type outside its widget's cases falls
     * into that widget's empty default branch, and nothing moves.
     */
    public enum SlotType {
        INPUT,    // Furnace input slot, Anvil input slot
        FUEL,     // Furnace fuel slot
        OUTPUT,   // Furnace output slot, Anvil output slot
        HELD_ITEM, // Trash bin held item
        GRID,     // Crafting table grid slot (index 0-8)
        RESULT,   // Crafting table result slot
        MATERIAL  // Anvil material slot
    }

    public static final Type<MoveItemToShellPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "move_item_to_shell"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MoveItemToShellPacket> STREAM_CODEC = new StreamCodec<RegistryFriendlyByteBuf, MoveItemToShellPacket>() {
        @Override
        public MoveItemToShellPacket decode(RegistryFriendlyByteBuf buffer) {
            // readEnum and writeEnum carry each enum as its ordinal, so decode must read the
            // fields in the same order encode writes them, and client and server must share the
            // same constant order.
            WidgetType widgetType = buffer.readEnum(WidgetType.class);
            SlotType slotType = buffer.readEnum(SlotType.class);
            int slotIndex = buffer.readVarInt();
            return new MoveItemToShellPacket(widgetType, slotType, slotIndex);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, MoveItemToShellPacket packet) {
            buffer.writeEnum(packet.widgetType);
            buffer.writeEnum(packet.slotType);
            buffer.writeVarInt(packet.slotIndex);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MoveItemToShellPacket packet, IPayloadContext context) {
        // enqueueWork moves the work onto the main server thread, where widget data and
        // inventories can be changed; a context player that is not a ServerPlayer is ignored.
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                handleMoveToshell(serverPlayer, packet.widgetType, packet.slotType, packet.slotIndex);
            }
        });
    }

    private static void handleMoveToshell(ServerPlayer player, WidgetType widgetType, SlotType slotType, int slotIndex) {
        // Reassigned by each single-slot case; the GRID case uses its own local instead.
        ItemStack itemToMove = ItemStack.EMPTY;

        switch (widgetType) {
            case FURNACE -> {
                switch (slotType) {
                    case INPUT // Furnace input slot - get full stack, add to shell, keep what didn't fit
                    -> {
                        itemToMove = WidgetDataHelper.getFurnaceInputItem(player);
                        if (!itemToMove.isEmpty()) {
                            // addItemToShell returns the part that did not fit. Example: 64 coal
                            // with room for 40 returns 24, which is written back to the slot. If
                            // nothing fit, the count stays 64, and neither the slot nor the sound
                            // is touched.
                            ItemStack remaining = InventoryUtils.addItemToShell(player, itemToMove);
                            if (remaining.getCount() < itemToMove.getCount()) {
                                WidgetDataHelper.setFurnaceInputItem(player, remaining);
                                playMoveSound(player);
                            }
                        }
                    }
                    case FUEL // Furnace fuel slot - get full stack, add to shell, keep what didn't fit
                    -> {
                        itemToMove = WidgetDataHelper.getFurnaceFuelItem(player);
                        if (!itemToMove.isEmpty()) {
                            // Same fit-and-write-back rule as the input slot; a stack that fits
                            // only partly leaves its rest in the fuel slot.
                            ItemStack remaining = InventoryUtils.addItemToShell(player, itemToMove);
                            if (remaining.getCount() < itemToMove.getCount()) {
                                WidgetDataHelper.setFurnaceFuelItem(player, remaining);
                                playMoveSound(player);
                            }
                        }
                    }
                    case OUTPUT // Furnace output slot - get full stack, add to shell, keep what didn't fit
                    -> {
                        itemToMove = WidgetDataHelper.getFurnaceOutputItem(player);
                        if (!itemToMove.isEmpty()) {
                            ItemStack remaining = InventoryUtils.addItemToShell(player, itemToMove);
                            if (remaining.getCount() < itemToMove.getCount()) {
                                WidgetDataHelper.setFurnaceOutputItem(player, remaining);
                                playMoveSound(player);
                            }
                        }
                    }
                    default -> {
                    }
                }
            }

            case TRASH_BIN -> {
                switch (slotType) {
                    case HELD_ITEM // Trash bin held item - get full stack, add to shell, keep what didn't fit
                    -> {
                        // The trash bin slot is emptied the same way, so an item can be rescued
                        // from the bin as long as it is still held there.
                        itemToMove = WidgetDataHelper.getTrashBinItem(player);
                        if (!itemToMove.isEmpty()) {
                            ItemStack remaining = InventoryUtils.addItemToShell(player, itemToMove);
                            if (remaining.getCount() < itemToMove.getCount()) {
                                WidgetDataHelper.setTrashBinItem(player, remaining);
                                playMoveSound(player);
                            }
                        }
                    }
                    default -> {
                    }
                }
            }

            case CRAFTING_TABLE -> {
                switch (slotType) {
                    case GRID // Crafting table grid slot - get full stack, add to shell, keep what didn't fit
                    -> {
                        // The index is checked against the 3x3 size and again against the list
                        // actually returned, so a grid list shorter than 9 cannot cause an
                        // out-of-range get.
                        if (slotIndex >= 0 && slotIndex < 9) {
                            List<ItemStack> grid = WidgetDataHelper.getCraftingTableGrid(player);
                            if (slotIndex < grid.size()) {
                                ItemStack gridItem = grid.get(slotIndex);
                                if (!gridItem.isEmpty()) {
                                    ItemStack remaining = InventoryUtils.addItemToShell(player, gridItem);
                                    if (remaining.getCount() < gridItem.getCount()) {
                                        // Only the remainder stays in the slot. The result is then
                                        // rematched against the changed grid, and both the grid
                                        // and the result are sent so that the client's view agrees
                                        // with the server's.
                                        WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, remaining);
                                        // Update crafting result after changing grid
                                        updateCraftingResult(player);
                                        // Sync to client
                                        PacketDistributor.sendToPlayer(player,
                                            new CraftingTableSyncPacket(
                                                WidgetDataHelper.getCraftingTableGrid(player),
                                                WidgetDataHelper.getCraftingTableResult(player)
                                            )
                                        );
                                        playMoveSound(player);
                                    }
                                }
                            }
                        }
                    }
                    case RESULT // Crafting table result - add to shell, consume ingredients once fully moved
                    -> {
                        itemToMove = WidgetDataHelper.getCraftingTableResult(player);
                        if (!itemToMove.isEmpty()) {
                            ItemStack remaining = InventoryUtils.addItemToShell(player, itemToMove);
                            if (remaining.getCount() < itemToMove.getCount()) {
                                // Example: a result of 4 sticks with room for 3 gives moved 3,
                                // which is less than 4. The partial branch keeps 1 stick as the
                                // result and leaves the grid untouched. With room for 4 or more,
                                // moved is 4 and the craft is completed.
                                int moved = itemToMove.getCount() - remaining.getCount();
                                // Check if all items were moved
                                if (moved >= itemToMove.getCount()) {
                                    // A completed craft takes one item from each occupied grid
                                    // slot and clears the result. The grid is then matched again,
                                    // so leftover ingredients show their next result at once.
                                    consumeCraftingIngredients(player);
                                    WidgetDataHelper.setCraftingTableResult(player, ItemStack.EMPTY);
                                    updateCraftingResult(player); // Update result after consuming
                                    // Sync to client
                                    PacketDistributor.sendToPlayer(player,
                                        new CraftingTableSyncPacket(
                                            WidgetDataHelper.getCraftingTableGrid(player),
                                            WidgetDataHelper.getCraftingTableResult(player)
                                        )
                                    );
                                } else {
                                    // Partial move - update result with remaining count
                                    ItemStack newResult = itemToMove.copy();
                                    // The new result is a copy of the offered stack reduced by the
                                    // moved count. Example: 4 offered and 3 moved leave a result
                                    // of 1.
                                    newResult.shrink(moved);
                                    WidgetDataHelper.setCraftingTableResult(player, newResult);
                                    // Sync to client
                                    PacketDistributor.sendToPlayer(player,
                                        new CraftingTableSyncPacket(
                                            WidgetDataHelper.getCraftingTableGrid(player),
                                            WidgetDataHelper.getCraftingTableResult(player)
                                        )
                                    );
                                }
                                playMoveSound(player);
                            }
                        }
                    }
                    default -> {
                    }
                }
            }

            case ANVIL -> {
                switch (slotType) {
                    case INPUT // Anvil input slot - get full stack, add to shell, keep what didn't fit
                    -> {
                        // Anvil slots follow the same fit-and-write-back rule; the shared sync
                        // after the switch sends the change to the client.
                        itemToMove = AnvilSlotInteractionPacket.getAnvilInputItem(player);
                        if (!itemToMove.isEmpty()) {
                            ItemStack remaining = InventoryUtils.addItemToShell(player, itemToMove);
                            if (remaining.getCount() < itemToMove.getCount()) {
                                AnvilSlotInteractionPacket.setAnvilInputItem(player, remaining);
                                playMoveSound(player);
                            }
                        }
                    }
                    case OUTPUT // Anvil output slot - add to shell and consume the input and the material the repair uses
                    -> {
                        itemToMove = AnvilSlotInteractionPacket.getAnvilResultItem(player);
                        // The level check and charge of the take; creative players neither need nor spend levels.
                        int repairCost = WidgetDataHelper.getAnvilRepairCost(player);
                        boolean infiniteMaterials = player.getAbilities().instabuild;
                        // Example: a cost of 5 with the player at level 4 does nothing at all,
                        // while level 7 lets the move go ahead. An empty output also stops here.
                        if (!itemToMove.isEmpty() && (infiniteMaterials || player.experienceLevel >= repairCost)) {
                            ItemStack remaining = InventoryUtils.addItemToShell(player, itemToMove);
                            // The input and the repair's material are consumed as soon as any of the output
                            // moves, even on a partial move. The leftover output goes to the
                            // player's inventory, or is dropped if that is full.
                            if (remaining.getCount() < itemToMove.getCount()) {
                                // Levels are charged only once some output has really moved, and a
                                // cost of 0 charges nothing. Example: level 7 with a cost of 5
                                // leaves level 2.
                                if (!infiniteMaterials && repairCost > 0) {
                                    player.giveExperienceLevels(-repairCost);
                                }
                                // Read while the input and material are still in the anvil, before
                                // any slot is changed below.
                                int repairItemCount = AnvilSlotInteractionPacket.getVanillaRepairItemCount(player);
                                // Consume input and material items
                                ItemStack input = AnvilSlotInteractionPacket.getAnvilInputItem(player);
                                ItemStack material = AnvilSlotInteractionPacket.getAnvilMaterialItem(player);
                                if (!input.isEmpty()) {
                                    // The whole input stack is used up, so this branch always ends
                                    // up writing EMPTY.
                                    input.shrink(input.getCount());
                                    if (input.isEmpty()) {
                                        AnvilSlotInteractionPacket.setAnvilInputItem(player, ItemStack.EMPTY);
                                    } else {
                                        AnvilSlotInteractionPacket.setAnvilInputItem(player, input);
                                    }
                                }
                                if (!material.isEmpty()) {
                                    // Only the repair's count is taken from the material. Example:
                                    // 5 in the slot with a count of 2 leaves 3 there.
                                    material.shrink(repairItemCount);
                                    if (material.isEmpty()) {
                                        AnvilSlotInteractionPacket.setAnvilMaterialItem(player, ItemStack.EMPTY);
                                    } else {
                                        AnvilSlotInteractionPacket.setAnvilMaterialItem(player, material);
                                    }
                                }
                                if (!remaining.isEmpty()) {
                                    player.getInventory().placeItemBackInInventory(remaining);
                                }
                                // Once taken, the operation is finished: the result, repair cost
                                // and rename text are reset, so the next anvil input starts from a
                                // blank state.
                                AnvilSlotInteractionPacket.setAnvilResultItem(player, ItemStack.EMPTY);
                                WidgetDataHelper.setAnvilRepairCost(player, 0);
                                WidgetDataHelper.setAnvilRenameText(player, "");
                                playMoveSound(player);
                            }
                        }
                    }
                    case MATERIAL // Anvil material slot - get full stack, add to shell, keep what didn't fit
                    -> {
                        itemToMove = AnvilSlotInteractionPacket.getAnvilMaterialItem(player);
                        if (!itemToMove.isEmpty()) {
                            ItemStack remaining = InventoryUtils.addItemToShell(player, itemToMove);
                            if (remaining.getCount() < itemToMove.getCount()) {
                                AnvilSlotInteractionPacket.setAnvilMaterialItem(player, remaining);
                                playMoveSound(player);
                            }
                        }
                    }
                    default -> {
                    }
                }
                // Runs after every anvil request, including ones where nothing moved, so the
                // client always gets the current anvil state back.
                AnvilSlotInteractionPacket.syncAnvilDataToClient(player);
            }
        }
    }

    private static void playMoveSound(ServerPlayer player) {
        // Volume is 0.2, and the pitch varies at random between 0.8 and 1.2. Passing null as the
        // player means no nearby player, the mover included, is left out.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2f,
            1.0f + (player.level().random.nextFloat() - 0.5f) * 0.4f);
    }

    /**
     * Removes one item from every non-empty grid slot by building a fresh list of copies. Every
     * recipe is assumed to use exactly one of each occupied slot. A container item, such as the
     * bucket of a milk bucket, stays in the grid, or goes to the player when the slot still holds
     * more.
     */
    private static void consumeCraftingIngredients(ServerPlayer player) {
        // Each slot maps to the same position in the new list, so the grid layout is kept. The
        // stored grid is replaced just once, at the end.
        List<ItemStack> grid = WidgetDataHelper.getCraftingTableGrid(player);
        List<ItemStack> newGrid = new ArrayList<>();

        for (ItemStack stack : grid) {
            if (!stack.isEmpty()) {
                ItemStack remainder = stack.getCraftingRemainingItem();
                ItemStack newStack = stack.copy();
                newStack.shrink(1);
                // Example: a slot of 3 drops to 2, and its container item goes to the player's
                // inventory or is dropped. A slot of 1 becomes the container item itself, or EMPTY
                // when the item has none.
                newGrid.add(newStack.isEmpty() ? remainder : newStack);
                if (!newStack.isEmpty() && !remainder.isEmpty() && !player.getInventory().add(remainder)) {
                    player.drop(remainder, false);
                }
            } else {
                newGrid.add(ItemStack.EMPTY);
            }
        }

        WidgetDataHelper.setCraftingTableGrid(player, newGrid);
    }

    private static void updateCraftingResult(ServerPlayer player) {
        // Entries past the end of the list are padded with EMPTY, so the recipe input is always a
        // full 3x3 grid.
        List<ItemStack> grid = WidgetDataHelper.getCraftingTableGrid(player);
        RecipeManager recipeManager = player.server.getRecipeManager();

        // Create crafting input
        CraftingInput recipeInput = CraftingInput.of(
            3,
            3,
            IntStream.range(0, 9)
                .mapToObj(i -> i < grid.size() ? grid.get(i) : ItemStack.EMPTY)
                .toList()
        );

        // Find matching recipe
        @SuppressWarnings("unchecked")
        RecipeHolder<CraftingRecipe> recipe =
            (RecipeHolder<CraftingRecipe>) recipeManager.getRecipeFor(
                RecipeType.CRAFTING,
                recipeInput,
                player.level()
            ).orElse(null);

        // With no matching recipe the result is EMPTY, which also clears any result left from an
        // earlier grid.
        ItemStack result =
            recipe != null
                ? recipe.value().assemble(recipeInput, player.level().registryAccess())
                : ItemStack.EMPTY;
        WidgetDataHelper.setCraftingTableResult(player, result);
    }
}
