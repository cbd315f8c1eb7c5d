/*
 * Handles a player's clicks on a 3x3 crafting grid whose slots live in per-player data read and
 * written through WidgetDataHelper, while the cursor stack is held by the player's open container
 * menu. The client sends a slot type, an action, a slot index and an optional stack; handle defers
 * to the server thread and routes grid clicks to handleGridSlot and result clicks to
 * handleResultSlot. Grid actions move items between cursor and slot, then updateCraftingResult
 * looks up a matching crafting recipe, stores its output and sends a CraftingTableSyncPacket.
 * Taking the output records an auto-crafter template from the untouched grid, then consumes one
 * item per ingredient slot and recomputes.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.AutoCraftRecipe;
import com.gallefen.nomadsshell.util.ItemStackData;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Сетевой пакет для обработки взаимодействий с слотами верстака.
 * 
 * Этот пакет обрабатывает все взаимодействия игрока с верстаком, включая:
 * - Размещение предметов в слотах сетки крафта
 * - Извлечение предметов из слотов сетки крафта
 * - Извлечение результата крафта
 * - Управление курсором
 */
public record CraftingTableSlotInteractionPacket(
    SlotType slotType,
    ActionType actionType,
    int slotIndex,
    ItemStack itemStack
) implements CustomPacketPayload {
    
    /**
     * Тип слота для определения района взаимодействия.
     */
    public enum SlotType {
        GRID,           // Слот сетки крафта (индекс 0-8)
        RESULT          // Слот результата
    }
    
    /**
     * Тип действия, которое совершает игрок.
     */
    public enum ActionType {
        PUT_ITEM,       // Поместить весь предмет
        PUT_ONE,        // Поместить один предмет
        TAKE_ITEM,      // Взять весь предмет
        TAKE_HALF,      // Взять половину предмета
        TAKE_ONE,       // Взять один предмет
        MERGE_ITEM      // Объединить предметы
    }
    
    /**
     * Identifier the payload is registered and routed under; it must match on client and server.
     */
    public static final CustomPacketPayload.Type<CraftingTableSlotInteractionPacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "crafting_table_slot_interaction"));
    
    /**
     * Wire layout is slot type and action as enum values, the slot index as a VarInt, then a
     * presence flag with the stack only when the flag is true; decode reads in the same order
     * encode writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingTableSlotInteractionPacket> STREAM_CODEC =
        new StreamCodec<RegistryFriendlyByteBuf, CraftingTableSlotInteractionPacket>() {
        @Override
        public CraftingTableSlotInteractionPacket decode(RegistryFriendlyByteBuf buffer) {
            SlotType slotType = buffer.readEnum(SlotType.class);
            ActionType actionType = buffer.readEnum(ActionType.class);
            int slotIndex = buffer.readVarInt();
            boolean hasItem = buffer.readBoolean();
            // A missing stack decodes as ItemStack.EMPTY, so handlers never receive null here.
            ItemStack itemStack = hasItem ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
            return new CraftingTableSlotInteractionPacket(slotType, actionType, slotIndex, itemStack);
        }
        
        @Override
        public void encode(RegistryFriendlyByteBuf buffer, CraftingTableSlotInteractionPacket packet) {
            buffer.writeEnum(packet.slotType);
            buffer.writeEnum(packet.actionType);
            buffer.writeVarInt(packet.slotIndex);
            // Null and empty stacks both go out as a false flag, so the receiving side sees either
            // one as the same EMPTY stack.
            if (packet.itemStack != null && !packet.itemStack.isEmpty()) {
                buffer.writeBoolean(true);
                ItemStack.STREAM_CODEC.encode(buffer, packet.itemStack);
            } else {
                buffer.writeBoolean(false);
            }
        }
    };
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(CraftingTableSlotInteractionPacket packet, IPayloadContext context) {
        // Deferred to the server thread, so the menu's carried stack and the stored grid are
        // changed alongside the rest of the game logic.
        context.enqueueWork(() -> {
            Player player = context.player();
            // If the context player is not a ServerPlayer, the packet is dropped without any
            // reply.
            if (player instanceof ServerPlayer serverPlayer) {
                handleSlotInteraction(serverPlayer, packet);
            }
        });
    }
    
    /**
     * Обрабатывает взаимодействие со слотом верстака.
     */
    private static void handleSlotInteraction(ServerPlayer player, CraftingTableSlotInteractionPacket packet) {
        // Only GRID and RESULT exist, so each packet reaches exactly one handler.
        switch (packet.slotType) {
            case GRID:
                handleGridSlot(player, packet.slotIndex, packet.actionType, packet.itemStack);
                break;
            case RESULT:
                handleResultSlot(player, packet.actionType, packet.itemStack);
                break;
        }
    }
    
    /**
     * Обрабатывает взаимодействие со слотом сетки крафта.
     */
    private static void handleGridSlot(ServerPlayer player, int slotIndex, ActionType actionType, ItemStack packetItem) {
        // An index outside 0 to 8 returns before any change, before the result is recomputed and
        // before any sync is sent back.
        if (slotIndex < 0 || slotIndex >= 9) {
            return;
        }
        
        // Получаем текущую сетку из WidgetDataHelper
        List<ItemStack> grid = WidgetDataHelper.getCraftingTableGrid(player);
        // A stored grid with fewer than nine entries is read as having empty stacks at the missing
        // positions.
        ItemStack slotItem = slotIndex < grid.size() ? grid.get(slotIndex) : ItemStack.EMPTY;
        // This is the live cursor stack, so the shrink and grow calls below change what the player
        // holds directly; setCarried is only needed to replace it or clear it.
        ItemStack carried = player.containerMenu.getCarried();
        
        switch (actionType) {
            case PUT_ITEM -> {
                // Поместить весь предмет из курсора в слот
                if (!carried.isEmpty()) {
                    if (slotItem.isEmpty()) {
                        // Слот пуст - просто помещаем все
                        WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, carried.copy());
                        player.containerMenu.setCarried(ItemStack.EMPTY);
                    } else if (ItemStack.isSameItemSameComponents(carried, slotItem)) {
                        // Предметы одинаковые - пытаемся объединить
                        int maxStackSize = Math.min(slotItem.getMaxStackSize(), carried.getMaxStackSize());
                        // Room is bounded by the smaller of both stack limits. Example: slot 60
                        // with a limit of 64 and cursor 10 gives canAdd = min(4, 10) = 4, so the
                        // slot becomes 64 and the cursor keeps 6. A full slot gives 0 and nothing
                        // changes.
                        int canAdd = Math.min(maxStackSize - slotItem.getCount(), carried.getCount());
                        
                        if (canAdd > 0) {
                            ItemStack newSlot = slotItem.copy();
                            newSlot.grow(canAdd);
                            WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, newSlot);
                            carried.shrink(canAdd);
                            if (carried.isEmpty()) {
                                player.containerMenu.setCarried(ItemStack.EMPTY);
                            }
                        }
                    } else {
                        // Предметы разные - меняем местами
                        ItemStack newCarried = slotItem.copy();
                        // Both stacks are copied before writing, so the slot and the cursor end up
                        // holding separate objects after the swap.
                        WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, carried.copy());
                        player.containerMenu.setCarried(newCarried);
                    }
                }
            }
            // One item goes into an empty slot or onto the same item while the slot is below its
            // limit; a different item in the slot leaves both untouched, unlike PUT_ITEM, which
            // swaps.
            case PUT_ONE -> {
                // Поместить один предмет из курсора в слот
                if (!carried.isEmpty()) {
                    if (slotItem.isEmpty()) {
                        // Слот пуст - помещаем один предмет
                        ItemStack oneItem = carried.copy();
                        // The copy keeps the item and its components but is cut to one, while the
                        // live cursor stack is reduced by one below.
                        oneItem.setCount(1);
                        WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, oneItem);
                        carried.shrink(1);
                        if (carried.isEmpty()) {
                            player.containerMenu.setCarried(ItemStack.EMPTY);
                        }
                    } else if (ItemStack.isSameItemSameComponents(carried, slotItem)) {
                        // Предметы одинаковые - пытаемся добавить один
                        if (slotItem.getCount() < slotItem.getMaxStackSize()) {
                            slotItem.grow(1);
                            WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, slotItem);
                            carried.shrink(1);
                            if (carried.isEmpty()) {
                                player.containerMenu.setCarried(ItemStack.EMPTY);
                            }
                        }
                    }
                }
            }
            case TAKE_ITEM -> {
                // Взять весь предмет из слота в курсор
                if (!slotItem.isEmpty()) {
                    if (carried.isEmpty()) {
                        // Курсор пуст - просто берем все
                        player.containerMenu.setCarried(slotItem.copy());
                        WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, ItemStack.EMPTY);
                    } else if (ItemStack.isSameItemSameComponents(carried, slotItem)) {
                        // То же предмет - объединяем
                        int toAdd = Math.min(slotItem.getCount(), carried.getMaxStackSize() - carried.getCount());
                        // Limited by the cursor's free room. Example: cursor 50, slot 20 and a
                        // limit of 64 give toAdd = min(20, 14) = 14, so the cursor reaches 64 and
                        // 6 stay in the slot. A different item on the cursor takes nothing.
                        if (toAdd > 0) {
                            carried.grow(toAdd);
                            slotItem.shrink(toAdd);
                            if (slotItem.isEmpty()) {
                                WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, ItemStack.EMPTY);
                            } else {
                                WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, slotItem);
                            }
                        }
                    }
                }
            }
            case TAKE_HALF -> {
                // Взять половину предмета
                if (!slotItem.isEmpty()) {
                    // Rounds up, so the cursor gets the larger half: 5 gives 3 taken and 2 left,
                    // and 1 gives 1 taken and an empty slot. Nothing moves unless the cursor is
                    // empty.
                    int halfCount = (slotItem.getCount() + 1) / 2;
                    if (carried.isEmpty()) {
                        ItemStack halfStack = slotItem.copy();
                        halfStack.setCount(halfCount);
                        player.containerMenu.setCarried(halfStack);
                        slotItem.shrink(halfCount);
                        if (slotItem.isEmpty()) {
                            WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, ItemStack.EMPTY);
                        } else {
                            WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, slotItem);
                        }
                    }
                }
            }
            // One item moves only if the cursor is empty or holds the same item below its stack
            // limit; otherwise slot and cursor stay as they are, though the result is still
            // recomputed and synced after the switch.
            case TAKE_ONE -> {
                // Взять один предмет
                if (!slotItem.isEmpty() && (carried.isEmpty() || 
                    (ItemStack.isSameItemSameComponents(carried, slotItem) && 
                     carried.getCount() < carried.getMaxStackSize()))) {
                    if (carried.isEmpty()) {
                        ItemStack oneItem = slotItem.copy();
                        oneItem.setCount(1);
                        player.containerMenu.setCarried(oneItem);
                    } else {
                        carried.grow(1);
                    }
                    // The slot loses one item in both branches, since exactly one item left it,
                    // either into a new cursor stack or onto the existing one.
                    slotItem.shrink(1);
                    if (slotItem.isEmpty()) {
                        WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, ItemStack.EMPTY);
                    } else {
                        WidgetDataHelper.setCraftingTableGridSlot(player, slotIndex, slotItem);
                    }
                }
            }
        }
        
        // Обновляем результат крафта после изменения сетки
        updateCraftingResult(player);
        
        // Отправляем обновленные данные клиенту
        PacketDistributor.sendToPlayer(player, 
            new CraftingTableSyncPacket(
                WidgetDataHelper.getCraftingTableGrid(player),
                WidgetDataHelper.getCraftingTableResult(player)
            )
        );
    }
    
    /**
     * Обрабатывает взаимодействие со слотом результата.
     */
    private static void handleResultSlot(ServerPlayer player, ActionType actionType, ItemStack packetItem) {
        // Получаем текущий результат из WidgetDataHelper
        ItemStack result = WidgetDataHelper.getCraftingTableResult(player);
        ItemStack carried = player.containerMenu.getCarried();
        
        switch (actionType) {
            // Only TAKE_ITEM has an effect on the result slot; any other action falls through with
            // no change and no sync.
            case TAKE_ITEM -> {
                // Взять результат крафта
                if (!result.isEmpty()) {
                    // The template is recorded before the ingredients are consumed because it
                    // rebuilds the recipe lookup from the grid, which may no longer match once one
                    // item per slot is gone; the cursor gets a copy because the stored result is
                    // cleared right after.
                    if (carried.isEmpty()) {
                        // Курсор пуст - берем весь результат
                        player.containerMenu.setCarried(result.copy());
                        
                        // Записываем шаблон рецепта в автокрафтер (если он разблокирован)
                        // Передаем копию результата до очистки
                        recordAutoCrafterTemplate(player, result.copy());
                        
                        // Уменьшаем ингредиенты в сетке
                        consumeCraftingIngredients(player);
                        
                        // Очищаем результат
                        WidgetDataHelper.setCraftingTableResult(player, ItemStack.EMPTY);
                        
                        // Обновляем результат после изменения сетки
                        updateCraftingResult(player);
                        
                        // Отправляем обновленные данные
                        PacketDistributor.sendToPlayer(player, 
                            new CraftingTableSyncPacket(
                                WidgetDataHelper.getCraftingTableGrid(player),
                                WidgetDataHelper.getCraftingTableResult(player)
                            )
                        );
                    } else if (ItemStack.isSameItemSameComponents(carried, result)) {
                        // То же предмет - объединяем
                        int toAdd = Math.min(result.getCount(), carried.getMaxStackSize() - carried.getCount());
                        // Берем результат только целиком
                        if (toAdd > 0 && toAdd == result.getCount()) {
                            // The output is merged only when all of it fits. Example: cursor 60
                            // with a limit of 64 and output 4 give toAdd 4, which equals the
                            // count, so the cursor reaches 64. With output 8, toAdd is still 4,
                            // the check fails and nothing is taken or consumed.
                            carried.grow(toAdd);
                            
                            // Записываем шаблон рецепта в автокрафтер (если он разблокирован)
                            // Передаем копию результата до очистки
                            recordAutoCrafterTemplate(player, result.copy());
                            
                            // Уменьшаем ингредиенты в сетке
                            consumeCraftingIngredients(player);
                            
                            // Очищаем результат
                            WidgetDataHelper.setCraftingTableResult(player, ItemStack.EMPTY);
                            
                            // Обновляем результат после изменения сетки
                            updateCraftingResult(player);
                            
                            // Отправляем обновленные данные
                            PacketDistributor.sendToPlayer(player, 
                                new CraftingTableSyncPacket(
                                    WidgetDataHelper.getCraftingTableGrid(player),
                                    WidgetDataHelper.getCraftingTableResult(player)
                                )
                            );
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Уменьшает количество каждого ингредиента в сетке крафта после создания.
     */
    private static void consumeCraftingIngredients(ServerPlayer player) {
        // Each non-empty slot loses exactly one item per call; empty slots stay empty so positions
        // keep their indices.
        List<ItemStack> grid = WidgetDataHelper.getCraftingTableGrid(player);
        List<ItemStack> newGrid = new ArrayList<>();
        
        for (ItemStack stack : grid) {
            if (!stack.isEmpty()) {
                // The remainder is read before the stack shrinks, so it belongs to the ingredient
                // that was just used.
                ItemStack remainder = stack.getCraftingRemainingItem();
                ItemStack newStack = stack.copy();
                newStack.shrink(1);
                // A slot that empties takes the remainder in its place. A slot that still has
                // items keeps them, and its remainder goes to the inventory instead, or is dropped
                // at the player when the inventory cannot take all of it.
                newGrid.add(newStack.isEmpty() ? remainder : newStack);
                if (!newStack.isEmpty() && !remainder.isEmpty() && !player.getInventory().add(remainder)) {
                    player.drop(remainder, false);
                }
            } else {
                newGrid.add(ItemStack.EMPTY);
            }
        }
        
        // The whole grid is written back in one call rather than slot by slot.
        WidgetDataHelper.setCraftingTableGrid(player, newGrid);
    }
    
    /**
     * Обновляет результат крафта на основе текущей сетки.
     */
    private static void updateCraftingResult(ServerPlayer player) {
        // Recomputes the output from the stored grid and syncs it; it runs after every grid action
        // that passes the index check and after each craft, so the stored result follows the
        // current grid.
        List<ItemStack> grid = WidgetDataHelper.getCraftingTableGrid(player);
        
        // Создаем TransientCraftingContainer для проверки рецепта с сеткой
        TransientCraftingContainer container = new TransientCraftingContainer(
            new AbstractContainerMenu(null, -1) {
                // Placeholder menu with no menu type and id -1, present so
                // TransientCraftingContainer can be constructed; it reports itself valid and moves
                // nothing on shift-click.
                @Override
                public ItemStack quickMoveStack(Player player, int index) {
                    return ItemStack.EMPTY;
                }
                
                @Override
                public boolean stillValid(Player player) {
                    return true;
                }
            }, 3, 3
        );
        
        // Заполняем контейнер текущими предметами
        for (int i = 0; i < 9 && i < grid.size(); i++) {
            container.setItem(i, grid.get(i));
        }
        
        // Проверяем рецепт
        var recipeManager = player.server.getRecipeManager();
        
        // Создаем CraftingInput для проверки рецепта
        CraftingInput recipeInput = CraftingInput.of(
            3, 3, 
            IntStream.range(0, 9)
                .mapToObj(i -> i < grid.size() ? grid.get(i) : ItemStack.EMPTY)
                .toList()
        );
        
        // Ищем подходящий рецепт
        var recipe = recipeManager.getRecipeFor(RecipeType.CRAFTING, recipeInput, player.level())
            .orElse(null);
        
        // Обновляем результат
        ItemStack result = recipe != null ? recipe.value().assemble(recipeInput, player.level().registryAccess()) : ItemStack.EMPTY;
        // With no matching recipe the result is ItemStack.EMPTY, which clears any output left over
        // from an earlier grid.
        WidgetDataHelper.setCraftingTableResult(player, result);
        
        // Отправляем обновленные данные клиенту
        PacketDistributor.sendToPlayer(player, 
            new CraftingTableSyncPacket(
                WidgetDataHelper.getCraftingTableGrid(player),
                WidgetDataHelper.getCraftingTableResult(player)
            )
        );
    }
    
    /**
     * Записывает шаблон рецепта в автокрафтер при крафте с верстака.
     */
    private static void recordAutoCrafterTemplate(ServerPlayer player, ItemStack result) {
        // Проверяем, разблокирован ли автокрафтер у игрока
        if (!WidgetDataHelper.isAutoCrafterUnlocked(player)) {
            // Without the auto-crafter unlock nothing is recorded, but the caller still completes
            // the craft.
            return;
        }
        
        // The grid before the ingredients are used.
        List<ItemStack> grid = WidgetDataHelper.getCraftingTableGrid(player);
        
        // Преобразуем сетку в список шаблонов
        List<ItemStackData> templateData = grid.stream()
            .map(stack -> stack.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(stack))
            .collect(Collectors.toList());
        
        // Получаем информацию о рецепте
        var recipeManager = player.server.getRecipeManager();
        
        // Built the same way as in updateCraftingResult, so the lookup finds the recipe that
        // produced the output being taken.
        CraftingInput recipeInput = CraftingInput.of(
            3, 3,
            IntStream.range(0, 9)
                .mapToObj(i -> i < grid.size() ? grid.get(i) : ItemStack.EMPTY)
                .toList()
        );
        
        // If no recipe matches, nothing is recorded.
        var opt = recipeManager.getRecipeFor(RecipeType.CRAFTING, recipeInput, player.level());
        if (opt.isPresent()) {
            var holder = opt.get();
            // The output's display name as plain text, stored with the template.
            String displayName = result.getHoverName().getString();
            
            // Создаем шаблон рецепта с результатом
            AutoCraftRecipe autoCraftRecipe = new AutoCraftRecipe(
                templateData, 
                ItemStackData.of(result), 
                holder.id(), 
                displayName
            );
            
            // Проверяем, есть ли уже такой рецепт
            List<AutoCraftRecipe> recipes = WidgetDataHelper.getAutoCrafterRecipes(player);
            // Duplicates are detected by recipe id alone, so crafting the same recipe again keeps
            // only the first template, even if the input stacks or the output name differ.
            for (AutoCraftRecipe existing : recipes) {
                if (existing.recipeId().equals(autoCraftRecipe.recipeId())) {
                    // Рецепт уже существует - ничего не добавляем
                    return;
                }
            }
            
            // Добавляем новый рецепт
            WidgetDataHelper.addAutoCrafterRecipe(player, autoCraftRecipe);
        }
    }
}
