// Stand-in for the host (Minecraft): the client's copy of the level the player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, RecipeManager recipeManager) {
        super(dimension, true);
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
    }

    @Override
    public RecipeManager getRecipeManager() { return recipeManager; }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }
}
