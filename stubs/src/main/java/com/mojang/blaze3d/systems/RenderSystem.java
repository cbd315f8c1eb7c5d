// Stand-in for the host (Minecraft/blaze3d): render state switches, all no-ops.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() { }

    public static void enableDepthTest() { }

    public static void disableDepthTest() { }
}
