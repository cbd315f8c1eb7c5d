// Stand-in for the host (Minecraft/blaze3d): a pose stack that keeps its depth; transforms draw nothing.
package com.mojang.blaze3d.vertex;

import java.util.NoSuchElementException;

import org.joml.Quaternionf;

public class PoseStack {
    private int depth = 1;

    public void pushPose() { depth++; }

    public void popPose() {
        if (depth == 0) throw new NoSuchElementException();
        depth--;
    }

    public boolean clear() { return depth == 1; }

    public void translate(double x, double y, double z) { }

    public void translate(float x, float y, float z) { }

    public void scale(float x, float y, float z) { }

    public void mulPose(Quaternionf rotation) { }
}
