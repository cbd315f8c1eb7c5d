// Stand-in for the host (Minecraft): a set of enabled feature flags (only the default set exists here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    FeatureFlagSet() {
    }
}
