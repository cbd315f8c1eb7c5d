package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.UpgradeDefinitions;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.ShellMenu;
import com.gallefen.nomadsshell.util.ContainerUtils;
import com.gallefen.nomadsshell.util.FluidStackData;
import com.gallefen.nomadsshell.util.InventoryUtils;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client to Server packet for purchasing/unlocking widgets.
 */
public record PurchaseWidgetPacket(
        WidgetUnlockSystem.WidgetType widgetType,
        WidgetUnlockSystem.WidgetTier targetTier
) implements CustomPacketPayload {

    public static final Type<PurchaseWidgetPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "purchase_widget"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PurchaseWidgetPacket> STREAM_CODEC = StreamCodec.composite(
            StreamCodec.of(
                    (buf, widgetType) -> buf.writeEnum(widgetType),
                    buf -> buf.readEnum(WidgetUnlockSystem.WidgetType.class)
            ),
            PurchaseWidgetPacket::widgetType,
            StreamCodec.of(
                    (buf, tier) -> buf.writeEnum(tier),
                    buf -> buf.readEnum(WidgetUnlockSystem.WidgetTier.class)
            ),
            PurchaseWidgetPacket::targetTier,
            PurchaseWidgetPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Purchase work is queued onto the main thread, because it changes the player inventory and
     * the worn shell's data components. Packets whose sender is not a ServerPlayer are dropped
     * without effect.
     */
    public static void handle(PurchaseWidgetPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                handlePurchase(packet.widgetType, packet.targetTier, serverPlayer);
            }
        });
    }

    /**
     * A request is accepted only as an exact one-step move. TIER_I is accepted while the widget is
     * still locked, and otherwise only current level + 1 is accepted. Any other combination
     * returns silently, so stale or repeated packets change nothing.
     */
    private static void handlePurchase(WidgetUnlockSystem.WidgetType widgetType, WidgetUnlockSystem.WidgetTier targetTier, ServerPlayer player) {
        ItemStack shellStack = ShellItem.findWornshell(player);
        if (shellStack.isEmpty()) {
            return;
        }

        // This requires TIER_I and a locked widget. Asking for TIER_I on an already unlocked
        // widget fails both checks and is ignored.
        boolean isInitialUnlock = targetTier == WidgetUnlockSystem.WidgetTier.TIER_I && !WidgetUnlockSystem.isUnlocked(widgetType, shellStack);
        boolean isUpgrade = WidgetUnlockSystem.isUnlocked(widgetType, shellStack) &&
                WidgetUnlockSystem.getWidgetTier(widgetType, shellStack).getLevel() + 1 == targetTier.getLevel();

        // For example, a widget at TIER_II accepts only TIER_III. Requests for TIER_II or TIER_IV
        // both stop here.
        if (!isInitialUnlock && !isUpgrade) {
            return; // Invalid state
        }

        // Check if upgrade is allowed by tree unlock logic
        if (isUpgrade && !isUpgradeAllowedByTree(widgetType, targetTier, shellStack)) {
            return; // Not allowed by tree progression
        }

        // The initial unlock uses the widget's base requirements. An upgrade uses the requirements
        // for the current to target step.
        List<WidgetUnlockSystem.ItemRequirement> requirements;
        if (isInitialUnlock) {
            requirements = widgetType.getRequirements();
        } else {
            WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shellStack);
            requirements = widgetType.getUpgradeRequirements(currentTier, targetTier);
        }

        // Check if player has enough items
        boolean canUpgrade = player.getAbilities().instabuild;
        // Players with instabuild skip every count check and consume nothing. They still get the
        // full unlock or upgrade effects.
        if (!canUpgrade) {
            canUpgrade = true;
            // Stops at the first requirement that is short. Counts include both the player
            // inventory and the worn shell.
            for (WidgetUnlockSystem.ItemRequirement req : requirements) {
                int playerHas = InventoryUtils.countItemAcrossInventoryAndshell(player, req.getItem());
                if (playerHas < req.getCount()) {
                    canUpgrade = false;
                    break;
                }
            }
        }

        // Also check tag requirement if applicable
        UpgradeDefinitions.UpgradeNode node = findNodeForWidget(widgetType, targetTier);
        String tagRequirement = null;
        int tagCount = 0;
        // The extra tag cost comes from the tree node for the target tier, and it applies to the
        // initial unlock too. It is ignored when no node matches, the node has no tag, or tagCount
        // is 0 or less.
        if (!player.getAbilities().instabuild && node != null && node.tagRequirement != null && node.tagCount > 0) {
            tagRequirement = node.tagRequirement;
            tagCount = node.tagCount;
            ResourceLocation tagId = ResourceLocation.parse(tagRequirement);
            int playerHas = InventoryUtils.countItemByTagAcrossInventoryAndshell(player, tagId);
            // Listed items that also carry the tag are taken first, so they cannot count toward the tag cost.
            TagKey<Item> tagKey = TagKey.create(Registries.ITEM, tagId);
            for (WidgetUnlockSystem.ItemRequirement req : requirements) {
                if (new ItemStack(req.getItem()).is(tagKey)) {
                    playerHas -= req.getCount();
                }
            }
            if (playerHas < tagCount) {
                canUpgrade = false;
            }
        }

        if (!canUpgrade) {
            return;
        }

        // Consume items
        boolean consumed = player.getAbilities().instabuild
                || (consumeRequiredItems(requirements, player) && consumeTagRequirement(tagRequirement, tagCount, player));
        // The tag cost is only taken after the listed items were consumed successfully, because &&
        // short-circuits. If consumeRequiredItems returns false, nothing has been taken. If the
        // tag step then fails, the listed items are already gone and no unlock happens.
        if (consumed) {
            if (isInitialUnlock) {
                // Initial unlock to Tier I
                WidgetUnlockSystem.unlock(widgetType, shellStack);
                
                // If this is the Fluid Tank widget, set up initial tank data
                if (widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK) {
                    // Initialize all 5 tank levels based on current tier
                    WidgetUnlockSystem.WidgetTier initialTier = WidgetUnlockSystem.getWidgetTier(widgetType, shellStack);
                    // Tank 1 is always given its default capacity and an empty fluid. Tanks 2 to 5
                    // are filled in by the loop below.
                    int tank1DefaultCapacity = WidgetDataHelper.getDefaultTankCapacity(widgetType, initialTier, 1);
                    shellStack.set(ModDataComponents.TANK1_CAPACITY.get(), tank1DefaultCapacity);
                    shellStack.set(ModDataComponents.TANK1_FLUID.get(), FluidStackData.EMPTY);
                    
                    // Initialize other tanks based on tier
                    int maxTanks = switch (initialTier) {
                        case TIER_I -> 1;
                        case TIER_II, TIER_III -> 2;
                        case TIER_IV, TIER_V -> 3;
                        case TIER_VI, TIER_VII -> 4;
                        case TIER_VIII, TIER_IX, TIER_X -> 5;
                        default -> 1;
                    };
                    
                    // Every tank from 2 to 5 is written, so no stale capacity or fluid from
                    // earlier data remains. Tanks beyond maxTanks get capacity 0. For TIER_I,
                    // tanks 2 to 5 all end at 0 with empty fluid.
                    for (int i = 2; i <= 5; i++) {
                        if (i <= maxTanks) {
                            int defaultCapacity = WidgetDataHelper.getDefaultTankCapacity(widgetType, initialTier, i);
                            shellStack.set(getTankCapacityComponent(i), defaultCapacity);
                        } else {
                            shellStack.set(getTankCapacityComponent(i), 0);
                        }
                        shellStack.set(getTankFluidComponent(i), FluidStackData.EMPTY);
                    }
                }
                
                // If this is the Dripstone Farm widget, set up initial cauldron data
                if (widgetType == WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM) {
                    // The farm starts with one cauldron. All five fluid, amount and progress slots
                    // are cleared so that later cauldron upgrades start from zero.
                    shellStack.set(ModDataComponents.DRIP_CAULDRON_COUNT.get(), 1);
                    // Initialize empty cauldron
                    shellStack.set(ModDataComponents.DRIP_SOURCE_FLUID_0.get(), FluidStackData.EMPTY);
                    shellStack.set(ModDataComponents.DRIP_SOURCE_FLUID_1.get(), FluidStackData.EMPTY);
                    shellStack.set(ModDataComponents.DRIP_SOURCE_FLUID_2.get(), FluidStackData.EMPTY);
                    shellStack.set(ModDataComponents.DRIP_SOURCE_FLUID_3.get(), FluidStackData.EMPTY);
                    shellStack.set(ModDataComponents.DRIP_SOURCE_FLUID_4.get(), FluidStackData.EMPTY);
                    shellStack.set(ModDataComponents.DRIP_CAULDRON_MB_0.get(), 0);
                    shellStack.set(ModDataComponents.DRIP_CAULDRON_MB_1.get(), 0);
                    shellStack.set(ModDataComponents.DRIP_CAULDRON_MB_2.get(), 0);
                    shellStack.set(ModDataComponents.DRIP_CAULDRON_MB_3.get(), 0);
                    shellStack.set(ModDataComponents.DRIP_CAULDRON_MB_4.get(), 0);
                    shellStack.set(ModDataComponents.DRIP_PROGRESS_0.get(), 0);
                    shellStack.set(ModDataComponents.DRIP_PROGRESS_1.get(), 0);
                    shellStack.set(ModDataComponents.DRIP_PROGRESS_2.get(), 0);
                    shellStack.set(ModDataComponents.DRIP_PROGRESS_3.get(), 0);
                    shellStack.set(ModDataComponents.DRIP_PROGRESS_4.get(), 0);
                }

                // If this is the Traveler's Garden widget, set up initial data
                if (widgetType == WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN) {
                    // These are the TIER_I garden values: 5 plant slots, 5 harvest slots, no speed
                    // bonus, and empty plant and harvest lists. The client is synced straight away
                    // so the garden screen matches.
                    shellStack.set(ModDataComponents.TG_PLANT_SLOTS.get(), 5);
                    shellStack.set(ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
                    shellStack.set(ModDataComponents.TG_SPEED_BONUS.get(), 0);
                    shellStack.set(ModDataComponents.TG_PLANTS.get(), new ArrayList<>());
                    shellStack.set(ModDataComponents.TG_HARVEST_BUFFER.get(), new ArrayList<>());
                    if (player != null) {
                        com.gallefen.nomadsshell.network.TravelersGardenSyncPacket.sendTo(player);
                    }
                }
            } else {
                // Upgrade to next tier
                WidgetUnlockSystem.setWidgetTier(widgetType, targetTier, shellStack);
                
                // Each garden tier writes only the components it changes and keeps the rest from
                // earlier tiers. For example, TIER_III keeps 10 plant slots and 3 harvest slots
                // from TIER_II. Tiers above VI change no garden data here.
                if (widgetType == WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN) {
                    switch (targetTier) {
                        case TIER_II -> {
                            shellStack.set(ModDataComponents.TG_PLANT_SLOTS.get(), 10);
                            shellStack.set(ModDataComponents.TG_HARVEST_SLOTS.get(), 3); // +Auto harvest
                            com.gallefen.nomadsshell.network.TravelersGardenSyncPacket.sendTo(player);
                        }
                        case TIER_III -> {
                            shellStack.set(ModDataComponents.TG_SPEED_BONUS.get(), 25); // 25% Growth speed
                            com.gallefen.nomadsshell.network.TravelersGardenSyncPacket.sendTo(player);
                        }
                        case TIER_IV -> {
                            shellStack.set(ModDataComponents.TG_PLANT_SLOTS.get(), 15);
                            shellStack.set(ModDataComponents.TG_HARVEST_SLOTS.get(), 5); // +More Automation
                            com.gallefen.nomadsshell.network.TravelersGardenSyncPacket.sendTo(player);
                        }
                        case TIER_V -> {
                            shellStack.set(ModDataComponents.TG_SPEED_BONUS.get(), 50); // 50% Growth speed
                            com.gallefen.nomadsshell.network.TravelersGardenSyncPacket.sendTo(player);
                        }
                        case TIER_VI -> {
                            shellStack.set(ModDataComponents.TG_PLANT_SLOTS.get(), 20);
                            shellStack.set(ModDataComponents.TG_SPEED_BONUS.get(), 60); // 60% Growth speed
                            com.gallefen.nomadsshell.network.TravelersGardenSyncPacket.sendTo(player);
                        }
                    }
                }
            }

            // Notify player of successful purchase
            PacketDistributor.sendToPlayer(player, new WidgetUnlockedPacket(widgetType));
        }
    }

    /**
     * First checks every requirement against one aggregate count, then consumes. A false return
     * therefore means nothing was taken. Taking always starts with the main inventory and then
     * draws on the shell.
     */
    static boolean consumeRequiredItems(List<WidgetUnlockSystem.ItemRequirement> requirements, ServerPlayer player) {
        // First check if player has all required items
        Map<Item, Integer> availableItems = InventoryUtils.getAllItemCountsAcrossInventoryAndshell(player);

        // The same item listed twice is checked separately against the full count. The combined
        // total is not checked here.
        for (WidgetUnlockSystem.ItemRequirement requirement : requirements) {
            int available = availableItems.getOrDefault(requirement.getItem(), 0);
            if (available < requirement.getCount()) {
                return false;
            }
        }

        // Consume the items from various sources
        for (WidgetUnlockSystem.ItemRequirement requirement : requirements) {
            int remaining = requirement.getCount();

            // First try to take from main inventory
            for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!stack.isEmpty() && stack.getItem() == requirement.getItem()) {
                    int toConsume = Math.min(remaining, stack.getCount());
                    stack.shrink(toConsume);
                    if (stack.isEmpty()) {
                        // The emptied slot is replaced with ItemStack.EMPTY so the inventory does
                        // not keep a zero-count stack.
                        player.getInventory().setItem(i, ItemStack.EMPTY);
                    }
                    remaining -= toConsume;
                }
            }

            // If still need more, try the widget shell container
            if (remaining > 0) {
                // While the shell menu is open, items are taken through its live container so the
                // menu and the item stay in step. Otherwise the worn shell's stored contents are
                // edited directly.
                if (player.containerMenu instanceof ShellMenu shellMenu) {
                    // We're in the shell menu, use the shell container
                    for (int i = 0; i < shellMenu.getshellSlotCount() && remaining > 0; i++) {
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
                    // Direct access to Nomad's Shell item
                    ItemStack shell = ShellItem.findWornshell(player);
                    if (!shell.isEmpty()) {
                        // The contents component is read, copied into a list, changed, and then
                        // written back as a new component. Changes to the copies have no effect
                        // until setshellContents runs.
                        ItemContainerContents originalshellContents = ShellItem.getshellContents(shell);
                        List<ItemStack> shellItems = new ArrayList<>();

                        // Copy all items to a list for modification
                        for (int i = 0; i < originalshellContents.getSlots(); i++) {
                            shellItems.add(originalshellContents.getStackInSlot(i).copy());
                        }

                        // Consume from the copied list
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

                        // Create new container contents with safety limits
                        ItemContainerContents newContents = ContainerUtils.createSafeContainerContents(shellItems);
                        // The worn shell's contents are replaced wholesale with the modified list.
                        ShellItem.setshellContents(shell, newContents);
                        // An open shell screen keeps its own copy and writes it back, so it gets the same edit.
                        if (player.containerMenu instanceof com.gallefen.nomadsshell.menu.VirtualShellMenu open) for (int i = 0; i < shellItems.size(); i++) open.getVirtualInventory().setItem(i, shellItems.get(i));
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the first node matching both widget and tier. Returns null when the tree has no such
     * node.
     */
    private static UpgradeDefinitions.UpgradeNode findNodeForWidget(WidgetUnlockSystem.WidgetType widgetType, WidgetUnlockSystem.WidgetTier tier) {
        for (UpgradeDefinitions.UpgradeNode node : UpgradeDefinitions.getAllNodes()) {
            if (node.widgetType == widgetType && node.tier == tier) {
                return node;
            }
        }
        return null;
    }

    /**
     * A null tag, or a count of 0 or less, counts as already paid.
     */
    static boolean consumeTagRequirement(String tagRequirement, int tagCount, ServerPlayer player) {
        if (tagRequirement == null || tagCount <= 0) {
            return true; // No tag requirement
        }
        
        ResourceLocation tagId = ResourceLocation.parse(tagRequirement);
        return InventoryUtils.consumeItemByTagAcrossInventoryAndshell(player, tagId, tagCount);
    }
    
    /**
     * Only tanks 2 to 5 are mapped, because tank 1 is written directly. Any other index throws.
     */
    private static DataComponentType<Integer> getTankCapacityComponent(int tankIndex) {
        return switch (tankIndex) {
            case 2 -> ModDataComponents.TANK2_CAPACITY.get();
            case 3 -> ModDataComponents.TANK3_CAPACITY.get();
            case 4 -> ModDataComponents.TANK4_CAPACITY.get();
            case 5 -> ModDataComponents.TANK5_CAPACITY.get();
            default -> throw new IllegalArgumentException("Invalid tank index: " + tankIndex);
        };
    }
    
    private static DataComponentType<FluidStackData> getTankFluidComponent(int tankIndex) {
        return switch (tankIndex) {
            case 2 -> ModDataComponents.TANK2_FLUID.get();
            case 3 -> ModDataComponents.TANK3_FLUID.get();
            case 4 -> ModDataComponents.TANK4_FLUID.get();
            case 5 -> ModDataComponents.TANK5_FLUID.get();
            default -> throw new IllegalArgumentException("Invalid tank index: " + tankIndex);
        };
    }
    
    /**
     * Check if an upgrade is allowed by the tree unlocking system.
     * An upgrade is only allowed if it's directly connected to an already unlocked node.
     */
    private static boolean isUpgradeAllowedByTree(WidgetUnlockSystem.WidgetType widgetType, WidgetUnlockSystem.WidgetTier targetTier, ItemStack shellStack) {
        // Find the node for the target tier upgrade
        UpgradeDefinitions.UpgradeNode targetNode = findNodeForWidget(widgetType, targetTier);
        // An upgrade with no tree node is refused, even if the item cost could be paid.
        if (targetNode == null) {
            return false; // This upgrade doesn't exist in the tree
        }
        
        // Check if any parent node is unlocked (parent must be explicitly unlocked)
        for (UpgradeDefinitions.UpgradeNode node : UpgradeDefinitions.getAllNodes()) {
            // The scan accepts the upgrade if any node linking to the target is unlocked. One
            // unlocked parent is enough.
            if (node.connections.contains(targetNode.id)) {
                // This node connects to our target
                if (isNodeUnlockedInTree(node, shellStack)) {
                    return true; // Parent node is unlocked, so this upgrade is allowed
                }
            }
        }
        
        // If no unlocked parent was found, only allow if connected from 'start' (which is always unlocked)
        if (targetNode.id.equals("start") || UpgradeDefinitions.getNode("start").connections.contains(targetNode.id)) {
            return true; // Connected directly from start node
        }
        
        return false; // No parent is unlocked, so this upgrade is not allowed
    }
    
    /**
     * Check if a specific node is currently unlocked in the tree.
     * This checks both main widget nodes and sub-upgrade nodes.
     */
    private static boolean isNodeUnlockedInTree(UpgradeDefinitions.UpgradeNode node, ItemStack shellStack) {
        // Always allow the start node
        if (node.id.equals("start")) {
            return true;
        }
        
        // For main widget nodes
        if (node.widgetType != null) {
            // A widget node counts as unlocked when the widget is unlocked at a level equal to or
            // above the node's tier.
            boolean widgetUnlocked = WidgetUnlockSystem.isUnlocked(node.widgetType, shellStack);
            WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(node.widgetType, shellStack);
            return widgetUnlocked && currentTier.getLevel() >= node.tier.getLevel();
        }
        
        // For sub-upgrade nodes, check special unlocking conditions
        return isSubUpgradeUnlockedInTree(node.id, shellStack);
    }
    
    /**
     * Check if a sub-upgrade node is unlocked based on specific unlocking conditions.
     * This is different from the regular widget unlock system because sub-upgrades
     * have conditional unlocking based on other upgrades.
     */
    private static boolean isSubUpgradeUnlockedInTree(String nodeId, ItemStack shellStack) {
        if (shellStack.isEmpty()) {
            return false;
        }
        
        // Smelting speed and fuel efficiency nodes are gated by the furnace performance upgrade level
        if (nodeId.startsWith("furnace_smelt_speed_") || nodeId.startsWith("furnace_fuel_eff_")) {
            // The trailing number picks the required performance level. For smelt speed the
            // formula is max(1, 2n-1), so n=1,2,3 need 1, 3 and 5. For fuel efficiency it is
            // min(6, 2n), so n=1,2,3 need 2, 4 and 6, and any higher n still needs 6.
            int n;
            try {
                // Ids without a numeric suffix make parseInt throw, and those ids are treated as
                // locked.
                n = Integer.parseInt(nodeId.substring(nodeId.lastIndexOf("_") + 1));
            } catch (NumberFormatException e) {
                return false;
            }
            int targetPerfLevel = nodeId.startsWith("furnace_smelt_speed_") ? Math.max(1, 2 * n - 1) : Math.min(6, 2 * n);
            // A shell without this component counts as performance level 0.
            int perfLevel = shellStack.getOrDefault(ModDataComponents.FURNACE_PERF_UPGRADE_LEVEL.get(), 0);
            return perfLevel >= targetPerfLevel;
        }
        
        return switch (nodeId) {
            case "auto_crafter_unlock" -> shellStack.getOrDefault(ModDataComponents.AUTO_CRAFTER_UNLOCKED.get(), false);
            
            case "furnace_template_1", "furnace_template_2", "furnace_template_3", "furnace_template_4", "furnace_template_5" -> {
                // Template Upgrades 1-5, so we check if the extra slots count has reached the target template slot
                int extraTemplateSlots = shellStack.getOrDefault(ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
                // The case labels guarantee a digit suffix, so this parse cannot throw. For
                // example, furnace_template_3 needs at least 3 extra slots.
                int targetSlots = Integer.parseInt(nodeId.substring(nodeId.lastIndexOf("_") + 1));
                yield extraTemplateSlots >= targetSlots;
            }
            
            case "furnace_tag_puller" -> {
                // Tag Puller requires all template slot upgrades (5 total)
                int extraTemplateSlots = shellStack.getOrDefault(ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get(), 0);
                // This needs all five template slot upgrades.
                yield extraTemplateSlots >= 5;
            }
            
            case "dripstone_auto_transfer" -> {
                // Auto-Transfer requires Dripstone Farm Tier II or higher
                if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM, shellStack)) {
                    yield false;
                }
                WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM, shellStack);
                yield tier.getLevel() >= WidgetUnlockSystem.WidgetTier.TIER_II.getLevel();
            }
            
            case "dripstone_2", "dripstone_3", "dripstone_4", "dripstone_5" -> {
                // Additional Cauldrons - check if the target cauldron count has been reached
                int currentCount = shellStack.getOrDefault(ModDataComponents.DRIP_CAULDRON_COUNT.get(), 0);
                // The suffix is the target cauldron count. For example, dripstone_4 needs 4 or
                // more cauldrons.
                int targetCount = Integer.parseInt(nodeId.substring(nodeId.lastIndexOf("_") + 1));
                yield currentCount >= targetCount;
            }
            
            // Unknown sub-upgrade ids are treated as locked.
            default -> false;
        };
    }
}
