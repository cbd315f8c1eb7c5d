// Stand-in for the host (Curios): the render layer Curios adds to players, drawing each equipped curio with its registered renderer.
package top.theillusivec4.curios.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Draws only the first non-empty curio, in slot-type order; Curios draws each equipped, visible
 * curio that has a renderer.
 */
public class CuriosLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final RenderLayerParent<T, M> parent;

    public CuriosLayer(RenderLayerParent<T, M> parent) {
        super(parent);
        this.parent = parent;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, T entity, float limbSwing, float limbSwingAmount,
            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        CuriosApi.getCuriosInventory(entity).flatMap(inv -> inv.findFirstCurio(stack -> !stack.isEmpty())).ifPresent(curio ->
                CuriosRendererRegistry.getRenderer(curio.stack().getItem()).ifPresent(renderer -> renderer.render(curio.stack(), curio.slotContext(),
                        poseStack, parent, buffer, light, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch)));
    }
}
