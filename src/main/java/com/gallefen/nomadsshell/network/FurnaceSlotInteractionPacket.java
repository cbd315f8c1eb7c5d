package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Pakiet do obsługi interakcji ze slotami pieca.
 * Mechanizm: Jeśli gracz trzyma przedmiot, slot pieca ZAWSZE przyjmuje ten przedmiot.
 * Jeśli slot zawiera przedmiot i gracz pusty - brany jest (SHIFT = pół stosu).
 * Format: [SlotType, ActionType, NullableItemStack]
 */
public record FurnaceSlotInteractionPacket(
        SlotType slotType,
        ActionType actionType,
        ItemStack itemStack
) implements CustomPacketPayload {

    /**
     * Channel id for this payload; it must match the registered id.
     */
    public static final Type<FurnaceSlotInteractionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "furnace_slot_interaction")
    );

    public enum SlotType {
        INPUT, FUEL, OUTPUT
    }

    public enum ActionType {
        PUT_ITEM,      // Klik lewy z itemem w ręce - zawsze odkłada cały item jakiego mam w ręce. Jesli w slocie byl item, gracz dostaje go w rece w zamian.
        TAKE_ITEM,     // Klik lewy z pustą ręką - zawsze podnosi cały item ze slotu za który gracz dostaje w rece
        MERGE_ITEM,    // Klik lewy, gracz trzyma item w rece, scala go jak o tym samym ItemStack
        TAKE_HALF,     // SHIFT+Klik lewy - bierze połowę stacka
        PUT_ONE       // Klik prawy - stawia 1 item, tylko gdy slot jest pusty
    }

    /**
     * Wire layout: slot enum, action enum, a presence flag, then the stack only when it is
     * non-empty. Enum ordinals are written, so reordering SlotType or ActionType changes the
     * protocol.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FurnaceSlotInteractionPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public FurnaceSlotInteractionPacket decode(RegistryFriendlyByteBuf buffer) {
                    SlotType slotType = buffer.readEnum(SlotType.class);
                    ActionType actionType = buffer.readEnum(ActionType.class);
                    boolean hasItemStack = buffer.readBoolean();
                    ItemStack itemStack = hasItemStack ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
                    return new FurnaceSlotInteractionPacket(slotType, actionType, itemStack);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, FurnaceSlotInteractionPacket packet) {
                    buffer.writeEnum(packet.slotType);
                    buffer.writeEnum(packet.actionType);
                    boolean hasItemStack = !packet.itemStack.isEmpty();
                    buffer.writeBoolean(hasItemStack);
                    if (hasItemStack) {
                        ItemStack.STREAM_CODEC.encode(buffer, packet.itemStack);
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server-side only; any other sender context is ignored. After every action the full furnace
     * state is resent, so the client's view is corrected even when the action changed nothing.
     */
    public static void handle(final FurnaceSlotInteractionPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            // Pobieramy przedmiot z myszki (carried)
            ItemStack carried = serverPlayer.containerMenu.getCarried();

            // Wykonaj akcję zgodnie z mechanizmem
            switch (packet.slotType) {
                case INPUT:
                    // The packet's item is passed on but never read. Every decision uses the
                    // server-side carried stack instead.
                    handleInputSlot(serverPlayer, carried, packet.actionType, packet.itemStack);
                    break;
                case FUEL:
                    handleFuelSlot(serverPlayer, carried, packet.actionType, packet.itemStack);
                    break;
                case OUTPUT:
                    handleOutputSlot(serverPlayer, carried, packet.actionType, packet.itemStack);
                    break;
            }

            // Natychmiast wyślij aktualizację stanu do klienta
            FurnaceSyncPacket.sendTo(serverPlayer);
        });
    }

    private static void handleInputSlot(ServerPlayer player, ItemStack carried, ActionType actionType, ItemStack packetItem) {
        ItemStack currentInput = WidgetDataHelper.getFurnaceInputItem(player);
        
        switch (actionType) {
            case PUT_ITEM:
                // Mechanizm: ZAWSZE wkladaj trzymany przedmiot do slotu (zastepuj stary jesli istnieje)
                if (!carried.isEmpty()) {
                    // Jesli slot byl pusty - odkladamy caly ItemStack z reki
                    if (currentInput.isEmpty()) {
                        WidgetDataHelper.setFurnaceInputItem(player, carried.copy());
                        player.containerMenu.setCarried(ItemStack.EMPTY);
                    } 
                    // Jesli w slocie juz byl item - wymieniamy za niego nasz ItemStack
                    else {
                        // Swap: the old slot content goes to the cursor and a copy of the carried
                        // stack goes into the slot. Nothing is merged, so differing items simply
                        // trade places.
                        ItemStack oldItem = currentInput.copy();
                        player.containerMenu.setCarried(oldItem);
                        WidgetDataHelper.setFurnaceInputItem(player, carried.copy());
                    }
                }
                break;
                
            case TAKE_ITEM:
                // Mechanizm: Jesli slot zawiera item i gracz pusty - brany jest (cały stack)
                if (!currentInput.isEmpty() && carried.isEmpty()) {
                    player.containerMenu.setCarried(currentInput.copy());
                    WidgetDataHelper.setFurnaceInputItem(player, ItemStack.EMPTY);
                }
                break;
                
            case MERGE_ITEM:
                // Mechanizm: Jesli gracz trzyma item i slot zawiera inny item tego typu - scal je
                if (!carried.isEmpty() && !currentInput.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(carried, currentInput)) {
                    // For example, a slot of 60 with a max of 64 and 10 carried gives space 4. 4
                    // are added, and 6 stay on the cursor.
                    int space = currentInput.getMaxStackSize() - currentInput.getCount();
                    int toAdd = Math.min(space, carried.getCount());
                    if (toAdd > 0) {
                        ItemStack newInput = currentInput.copy();
                        newInput.grow(toAdd);
                        WidgetDataHelper.setFurnaceInputItem(player, newInput);
                        // The carried stack is shrunk in place, so the cursor reference is mutated
                        // directly. The cursor is only reset explicitly once it is emptied.
                        carried.shrink(toAdd);
                        if (carried.isEmpty()) {
                            player.containerMenu.setCarried(ItemStack.EMPTY);
                        }
                    }
                }
                break;
                
            case TAKE_HALF:
                // Mechanizm: SHIFT - bierz połowę stacka ze slota
                if (!currentInput.isEmpty() && carried.isEmpty()) {
                    // For example, a count of 7 takes 3 and leaves 4. A count of 1 takes 1 and
                    // leaves the slot empty, because of the minimum of 1.
                    int halfCount = Math.max(1, currentInput.getCount() / 2);
                    ItemStack toTake = currentInput.copy();
                    toTake.setCount(halfCount);
                    player.containerMenu.setCarried(toTake);
                    
                    ItemStack remaining = currentInput.copy();
                    remaining.shrink(halfCount);
                    if (remaining.isEmpty()) {
                        WidgetDataHelper.setFurnaceInputItem(player, ItemStack.EMPTY);
                    } else {
                        WidgetDataHelper.setFurnaceInputItem(player, remaining);
                    }
                }
                break;
                
            case PUT_ONE:
                // Mechanizm: Klik prawy - odłóż tylko 1 item ze stacka
                if (!carried.isEmpty() && currentInput.isEmpty()) {
                    ItemStack newInput = carried.copy();
                    newInput.setCount(1);
                    WidgetDataHelper.setFurnaceInputItem(player, newInput);
                    carried.shrink(1);
                    if (carried.isEmpty()) {
                        player.containerMenu.setCarried(ItemStack.EMPTY);
                    }
                }
                break;
        }
    }

    private static void handleFuelSlot(ServerPlayer player, ItemStack carried, ActionType actionType, ItemStack packetItem) {
        ItemStack currentFuel = WidgetDataHelper.getFurnaceFuelItem(player);
        
        switch (actionType) {
            case PUT_ITEM:
                // Mechanizm: ZAWSZE wkladaj trzymany przedmiot do slotu paliwa (jesli jest paliwem)
                if (!carried.isEmpty() && carried.getBurnTime(RecipeType.SMELTING) > 0) {
                    // Jesli slot byl pusty - odkladamy caly ItemStack z reki
                    if (currentFuel.isEmpty()) {
                        WidgetDataHelper.setFurnaceFuelItem(player, carried.copy());
                        player.containerMenu.setCarried(ItemStack.EMPTY);
                    }
                    // Jesli w slocie juz byl paliwo - wymieniamy za niego nasz ItemStack
                    else {
                        ItemStack oldItem = currentFuel.copy();
                        player.containerMenu.setCarried(oldItem);
                        WidgetDataHelper.setFurnaceFuelItem(player, carried.copy());
                    }
                }
                break;
                
            case TAKE_ITEM:
                // Mechanizm: Jesli slot zawiera paliwo i gracz pusty - brane jest paliwo (cały stack)
                if (!currentFuel.isEmpty() && carried.isEmpty()) {
                    player.containerMenu.setCarried(currentFuel.copy());
                    WidgetDataHelper.setFurnaceFuelItem(player, ItemStack.EMPTY);
                }
                break;
                
            case MERGE_ITEM:
                // Mechanizm: Jesli gracz trzyma paliwo i slot zawiera inne paliwo tego typu - scal je
                if (!carried.isEmpty() && !currentFuel.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(carried, currentFuel)) {
                    // This is redundant after the same-item check when the slot already holds
                    // fuel. It still guards against a slot filled by other means.
                    if (carried.getBurnTime(RecipeType.SMELTING) > 0) { // Sprawdz czy to paliwo
                        int space = currentFuel.getMaxStackSize() - currentFuel.getCount();
                        int toAdd = Math.min(space, carried.getCount());
                        if (toAdd > 0) {
                            ItemStack newFuel = currentFuel.copy();
                            newFuel.grow(toAdd);
                            WidgetDataHelper.setFurnaceFuelItem(player, newFuel);
                            carried.shrink(toAdd);
                            if (carried.isEmpty()) {
                                player.containerMenu.setCarried(ItemStack.EMPTY);
                            }
                        }
                    }
                }
                break;
                
            case TAKE_HALF:
                // Mechanizm: SHIFT - bierz połowę stacka paliwa
                if (!currentFuel.isEmpty() && carried.isEmpty()) {
                    int halfCount = Math.max(1, currentFuel.getCount() / 2);
                    ItemStack toTake = currentFuel.copy();
                    toTake.setCount(halfCount);
                    player.containerMenu.setCarried(toTake);
                    
                    ItemStack remaining = currentFuel.copy();
                    remaining.shrink(halfCount);
                    if (remaining.isEmpty()) {
                        WidgetDataHelper.setFurnaceFuelItem(player, ItemStack.EMPTY);
                    } else {
                        WidgetDataHelper.setFurnaceFuelItem(player, remaining);
                    }
                }
                break;
                
            case PUT_ONE:
                // Mechanizm: Klik prawy - odłóż tylko 1 paliwo ze stacka
                if (!carried.isEmpty() && currentFuel.isEmpty() && carried.getBurnTime(RecipeType.SMELTING) > 0) {
                    ItemStack newFuel = carried.copy();
                    newFuel.setCount(1);
                    WidgetDataHelper.setFurnaceFuelItem(player, newFuel);
                    carried.shrink(1);
                    if (carried.isEmpty()) {
                        player.containerMenu.setCarried(ItemStack.EMPTY);
                    }
                }
                break;
        }
    }

    /**
     * Output is take-only. PUT_ITEM and PUT_ONE fall through the switch and leave both slot and
     * cursor unchanged.
     */
    private static void handleOutputSlot(ServerPlayer player, ItemStack carried, ActionType actionType, ItemStack packetItem) {
        ItemStack currentOutput = WidgetDataHelper.getFurnaceOutputItem(player);
        
        switch (actionType) {
            case TAKE_ITEM:
                // Mechanizm: Jesli slot zawiera wynik i gracz pusty - bierz wynik (cały stack)
                if (!currentOutput.isEmpty() && carried.isEmpty()) {
                    player.containerMenu.setCarried(currentOutput.copy());
                    WidgetDataHelper.setFurnaceOutputItem(player, ItemStack.EMPTY);
                }
                break;
                
            case MERGE_ITEM:
                // Mechanizm: Jesli gracz trzyma item tego samego typu co wynik - dobierz wynik do reki
                if (!carried.isEmpty() && !currentOutput.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(carried, currentOutput)) {
                    // The direction is reversed here: output moves into the cursor, capped by the
                    // carried stack's free space. For example, 50 carried with a max of 64 and 20
                    // in output takes 14 and leaves 6.
                    int space = carried.getMaxStackSize() - carried.getCount();
                    int toTake = Math.min(space, currentOutput.getCount());
                    if (toTake > 0) {
                        // The carried stack grows in place, so the cursor reference held by the
                        // menu is updated without calling setCarried.
                        carried.grow(toTake);
                        ItemStack newOutput = currentOutput.copy();
                        newOutput.shrink(toTake);
                        if (newOutput.isEmpty()) {
                            WidgetDataHelper.setFurnaceOutputItem(player, ItemStack.EMPTY);
                        } else {
                            WidgetDataHelper.setFurnaceOutputItem(player, newOutput);
                        }
                    }
                }
                break;
                
            case TAKE_HALF:
                // Mechanizm: SHIFT - bierz połowę stacka wyniku
                if (!currentOutput.isEmpty() && carried.isEmpty()) {
                    // Same halving as the input slot: a count of 9 takes 4 and leaves 5, and a
                    // count of 1 takes the last item.
                    int halfCount = Math.max(1, currentOutput.getCount() / 2);
                    ItemStack toTake = currentOutput.copy();
                    toTake.setCount(halfCount);
                    player.containerMenu.setCarried(toTake);
                    
                    ItemStack remaining = currentOutput.copy();
                    remaining.shrink(halfCount);
                    if (remaining.isEmpty()) {
                        WidgetDataHelper.setFurnaceOutputItem(player, ItemStack.EMPTY);
                    } else {
                        WidgetDataHelper.setFurnaceOutputItem(player, remaining);
                    }
                }
                break;
                
            // Output nie obsługuje PUT_ITEM i PUT_ONE
        }
    }
}
