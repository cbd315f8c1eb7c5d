// Stand-in for the host (Minecraft): what eating an item gives.
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Unlike Minecraft's builder, this one has no fast option, so every built food takes 1.6 seconds
 * to eat.
 */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds, List<PossibleEffect> effects) {
    /** An effect given with this probability when the food is eaten. */
    public record PossibleEffect(Supplier<MobEffectInstance> effectSupplier, float probability) {
        public MobEffectInstance effect() { return new MobEffectInstance(effectSupplier.get()); }
    }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private float eatSeconds = 1.6f;
        private final List<PossibleEffect> effects = new ArrayList<>();

        public Builder nutrition(int nutrition) { this.nutrition = nutrition; return this; }
        public Builder saturationModifier(float modifier) { this.saturationModifier = modifier; return this; }
        public Builder alwaysEdible() { this.canAlwaysEat = true; return this; }
        public Builder effect(Supplier<MobEffectInstance> effect, float probability) { effects.add(new PossibleEffect(effect, probability)); return this; }
        public FoodProperties build() {
            return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0f, canAlwaysEat, eatSeconds, List.copyOf(effects));
        }
    }
}
