/*
 * Lets a client ask the server to move the stack in one menu slot into the shell item the player
 * holds on the cursor. Only the slot index is sent, encoded as a VarInt. handle defers the work to
 * the server thread, and handleQuickStore then checks, in order, the carried item, the index
 * range, the slot contents and the pickup permission. It adds a copy of the slot's stack to the
 * shell's virtual inventory, writes that inventory back into the carried stack, and removes from
 * the slot only the amount the shell accepted.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.inventory.VirtualInventory;
import com.gallefen.nomadsshell.item.ShellItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record QuickStoreToShellPacket(int slotIndex) implements CustomPacketPayload {

    public static final Type<QuickStoreToShellPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "quick_store_to_shell"));

    public static final StreamCodec<RegistryFriendlyByteBuf, QuickStoreToShellPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public QuickStoreToShellPacket decode(RegistryFriendlyByteBuf buffer) {
                    int slotIndex = buffer.readVarInt();
                    return new QuickStoreToShellPacket(slotIndex);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, QuickStoreToShellPacket packet) {
                    buffer.writeVarInt(packet.slotIndex);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(QuickStoreToShellPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Packets from other senders have no ServerPlayer here, so they are ignored.
            if (context.player() instanceof ServerPlayer player) {
                handleQuickStore(player, packet.slotIndex);
            }
        });
    }

    private static void handleQuickStore(ServerPlayer player, int slotIndex) {
        ItemStack carriedShell = player.containerMenu.getCarried();

        // The cursor must hold a shell; with anything else, or nothing, the request does nothing.
        if (carriedShell.isEmpty() || !(carriedShell.getItem() instanceof ShellItem)) {
            return;
        }

        // The index comes from the client, so it is bounds-checked against the open menu before
        // slots.get is called.
        if (slotIndex < 0 || slotIndex >= player.containerMenu.slots.size()) {
            return;
        }

        Slot slot = player.containerMenu.slots.get(slotIndex);
        ItemStack slotItem = slot.getItem();

        // Empty slots, slots holding another shell, and slots that refuse pickup by this player
        // are all left alone.
        if (slotItem.isEmpty() || slotItem.getItem() instanceof ShellItem || !slot.mayPickup(player)) {
            return;
        }

        VirtualInventory shellInventory =
                ShellItem.getVirtualInventory(carriedShell);

        // A copy goes to the shell inventory; the slot's own stack is changed only later, through
        // slot.remove.
        ItemStack itemToAdd = slotItem.copy();
        ItemStack remaining = shellInventory.addItem(itemToAdd);

        // Only apply changes if at least part of the stack fit into the shell
        if (remaining.getCount() < slotItem.getCount()) {
            // The changed inventory is stored back into the carried shell stack, which is then set
            // as the cursor item again.
            ShellItem.setVirtualInventory(carriedShell, shellInventory);
            player.containerMenu.setCarried(carriedShell);

            // For example, a slot of 64 with 24 left over after addItem gives moved = 40, so 24
            // stay in the slot.
            int moved = slotItem.getCount() - remaining.getCount();
            ItemStack taken = slot.remove(moved);
            // onTake lets the slot react to the removal in the same way as a normal pickup.
            slot.onTake(player, taken);

            // A null player argument means the sound is also sent to this player. The pitch falls
            // in 0.8 to 1.2, because nextFloat is in [0, 1).
            player.level().playSound(
                    null,
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS,
                    0.2F,
                    1.0F + (player.level().random.nextFloat() - 0.5F) * 0.4F
            );

            // Sends the changed slot and the carried stack to the client.
            player.containerMenu.broadcastChanges();
        }
    }
}
