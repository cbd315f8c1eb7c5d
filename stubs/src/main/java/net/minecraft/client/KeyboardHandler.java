// Stand-in for the host (Minecraft): the keyboard; the launcher feeds it key and character events as GLFW would.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    // GLFW key callback: action 1 = press, 2 = repeat, 0 = release.
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != 0);
        Screen screen = minecraft.screen;
        if (screen != null) {
            // No ScreenEvent key events are posted around these calls, unlike NeoForge.
            boolean handled = action == 0 ? screen.keyReleased(key, scanCode, modifiers) : screen.keyPressed(key, scanCode, modifiers);
            if (handled) return;
        }
        if (action != 0 && minecraft.screen == null) KeyMapping.click(InputConstants.getKey(key, scanCode));
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    // GLFW char callback.
    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen != null) screen.charTyped((char) codePoint, modifiers);
    }
}
