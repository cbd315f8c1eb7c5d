/*
 * Applies a client's click on one of five dripstone farm slots on the server, working against the
 * player's carried stack and per-slot drip state held through WidgetDataHelper. Each action clamps
 * slotIndex to 0–4. Every path that changes state ends with broadcastChanges and
 * DripstoneSyncPacket.sendTo, so the client sees both the carried stack and the farm state.
 * Bucket-based actions move exactly 1000 mB and change nothing unless the fluid handler moves the
 * full amount. Items that cannot stay on the cursor go to the shell, then the player inventory,
 * and finally the ground.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.util.InventoryUtils;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet for dripstone farm actions (feed source, collect output, place/take bottom items).
 */
public record DripstoneFarmActionPacket(
    Action action,
    int slotIndex
) implements CustomPacketPayload {

    /**
     * Sent as its ordinal through writeEnum, so the client and server must share the same constant
     * order; reordering or inserting constants changes what each received value means.
     */
    public enum Action {
        FEED_SOURCE_BUCKET,
        FEED_SOURCE_BUCKET_FORCE,
        COLLECT_OUTPUT_BUCKET,
        PLACE_BOTTOM_BUCKET,
        TAKE_BOTTOM_ITEM,
        TAKE_SOURCE_BUCKET,
        CYCLE_TARGET_CONTAINER
    }

    public static final Type<DripstoneFarmActionPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("nomadsshell", "dripstone_farm_action"));

    /**
     * The wire format is the action ordinal, then the slot as a varint; composite reads them back
     * in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DripstoneFarmActionPacket> STREAM_CODEC =
        StreamCodec.composite(
            StreamCodec.of(
                (RegistryFriendlyByteBuf buf, Action action) -> buf.writeEnum(action),
                (RegistryFriendlyByteBuf buf) -> buf.readEnum(Action.class)
            ), DripstoneFarmActionPacket::action,
            ByteBufCodecs.VAR_INT, DripstoneFarmActionPacket::slotIndex,
            DripstoneFarmActionPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DripstoneFarmActionPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            switch (packet.action) {
                case FEED_SOURCE_BUCKET -> {
                    // Drain exactly one bucket from carried item into this slot's source (disabled if slot already has source).
                    int idx = Math.max(0, Math.min(4, packet.slotIndex));
                    ItemStack carried = sp.containerMenu.getCarried();
                    if (carried.isEmpty()) return;

                    // The existing source is read before the fluid checks and is used only to
                    // refuse feeding an occupied slot.
                    var existing = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripSourceFluidAt(sp, idx);

                    // Check if carried container has ≥1000 mB of any fluid.
                    java.util.Optional<net.neoforged.neoforge.fluids.FluidStack> opt =
                        net.neoforged.neoforge.fluids.FluidUtil.getFluidContained(carried);
                    if (opt.isPresent()) {
                        net.neoforged.neoforge.fluids.FluidStack fs = opt.get();
                        // At least one full bucket must be present; a container reporting 500 mB
                        // is ignored.
                        if (!fs.isEmpty() && fs.getAmount() >= 1000) {
                            // Disabled: slot already has fluid — do nothing.
                            if (!existing.isEmpty()) {
                                // Whether or not the fluid matches, an occupied slot ends the
                                // action with no change.
                                if (existing.fluid() == fs.getFluid()) return;
                                return;
                            }

                            // Attempt to drain exactly 1000 from a copy of the carried stack.
                        ItemStack single = carried.copy();
                        // Draining a one-item copy leaves the carried stack untouched until the
                        // drain has fully succeeded; the handler's container then stands for that
                        // single emptied item.
                        single.setCount(1);
                        java.util.Optional<net.neoforged.neoforge.fluids.capability.IFluidHandlerItem> handlerOpt =
                            net.neoforged.neoforge.fluids.FluidUtil.getFluidHandler(single);
                        if (handlerOpt.isPresent()) {
                            net.neoforged.neoforge.fluids.capability.IFluidHandlerItem handler = handlerOpt.get();
                                int drained = handler.drain(
                                    new net.neoforged.neoforge.fluids.FluidStack(fs.getFluid(), 1000),
                                    IFluidHandler.FluidAction.EXECUTE
                                ).getAmount();
                                // A partial drain is ignored, so neither the slot nor the carried
                                // stack changes.
                                if (drained == 1000) {
                                    com.gallefen.nomadsshell.util.WidgetDataHelper.setDripSourceFluidAt(sp, idx,
                                        new com.gallefen.nomadsshell.util.FluidStackData(fs.getFluid(), 1000));
                                    // Setting a new source resets progress and cauldron mB to 0,
                                    // so the slot starts producing from zero.
                                    com.gallefen.nomadsshell.util.WidgetDataHelper.setDripProgressAt(sp, idx, 0);
                                    com.gallefen.nomadsshell.util.WidgetDataHelper.setDripCauldronMbAt(sp, idx, 0);
                                    // Replace one unit in carried stack: if stack size is 1, set carried to container; else shrink carried and try to insert container.
                                    int originalCount = carried.getCount();
                                    // The container left after draining, e.g. an empty bucket when
                                    // a water bucket was drained.
                                    ItemStack remainder = handler.getContainer();
                                    // A single carried item is simply swapped for its emptied
                                    // container. With a stack of, say, 3 filled buckets, the
                                    // carried stack drops to 2 and the empty bucket goes to the
                                    // shell, then the inventory, then the ground.
                                    if (originalCount == 1) {
                                        sp.containerMenu.setCarried(remainder);
                                    } else {
                                        carried.shrink(1);
                                        sp.containerMenu.setCarried(carried);
                                        // place empty container into shell/inventory or drop
                                        ItemStack leftover = com.gallefen.nomadsshell.util.InventoryUtils.addItemToShell(sp, remainder);
                                        leftover = com.gallefen.nomadsshell.util.InventoryUtils.addItemToPlayerInventory(sp, leftover);
                                        if (!leftover.isEmpty()) sp.drop(leftover, false);
                                    }
                                    // broadcastChanges pushes the new carried stack to the client;
                                    // the dripstone sync pushes the slot's source, progress and
                                    // cauldron values.
                                    sp.containerMenu.broadcastChanges();
                                    com.gallefen.nomadsshell.network.DripstoneSyncPacket.sendTo(sp);
                                }
                            }
                        }
                    }
                }
                // Unlike the action above, there is no occupancy check, so an existing source is
                // overwritten without being given back, and progress and cauldron mB are reset.
                case FEED_SOURCE_BUCKET_FORCE -> {
                    // Replace/force variant: drain one bucket from carried, ignoring whether the slot already has a source.
                    int idx = Math.max(0, Math.min(4, packet.slotIndex));
                    ItemStack carried = sp.containerMenu.getCarried();
                    if (carried.isEmpty()) return;

                    java.util.Optional<net.neoforged.neoforge.fluids.FluidStack> opt =
                        net.neoforged.neoforge.fluids.FluidUtil.getFluidContained(carried);
                    if (opt.isPresent()) {
                        net.neoforged.neoforge.fluids.FluidStack fs = opt.get();
                        if (!fs.isEmpty() && fs.getAmount() >= 1000) {
                            ItemStack single = carried.copy();
                            single.setCount(1);
                            java.util.Optional<net.neoforged.neoforge.fluids.capability.IFluidHandlerItem> handlerOpt =
                                net.neoforged.neoforge.fluids.FluidUtil.getFluidHandler(single);
                            if (handlerOpt.isPresent()) {
                                net.neoforged.neoforge.fluids.capability.IFluidHandlerItem handler = handlerOpt.get();
                                int drained = handler.drain(
                                    new net.neoforged.neoforge.fluids.FluidStack(fs.getFluid(), 1000),
                                    IFluidHandler.FluidAction.EXECUTE
                                ).getAmount();
                                // The same all-or-nothing rule as the non-forced action: only a
                                // full 1000 mB drain changes anything.
                                if (drained == 1000) {
                                    // Force set the slot's source, reset progress and cauldron mB.
                                    com.gallefen.nomadsshell.util.WidgetDataHelper.setDripSourceFluidAt(sp, idx,
                                        new com.gallefen.nomadsshell.util.FluidStackData(fs.getFluid(), 1000));
                                    com.gallefen.nomadsshell.util.WidgetDataHelper.setDripProgressAt(sp, idx, 0);
                                    com.gallefen.nomadsshell.util.WidgetDataHelper.setDripCauldronMbAt(sp, idx, 0);

                                    // Carried-stack handling is identical to the non-forced
                                    // action: a lone item becomes its container, otherwise the
                                    // stack shrinks by one and the container is stored elsewhere.
                                    int originalCount = carried.getCount();
                                    ItemStack remainder = handler.getContainer();
                                    if (originalCount == 1) {
                                        sp.containerMenu.setCarried(remainder);
                                    } else {
                                        carried.shrink(1);
                                        sp.containerMenu.setCarried(carried);
                                        ItemStack leftover = com.gallefen.nomadsshell.util.InventoryUtils.addItemToShell(sp, remainder);
                                        leftover = com.gallefen.nomadsshell.util.InventoryUtils.addItemToPlayerInventory(sp, leftover);
                                        if (!leftover.isEmpty()) sp.drop(leftover, false);
                                    }
                                    sp.containerMenu.broadcastChanges();
                                    com.gallefen.nomadsshell.network.DripstoneSyncPacket.sendTo(sp);
                                }
                            }
                        }
                    }
                }
                // Fills one carried empty bucket with the slot's source fluid once the cauldron
                // holds at least 1000 mB.
                case COLLECT_OUTPUT_BUCKET -> {
                    int idx = Math.max(0, Math.min(4, packet.slotIndex));
                    // If cauldron mB >= 1000 and carried is an empty bucket, transfer 1000 mB of the source fluid into the bucket.
                    int mb = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripCauldronMbAt(sp, idx);
                    var src = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripSourceFluidAt(sp, idx);
                    // The cauldron stores only an mB count, so the fluid put into the bucket is
                    // taken from the slot's source.
                    if (mb >= 1000 && !src.isEmpty()) {
                        ItemStack carried = sp.containerMenu.getCarried();
                        if (!carried.isEmpty() && carried.is(Items.BUCKET)) {
                            // Only a single carried bucket is filled; a stack of two or more empty
                            // buckets does nothing.
                            if (carried.getCount() == 1) {
                                // Use fluid handler to attempt filling the bucket
                                java.util.Optional<net.neoforged.neoforge.fluids.capability.IFluidHandlerItem> handlerOpt =
                                    net.neoforged.neoforge.fluids.FluidUtil.getFluidHandler(carried.copy());
                                if (handlerOpt.isPresent()) {
                                    var handler = handlerOpt.get();
                                    // The fill runs on a copy, so the carried stack is replaced
                                    // only once all 1000 mB are accepted.
                                    int filled = handler.fill(new net.neoforged.neoforge.fluids.FluidStack(src.fluid(), 1000), IFluidHandler.FluidAction.EXECUTE);
                                    if (filled == 1000) {
                                        ItemStack filledOut = handler.getContainer();
                                        sp.containerMenu.setCarried(filledOut);
                                        // reset cauldron mb
                                        com.gallefen.nomadsshell.util.WidgetDataHelper.setDripCauldronMbAt(sp, idx, 0);
                                        sp.containerMenu.broadcastChanges();
                                        com.gallefen.nomadsshell.network.DripstoneSyncPacket.sendTo(sp);
                                    }
                                }
                            }
                        }
                    }
                }
                case PLACE_BOTTOM_BUCKET -> {
                    int idx = Math.max(0, Math.min(4, packet.slotIndex));
                    // If carried is an empty bucket, store it as a single item in this slot (only if slot empty).
                    ItemStack carried = sp.containerMenu.getCarried();
                    // Only an empty bucket item is accepted; an empty cursor fails the is() check.
                    if (!carried.is(Items.BUCKET) || carried.getCount() < 1) return;
                    ItemStack existing = WidgetDataHelper.getDripBottomItemAt(sp, idx);
                    // The slot holds at most one item, so a second bucket is refused.
                    if (!existing.isEmpty()) return; // Only one item per slot

                    // A fresh one-bucket stack is stored instead of a split of the carried stack,
                    // so components on the carried stack are not carried over.
                    WidgetDataHelper.setDripBottomItemAt(sp, idx, new ItemStack(Items.BUCKET, 1));
                    // consume one from carried
                    carried.shrink(1);
                    // After the shrink, a carried count of 1 becomes an empty stack, which is what
                    // setCarried then stores.
                    sp.containerMenu.setCarried(carried);
                    sp.containerMenu.broadcastChanges();
                    com.gallefen.nomadsshell.network.DripstoneSyncPacket.sendTo(sp);
                }
                case TAKE_BOTTOM_ITEM -> {
                    int idx = Math.max(0, Math.min(4, packet.slotIndex));
                    ItemStack bottom = WidgetDataHelper.getDripBottomItemAt(sp, idx);
                    if (bottom.isEmpty()) return;

                    // The item goes onto the cursor when it is free; otherwise it goes to the
                    // shell, then the inventory, then the ground.
                    if (sp.containerMenu.getCarried().isEmpty()) {
                        sp.containerMenu.setCarried(bottom);
                    } else {
                        // put into shell/inventory
                        ItemStack leftover = InventoryUtils.addItemToShell(sp, bottom);
                        leftover = InventoryUtils.addItemToPlayerInventory(sp, leftover);
                        if (!leftover.isEmpty()) sp.drop(leftover, false);
                    }
                    // clear this slot's item
                    WidgetDataHelper.setDripBottomItemAt(sp, idx, ItemStack.EMPTY);
                    // The slot is cleared before syncing, so the client never sees the item both
                    // in the slot and with the player.
                    sp.containerMenu.broadcastChanges();
                    com.gallefen.nomadsshell.network.DripstoneSyncPacket.sendTo(sp);
                }

                // Turns the stored source into one filled bucket whatever the cauldron level, then
                // clears the slot.
                case TAKE_SOURCE_BUCKET -> {
                    int idx = Math.max(0, Math.min(4, packet.slotIndex));
                    // Require carried to be an empty bucket; convert source fluid into a single filled bucket,
                    // consume one empty bucket from carried and let the player carry the filled bucket.
                    ItemStack carried = sp.containerMenu.getCarried();
                    if (carried.isEmpty() || !carried.is(Items.BUCKET)) return;

                    var src = WidgetDataHelper.getDripSourceFluidAt(sp, idx);
                    if (src.isEmpty()) return;

                    // Create a filled bucket stack using the fluid handler to get the correct bucket item.
                    ItemStack emptyBucket = new ItemStack(Items.BUCKET, 1);
                    // A new empty bucket is filled rather than the carried one, so the carried
                    // stack's count and components do not affect the fill.
                    java.util.Optional<net.neoforged.neoforge.fluids.capability.IFluidHandlerItem> handlerOpt =
                        net.neoforged.neoforge.fluids.FluidUtil.getFluidHandler(emptyBucket.copy());
                    if (handlerOpt.isPresent()) {
                        var handler = handlerOpt.get();
                        int filled = handler.fill(new net.neoforged.neoforge.fluids.FluidStack(src.fluid(), 1000), IFluidHandler.FluidAction.EXECUTE);
                        if (filled == 1000) {
                            ItemStack filledBucket = handler.getContainer();

                            // consume one empty bucket from carried
                            int originalCount = carried.getCount();
                            // With 3 empty buckets carried, the stack shrinks to 2, those 2 are
                            // stored in the shell, the inventory or on the ground, and the cursor
                            // then holds the filled bucket.
                            if (originalCount > 1) {
                                carried.shrink(1);
                                // return remaining carried to player inventory (shell, else player inv)
                                ItemStack leftover = InventoryUtils.addItemToShell(sp, carried);
                                leftover = InventoryUtils.addItemToPlayerInventory(sp, leftover);
                                if (!leftover.isEmpty()) sp.drop(leftover, false);
                                // set carried to the filled bucket so player holds the filled bucket
                                sp.containerMenu.setCarried(filledBucket);
                            } else {
                                // replace carried with filled bucket
                                sp.containerMenu.setCarried(filledBucket);
                            }

                            // clear the source fluid from slot
                            WidgetDataHelper.setDripSourceFluidAt(sp, idx, com.gallefen.nomadsshell.util.FluidStackData.EMPTY);
                            // Clearing the source and resetting progress and cauldron mB leaves
                            // the slot in the same state as one that was never fed.
                            WidgetDataHelper.setDripProgressAt(sp, idx, 0);
                            WidgetDataHelper.setDripCauldronMbAt(sp, idx, 0);

                            sp.containerMenu.broadcastChanges();
                            com.gallefen.nomadsshell.network.DripstoneSyncPacket.sendTo(sp);
                        }
                    }
                }
                case CYCLE_TARGET_CONTAINER -> {
                    int idx = Math.max(0, Math.min(4, packet.slotIndex));
                    // The helper returns the newly selected target. Any positive target switches
                    // auto-transfer on if it is off, while a target of 0 leaves the setting
                    // unchanged rather than disabling it.
                    int newTarget = WidgetDataHelper.cycleDripTargetContainerAt(sp, idx);
                    if (newTarget > 0 && !WidgetDataHelper.isDripAutoTransferEnabled(sp)) {
                        WidgetDataHelper.setDripAutoTransferEnabled(sp, true);
                    }
                    // The sync is sent on every cycle, since the target always changes here.
                    sp.containerMenu.broadcastChanges();
                    com.gallefen.nomadsshell.network.DripstoneSyncPacket.sendTo(sp);
                }
            }
        });
    }
}
