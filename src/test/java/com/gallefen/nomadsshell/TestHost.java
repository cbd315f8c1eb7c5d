package com.gallefen.nomadsshell;

import java.nio.file.Path;

import com.gallefen.nomadsshell.init.ModItems;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Boots the mod once per test run through the stand-in launcher, as the host would.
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
}
