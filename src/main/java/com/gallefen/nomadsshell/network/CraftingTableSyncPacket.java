/*
 * Carries a crafting grid and its result from the server and stores them on the client player's
 * worn shell item as data components. The codec writes a varint count, then a presence flag before
 * each stack, so empty or null entries cost one boolean and decode as ItemStack.EMPTY; the result
 * uses the same flag scheme. The handler runs on the main thread through enqueueWork, pads the
 * grid to nine entries, converts each entry to ItemStackData, and sets the grid and result
 * components on the stack returned by ShellItem.findWornshell.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.ItemStackData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: sync crafting table grid and result from server to client.
 * Grid is 9 slots (0–8); result is one ItemStack.
 */
public record CraftingTableSyncPacket(List<ItemStack> grid, ItemStack result) implements CustomPacketPayload {

    public static final Type<CraftingTableSyncPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("nomadsshell", "crafting_table_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingTableSyncPacket> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public CraftingTableSyncPacket decode(RegistryFriendlyByteBuf buffer) {
                // Decode must read in exactly the order encode writes: count, then a flag and an
                // optional stack per slot, then the result flag and an optional stack.
                int size = buffer.readVarInt();
                List<ItemStack> grid = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    boolean has = buffer.readBoolean();
                    ItemStack s = has ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
                    grid.add(s);
                }
                boolean hasResult = buffer.readBoolean();
                ItemStack result = hasResult ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
                return new CraftingTableSyncPacket(grid, result);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, CraftingTableSyncPacket packet) {
                List<ItemStack> grid = packet.grid();
                buffer.writeVarInt(grid.size());
                for (ItemStack s : grid) {
                    // Null entries are written as absent and come back as EMPTY, never null; for
                    // example, a grid of [null, stick] is written as false, then true followed by
                    // the stick.
                    boolean has = s != null && !s.isEmpty();
                    buffer.writeBoolean(has);
                    if (has) ItemStack.STREAM_CODEC.encode(buffer, s);
                }
                boolean hasResult = packet.result() != null && !packet.result().isEmpty();
                buffer.writeBoolean(hasResult);
                if (hasResult) ItemStack.STREAM_CODEC.encode(buffer, packet.result());
            }
        };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CraftingTableSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // With no client player there is no worn shell to write to, so the packet is ignored.
            if (mc.player == null) return;
            ItemStack worn = ShellItem.findWornshell(mc.player);
            // If no shell is worn, the synced grid and result are discarded.
            if (worn.isEmpty()) return;
            // Ensure exactly 9 grid entries; store in shell DataComponent
            List<ItemStack> grid = new ArrayList<>(packet.grid());
            while (grid.size() < 9) grid.add(ItemStack.EMPTY);
            List<ItemStackData> gridData = new ArrayList<>(9);
            // Only indices 0–8 are read, so any entries past nine are dropped and the stored list
            // always has nine items.
            for (int i = 0; i < 9; i++) {
                ItemStack s = grid.get(i);
                gridData.add(s != null && !s.isEmpty() ? ItemStackData.of(s) : ItemStackData.EMPTY);
            }
            worn.set(ModDataComponents.CRAFTING_TABLE_GRID.get(), gridData);
            ItemStack result = packet.result();
            worn.set(ModDataComponents.CRAFTING_TABLE_RESULT.get(),
                    result != null && !result.isEmpty() ? ItemStackData.of(result) : ItemStackData.EMPTY);
        });
    }
}
