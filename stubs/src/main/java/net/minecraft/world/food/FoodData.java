// Stand-in for the host (Minecraft): a player's hunger, saturation and exhaustion.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

/**
 * Unlike Minecraft's, tick ignores difficulty and gamerules, lacks fast saturated healing at full
 * hunger, and never deals starvation damage.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = saturation; }
    public void addExhaustion(float exhaustion) { exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0f); }

    public void eat(int nutrition, float saturation) {
        foodLevel = Math.max(0, Math.min(foodLevel + nutrition, 20));
        saturationLevel = Math.max(0f, Math.min(saturationLevel + saturation, foodLevel));
    }

    public void eat(FoodProperties food) { eat(food.nutrition(), food.saturation()); }

    /** Exhaustion wears saturation, then hunger, down; a well-fed hurt player heals one point every 80 ticks. */
    public void tick(Player player) {
        if (exhaustionLevel > 4.0f) {
            exhaustionLevel -= 4.0f;
            if (saturationLevel > 0.0f) saturationLevel = Math.max(saturationLevel - 1.0f, 0.0f);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        if (foodLevel >= 18 && player.isHurt()) {
            if (++tickTimer >= 80) {
                player.heal(1.0f);
                addExhaustion(6.0f);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }
}
