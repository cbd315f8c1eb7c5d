package com.gallefen.nomadsshell;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;

import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class OpenShellTest {
    @Test
    void openKeyOpensTheWornShell() {
        StandInLauncher host = TestHost.withShell();
        TestHost.pressKey(host, GLFW.GLFW_KEY_B);
        assertInstanceOf(VirtualShellMenu.class, host.player.containerMenu);
        assertInstanceOf(VirtualShellScreen.class, host.client.screen);
    }
}
