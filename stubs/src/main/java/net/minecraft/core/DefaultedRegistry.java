// Stand-in for the host (Minecraft): a registry that answers unknown ids with its default value.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
