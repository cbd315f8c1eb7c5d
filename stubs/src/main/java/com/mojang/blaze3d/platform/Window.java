// Stand-in for the host (Minecraft/blaze3d): the game window's size and GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private int screenWidth;
    private int screenHeight;
    private final double guiScale;

    public Window(long handle, int screenWidth, int screenHeight, double guiScale) {
        this.handle = handle;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.guiScale = guiScale;
    }

    public long getWindow() { return handle; }

    public int getScreenWidth() { return screenWidth; }

    public int getScreenHeight() { return screenHeight; }

    public double getGuiScale() { return guiScale; }

    /** The player resizes the window; Minecraft.resizeDisplay hands the new size on to the screen. */
    public void setWindowed(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public int getGuiScaledWidth() { return (int) Math.ceil(screenWidth / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(screenHeight / guiScale); }
}
