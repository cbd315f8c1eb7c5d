package com.gallefen.nomadsshell;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.client.screen.overlay.OverlayWidget;
import com.gallefen.nomadsshell.client.screen.overlay.SettingsWidget;
import com.gallefen.nomadsshell.client.screen.overlay.UpgradeDefinitions;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.init.ModItems;
import com.gallefen.nomadsshell.inventory.VirtualInventory;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.network.ExecuteUpgradeCommandPacket;
import com.gallefen.nomadsshell.upgrade.UpgradeCommandRegistry;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Boots the mod once per test run through the stand-in launcher, as the host would, and acts as
 * the player on it.
 */
public final class TestHost {
    private static StandInLauncher launcher;

    public static synchronized StandInLauncher get() {
        if (launcher == null) {
            try {
                launcher = StandInLauncher.launch(Path.of("target", "test-run"), line -> { });
            } catch (Exception e) {
                throw new IllegalStateException("The mod failed to load", e);
            }
        }
        return launcher;
    }

    /**
     * The booted host with the player's screen closed, an empty inventory and a new leather shell
     * in the chest slot, synced to the client.
     */
    public static StandInLauncher withShell() {
        StandInLauncher host = get();
        if (host.client.screen != null) host.client.player.closeContainer();
        host.client.setScreen(null);
        host.player.getInventory().clearContent();
        CuriosApi.getCuriosInventory(host.player).ifPresent(curios -> curios.setEquippedCurio("back", 0, ItemStack.EMPTY));
        host.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.shell.get()));
        host.syncToClient();
        return host;
    }

    /** Presses and releases a key in the client's window, as the player does. */
    public static void pressKey(StandInLauncher host, int key) {
        host.client.keyboardHandler.keyPress(1L, key, 0, GLFW.GLFW_PRESS, 0);
        host.client.keyboardHandler.keyPress(1L, key, 0, GLFW.GLFW_RELEASE, 0);
    }

    /** Runs the action with the left shift key held down. */
    public static void withShiftHeld(StandInLauncher host, Runnable action) {
        host.client.keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
        action.run();
        host.client.keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_RELEASE, 0);
    }

    // ---- the worn shell and its screen ----

    /** The server player's worn shell, as the mod finds it. */
    public static ItemStack wornShell(StandInLauncher host) {
        return ShellItem.findWornshell(host.player);
    }

    /** Puts the stacks into the first slots of the worn shell's inventory, without syncing the client. */
    public static void putInShell(StandInLauncher host, ItemStack... stacks) {
        VirtualInventory inventory = ShellItem.getVirtualInventory(wornShell(host));
        for (int i = 0; i < stacks.length; i++) inventory.setItem(i, stacks[i]);
        ShellItem.setVirtualInventory(wornShell(host), inventory);
    }

    /** Presses the open key and returns the shell screen. */
    public static VirtualShellScreen openShell(StandInLauncher host) {
        pressKey(host, GLFW.GLFW_KEY_B);
        return (VirtualShellScreen) host.client.screen;
    }

    /** Presses the open key, asserts that the shell screen is open and draws a frame with the mouse at (0, 0). */
    public static VirtualShellScreen openShellAndDrawFrame(StandInLauncher host) {
        pressKey(host, GLFW.GLFW_KEY_B);
        VirtualShellScreen screen = assertInstanceOf(VirtualShellScreen.class, host.client.screen);
        drawFrame(host, 0, 0);
        return screen;
    }

    /** Unlocks the widgets on the worn shell at the tier as the server does, then opens the shell screen with its key. */
    public static VirtualShellScreen openShellWithWidgets(StandInLauncher host, WidgetTier tier, WidgetType... types) {
        for (WidgetType type : types) {
            WidgetUnlockSystem.unlock(type, wornShell(host));
            WidgetUnlockSystem.setWidgetTier(type, tier, wornShell(host));
        }
        host.syncToClient();
        return openShell(host);
    }

    /** Sends the upgrade commands as a player in creative, who pays for no node, each with the first node that maps to it. */
    public static void runUpgradeCommands(StandInLauncher host, String... commandIds) {
        host.player.getAbilities().instabuild = true;
        for (String id : commandIds) {
            String node = UpgradeDefinitions.getAllNodes().stream().map(n -> n.id)
                    .filter(n -> id.equals(UpgradeCommandRegistry.getCommandIdForNode(n))).findFirst().orElseThrow();
            PacketDistributor.sendToServer(new ExecuteUpgradeCommandPacket(id, node));
        }
        host.player.getAbilities().instabuild = false;
    }

    /** The screen's first overlay widget of the class. */
    public static <T extends OverlayWidget> T widget(VirtualShellScreen screen, Class<T> type) {
        return screen.getOverlayManager().getOverlays().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** Asserts that no two of the screen's widgets overlap. */
    public static void assertNoOverlap(VirtualShellScreen screen) {
        List<OverlayWidget> widgets = screen.getOverlayManager().getOverlays();
        for (OverlayWidget a : widgets)
            for (OverlayWidget b : widgets)
                assertTrue(a == b || a.getX() + a.getWidth() <= b.getX() || b.getX() + b.getWidth() <= a.getX()
                        || a.getY() + a.getHeight() <= b.getY() || b.getY() + b.getHeight() <= a.getY(), a + " over " + b);
    }

    /** Clicks the settings widget's panel open, as the player does when it is collapsed. */
    public static SettingsWidget expandSettings(StandInLauncher host, VirtualShellScreen screen) {
        SettingsWidget settings = screen.getOverlayManager().getSettings();
        if (!settings.isExpanded()) clickWithFrames(host, settings.getX() + 18, settings.getY() + 24);
        assertTrue(settings.isExpanded());
        return settings;
    }

    // ---- the stack on the cursor ----

    /** Sets the server menu's cursor stack directly and syncs it to the client. */
    public static void setCarried(StandInLauncher host, ItemStack stack) {
        host.player.containerMenu.setCarried(stack);
        host.syncToClient();
    }

    /** Puts the stack into the first hotbar slot and picks it up with a click on that slot, as the player does. */
    public static void carryFromHotbar(StandInLauncher host, ItemStack stack) {
        host.player.getInventory().setItem(0, stack);
        host.syncToClient();
        clickFirstHotbarSlot(host);
    }

    /** A pick-up click on the client menu's slot for the first hotbar slot. */
    public static void clickFirstHotbarSlot(StandInLauncher host) {
        AbstractContainerMenu menu = host.client.player.containerMenu;
        Slot slot = menu.slots.stream().filter(s -> s.container == host.client.player.getInventory() && s.getContainerSlot() == 0).findFirst().orElseThrow();
        host.client.gameMode.handleInventoryMouseClick(menu.containerId, slot.index, 0, ClickType.PICKUP, host.client.player);
    }

    // ---- the window's mouse, at GUI coordinates ----

    private static void moveMouse(StandInLauncher host, double x, double y) {
        double scale = host.client.getWindow().getGuiScale();
        host.client.mouseHandler.onMove(1L, x * scale, y * scale);
    }

    private static void pressAndRelease(StandInLauncher host, int button) {
        host.client.mouseHandler.onPress(1L, button, GLFW.GLFW_PRESS, 0);
        host.client.mouseHandler.onPress(1L, button, GLFW.GLFW_RELEASE, 0);
    }

    /** Moves the mouse there, then presses and releases the button; draws no frame. */
    public static void click(StandInLauncher host, double x, double y, int button) {
        moveMouse(host, x, y);
        pressAndRelease(host, button);
    }

    public static void click(StandInLauncher host, double x, double y) {
        click(host, x, y, 0);
    }

    /** Moves the mouse there and draws a frame, as the host does each frame. */
    public static void drawFrame(StandInLauncher host, double x, double y) {
        moveMouse(host, x, y);
        if (host.client.screen != null) host.client.screen.render(new GuiGraphics(host.client), (int) x, (int) y, 0);
    }

    /** A click there with a frame drawn before and after it. */
    public static void clickWithFrames(StandInLauncher host, double x, double y, int button) {
        drawFrame(host, x, y);
        pressAndRelease(host, button);
        drawFrame(host, x, y);
    }

    public static void clickWithFrames(StandInLauncher host, double x, double y) {
        clickWithFrames(host, x, y, 0);
    }
}
