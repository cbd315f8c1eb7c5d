/*
 * Moves the item on the player's cursor into a single-slot trash bin kept in player data, merging
 * it with what is already there when possible. The client sends a copy of the item it expects to
 * trash and a merge cap. The server acts only on the stack the menu actually has carried, and uses
 * the packet's item solely to decide whether a merge applies. With no item or a cap of -1, the bin
 * is simply replaced by the carried stack and the cursor is emptied.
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

/**
 * Client -> Server Payload: İmleçteki itemi çöp kutusuna atar.
 */
public record TrashItemPacket(
        boolean hasTrashItem,
        ItemStack trashItem,
        int maxMergeCount
) implements CustomPacketPayload {

    public static final Type<TrashItemPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "trash_item"));

    /**
     * This is the no-merge form, with no item and a cap of -1, which the handler treats as plain
     * replacement.
     */
    public TrashItemPacket() {
        this(false, ItemStack.EMPTY, -1);
    }

    public TrashItemPacket(ItemStack item, int maxMergeCount) {
        // An empty item always gives hasTrashItem false with ItemStack.EMPTY, which keeps the flag
        // and the stack consistent.
        this(!item.isEmpty(), item.isEmpty() ? ItemStack.EMPTY : item, maxMergeCount);
    }

    /**
     * Item bytes are written only when hasTrashItem is true. Decode reads the flag first to learn
     * whether a stack follows, then reads the cap, matching encode's order exactly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrashItemPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public TrashItemPacket decode(RegistryFriendlyByteBuf buffer) {
            boolean hasItem = ByteBufCodecs.BOOL.decode(buffer);
            ItemStack item = hasItem ? ItemStack.STREAM_CODEC.decode(buffer) : ItemStack.EMPTY;
            int max = ByteBufCodecs.INT.decode(buffer);
            return new TrashItemPacket(hasItem, item, max);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, TrashItemPacket packet) {
            ByteBufCodecs.BOOL.encode(buffer, packet.hasTrashItem);
            if (packet.hasTrashItem) {
                ItemStack.STREAM_CODEC.encode(buffer, packet.trashItem);
            }
            ByteBufCodecs.INT.encode(buffer, packet.maxMergeCount);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TrashItemPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                ItemStack carried = serverPlayer.containerMenu.getCarried();
                // An empty cursor means there is nothing to trash, so the bin is left as it is.
                if (carried.isEmpty()) {
                    return;
                }

                ItemStack currentTrashItem = WidgetDataHelper.getTrashBinItem(serverPlayer);

                if (packet.hasTrashItem && packet.maxMergeCount != -1) {
                    ItemStack newTrashItem = packet.trashItem;

                    // Merge yapabilecek durum var mı? (İkisi de aynı itemse)
                    if (ItemStack.isSameItemSameComponents(carried, newTrashItem)
                            && (currentTrashItem.isEmpty() || ItemStack.isSameItemSameComponents(carried, currentTrashItem))) {
                        // A merge needs the carried stack to match the packet's item, and the bin
                        // to be either empty or holding the same item with the same components.
                        int totalToTrash = carried.getCount() + currentTrashItem.getCount();

                        // When the whole stack fits, for example with cap 64, bin 20 and carried
                        // 30, the total is 50, so the bin holds 50 and the cursor empties.
                        if (totalToTrash <= packet.maxMergeCount) {
                            // copyWithCount makes a new stack, so clearing the cursor on the next
                            // line does not touch the stored bin item.
                            WidgetDataHelper.setTrashBinItem(serverPlayer, carried.copyWithCount(totalToTrash));
                            serverPlayer.containerMenu.setCarried(ItemStack.EMPTY);
                        } else {
                            // Hepsi sığmıyor: sadece sığan kadarını al ve sil
                            int spaceLeft = packet.maxMergeCount - currentTrashItem.getCount();
                            // On a partial fit, for example cap 64, bin 40 and carried 30,
                            // spaceLeft is 24, so the bin becomes 64 and the cursor shrinks to 6.
                            // If the bin already holds the cap or more, spaceLeft is 0 or less and
                            // nothing changes.
                            if (spaceLeft > 0 && spaceLeft < carried.getCount()) {
                                // Oyuncunun elindeki itemden gerekli kadarını sil, geri kalanı elinde kalsın.
                                ItemStack updatedTrash = carried.copyWithCount(packet.maxMergeCount);
                                // shrink edits the carried stack in place, so the remainder stays
                                // on the cursor without a setCarried call.
                                carried.shrink(spaceLeft);
                                WidgetDataHelper.setTrashBinItem(serverPlayer, updatedTrash);
                            } else if (spaceLeft >= carried.getCount()) {
                                WidgetDataHelper.setTrashBinItem(serverPlayer, carried.copyWithCount(totalToTrash));
                                serverPlayer.containerMenu.setCarried(ItemStack.EMPTY);
                            }
                        }
                    } else {
                        // Farklı itemse direkt override et
                        WidgetDataHelper.setTrashBinItem(serverPlayer, carried.copy());
                        // A different item discards the bin's previous contents outright.
                        serverPlayer.containerMenu.setCarried(ItemStack.EMPTY);
                    }
                } else {
                    // İlk defa atılıyorsa veya merge durumu yoksa direkt set ederiz (Örn: maxMergeCount -1)
                    WidgetDataHelper.setTrashBinItem(serverPlayer, carried.copy());
                    serverPlayer.containerMenu.setCarried(ItemStack.EMPTY);
                }
            }
        });
    }
}
