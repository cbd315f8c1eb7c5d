// Stand-in for the host (Minecraft): the armour stand's renderer, with a humanoid model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.decoration.ArmorStand;

public class ArmorStandRenderer extends LivingEntityRenderer<ArmorStand, HumanoidModel<ArmorStand>> {
    public ArmorStandRenderer() { super(new HumanoidModel<>()); }
}
