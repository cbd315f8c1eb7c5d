package com.gallefen.nomadsshell.client.armor;

import com.gallefen.nomadsshell.item.ShellItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a ShellItem stack on a humanoid's back, following the body part so the shell tracks the
 * torso's pose each frame.
 */
public class ShellArmorRenderer {

    public static <T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> void renderShellArmor(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, M parentModel, ItemStack stack) {
        // Any other item is skipped, so callers may pass the stack without checking its type.
        if (!(stack.getItem() instanceof ShellItem)) return;

        ModelPart body = parentModel.body;

        // Every transform below stays inside this push and is undone by the pop, so later layers
        // see the caller's pose unchanged.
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
        ItemRenderer itemRenderer = mc.getItemRenderer();
        // Use FIXED context to use the flat back model
        itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());

        // Must pair with the push above.
        poseStack.popPose();
    }
}
