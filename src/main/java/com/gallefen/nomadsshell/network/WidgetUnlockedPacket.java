/*
 * Tells the client that a widget type was unlocked and makes that widget appear. The handler
 * records the unlock through WidgetUnlockSystem, both in its client state and on the worn shell
 * stack. Then, if a VirtualShellScreen is showing, it asks that screen's OverlayManager to build
 * the matching widget. The type travels as a single enum value.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.client.screen.overlay.OverlayManager;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.item.ShellItem;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WidgetUnlockedPacket(WidgetUnlockSystem.WidgetType widgetType) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WidgetUnlockedPacket> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("nomadsshell", "widget_unlocked"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WidgetUnlockedPacket> STREAM_CODEC = StreamCodec.composite(
        StreamCodec.of(
            (buf, widgetType) -> buf.writeEnum(widgetType),
            buf -> buf.readEnum(WidgetUnlockSystem.WidgetType.class)
        ),
        WidgetUnlockedPacket::widgetType,
        WidgetUnlockedPacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final WidgetUnlockedPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Unlock the widget on client
            WidgetUnlockSystem.unlock(packet.widgetType);

            // Also store the unlock on the worn shell item client-side
            var mc = Minecraft.getInstance();
            // The worn-stack unlock is skipped when there is no player or no worn shell, but the
            // client-state unlock above still runs.
            if (mc.player != null) {
                ItemStack worn = ShellItem.findWornshell(mc.player);
                if (!worn.isEmpty()) {
                    WidgetUnlockSystem.unlock(packet.widgetType, worn);
                }
            }
            
            // If the shell screen is open, create the newly unlocked widget
            var screen = mc.screen;
            // If another screen, or no screen, is open, no widget is created here.
            if (screen instanceof VirtualShellScreen vrs) {
                OverlayManager om = vrs.getOverlayManager();
                if (om != null) {
                    // For most types the getter is checked first, so a widget that already exists
                    // is not created a second time.
                    if (packet.widgetType == WidgetUnlockSystem.WidgetType.TRASH_BIN) {
                        if (om.getTrashBin() == null) {
                            om.createTrashBin();
                        }
                    } else if (packet.widgetType == WidgetUnlockSystem.WidgetType.FURNACE) {
                        if (om.getFurnace() == null) {
                            om.createFurnace();
                        }
                    } else if (packet.widgetType == WidgetUnlockSystem.WidgetType.CRAFTING_TABLE) {
                        if (om.getCraftingTable() == null) {
                            om.createCraftingTable();
                        }
                    } else if (packet.widgetType == WidgetUnlockSystem.WidgetType.FLUID_TANK) {
                        if (om.getFluidTank() == null) {
                            om.createFluidTank();
                        }
                    } else if (packet.widgetType == WidgetUnlockSystem.WidgetType.DRIPSTONE_FARM) {
                        if (om.getDripstoneFarm() == null) {
                            om.createDripstoneFarm();
                        }
                    } else if (packet.widgetType == WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN) {
                        if (om.getTravelersGarden() == null) {
                            // The garden widget is built only when the travelersgarden mod is
                            // loaded. Any Throwable from the check or from creation is swallowed,
                            // and the widget is then left absent.
                            try {
                                if (ModList.get().isLoaded("travelersgarden")) {
                                    om.createTravelersGarden();
                                }
                            } catch (Throwable ignored) {}
                        }
                    } else if (packet.widgetType == WidgetUnlockSystem.WidgetType.COLLECTOR) {
                        // Unlike the types above, collector and magnet are created without first
                        // checking a getter.
                        om.createCollector();
                    } else if (packet.widgetType == WidgetUnlockSystem.WidgetType.MAGNET) {
                        om.createMagnet();
                    }
                }
            }
        });
    }
}
