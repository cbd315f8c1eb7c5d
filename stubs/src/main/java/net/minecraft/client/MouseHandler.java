// Stand-in for the host (Minecraft): the mouse; the launcher feeds it moves, presses and scrolls as GLFW would.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    private double guiX() { Window w = minecraft.getWindow(); return xpos * w.getGuiScaledWidth() / w.getScreenWidth(); }

    private double guiY() { Window w = minecraft.getWindow(); return ypos * w.getGuiScaledHeight() / w.getScreenHeight(); }

    // GLFW cursor callback: x and y in window pixels.
    public void onMove(long window, double x, double y) {
        Window w = minecraft.getWindow();
        double dx = (x - xpos) * w.getGuiScaledWidth() / w.getScreenWidth();
        double dy = (y - ypos) * w.getGuiScaledHeight() / w.getScreenHeight();
        this.xpos = x;
        this.ypos = y;
        Screen screen = minecraft.screen;
        if (screen == null) return;
        screen.mouseMoved(guiX(), guiY());
        if (activeButton != -1) screen.mouseDragged(guiX(), guiY(), activeButton, dx, dy);
    }

    // GLFW button callback: action 1 = press, 0 = release.
    public void onPress(long window, int button, int action, int modifiers) {
        boolean press = action == 1;
        if (press) activeButton = button; else if (activeButton == button) activeButton = -1;
        Screen screen = minecraft.screen;
        // Without a screen the press stops here; the real handler goes on to press the key mapping
        // bound to that button.
        if (screen == null) return;
        double x = guiX();
        double y = guiY();
        if (press) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled()) {
                screen.mouseClicked(x, y, button);
            }
        } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button)).isCanceled()) {
            screen.mouseReleased(x, y, button);
        }
    }

    // GLFW scroll callback.
    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.screen;
        // Without a screen nothing scrolls here, where the real handler scrolls the hotbar.
        if (screen != null) screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
    }
}
