// Stand-in for the host (Minecraft): one posed part of an entity model.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;

    /**
     * Never scales the part; the host also applies the part's scale after rotating.
     */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (zRot != 0.0F) poseStack.mulPose(Axis.ZP.rotation(zRot));
        if (yRot != 0.0F) poseStack.mulPose(Axis.YP.rotation(yRot));
        if (xRot != 0.0F) poseStack.mulPose(Axis.XP.rotation(xRot));
    }
}
