/*
 * Drives the three settings surfaces by clicking fixed GUI coordinates and typing into fields: the
 * shell screen's settings widget, the all-settings screen it opens, and the admin screen behind
 * F8. It then checks the live config values, the worn shell's dimensions component, and the saved
 * files. A file is checked by setting a different value in memory and then calling reload, so only
 * a value that was written to disk comes back. Because the host and the configs are shared, every
 * test is followed by a reset of the owner profile, the client permission level and every config
 * value touched here, and both specs are saved.
 */
package com.gallefen.nomadsshell;

import static com.gallefen.nomadsshell.TestHost.clickWithFrames;
import static com.gallefen.nomadsshell.TestHost.expandSettings;
import static com.gallefen.nomadsshell.TestHost.openShellAndDrawFrame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.gallefen.nomadsshell.client.screen.AdminConfigScreen;
import com.gallefen.nomadsshell.client.screen.AllSettingsScreen;
import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.client.screen.overlay.SettingsWidget;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.config.ShellConfig;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellTier;
import com.gallefen.nomadsshell.network.ConfigUpdatePacket;
import com.gallefen.nomadsshell.network.UpdatePocketSettingsPacket;
import com.gallefen.nomadsshell.network.UpdateShellDimensionsPacket;
import com.mojang.authlib.GameProfile;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SettingsScreensTest {
    @AfterEach
    void restoreConfigs() {
        StandInLauncher host = TestHost.get();
        host.server.setSingleplayerProfile(host.player.getGameProfile());
        host.client.player.setPermissionLevel(host.player.getPermissionLevel());
        ShellConfig.SERVER.setDimensions(ShellTier.LEATHER, 8, 4);
        ShellConfig.SERVER.teleporterPocketWidth.set(17);
        ShellConfig.SERVER.teleporterPocketLength.set(17);
        ShellConfig.SERVER.teleporterPocketHeight.set(25);
        ShellConfig.SERVER.teleporterPocketBackground.set(0);
        ShellConfig.SERVER_SPEC.save();
        OverlayConfig.SETTINGS_EXPANDED.set(false);
        OverlayConfig.SETTINGS_DISPLAY_MODE.set(0);
        OverlayConfig.SETTINGS_VISIBLE_HEIGHT.set(0);
        OverlayConfig.SETTINGS_TAB_COUNT.set(1);
        OverlayConfig.SETTINGS_CURRENT_TAB.set(0);
        OverlayConfig.UI_THEME.set(0);
        OverlayConfig.ENABLE_UPGRADE.set(true);
        OverlayConfig.MEMORIZE_SLOT_SHOW_TOOLTIPS.set(true);
        OverlayConfig.ENABLE_ITEM_THROWING.set(true);
        OverlayConfig.SPEC.save();
    }

    @Test
    void settingsWidgetTogglesAndItsAllSettingsButtonOpensAllSettings() {
        StandInLauncher host = TestHost.withShell();
        SettingsWidget settings = expandSettings(host, openShellAndDrawFrame(host));
        clickWithFrames(host, settings.getX() + 20, settings.getY() + 44); // memorize mode
        clickWithFrames(host, settings.getX() + 20, settings.getY() + 62); // slot tooltips
        clickWithFrames(host, settings.getX() + 20, settings.getY() + 80); // item throwing
        VirtualShellScreen screen = (VirtualShellScreen) host.client.screen;
        assertTrue(screen.getOverlayManager().isMemorizeModeActive());
        reload(host, ModConfig.Type.CLIENT); // the toggles are read back from the saved file
        assertFalse(OverlayConfig.MEMORIZE_SLOT_SHOW_TOOLTIPS.get());
        assertFalse(OverlayConfig.ENABLE_ITEM_THROWING.get());

        clickWithFrames(host, settings.getX() + 20, settings.getY() + 26); // All settings
        assertInstanceOf(AllSettingsScreen.class, host.client.screen);
    }

    @Test
    void shellScreenTabsSwitchByClickAndPageKeysAndAreSaved() {
        StandInLauncher host = TestHost.withShell();
        VirtualShellScreen screen = openShellAndDrawFrame(host);
        SettingsWidget settings = expandSettings(host, screen);
        clickWithFrames(host, settings.getX() + 70, settings.getY() + 136); // mode: scroll bar
        clickWithFrames(host, settings.getX() + 70, settings.getY() + 136); // mode: tabs
        clickWithFrames(host, settings.getX() + 126, settings.getY() + 154); // tabs 1 -> 2
        clickWithFrames(host, settings.getX() + 134, settings.getY() + 6);  // collapse
        assertEquals(4, screen.getMenu().getVisibleColumns());

        clickWithFrames(host, screen.getGuiLeft() + 58, screen.getGuiTop() + 10); // the second tab
        assertEquals(1, OverlayConfig.SETTINGS_CURRENT_TAB.get());
        assertEquals(4, screen.getMenu().getStartColumn());
        // A value only in memory; the reload that follows brings back the 1 the click wrote to the
        // file.
        OverlayConfig.SETTINGS_CURRENT_TAB.set(5);
        reload(host, ModConfig.Type.CLIENT);
        assertEquals(1, OverlayConfig.SETTINGS_CURRENT_TAB.get()); // read back from the saved file

        TestHost.pressKey(host, GLFW.GLFW_KEY_PAGE_UP);
        assertEquals(0, screen.getMenu().getStartColumn());
        TestHost.pressKey(host, GLFW.GLFW_KEY_PAGE_DOWN);
        assertEquals(4, screen.getMenu().getStartColumn());
        assertEquals(1, OverlayConfig.SETTINGS_CURRENT_TAB.get());
    }

    @Test
    void allSettingsBackpackAndPocketTabsApply() {
        StandInLauncher host = TestHost.withShell();
        openAllSettings(host);
        retype(host, 150, 94, "5");  // width
        retype(host, 150, 134, "2"); // height
        clickWithFrames(host, 140, 170);     // Apply
        assertEquals(List.of(5, 2), host.player.getItemBySlot(EquipmentSlot.CHEST).get(ModDataComponents.shell_DIMENSIONS.get()));

        clickWithFrames(host, 320, 30);       // Pocket dimension tab
        retype(host, 160, 100, "21"); // width
        clickWithFrames(host, 160, 190);      // background: Overworld
        clickWithFrames(host, 160, 230);      // Apply
        assertEquals(21, ShellConfig.SERVER.teleporterPocketWidth.get());
        assertEquals(1, ShellConfig.SERVER.teleporterPocketBackground.get());
    }

    @Test
    void allSettingsPocketFieldsStartFromTheServerAndApplyKeepsIt() {
        StandInLauncher host = TestHost.withShell();
        ShellConfig.SERVER.teleporterPocketWidth.set(21);
        ShellConfig.SERVER.teleporterPocketLength.set(19);
        ShellConfig.SERVER.teleporterPocketHeight.set(30);
        ShellConfig.SERVER.teleporterPocketBackground.set(1);
        openAllSettings(host);
        clickWithFrames(host, 320, 30);       // Pocket dimension tab
        // Only the edit boxes are taken, in child order: width, length, height.
        assertEquals(List.of("21", "19", "30"), host.client.screen.children().stream().filter(EditBox.class::isInstance).map(b -> ((EditBox) b).getValue()).toList());
        clickWithFrames(host, 160, 230);      // Apply, nothing edited
        assertEquals(List.of(21, 19, 30, 1), List.of(ShellConfig.SERVER.teleporterPocketWidth.get(), ShellConfig.SERVER.teleporterPocketLength.get(),
                ShellConfig.SERVER.teleporterPocketHeight.get(), ShellConfig.SERVER.teleporterPocketBackground.get()));
    }

    @Test
    void generalTabIsSavedAndTheNextShellScreenFollowsIt() {
        StandInLauncher host = TestHost.withShell();
        openAllSettings(host);
        clickWithFrames(host, 210, 30);  // General tab
        clickWithFrames(host, 40, 100);  // theme: Light
        clickWithFrames(host, 40, 246);  // Upgrade: off
        clickWithFrames(host, 40, 276);  // mode: scroll bar
        clickWithFrames(host, 40, 276);  // mode: tabs
        clickWithFrames(host, 66, 328);  // tabs 1 -> 2
        clickWithFrames(host, 40, 358);  // Apply
        // Starting from mode 0, the two clicks cycle to 2, tabs.
        assertEquals(2, OverlayConfig.getDisplayMode());
        OverlayConfig.SETTINGS_TAB_COUNT.set(9);
        OverlayConfig.UI_THEME.set(0);
        reload(host, ModConfig.Type.CLIENT);
        assertEquals(2, OverlayConfig.SETTINGS_TAB_COUNT.get());
        assertEquals(1, OverlayConfig.getUiTheme());
        assertFalse(OverlayConfig.ENABLE_UPGRADE.get());

        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        VirtualShellScreen next = openShellAndDrawFrame(host);
        assertEquals(4, next.getMenu().getVisibleColumns());
        assertNull(next.getOverlayManager().getUpgrade());
        assertNotNull(next.getOverlayManager().getSettings());
    }

    @Test
    void adminTierSizeChangesTheTierMaximumAndIsSaved() {
        StandInLauncher host = TestHost.withShell();
        TestHost.pressKey(host, GLFW.GLFW_KEY_F8);
        assertInstanceOf(AdminConfigScreen.class, host.client.screen);
        retype(host, 150, 92, "");    // leather width left empty
        clickWithFrames(host, 40, 310);       // Apply tier dimensions
        assertEquals(8, ShellConfig.SERVER.getWidth(ShellTier.LEATHER));
        assertEquals(Component.translatable("nomadsshell.admin.error.empty_fields").withStyle(ChatFormatting.RED), lastMessage(host));
        retype(host, 150, 92, "x");   // a letter is refused by the field
        clickWithFrames(host, 40, 310);
        assertEquals(8, ShellConfig.SERVER.getWidth(ShellTier.LEATHER));

        retype(host, 150, 92, "10");
        clickWithFrames(host, 40, 310);
        assertEquals(10, ShellConfig.SERVER.getWidth(ShellTier.LEATHER));
        assertEquals(4, ShellConfig.SERVER.getHeight(ShellTier.LEATHER));
        assertEquals(Component.translatable("nomadsshell.admin.success.tier_dimensions"), lastMessage(host));
        ShellConfig.SERVER.leatherWidth.set(3);
        reload(host, ModConfig.Type.SERVER);
        assertEquals(10, ShellConfig.SERVER.getWidth(ShellTier.LEATHER)); // read back from the saved file

        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        openShellAndDrawFrame(host);
        // Asks for 12 columns, more than the new leather width of 10.
        PacketDistributor.sendToServer(new UpdateShellDimensionsPacket(12, 4));
        assertEquals(List.of(10, 4), host.player.getItemBySlot(EquipmentSlot.CHEST).get(ModDataComponents.shell_DIMENSIONS.get()));
    }

    @Test
    void adminPocketTabAppliesAndCreditsTabShowsNoFields() {
        StandInLauncher host = TestHost.withShell();
        TestHost.pressKey(host, GLFW.GLFW_KEY_F8);
        AdminConfigScreen screen = assertInstanceOf(AdminConfigScreen.class, host.client.screen);
        clickWithFrames(host, 180, 30);       // Pocket dimension tab
        retype(host, 160, 92, "30");  // width
        retype(host, 160, 142, "2");  // height, raised to 3
        clickWithFrames(host, 160, 168);      // background: Overworld
        clickWithFrames(host, 160, 204);      // Apply
        assertEquals(30, ShellConfig.SERVER.teleporterPocketWidth.get());
        assertEquals(3, ShellConfig.SERVER.teleporterPocketHeight.get());
        assertEquals(1, ShellConfig.SERVER.teleporterPocketBackground.get());
        ShellConfig.SERVER.teleporterPocketWidth.set(17);
        reload(host, ModConfig.Type.SERVER);
        assertEquals(30, ShellConfig.SERVER.teleporterPocketWidth.get());

        clickWithFrames(host, 300, 30);       // Credits tab
        assertTrue(screen.children().isEmpty());
    }

    @Test
    void nonOperatorCannotOpenTheAdminScreenNorChangeTheServerConfig() {
        StandInLauncher host = TestHost.withShell();
        host.client.player.setPermissionLevel(0);
        TestHost.pressKey(host, GLFW.GLFW_KEY_F8);
        assertNull(host.client.screen);

        // The singleplayer owner becomes another profile, so the test player no longer gets the
        // owner's operator rights.
        host.server.setSingleplayerProfile(new GameProfile(UUID.nameUUIDFromBytes("Owner".getBytes(StandardCharsets.UTF_8)), "Owner"));
        assertFalse(host.player.hasPermissions(2));
        PacketDistributor.sendToServer(new ConfigUpdatePacket(Map.of(ShellTier.LEATHER, new ConfigUpdatePacket.ConfigData(2, 2))));
        PacketDistributor.sendToServer(new UpdatePocketSettingsPacket(40, 40, 40, 1));
        assertEquals(8, ShellConfig.SERVER.getWidth(ShellTier.LEATHER));
        assertEquals(17, ShellConfig.SERVER.teleporterPocketWidth.get());
        reload(host, ModConfig.Type.SERVER);
        assertEquals(8, ShellConfig.SERVER.getWidth(ShellTier.LEATHER));
    }

    // ---- acting as the player ----

    /** Opens the shell, then the settings widget's "All settings" button. */
    private static void openAllSettings(StandInLauncher host) {
        SettingsWidget settings = expandSettings(host, openShellAndDrawFrame(host));
        clickWithFrames(host, settings.getX() + 20, settings.getY() + 26);
        assertInstanceOf(AllSettingsScreen.class, host.client.screen);
    }

    /** Clicks a text field, empties it and types the text, as the player does. */
    private static void retype(StandInLauncher host, double x, double y, String text) {
        // END puts the cursor after the text. Five backspaces empty a field of up to five
        // characters, which covers every value typed here.
        clickWithFrames(host, x, y);
        TestHost.pressKey(host, GLFW.GLFW_KEY_END);
        for (int i = 0; i < 5; i++) TestHost.pressKey(host, GLFW.GLFW_KEY_BACKSPACE);
        // Typing goes through the keyboard handler, so the field's own character filter applies;
        // that is how the "x" above is refused.
        for (char c : text.toCharArray()) host.client.keyboardHandler.charTyped(1L, c, 0);
    }

    /** The last message shown to the client player. */
    private static Component lastMessage(StandInLauncher host) {
        List<Component> messages = host.client.player.messages;
        // Returns null when no message has been shown yet.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Loads the config files of one type again, as the next start does. */
    private static void reload(StandInLauncher host, ModConfig.Type type) {
        // Server configs live under world/serverconfig in the run directory, and client configs
        // under config. Only this mod's configs of the given type are loaded again from there.
        var dir = type == ModConfig.Type.SERVER ? host.runDir.resolve("world").resolve("serverconfig") : host.runDir.resolve("config");
        host.container.getConfigs().stream().filter(c -> c.getType() == type).forEach(c -> c.load(dir));
    }
}
