/*
 * Carries a server-side snapshot of an anvil to the client: the input, material and result stacks,
 * the repair cost and the rename text. The codec writes each stack behind a presence flag, then
 * the cost as a VarInt and the text as UTF, and decode reads them back in exactly that order. On
 * receipt, handle queues work that copies every field into the static AnvilClientData holder,
 * which client code reads through its getters. Each new packet overwrites the previous snapshot.
 */
package com.gallefen.nomadsshell.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Сетевой пакет для синхронизации состояния наковальни между сервером и клиентом.
 * 
 * Отправляется сервером для обновления клиентского UI с данными о текущем состоянии
 * наковальни, включая предметы в слотах, стоимость ремонта и текст переименования.
 */
public record AnvilSyncPacket(
    ItemStack inputItem,
    ItemStack materialItem,
    ItemStack resultItem,
    int repairCost,
    String renameText
) implements CustomPacketPayload {
    
    /**
     * Identifier the payload is registered and routed under; it must be the same on client and
     * server.
     */
    public static final Type<AnvilSyncPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("nomadsshell", "anvil_sync")
    );
    
    /**
     * Byte layout is flag plus optional stack for input, then material, then result, then cost,
     * then text; a change to encode without the same change to decode misaligns every later read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AnvilSyncPacket> STREAM_CODEC = new StreamCodec<RegistryFriendlyByteBuf, AnvilSyncPacket>() {
        @Override
        public AnvilSyncPacket decode(RegistryFriendlyByteBuf buffer) {
            // Читаем наличие предметов
            boolean hasInput = buffer.readBoolean();
            // A false flag yields ItemStack.EMPTY without reading further, so an empty slot costs
            // one byte instead of a full stack encoding.
            ItemStack inputItem = hasInput ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
            
            boolean hasMaterial = buffer.readBoolean();
            ItemStack materialItem = hasMaterial ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
            
            boolean hasResult = buffer.readBoolean();
            ItemStack resultItem = hasResult ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
            
            // VarInt keeps small costs short: a cost of 5 takes one byte, 300 takes two.
            int repairCost = buffer.readVarInt();
            String renameText = buffer.readUtf();
            
            return new AnvilSyncPacket(inputItem, materialItem, resultItem, repairCost, renameText);
        }
        
        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AnvilSyncPacket packet) {
            // Записываем наличие предметов для сохранения места
            boolean hasInput = !packet.inputItem.isEmpty();
            // The flag is written even for empty stacks, because decode always reads it before
            // deciding whether a stack follows.
            buffer.writeBoolean(hasInput);
            if (hasInput) {
                ItemStack.STREAM_CODEC.encode(buffer, packet.inputItem);
            }
            
            boolean hasMaterial = !packet.materialItem.isEmpty();
            buffer.writeBoolean(hasMaterial);
            if (hasMaterial) {
                ItemStack.STREAM_CODEC.encode(buffer, packet.materialItem);
            }
            
            boolean hasResult = !packet.resultItem.isEmpty();
            buffer.writeBoolean(hasResult);
            if (hasResult) {
                ItemStack.STREAM_CODEC.encode(buffer, packet.resultItem);
            }
            
            buffer.writeVarInt(packet.repairCost);
            buffer.writeUtf(packet.renameText);
        }
    };
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * enqueueWork makes the static fields be written on the main client thread rather than the
     * network thread that decoded the packet.
     */
    public static void handle(AnvilSyncPacket packet, IPayloadContext context) {
        // Выполнение на клиенте
        context.enqueueWork(() -> {
            AnvilClientData.updateData(
                packet.inputItem(), 
                packet.materialItem(), 
                packet.resultItem(), 
                packet.repairCost(), 
                packet.renameText()
            );
        });
    }
    
    /**
     * Класс для хранения клиентских данных наковальни.
     * Используется для передачи данных между сетевым пакетом и UI.
     */
    public static class AnvilClientData {
        /**
         * One shared snapshot for the whole client, not one per anvil; until the first packet
         * arrives the getters return these empty defaults.
         */
        private static ItemStack inputItem = ItemStack.EMPTY;
        private static ItemStack materialItem = ItemStack.EMPTY;
        private static ItemStack resultItem = ItemStack.EMPTY;
        private static int repairCost = 0;
        private static String renameText = "";
        
        /**
         * Replaces all five values together so readers see one packet's data; the stacks are
         * stored as the passed references without copying.
         */
        public static void updateData(ItemStack input, ItemStack material, ItemStack result, int cost, String text) {
            inputItem = input;
            materialItem = material;
            resultItem = result;
            repairCost = cost;
            renameText = text;
        }
        
        /**
         * Returns the stored stack itself, so a caller that modifies it changes what every other
         * reader sees.
         */
        public static ItemStack getInputItem() {
            return inputItem;
        }
        
        public static ItemStack getMaterialItem() {
            return materialItem;
        }
        
        public static ItemStack getResultItem() {
            return resultItem;
        }
        
        public static int getRepairCost() {
            return repairCost;
        }
        
        public static String getRenameText() {
            return renameText;
        }
    }
}
