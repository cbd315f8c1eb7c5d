// Stand-in for the host (Minecraft): who runs a command, with its permission level.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;


public class CommandSourceStack {
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(Entity entity, int permissionLevel) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * Sent unstyled, and dropped when there is no entity; the host sends failures in red to any
     * source.
     */
    public void sendFailure(Component message) {
        if (entity != null) entity.sendSystemMessage(message);
    }
}
