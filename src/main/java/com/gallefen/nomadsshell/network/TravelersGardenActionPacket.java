/*
 * Handles garden requests from the client on the server. Each request is one payload holding an
 * enum action and an integer index, and it is applied to the shell the player is wearing. Each
 * action copies a list stored as a data component on that shell (the plant tags or the harvest
 * buffer), edits the copy and writes it back. It then broadcasts menu changes and sends
 * TravelersGardenSyncPacket so the client's copy of the shell matches. A request is ignored when
 * the sender is not a server player, wears no shell, or has not unlocked the garden widget.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.InventoryUtils;
import com.gallefen.nomadsshell.util.ItemStackData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The meaning of index depends on the action: it is a plant slot, a harvest buffer position, or
 * unused for TAKE_ALL_BUFFER and TOGGLE_AUTO_PUSH.
 */
public record TravelersGardenActionPacket(Action action, int index) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TravelersGardenActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "travelers_garden_action"));

    /**
     * The action is sent by its enum position, so client and server must declare the Action
     * constants in the same order; reordering them changes which action a given packet means.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TravelersGardenActionPacket> STREAM_CODEC =
            StreamCodec.composite(
                    StreamCodec.<RegistryFriendlyByteBuf, Action>of((buf, a) -> buf.writeEnum(a), buf -> buf.readEnum(Action.class)), TravelersGardenActionPacket::action,
                    ByteBufCodecs.VAR_INT, TravelersGardenActionPacket::index,
                    TravelersGardenActionPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TravelersGardenActionPacket packet, IPayloadContext ctx) {
        // The work is queued onto the main game thread so the shell's components and the open menu
        // are not touched from the network thread.
        ctx.enqueueWork(() -> {
            var playerEntity = ctx.player();
            if (!(playerEntity instanceof ServerPlayer sp))
                return;
            var shell = ShellItem.findWornshell(sp);
            if (shell.isEmpty())
                return;
            if (!WidgetUnlockSystem.isUnlocked(
                    WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN, shell))
                return;
            switch (packet.action) {
                case PLANT_SLOT -> {
                    // The index is first clamped to 0..19 and then checked against the shell's
                    // plant slot count, which defaults to 5. For example, index 25 becomes 19 and
                    // is rejected with 5 slots, while -3 becomes 0 and is accepted.
                    int slot = Math.max(0, Math.min(19, packet.index));
                    int maxSlots = shell.getOrDefault(ModDataComponents.TG_PLANT_SLOTS.get(), 5);
                    if (slot >= maxSlots) return;
                    // Expect carried item to be a seed farm item and index to be valid
                    var carried = sp.containerMenu.getCarried();
                    if (carried.isEmpty())
                        return;
                    // The id has the form namespace:path, so the prefix check below tests the
                    // namespace and the suffix tests the end of the path.
                    String seedId = getItemId(carried.getItem());
                    String cropId = null;
                    // Only travelersgarden "_farm" items are plantable; the crop id is the seed id itself
                    if (seedId.startsWith("travelersgarden:") && seedId.endsWith("_farm")) {
                        cropId = seedId;
                    } else {
                        return;
                    }
                    var plants = new ArrayList<>(shell.getOrDefault(ModDataComponents.TG_PLANTS.get(), new ArrayList<CompoundTag>()));
                    // Pads with empty tags so that a slot past the end of the stored list becomes
                    // addressable. For example, planting in slot 3 when the list holds one entry
                    // adds three empty tags, giving size 4.
                    while (plants.size() <= slot)
                        plants.add(new CompoundTag());
                    CompoundTag tag = plants.get(slot);
                    // A slot counts as planted only when its tag has cropId; an empty padding tag
                    // or a cleared tag is free.
                    if (tag.contains("cropId"))
                        return; // occupied
                    // Plant
                    CompoundTag newTag = new CompoundTag();
                    newTag.putString("seedId", seedId);
                    newTag.putString("cropId", cropId);
                    // Progress starts at 0 for a fresh plant.
                    newTag.putInt("progress", 0);
                    plants.set(slot, newTag);
                    shell.set(ModDataComponents.TG_PLANTS.get(), plants);
                    // consume one seed
                    carried.shrink(1);
                    // The shrunk stack is set back on the cursor and the menu is broadcast so the
                    // client's cursor shows the reduced count.
                    sp.containerMenu.setCarried(carried);
                    sp.containerMenu.broadcastChanges();
                    TravelersGardenSyncPacket.sendTo(sp);
                }
                case REMOVE_PLANT -> {
                    int slot = Math.max(0, Math.min(19, packet.index));
                    int maxSlots = shell.getOrDefault(ModDataComponents.TG_PLANT_SLOTS.get(), 5);
                    if (slot >= maxSlots) return;
                    var plants = new ArrayList<>(shell.getOrDefault(ModDataComponents.TG_PLANTS.get(), new ArrayList<CompoundTag>()));
                    // A slot past the end of the list was never padded, so it cannot hold a plant.
                    if (slot >= plants.size()) {
                        // No plant in this slot, nothing to remove
                        return;
                    }
                    // Get the plant tag before clearing it
                    CompoundTag plantTag = plants.get(slot);
                    if (plantTag.contains("cropId")) {
                        // Give one crop item to the player (not the seed)
                        String cropId = plantTag.getString("cropId");
                        ResourceLocation rl = ResourceLocation.tryParse(cropId);
                        if (rl != null) {
                            // The item registry resolves an unknown id to air, which the AIR check
                            // below filters out, so an unresolvable crop gives nothing but the
                            // slot is still cleared.
                            Item item = BuiltInRegistries.ITEM.get(rl);
                            if (item != null && item != Items.AIR) {
                                ItemStack cropStack = new ItemStack(item, 1);
                                // Add to shell
                                ItemStack remaining = InventoryUtils.addItemToShell(sp, cropStack);
                                // Drop whatever did not fit
                                if (!remaining.isEmpty()) {
                                    sp.drop(remaining, false);
                                }
                            }
                        }
                    }
                    // Clear the plant
                    plants.set(slot, new CompoundTag());
                    shell.set(ModDataComponents.TG_PLANTS.get(), plants);
                    sp.containerMenu.broadcastChanges();
                    TravelersGardenSyncPacket.sendTo(sp);
                }
                case TAKE_BUFFER_SLOT -> {
                    // Only negative values are clamped here; the upper bound comes from the buffer
                    // size check that follows.
                    int idx = Math.max(0, packet.index);
                    // Try to put into carried slot; otherwise add to shell, then player inventory
                    var buffer = new ArrayList<>(shell.getOrDefault(ModDataComponents.TG_HARVEST_BUFFER.get(), new ArrayList<ItemStackData>()));
                    if (idx < buffer.size()) {
                        var stack = buffer.get(idx).toItemStack();
                        // Try to give to player's cursor if empty
                        if (sp.containerMenu.getCarried().isEmpty() && !stack.isEmpty()) {
                            sp.containerMenu.setCarried(stack);
                        } else {
                            // Add into inventory (shell then player)
                            var leftover = InventoryUtils.addItemToShell(sp, stack);
                            leftover = InventoryUtils.addItemToPlayerInventory(sp, leftover);
                            if (!leftover.isEmpty())
                                sp.drop(leftover, false);
                        }
                        // Removing the entry shifts every later buffer entry down by one, so the
                        // client needs the sync below before it can send further indices.
                        buffer.remove(idx);
                        shell.set(ModDataComponents.TG_HARVEST_BUFFER.get(), buffer);
                        sp.containerMenu.broadcastChanges();
                        TravelersGardenSyncPacket.sendTo(sp);
                    }
                }
                case TAKE_ALL_BUFFER -> {
                    var buffer = new ArrayList<>(shell.getOrDefault(ModDataComponents.TG_HARVEST_BUFFER.get(), new ArrayList<ItemStackData>()));
                    // This break leaves the switch, not a loop, so an empty buffer sends no sync.
                    if (buffer.isEmpty())
                        break;
                    for (var d : buffer) {
                        var s = d.toItemStack();
                        // Empty entries are skipped, but they are still discarded when the buffer
                        // is cleared below.
                        if (s.isEmpty())
                            continue;
                        // Try inventory then drop leftover
                        var leftover = InventoryUtils.addItemToShell(sp, s);
                        leftover = InventoryUtils.addItemToPlayerInventory(sp, leftover);
                        if (!leftover.isEmpty())
                            sp.drop(leftover, false);
                    }
                    // clear buffer
                    shell.set(ModDataComponents.TG_HARVEST_BUFFER.get(), new ArrayList<>());
                    sp.containerMenu.broadcastChanges();
                    TravelersGardenSyncPacket.sendTo(sp);
                }
                case TOGGLE_AUTO_PUSH -> {
                    // With no stored value the default is false, so the first toggle turns auto
                    // push on.
                    boolean currentAutoPush = shell.getOrDefault(ModDataComponents.TG_AUTO_PUSH_ENABLED.get(), false);
                    boolean newAutoPush = !currentAutoPush;
                    shell.set(ModDataComponents.TG_AUTO_PUSH_ENABLED.get(), newAutoPush);
                    sp.containerMenu.broadcastChanges();
                    TravelersGardenSyncPacket.sendTo(sp);
                }
                case MOVE_BUFFER_TO_BACKPACK -> {
                    // The buffer position is clamped to 0..19 and limited by the harvest slot
                    // count, which defaults to 5.
                    int slot = Math.max(0, Math.min(19, packet.index));
                    int harvestSlots = shell.getOrDefault(ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
                    if (slot >= harvestSlots) return;
                    var buffer = new ArrayList<>(shell.getOrDefault(ModDataComponents.TG_HARVEST_BUFFER.get(), new ArrayList<ItemStackData>()));
                    if (slot < buffer.size()) {
                        var itemData = buffer.get(slot);
                        var itemStack = itemData.toItemStack();
                        if (!itemStack.isEmpty()) {
                            // Try to add to shell backpack first
                            var leftover = InventoryUtils.addItemToShell(sp, itemStack);
                            // In all three outcomes below the entry is removed from the buffer.
                            // They differ only in where the items end up: the shell, the player
                            // inventory, or dropped in the world.
                            if (leftover.isEmpty()) {
                                // All fit in shell backpack, remove from buffer
                                buffer.remove(slot);
                                shell.set(ModDataComponents.TG_HARVEST_BUFFER.get(), buffer);
                            } else {
                                // Shell backpack full, try player inventory
                                leftover = InventoryUtils.addItemToPlayerInventory(sp, leftover);
                                if (leftover.isEmpty()) {
                                    // All fit in player inventory, remove from buffer
                                    buffer.remove(slot);
                                    shell.set(ModDataComponents.TG_HARVEST_BUFFER.get(), buffer);
                                } else {
                                    // Both inventories full, drop the leftover and remove from buffer
                                    sp.drop(leftover, false);
                                    buffer.remove(slot);
                                    shell.set(ModDataComponents.TG_HARVEST_BUFFER.get(), buffer);
                                }
                            }
                            // Broadcast and sync happen only when a non-empty stack was moved; an
                            // empty entry is left in the buffer and nothing is sent.
                            sp.containerMenu.broadcastChanges();
                            TravelersGardenSyncPacket.sendTo(sp);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the item's key in the built-in item registry and returns it as a namespace:path
     * string.
     */
    private static String getItemId(Item item) {
        ResourceLocation rl = item.builtInRegistryHolder().key().location();
        return rl.toString();
    }

    private static String mapSeedToCrop(String seedId) {
        try {
            Class<?> modItems = Class.forName("com.gallefen.travelersgarden.registry.ModItems");
            Field f = modItems.getDeclaredField("SEED_TO_CROP_MAP");
            Map<String, String> map = (Map<String, String>) f.get(null);
            if (map == null)
                return null;
            return map.get(seedId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public enum Action {
        PLANT_SLOT,
        REMOVE_PLANT,
        TAKE_BUFFER_SLOT,
        TAKE_ALL_BUFFER,
        TOGGLE_AUTO_PUSH,
        MOVE_BUFFER_TO_BACKPACK
    }
}
