/*
 * Registers the mod's network messages with NeoForge when the payload-registration event is
 * delivered. The event's registrar is fetched once and then reused for a long run of
 * registrations, one per payload class. Each registration ties that class's TYPE to its
 * STREAM_CODEC and a handler that forwards to the class's static handle method. Most entries are
 * client-to-server (playToServer) and the rest server-to-client (playToClient), grouped under
 * headings by widget. No state is kept here: the behaviour of each message lives entirely in its
 * own class.
 */
package com.gallefen.nomadsshell.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds only static methods and no fields, so nothing has to be created or initialised before
 * registration runs.
 */
public class ModPacketHandler {

    /**
     * The signature fits a listener for RegisterPayloadHandlersEvent, and payloads are registered
     * only when this overload is called with that event; the no-argument overload below registers
     * nothing.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string passed to registrar is the network version attached to the payloads
        // registered through it, so client and server must agree on it; the same registrar
        // instance is used for every entry below.
        final PayloadRegistrar registrar = event.registrar("nomadsshell");

        // =====================================================================
        // Open Shell Packets
        // =====================================================================

        registrar.playToServer(
                OpenShellPacket.TYPE,
                OpenShellPacket.STREAM_CODEC,
                (packet, context) -> OpenShellPacket.handle(packet, context)
        );

        // =====================================================================
        // Configuration Packets
        // =====================================================================

        registrar.playToServer(
                ConfigUpdatePacket.TYPE,
                ConfigUpdatePacket.STREAM_CODEC,
                (packet, context) -> ConfigUpdatePacket.handle(packet, context)
        );

        // =====================================================================
        // Trash Widget Packets
        // =====================================================================

        registrar.playToServer(
                TrashItemPacket.TYPE,
                TrashItemPacket.STREAM_CODEC,
                (packet, context) -> TrashItemPacket.handle(packet, context)
        );
        // Like the trash entry above, this is server-bound: the decoded packet goes straight to
        // the static handler with no checks here, so any checking of the sender or of slot indices
        // can only happen inside handle.
        registrar.playToServer(
                RetrieveFromTrashPacket.TYPE,
                RetrieveFromTrashPacket.STREAM_CODEC,
                (packet, context) -> RetrieveFromTrashPacket.handle(packet, context)
        );
        // A payload's codec encodes on the sending side and decodes on the receiving side, so both
        // sides run this registration with the same codec for the bytes to line up.
        registrar.playToServer(
                ClearTrashPacket.TYPE,
                ClearTrashPacket.STREAM_CODEC,
                (packet, context) -> ClearTrashPacket.handle(packet, context)
        );

        // =====================================================================
        // Furnace Packets
        // =====================================================================

        registrar.playToServer(
                FurnaceSlotInteractionPacket.TYPE,
                FurnaceSlotInteractionPacket.STREAM_CODEC,
                (packet, context) -> FurnaceSlotInteractionPacket.handle(packet, context)
        );

        // =====================================================================
        // Crafting Table Packets
        // =====================================================================

        registrar.playToServer(
                CraftingTableSlotInteractionPacket.TYPE,
                CraftingTableSlotInteractionPacket.STREAM_CODEC,
                (packet, context) -> CraftingTableSlotInteractionPacket.handle(packet, context)
        );

        // Sits under the crafting table heading, but the headings are only visual; the receiving
        // side picks the handler by the payload's TYPE, not by where it appears in this method.
        registrar.playToServer(
                MoveItemToShellPacket.TYPE,
                MoveItemToShellPacket.STREAM_CODEC,
                (packet, context) -> MoveItemToShellPacket.handle(packet, context)
        );

        // The lambda (packet, context) -> X.handle(packet, context) is equivalent to the method
        // reference X::handle; handle receives the decoded payload and the payload context, which
        // gives access to the player and can queue work.
        registrar.playToServer(
                QuickStoreToShellPacket.TYPE,
                QuickStoreToShellPacket.STREAM_CODEC,
                (packet, context) -> QuickStoreToShellPacket.handle(packet, context)
        );

        // =====================================================================
        // Block Widget Packets
        // =====================================================================

        registrar.playToServer(
                FluidTankInteractionPacket.TYPE,
                FluidTankInteractionPacket.STREAM_CODEC,
                (packet, context) -> FluidTankInteractionPacket.handle(packet, context)
        );

        // A separate id from the tank interaction payload, even though both sit in the same
        // section, so each reaches only its own handler.
        registrar.playToServer(
                DrainTankPacket.TYPE,
                DrainTankPacket.STREAM_CODEC,
                (packet, context) -> DrainTankPacket.handle(packet, context)
        );

        // First client-bound entry: playToClient means the server sends it and, after decoding,
        // FluidTankSyncPacket.handle runs on the receiving client, not on the server.
        registrar.playToClient(
                FluidTankSyncPacket.TYPE,
                FluidTankSyncPacket.STREAM_CODEC,
                (packet, context) -> FluidTankSyncPacket.handle(packet, context)
        );

        // =====================================================================
        // Dripstone Farm Packets
        // =====================================================================

        registrar.playToServer(
                DripstoneFarmActionPacket.TYPE,
                DripstoneFarmActionPacket.STREAM_CODEC,
                (packet, context) -> DripstoneFarmActionPacket.handle(packet, context)
        );

        // =====================================================================
        // Traveler's Garden Packets
        // =====================================================================

        registrar.playToServer(
                TravelersGardenActionPacket.TYPE,
                TravelersGardenActionPacket.STREAM_CODEC,
                (packet, context) -> TravelersGardenActionPacket.handle(packet, context)
        );

        // Client-bound like the tank sync; the garden registers one server-bound action payload
        // and two client-bound payloads, each with its own TYPE and codec.
        registrar.playToClient(
                UpdatePlantProgressPacket.TYPE,
                UpdatePlantProgressPacket.STREAM_CODEC,
                (packet, context) -> UpdatePlantProgressPacket.handle(packet, context)
        );

        // Registered separately from the plant progress payload, so the two are decoded and
        // handled independently.
        registrar.playToClient(
                TravelersGardenSyncPacket.TYPE,
                TravelersGardenSyncPacket.STREAM_CODEC,
                (packet, context) -> TravelersGardenSyncPacket.handle(packet, context)
        );

        // =====================================================================
        // Widget Unlock Packets
        // =====================================================================

        registrar.playToServer(
                PurchaseWidgetPacket.TYPE,
                PurchaseWidgetPacket.STREAM_CODEC,
                (packet, context) -> PurchaseWidgetPacket.handle(packet, context)
        );

        // Server-bound, so whatever the packet carries comes from the client and reaches
        // ExecuteUpgradeCommandPacket.handle unchanged by this method.
        registrar.playToServer(
                ExecuteUpgradeCommandPacket.TYPE,
                ExecuteUpgradeCommandPacket.STREAM_CODEC,
                (packet, context) -> ExecuteUpgradeCommandPacket.handle(packet, context)
        );

        // Client-bound; together with the upgraded and reset payloads below, it is one of three
        // separate client-bound payloads in this section.
        registrar.playToClient(
                WidgetUnlockedPacket.TYPE,
                WidgetUnlockedPacket.STREAM_CODEC,
                (packet, context) -> WidgetUnlockedPacket.handle(packet, context)
        );

        // Its own TYPE and codec, separate from the unlock payload above, so the two messages are
        // decoded and handled independently.
        registrar.playToClient(
                WidgetUpgradedPacket.TYPE,
                WidgetUpgradedPacket.STREAM_CODEC,
                (packet, context) -> WidgetUpgradedPacket.handle(packet, context)
        );

        // Client-bound; this method only registers it, and any clearing of state on the client
        // happens in ResetWidgetUnlocksPacket.handle.
        registrar.playToClient(
                ResetWidgetUnlocksPacket.TYPE,
                ResetWidgetUnlocksPacket.STREAM_CODEC,
                (packet, context) -> ResetWidgetUnlocksPacket.handle(packet, context)
        );

        // A crafting table payload registered under the widget unlock heading; placement has no
        // effect, since the payload is dispatched by its TYPE.
        registrar.playToClient(
                CraftingTableSyncPacket.TYPE,
                CraftingTableSyncPacket.STREAM_CODEC,
                (packet, context) -> CraftingTableSyncPacket.handle(packet, context)
        );

        // =====================================================================
        // Dripstone Cauldron Sync Packets
        // =====================================================================

        registrar.playToClient(
                DripstoneSyncPacket.TYPE,
                DripstoneSyncPacket.STREAM_CODEC,
                (packet, context) -> DripstoneSyncPacket.handle(packet, context)
        );

        // =====================================================================
        // Furnace Upgrade Packets
        // =====================================================================

        registrar.playToServer(
                FurnaceTemplateSlotPacket.TYPE,
                FurnaceTemplateSlotPacket.STREAM_CODEC,
                (packet, context) -> FurnaceTemplateSlotPacket.handle(packet, context)
        );

        // One of two furnace purchase payloads (slot and performance); each has its own TYPE, so a
        // client sending one cannot trigger the other's handler.
        registrar.playToServer(
                PurchaseFurnaceSlotUpgradePacket.TYPE,
                PurchaseFurnaceSlotUpgradePacket.STREAM_CODEC,
                (packet, context) -> PurchaseFurnaceSlotUpgradePacket.handle(packet, context)
        );

        // Server-bound like the slot upgrade purchase above, with its own codec and handler.
        registrar.playToServer(
                PurchaseFurnacePerfUpgradePacket.TYPE,
                PurchaseFurnacePerfUpgradePacket.STREAM_CODEC,
                (packet, context) -> PurchaseFurnacePerfUpgradePacket.handle(packet, context)
        );

        // Server-bound; the value to toggle is read by the codec from the client's bytes, and this
        // method adds no validation.
        registrar.playToServer(
                ToggleFurnaceInputSourcePacket.TYPE,
                ToggleFurnaceInputSourcePacket.STREAM_CODEC,
                (packet, context) -> ToggleFurnaceInputSourcePacket.handle(packet, context)
        );

        // The furnace, item collector and auto feeder each register their own tag filter and tag
        // recorder ghost payloads; they are distinct types, so a change to one codec does not
        // affect the others.
        registrar.playToServer(
                UpdateFurnaceTagFilterPacket.TYPE,
                UpdateFurnaceTagFilterPacket.STREAM_CODEC,
                (packet, context) -> UpdateFurnaceTagFilterPacket.handle(packet, context)
        );

        // Second of the furnace's tag payloads; paired with the filter entry above but decoded and
        // handled separately.
        registrar.playToServer(
                UpdateFurnaceTagRecorderGhostPacket.TYPE,
                UpdateFurnaceTagRecorderGhostPacket.STREAM_CODEC,
                (packet, context) -> UpdateFurnaceTagRecorderGhostPacket.handle(packet, context)
        );

        // Server-bound, with FurnaceSyncPacket below as this section's only client-bound entry.
        registrar.playToServer(
                UpdateFurnaceLiquidFuelPacket.TYPE,
                UpdateFurnaceLiquidFuelPacket.STREAM_CODEC,
                (packet, context) -> UpdateFurnaceLiquidFuelPacket.handle(packet, context)
        );

        // Client-bound, and the only furnace payload that travels from server to client.
        registrar.playToClient(
                FurnaceSyncPacket.TYPE,
                FurnaceSyncPacket.STREAM_CODEC,
                (packet, context) -> FurnaceSyncPacket.handle(packet, context)
        );

        // =====================================================================
        // Shell Dimensions Cycle Packets
        // =====================================================================

        registrar.playToServer(
                UpdateShellDimensionsPacket.TYPE,
                UpdateShellDimensionsPacket.STREAM_CODEC,
                (packet, context) -> UpdateShellDimensionsPacket.handle(packet, context)
        );

        // Client-bound counterpart to the server-bound UpdateShellDimensionsPacket registered just
        // above; the two directions are separate payload types with separate codecs.
        registrar.playToClient(
                UpdateShellDimensionsResponsePacket.TYPE,
                UpdateShellDimensionsResponsePacket.STREAM_CODEC,
                (packet, context) -> UpdateShellDimensionsResponsePacket.handle(packet, context)
        );

        // =====================================================================
        // Item Collector Packets
        // =====================================================================

        registrar.playToServer(
                UpdateCollectorSlotPacket.TYPE,
                UpdateCollectorSlotPacket.STREAM_CODEC,
                (packet, context) -> UpdateCollectorSlotPacket.handle(packet, context)
        );
        // Same filter pattern as the furnace section, but a distinct TYPE, so the collector's
        // handler is the one invoked.
        registrar.playToServer(
                UpdateCollectorTagFilterPacket.TYPE,
                UpdateCollectorTagFilterPacket.STREAM_CODEC,
                (packet, context) -> UpdateCollectorTagFilterPacket.handle(packet, context)
        );
        // The collector's ghost payload; separate from the furnace and auto feeder versions
        // despite the matching name.
        registrar.playToServer(
                UpdateCollectorTagRecorderGhostPacket.TYPE,
                UpdateCollectorTagRecorderGhostPacket.STREAM_CODEC,
                (packet, context) -> UpdateCollectorTagRecorderGhostPacket.handle(packet, context)
        );

        // =====================================================================
        // Auto Feeder Packets
        // =====================================================================

        registrar.playToServer(
                UpdateAutoFeederFoodPacket.TYPE,
                UpdateAutoFeederFoodPacket.STREAM_CODEC,
                (packet, context) -> UpdateAutoFeederFoodPacket.handle(packet, context)
        );
        // Auto feeder tag filter, registered alongside the food payload above, which is also
        // server-bound.
        registrar.playToServer(
                UpdateAutoFeederTagFilterPacket.TYPE,
                UpdateAutoFeederTagFilterPacket.STREAM_CODEC,
                (packet, context) -> UpdateAutoFeederTagFilterPacket.handle(packet, context)
        );
        // Third copy of the tag recorder ghost pattern, this one for the auto feeder, with its own
        // codec.
        registrar.playToServer(
                UpdateAutoFeederTagRecorderGhostPacket.TYPE,
                UpdateAutoFeederTagRecorderGhostPacket.STREAM_CODEC,
                (packet, context) -> UpdateAutoFeederTagRecorderGhostPacket.handle(packet, context)
        );
        // The settings payload is the last auto feeder entry; like the other three in this section
        // it runs only on the server.
        registrar.playToServer(
                UpdateAutoFeederSettingsPacket.TYPE,
                UpdateAutoFeederSettingsPacket.STREAM_CODEC,
                (packet, context) -> UpdateAutoFeederSettingsPacket.handle(packet, context)
        );

        // =====================================================================
        // Widget Upgrade Packets
        // =====================================================================

        registrar.playToServer(
                PurchaseSecondTankPacket.TYPE,
                PurchaseSecondTankPacket.STREAM_CODEC,
                (packet, context) -> PurchaseSecondTankPacket.handle(packet, context)
        );
        // Another server-bound purchase; as with the other purchase payloads, any cost or
        // eligibility check can only live in handle, since registration does none.
        registrar.playToServer(
                PurchaseDripstoneCauldronPacket.TYPE,
                PurchaseDripstoneCauldronPacket.STREAM_CODEC,
                (packet, context) -> PurchaseDripstoneCauldronPacket.handle(packet, context)
        );

        // ToggleGuardianSettingPacket travels client to server, while GuardianSyncPacket below
        // travels the other way.
        registrar.playToServer(
                ToggleGuardianSettingPacket.TYPE,
                ToggleGuardianSettingPacket.STREAM_CODEC,
                (packet, context) -> ToggleGuardianSettingPacket.handle(packet, context)
        );
        // Client-bound guardian payload, registered with its own TYPE and codec.
        registrar.playToClient(
                GuardianSyncPacket.TYPE,
                GuardianSyncPacket.STREAM_CODEC,
                (packet, context) -> GuardianSyncPacket.handle(packet, context)
        );

        // =====================================================================
        // Memory Tablet Packets
        // =====================================================================

        registrar.playToServer(
                UpdateMemorizedSlotPacket.TYPE,
                UpdateMemorizedSlotPacket.STREAM_CODEC,
                (packet, context) -> UpdateMemorizedSlotPacket.handle(packet, context)
        );
        // The client-bound sync payload is a nested class of UpdateMemorizedSlotPacket, yet it
        // still needs its own registration with its own TYPE and codec; nesting does not register
        // it automatically.
        registrar.playToClient(
                UpdateMemorizedSlotPacket.MemorizedSlotSyncPacket.TYPE,
                UpdateMemorizedSlotPacket.MemorizedSlotSyncPacket.STREAM_CODEC,
                (packet, context) -> UpdateMemorizedSlotPacket.MemorizedSlotSyncPacket.handle(packet, context)
        );

        // =====================================================================
        // Auto Crafter Packets
        // =====================================================================

        registrar.playToServer(
                ToggleAutoCrafterPacket.TYPE,
                ToggleAutoCrafterPacket.STREAM_CODEC,
                (packet, context) -> ToggleAutoCrafterPacket.handle(packet, context)
        );
        // Purchase entry for the auto crafter, server-bound like the toggle above.
        registrar.playToServer(
                PurchaseAutoCrafterPacket.TYPE,
                PurchaseAutoCrafterPacket.STREAM_CODEC,
                (packet, context) -> PurchaseAutoCrafterPacket.handle(packet, context)
        );
        // Add and remove recipe are separate payload types rather than one payload with a flag, so
        // each has its own codec and handler.
        registrar.playToServer(
                AddAutoCrafterRecipePacket.TYPE,
                AddAutoCrafterRecipePacket.STREAM_CODEC,
                (packet, context) -> AddAutoCrafterRecipePacket.handle(packet, context)
        );
        // Counterpart to the add-recipe entry; it also runs only on the server.
        registrar.playToServer(
                RemoveAutoCrafterRecipePacket.TYPE,
                RemoveAutoCrafterRecipePacket.STREAM_CODEC,
                (packet, context) -> RemoveAutoCrafterRecipePacket.handle(packet, context)
        );

        // =====================================================================
        // Shell Teleportation Packets
        // =====================================================================

        registrar.playToServer(
                TeleportRequestPacket.TYPE,
                TeleportRequestPacket.STREAM_CODEC,
                (packet, context) -> TeleportRequestPacket.handle(packet, context)
        );

        // =====================================================================
        // Pocket Shell Packets
        // =====================================================================

        registrar.playToServer(
                UpdatePocketSettingsPacket.TYPE,
                UpdatePocketSettingsPacket.STREAM_CODEC,
                (packet, context) -> UpdatePocketSettingsPacket.handle(packet, context)
        );

        // =====================================================================
        // Anvil Widget Packets
        // =====================================================================

        registrar.playToServer(
                AnvilSlotInteractionPacket.TYPE,
                AnvilSlotInteractionPacket.STREAM_CODEC,
                (packet, context) -> AnvilSlotInteractionPacket.handle(packet, context)
        );

        // Client-bound partner of the server-bound anvil slot interaction payload just above.
        registrar.playToClient(
                AnvilSyncPacket.TYPE,
                AnvilSyncPacket.STREAM_CODEC,
                (packet, context) -> AnvilSyncPacket.handle(packet, context)
        );

        // =====================================================================
        // Extras
        // =====================================================================

        registrar.playToServer(
                ThrowItemPacket.TYPE,
                ThrowItemPacket.STREAM_CODEC,
                (packet, context) -> ThrowItemPacket.handle(packet, context)
        );
    }

    /**
     * No-op; payloads are registered through the event overload.
     */
    public static void register() {
    }
}
