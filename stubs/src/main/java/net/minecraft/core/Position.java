// Stand-in for the host (Minecraft): a point in space (Vec3 is one).
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
