// Stand-in for the host (Minecraft): math helpers.
package net.minecraft.util;

public class Mth {
    public static float wrapDegrees(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static int floor(double value) { return (int) Math.floor(value); }
}
