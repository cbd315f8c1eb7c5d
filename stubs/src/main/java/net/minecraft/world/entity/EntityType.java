// Stand-in for the host (Minecraft): a kind of entity with its size.
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("armor_stand", 0.5f, 1.975f);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", 0.25f, 0.25f);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6f, 1.8f);

    private final String id;
    private final float width;
    private final float height;

    public EntityType(String id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
