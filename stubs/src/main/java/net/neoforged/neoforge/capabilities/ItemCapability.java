// Stand-in for the host (NeoForge): a named capability that item stacks can provide.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

/**
 * Names an item capability; create builds a new one each call, where NeoForge reuses one per name.
 */
public final class ItemCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new ItemCapability<>(name, typeClass, contextClass);
    }

    @Override
    public String toString() { return "ItemCapability[" + name + ": " + typeClass.getSimpleName() + ", " + contextClass.getSimpleName() + "]"; }
}
