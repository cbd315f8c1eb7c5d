/*
 * Lets a client take some or all of the item stored in the player's trash bin onto the cursor. The
 * packet names the expected item and an amount. The server checks that item against the stored
 * trash item, and limits the amount to what is stored. It then either puts a new stack on an empty
 * cursor or tops up a matching carried stack. Whatever is taken is subtracted from the trash bin,
 * and the bin is cleared when nothing would remain.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RetrieveFromTrashPacket(ItemStack retrievedItem, int amountTaken) implements CustomPacketPayload {
    public static final Type<RetrieveFromTrashPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "nomadsshell", "retrieve_from_trash"));

    /**
     * Encodes the full item stack with its components, followed by the amount as a fixed 4-byte
     * int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RetrieveFromTrashPacket> STREAM_CODEC = StreamCodec.composite(
            ItemStack.STREAM_CODEC, RetrieveFromTrashPacket::retrievedItem,
            ByteBufCodecs.INT, RetrieveFromTrashPacket::amountTaken,
            RetrieveFromTrashPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RetrieveFromTrashPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ItemStack currentCarried = player.containerMenu.getCarried();
                ItemStack currentTrashItem = WidgetDataHelper.getTrashBinItem(player);

                // Compares item and components but not count, so the packet's stack only
                // identifies what the client expects to find in the bin.
                if (currentTrashItem.isEmpty()
                        || !ItemStack.isSameItemSameComponents(currentTrashItem, packet.retrievedItem)) {
                    return;
                }

                // Limited by what the trash bin actually holds
                int requestedAmount = Math.min(packet.amountTaken, currentTrashItem.getCount());
                // A zero or negative amount from the packet stops here, before any stack is
                // changed.
                if (requestedAmount <= 0) {
                    return;
                }

                // Empty cursor: for example, a bin of 10 and a request of 4 put 4 on the cursor
                // and leave 6 in the bin.
                if (currentCarried.isEmpty()) {
                    ItemStack retrievedItem = currentTrashItem.copy();
                    retrievedItem.setCount(requestedAmount);
                    player.containerMenu.setCarried(retrievedItem);

                    // If the whole bin was taken, it is cleared instead of being stored as an
                    // empty stack.
                    if (currentTrashItem.getCount() <= requestedAmount) {
                        WidgetDataHelper.clearTrashBinItem(player);
                    } else {
                        // A copy is shrunk and then stored through setTrashBinItem.
                        ItemStack updatedTrash = currentTrashItem.copy();
                        updatedTrash.shrink(requestedAmount);
                        WidgetDataHelper.setTrashBinItem(player, updatedTrash);
                    }
                } else if (ItemStack.isSameItemSameComponents(currentCarried, currentTrashItem)) {
                    int maxStackSize = currentCarried.getMaxStackSize();
                    int currentCount = currentCarried.getCount();
                    // Limited by the free space on the carried stack
                    int actualAmountTaken = Math.min(requestedAmount, maxStackSize - currentCount);

                    // For example, carrying 60 of a 64-stack item with 10 requested gives 4. The
                    // carried stack becomes 64 and the bin loses 4. A full carried stack gives 0,
                    // so nothing moves.
                    if (actualAmountTaken > 0) {
                        int newCount = currentCount + actualAmountTaken;
                        // The carried stack is changed in place, so setCarried is not called in
                        // this branch.
                        currentCarried.setCount(newCount);

                        // The bin is cleared when the amount taken covers everything it held.
                        if (currentTrashItem.getCount() <= actualAmountTaken) {
                            WidgetDataHelper.clearTrashBinItem(player);
                        } else {
                            ItemStack updatedTrash = currentTrashItem.copy();
                            updatedTrash.shrink(actualAmountTaken);
                            WidgetDataHelper.setTrashBinItem(player, updatedTrash);
                        }
                    }
                }
            }
        });
    }
}
