/*
 * Draws a curio item stack on the back of an entity whose model is humanoid, anchored to the
 * model's body part so it follows the torso. The render method checks the model type, pushes a
 * pose, applies the body's transform, then a fixed offset, flip and scale, renders the stack as a
 * fixed-display item and pops the pose.
 */
package com.gallefen.nomadsshell.client.curios;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public class ShellLayer implements ICurioRenderer {
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
                                                                                  PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent,
                                                                                  MultiBufferSource multiBufferSource, int light, float limbSwing,
                                                                                  float limbSwingAmount, float partialTicks, float ageInTicks,
                                                                                  float netHeadYaw, float headPitch) {
        EntityModel<T> model = renderLayerParent.getModel();
        // Models without humanoid parts draw nothing; returning before pushPose keeps the pose
        // stack balanced.
        if (!(model instanceof HumanoidModel<?>)) return;
        // The instanceof check above guarantees this cast succeeds, and keeping T lets the body
        // part be read.
        HumanoidModel<T> humanoidModel = (HumanoidModel<T>) model;

        // The body part carries the pose set by the current animation, so the shell leans and
        // crouches with the torso.
        ModelPart body = humanoidModel.body;

        // Every transform below stays inside this push and the matching pop, so later render
        // layers are not shifted.
        poseStack.pushPose();
        
        // Align with the body
        body.translateAndRotate(poseStack);
        
        // Position the shell on the back
        poseStack.translate(0, 0.42, 0.2);
        
        // Flip it to face outward (from the perspective of looking at the player)
        poseStack.mulPose(Axis.XP.rotationDegrees(180));
        
        // Scale to roughly match the body volume
        poseStack.scale(1.0f, 1.1f, 1.25f);

        Minecraft mc = Minecraft.getInstance();
        // Use FIXED context to use the flat back model
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, poseStack, multiBufferSource, slotContext.entity().level(), 0);
        
        poseStack.popPose();

    }
}
