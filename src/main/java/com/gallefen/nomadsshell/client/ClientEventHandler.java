package com.gallefen.nomadsshell.client;

import com.gallefen.nomadsshell.NomadsShell;
import com.gallefen.nomadsshell.client.armor.ShellArmorLayer;
import com.gallefen.nomadsshell.client.screen.AdminConfigScreen;
import com.gallefen.nomadsshell.client.screen.ShellScreen;
import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.init.ModKeyBindings;
import com.gallefen.nomadsshell.init.ModMenuTypes;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.ShellMenu;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;
import com.gallefen.nomadsshell.network.OpenShellPacket;
import com.gallefen.nomadsshell.network.QuickStoreToShellPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side event handlers for the Nomads Shell mod.
 * Handles screen registration and keyboard input.
 */
@EventBusSubscriber(modid = NomadsShell.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientEventHandler {

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenuTypes.shell_MENU.get(),
                (menu, inventory, title) -> new ShellScreen((ShellMenu) menu, inventory, title));
        event.register(ModMenuTypes.VIRTUAL_shell_MENU.get(),
                (menu, inventory, title) -> new VirtualShellScreen((VirtualShellMenu) menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ModKeyBindings.OPEN_shell);
        event.register(ModKeyBindings.INCREASE_HEIGHT);
        event.register(ModKeyBindings.DECREASE_HEIGHT);
        event.register(ModKeyBindings.INCREASE_WIDTH);
        event.register(ModKeyBindings.DECREASE_WIDTH);
        event.register(ModKeyBindings.ADMIN_CONFIG);
    }

    /**
     * Register custom armor layers for the shell items being worn.
     * This makes the shell visible on players and armor stands.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Add layer to player models
        java.util.Set<PlayerSkin.Model> playerSkins = event.getSkins();
        for (PlayerSkin.Model skin : playerSkins) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            if (renderer instanceof PlayerRenderer playerRenderer) {
                playerRenderer.addLayer(new ShellArmorLayer<>(playerRenderer));
            }
        }
        
        // Add layer to armor stands (for consistency)
        addLayerToRenderer(event.getRenderer(EntityType.ARMOR_STAND));
    }
    
    /**
     * Helper method to safely add the layer to a renderer.
     */
    @SuppressWarnings("unchecked")
    private static <T extends LivingEntity, M extends HumanoidModel<T>> void addLayerToRenderer(EntityRenderer<? extends T> renderer) {
        // The model check happens before the unchecked cast, so the cast to LivingEntityRenderer
        // with a HumanoidModel holds for every renderer that passes; others are silently skipped.
        if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer
                && livingRenderer.getModel() instanceof HumanoidModel) {
            LivingEntityRenderer<T, M> humanoidRenderer = (LivingEntityRenderer<T, M>) renderer;
            humanoidRenderer.addLayer(new ShellArmorLayer<>(humanoidRenderer));
        }
    }

    /**
     * Game event bus handlers for client-side events.
     */
    @EventBusSubscriber(modid = NomadsShell.MODID, value = Dist.CLIENT)
    public static class ForgeEventHandler {

        // Tracks whether the next right-button release should be suppressed because we
        // quick-stored on press. This ensures single-action behavior without touching vanilla internals.
        private static boolean suppressNextRightRelease = false;

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            Minecraft mc = Minecraft.getInstance();
            // Keys are ignored while any screen is open, so the open-shell and admin bindings only
            // fire in world view; their queued clicks are left unconsumed until then.
            if (mc.player == null || mc.screen != null)
                return;

            if (ModKeyBindings.OPEN_shell.consumeClick()) {
                net.minecraft.world.item.ItemStack shell = ShellItem.findWornshell(mc.player);
                if (!shell.isEmpty()) {
                    // The packet carries no stack; the server is expected to find the worn shell
                    // itself, and this check only avoids sending when the client sees none.
                    PacketDistributor.sendToServer(new OpenShellPacket());
                }
            }

            if (ModKeyBindings.ADMIN_CONFIG.consumeClick()) {
                // Permission level 2 only gates opening the screen on the client; it does not
                // authorise changes on the server.
                if (mc.player.hasPermissions(2)) { // OP level 2+
                    mc.setScreen(new AdminConfigScreen());
                }
            }
        }

        @SubscribeEvent
        public static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
            // Only handle right-clicks (button 1 = RIGHT_CLICK)
            if (event.getButton() != 1)
                return;

            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null)
                return;

            net.minecraft.world.item.ItemStack carried = mc.player.containerMenu.getCarried();
            // Only a carried shell turns a right click into a quick-store; any other carried item
            // keeps vanilla behaviour.
            if (carried.isEmpty() || !(carried.getItem() instanceof ShellItem))
                return;

            if (!(event.getScreen() instanceof AbstractContainerScreen<?> containerScreen))
                return;

            // Find hovered slot using the screen API (reflection-free)
            Slot hoveredSlot = containerScreen.getSlotUnderMouse();
            // Empty slots are passed through to vanilla, so right-clicking an empty slot with a
            // carried shell still places it normally.
            if (hoveredSlot == null || !hoveredSlot.hasItem())
                return;

            // Don't quick-store shell items (avoid recursive nesting)
            if (hoveredSlot.getItem().getItem() instanceof ShellItem)
                return;

            // Send the packet with the hovered slot index to quick-store into Shell
            PacketDistributor.sendToServer(new QuickStoreToShellPacket(hoveredSlot.index));

            // Cancel vanilla handling for this press and suppress the subsequent release
            // so no additional vanilla click action occurs.
            event.setCanceled(true);

            // Keep the same shell stack as the carried item on the client.
            mc.player.containerMenu.setCarried(carried);

            // Mark to suppress the next right-button release.
            suppressNextRightRelease = true;
        }

        @SubscribeEvent
        public static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
            if (event.getButton() != 1)
                return;
            // The flag is set only by a handled press, so unrelated right releases are never
            // cancelled.
            if (!suppressNextRightRelease)
                return;

            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                // The flag is cleared even when nothing is cancelled, so a stale flag cannot
                // swallow a later release.
                suppressNextRightRelease = false;
                return;
            }

            // Only suppress if we're still holding a shell
            net.minecraft.world.item.ItemStack carried = mc.player.containerMenu.getCarried();
            // If the carried shell changed between press and release, the release passes through
            // to vanilla but the flag is still reset.
            if (!carried.isEmpty() && carried.getItem() instanceof ShellItem) {
                event.setCanceled(true);
            }

            // Reset the flag after handling the matching release
            suppressNextRightRelease = false;
        }
    }
}
