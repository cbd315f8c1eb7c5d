// Stand-in for the host (Minecraft): the loaded recipes, by type, matched against inputs.
package net.minecraft.world.item.crafting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    /** Replaces the loaded recipes with these, in this order. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : recipes) {
            if (map.put(holder.id(), holder) != null) throw new IllegalStateException("Duplicate recipe ignored with ID " + holder.id());
        }
        byName = map;
    }

    /** The first recipe of this type that matches the input. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<?> holder : byName.values()) {
            if (holder.value().getType() == type && ((T) holder.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) holder);
        }
        return Optional.empty();
    }
}
