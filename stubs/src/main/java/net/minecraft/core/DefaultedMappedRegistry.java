// Stand-in for the host (Minecraft): a MappedRegistry whose unknown ids give the default entry (air, empty...).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override public T get(ResourceLocation id) { T v = super.get(id); return v != null ? v : super.get(defaultKey); }
    @Override public ResourceLocation getKey(T value) { ResourceLocation id = super.getKey(value); return id != null ? id : defaultKey; }
    @Override public T byId(int id) { T v = super.byId(id); return v != null ? v : super.get(defaultKey); }
}
