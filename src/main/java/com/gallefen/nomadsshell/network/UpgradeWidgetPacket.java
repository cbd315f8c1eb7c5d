/*
 * Receives a client's request to raise one widget on the player's worn shell by one tier, and
 * applies it on the server. The codec carries only the widget type. handle queues the work, and
 * handleUpgrade then checks in order for a worn shell, an unlocked widget, an allowed upgrade and
 * enough items, stopping silently at the first failure. It then removes the items, picks the next
 * tier, stores it, runs the fluid-tank or garden side effects, and replies with
 * WidgetUpgradedPacket. All upgrade state lives in data components on the worn shell's ItemStack;
 * the cost comes from the player's inventory and then the shell's contents.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.ShellMenu;
import com.gallefen.nomadsshell.util.ContainerUtils;
import com.gallefen.nomadsshell.util.FluidStackData;
import com.gallefen.nomadsshell.util.InventoryUtils;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server request to upgrade a widget on the worn shell by one tier.
 */
public record UpgradeWidgetPacket(WidgetUnlockSystem.WidgetType widgetType) implements CustomPacketPayload {
    /**
     * Payload id nomadsshell:upgrade_widget; type() returns this same instance so the network
     * layer can match incoming payloads of this kind to their handler.
     */
    public static final CustomPacketPayload.Type<UpgradeWidgetPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "upgrade_widget"));

    /**
     * writeEnum encodes the constant's ordinal, so client and server must declare WidgetType
     * constants in the same order, or a request names a different widget on arrival.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpgradeWidgetPacket> STREAM_CODEC = 
            StreamCodec.composite(
                    StreamCodec.of(
                            (buf, widgetType) -> buf.writeEnum(widgetType),
                            buf -> buf.readEnum(WidgetUnlockSystem.WidgetType.class)
                    ), UpgradeWidgetPacket::widgetType,
                    UpgradeWidgetPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server-side handler for widget upgrade requests, run on the main thread via the work queue
     */
    public static void handle(UpgradeWidgetPacket packet, IPayloadContext context) {
        // The player lookup and every item change run inside the queued task, not on the thread
        // that decoded the packet.
        context.enqueueWork(() -> {
            // Only handle requests from server players
            net.minecraft.world.entity.player.Player contextPlayer = context.player();
            // A context player that is not a ServerPlayer is ignored and gets no reply.
            if (contextPlayer instanceof ServerPlayer serverPlayer) {
                handleUpgrade(packet.widgetType, serverPlayer);
            }
        });
    }

    private static void handleUpgrade(WidgetUnlockSystem.WidgetType widgetType, ServerPlayer player) {
        // Every later read and write goes to this one stack, so tier and tank components end up on
        // the item the player is wearing.
        ItemStack shellStack = ShellItem.findWornshell(player);
        
        // None of the early returns in this method sends a packet, so a rejected request gets no
        // response on the client.
        if (shellStack.isEmpty()) {
            return;
        }

        // Check if widget is unlocked
        if (!WidgetUnlockSystem.isUnlocked(widgetType, shellStack)) {
            return;
        }

        // Check if widget can be upgraded
        if (!WidgetUnlockSystem.canUpgrade(widgetType, shellStack)) {
            WidgetUnlockSystem.getWidgetTier(widgetType, shellStack);
            return;
        }

        // Check if player has required items
        boolean hasUpgradeItems = WidgetUnlockSystem.hasUpgradeItems(widgetType, shellStack, player);
        // consumeUpgradeItems repeats its own count check before removing anything, so a gap
        // between these two calls cannot remove part of a cost.
        if (!hasUpgradeItems) {
            return;
        }

        // Consume items for upgrade
        if (consumeUpgradeItems(widgetType, shellStack, player)) {
            // Upgrade the widget
            WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shellStack);
            
            // Next tier depends on how many tiers each widget type has; at its maximum the tier stays
            WidgetUnlockSystem.WidgetTier nextTier = switch (currentTier) {
                // Any widget at TIER_I moves to TIER_II; from here on, the conditional chains set
                // each type's ceiling.
                case TIER_I -> WidgetUnlockSystem.WidgetTier.TIER_II;
                // Ceilings traced through the chains: FLUID_TANK and GUARDIAN reach TIER_X,
                // TRAVELERS_GARDEN TIER_VI, TELEPORTER TIER_V, DRIPSTONE_FARM TIER_IV, COLLECTOR
                // TIER_III, and any other type TIER_II. For example, a TELEPORTER at TIER_V falls
                // through to currentTier and stays at TIER_V.
                case TIER_II -> widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK ? WidgetUnlockSystem.WidgetTier.TIER_III :
                               widgetType == WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM ? WidgetUnlockSystem.WidgetTier.TIER_III :
                               widgetType == WidgetUnlockSystem.WidgetType.GUARDIAN ? WidgetUnlockSystem.WidgetTier.TIER_III :
                               widgetType == WidgetUnlockSystem.WidgetType.TELEPORTER ? WidgetUnlockSystem.WidgetTier.TIER_III :
                               widgetType == WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN ? WidgetUnlockSystem.WidgetTier.TIER_III :
                               widgetType == WidgetUnlockSystem.WidgetType.COLLECTOR ? WidgetUnlockSystem.WidgetTier.TIER_III : currentTier;
                case TIER_III -> widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK ? WidgetUnlockSystem.WidgetTier.TIER_IV :
                                widgetType == WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM ? WidgetUnlockSystem.WidgetTier.TIER_IV :
                                widgetType == WidgetUnlockSystem.WidgetType.GUARDIAN ? WidgetUnlockSystem.WidgetTier.TIER_IV :
                                widgetType == WidgetUnlockSystem.WidgetType.TELEPORTER ? WidgetUnlockSystem.WidgetTier.TIER_IV :
                                widgetType == WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN ? WidgetUnlockSystem.WidgetTier.TIER_IV : currentTier;
                case TIER_IV -> widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK ? WidgetUnlockSystem.WidgetTier.TIER_V :
                               widgetType == WidgetUnlockSystem.WidgetType.GUARDIAN ? WidgetUnlockSystem.WidgetTier.TIER_V :
                               widgetType == WidgetUnlockSystem.WidgetType.TELEPORTER ? WidgetUnlockSystem.WidgetTier.TIER_V :
                               widgetType == WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN ? WidgetUnlockSystem.WidgetTier.TIER_V : currentTier;
                case TIER_V -> widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK ? WidgetUnlockSystem.WidgetTier.TIER_VI :
                              widgetType == WidgetUnlockSystem.WidgetType.GUARDIAN ? WidgetUnlockSystem.WidgetTier.TIER_VI :
                              widgetType == WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN ? WidgetUnlockSystem.WidgetTier.TIER_VI : currentTier;
                // From TIER_VI upward, only FLUID_TANK and GUARDIAN still advance.
                case TIER_VI -> widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK ? WidgetUnlockSystem.WidgetTier.TIER_VII :
                               widgetType == WidgetUnlockSystem.WidgetType.GUARDIAN ? WidgetUnlockSystem.WidgetTier.TIER_VII : currentTier;
                case TIER_VII -> widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK ? WidgetUnlockSystem.WidgetTier.TIER_VIII :
                                widgetType == WidgetUnlockSystem.WidgetType.GUARDIAN ? WidgetUnlockSystem.WidgetTier.TIER_VIII : currentTier;
                case TIER_VIII -> widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK ? WidgetUnlockSystem.WidgetTier.TIER_IX :
                                 widgetType == WidgetUnlockSystem.WidgetType.GUARDIAN ? WidgetUnlockSystem.WidgetTier.TIER_IX : currentTier;
                case TIER_IX -> widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK ? WidgetUnlockSystem.WidgetTier.TIER_X :
                               widgetType == WidgetUnlockSystem.WidgetType.GUARDIAN ? WidgetUnlockSystem.WidgetTier.TIER_X : currentTier;
                // Covers TIER_X and any tier without a case above, leaving the tier unchanged.
                default -> currentTier;
            };
            
            // The new tier is stored first; the tank and garden steps below take nextTier as an
            // argument rather than reading it back from the stack.
            WidgetUnlockSystem.setWidgetTier(widgetType, nextTier, shellStack);
            
            // Special handling for fluid tank capacity upgrade
            if (widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK) {
                handleFluidTankUpgrade(shellStack, currentTier, nextTier);
            }

            // Special handling for Traveler's Garden upgrade
            if (widgetType == WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN) {
                // Even tiers II, IV and VI set plant slots to 10, 15 and 20; odd tiers III and V
                // set only the speed bonus, to 25 and 50. Harvest slots are 5 at every tier that
                // sets them. A garden already at TIER_VI keeps nextTier at TIER_VI, so its case
                // writes the same three values again.
                switch (nextTier) {
                    case TIER_II -> {
                        shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_PLANT_SLOTS.get(), 10);
                        shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
                    }
                    case TIER_III -> shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_SPEED_BONUS.get(), 25);
                    case TIER_IV -> {
                        shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_PLANT_SLOTS.get(), 15);
                        shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
                    }
                    case TIER_V -> shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_SPEED_BONUS.get(), 50);
                    case TIER_VI -> {
                        shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_PLANT_SLOTS.get(), 20);
                        shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
                        shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_SPEED_BONUS.get(), 60);
                    }
                }
            }
            
            // Send success response to client
            PacketDistributor.sendToPlayer(player, new WidgetUpgradedPacket(widgetType, nextTier));
        }
    }

    /**
     * Consumes the required items for upgrade from the player inventory, then from the shell.
     * Returns false without consuming anything if any requirement is not met.
     */
    private static boolean consumeUpgradeItems(WidgetUnlockSystem.WidgetType widgetType, ItemStack shellStack, ServerPlayer player) {
        // Requirements are looked up for this widget on this shell, so the cost can depend on what
        // the shell already holds, such as its current tier.
        List<WidgetUnlockSystem.ItemRequirement> requirements = WidgetUnlockSystem.getUpgradeRequirements(widgetType, shellStack);
        
        // First, check if player has all required items
        Map<net.minecraft.world.item.Item, Integer> availableItems = InventoryUtils.getAllItemCountsAcrossInventoryAndshell(player);
        
        // The check is all-or-nothing. For example, a requirement of 8 with 5 in the inventory and
        // 2 in the shell gives 7 < 8, so the method returns false before any stack is shrunk.
        for (WidgetUnlockSystem.ItemRequirement requirement : requirements) {
            int available = availableItems.getOrDefault(requirement.getItem(), 0);
            if (available < requirement.getCount()) {
                return false;
            }
        }
        
        // Consume the items from player inventory and shell one by one
        for (WidgetUnlockSystem.ItemRequirement requirement : requirements) {
            // The inventory and shell passes count this value down until it reaches 0, and the
            // loop conditions stop early at that point.
            int remaining = requirement.getCount();
            
            // Consume from player inventory first
            for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                // The comparison uses Item identity only, so stacks that differ in components,
                // such as a renamed copy, are still used up.
                if (!stack.isEmpty() && stack.getItem() == requirement.getItem()) {
                    int toConsume = Math.min(remaining, stack.getCount());
                    stack.shrink(toConsume);
                    if (stack.isEmpty()) {
                        // A fully used stack is replaced by the shared EMPTY constant instead of
                        // being left as a zero-count stack in the slot.
                        player.getInventory().setItem(i, ItemStack.EMPTY);
                    }
                    remaining -= toConsume;
                }
            }
            
            // Then consume from shell if needed
            if (remaining > 0) {
                // Use the open shell menu's container if there is one
                if (player.containerMenu instanceof ShellMenu shellMenu) {
                    // With a ShellMenu open, items are removed through the menu's container, the
                    // one its screen shows, and the shell's stored component is not edited here.
                    for (int i = 0; i < shellMenu.getshellSlotCount() && remaining > 0; i++) {
                        // Only the first getshellSlotCount() slots of the menu's container are
                        // searched for the item.
                        ItemStack stack = shellMenu.getshellContainer().getItem(i);
                        if (!stack.isEmpty() && stack.getItem() == requirement.getItem()) {
                            int toConsume = Math.min(remaining, stack.getCount());
                            stack.shrink(toConsume);
                            if (stack.isEmpty()) {
                                shellMenu.getshellContainer().setItem(i, ItemStack.EMPTY);
                            }
                            remaining -= toConsume;
                        }
                    }
                } else {
                    // Otherwise edit the worn shell's stored contents
                    ItemStack shell = ShellItem.findWornshell(player);
                    if (!shell.isEmpty()) {
                        // Each slot is copied, so shrinking works on a private list and the shell
                        // changes only when the rebuilt contents are written back.
                        ItemContainerContents originalShellContents = ShellItem.getshellContents(shell);
                        List<ItemStack> shellItems = new ArrayList<>();
                        
                        for (int i = 0; i < originalShellContents.getSlots(); i++) {
                            shellItems.add(originalShellContents.getStackInSlot(i).copy());
                        }
                        
                        for (int i = 0; i < shellItems.size() && remaining > 0; i++) {
                            ItemStack stack = shellItems.get(i);
                            if (!stack.isEmpty() && stack.getItem() == requirement.getItem()) {
                                int toConsume = Math.min(remaining, stack.getCount());
                                stack.shrink(toConsume);
                                if (stack.isEmpty()) {
                                    shellItems.set(i, ItemStack.EMPTY);
                                }
                                remaining -= toConsume;
                            }
                        }
                        // The contents are rebuilt and written back once per requirement that
                        // reaches this branch, so a later requirement reads the shell with earlier
                        // removals already applied.
                        ItemContainerContents newContents = ContainerUtils.createSafeContainerContents(shellItems);
                        ShellItem.setshellContents(shell, newContents);
                    }
                }
            }
        }
        
        return true;
    }

    /**
     * Updates tank capacities for the new tier and unlocks additional tanks at tiers II, IV, VI and VIII
     */
    private static void handleFluidTankUpgrade(ItemStack shellStack, WidgetUnlockSystem.WidgetTier currentTier, WidgetUnlockSystem.WidgetTier nextTier) {
        // Update tank 1 capacity with tier-based capacity
        int newCapacity = WidgetDataHelper.getDefaultTankCapacity(WidgetUnlockSystem.WidgetType.FLUID_TANK, nextTier, 1);
        // Tank 1 always takes the capacity for the new tier; the last argument 1 selects the first
        // tank.
        shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK1_CAPACITY.get(), newCapacity);

        // Already unlocked tanks get the same new capacity
        if (shellStack.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.TANK2_UNLOCKED.get(), false)) {
            shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK2_CAPACITY.get(), newCapacity);
        }
        if (shellStack.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.TANK3_UNLOCKED.get(), false)) {
            shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK3_CAPACITY.get(), newCapacity);
        }
        if (shellStack.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.TANK4_UNLOCKED.get(), false)) {
            shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK4_CAPACITY.get(), newCapacity);
        }
        if (shellStack.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.TANK5_UNLOCKED.get(), false)) {
            shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK5_CAPACITY.get(), newCapacity);
        }
        
        // Each case unlocks one new tank with the new capacity and no fluid. For example, going
        // from III to IV, tank 3 is skipped by the checks above because it was still locked, and
        // then unlocked here. Tiers III, V, VII, IX and X fall through and change only capacities.
        switch (nextTier) {
            case TIER_II:
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK2_UNLOCKED.get(), true);
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK2_CAPACITY.get(), newCapacity);
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK2_FLUID.get(), FluidStackData.EMPTY);
                break;
            case TIER_IV:
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK3_UNLOCKED.get(), true);
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK3_CAPACITY.get(), newCapacity);
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK3_FLUID.get(), FluidStackData.EMPTY);
                break;
            case TIER_VI:
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK4_UNLOCKED.get(), true);
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK4_CAPACITY.get(), newCapacity);
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK4_FLUID.get(), FluidStackData.EMPTY);
                break;
            case TIER_VIII:
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK5_UNLOCKED.get(), true);
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK5_CAPACITY.get(), newCapacity);
                shellStack.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK5_FLUID.get(), FluidStackData.EMPTY);
                break;
        }
    }
}
