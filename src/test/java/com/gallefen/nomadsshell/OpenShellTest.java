package com.gallefen.nomadsshell;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.init.ModItems;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Each test takes the shared host from TestHost.withShell(), which starts it wearing a shell.
 */
class OpenShellTest {
    @Test
    void openKeyOpensTheWornShell() {
        StandInLauncher host = TestHost.withShell();
        TestHost.pressKey(host, GLFW.GLFW_KEY_B);
        assertInstanceOf(VirtualShellMenu.class, host.player.containerMenu);
        assertInstanceOf(VirtualShellScreen.class, host.client.screen);
    }

    @Test
    void everyWidgetOnAFullHdWindowHasItsOwnDefaultRectangle() {
        StandInLauncher host = TestHost.withShell();
        host.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.IRON_shell.get()));
        VirtualShellScreen screen = TestHost.openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.values());
        // The finally block puts the window back to 854 by 480, so a failed assertion cannot leave
        // later tests drawing at full HD.
        try {
            host.client.getWindow().setWindowed(1920, 1080); // at GUI scale 2: 960 by 540
            // Without the resize the GUI scale and widget layout would still follow the old window
            // size.
            host.client.resizeDisplay();
            // One frame must be drawn so the widgets get their rectangles before overlap is
            // checked.
            TestHost.drawFrame(host, 0, 0);
            TestHost.assertNoOverlap(screen);
        } finally {
            host.client.getWindow().setWindowed(854, 480);
            host.client.resizeDisplay();
        }
    }
}
