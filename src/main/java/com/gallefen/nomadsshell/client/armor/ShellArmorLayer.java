package com.gallefen.nomadsshell.client.armor;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws a shell worn in the chest slot on the entity's back. A shell worn through Curios is
 * drawn by ShellLayer instead.
 */
public class ShellArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    public ShellArmorLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The chest stack goes through as it is, empty or not. Curios-worn shells never reach this
        // layer, so a shell in both places is handled by two separate layers.
        ShellArmorRenderer.renderShellArmor(poseStack, buffer, packedLight, entity, getParentModel(), entity.getItemBySlot(EquipmentSlot.CHEST));
    }
}
