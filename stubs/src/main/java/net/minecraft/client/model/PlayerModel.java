// Stand-in for the host (Minecraft): the player's model, wide or slim armed.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    private final boolean slim;

    public PlayerModel(boolean slim) { this.slim = slim; }
}
