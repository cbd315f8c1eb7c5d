// Stand-in for the host (Minecraft): looks registered holders up; Provider stands for the registries given to save/load calls.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
