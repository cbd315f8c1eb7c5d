// Stand-in for the host (NeoForge): a registry entry's holder, bound when its RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    /** Binds to the registry's holder for this key once the entry is registered. */
    void bind(Registry<R> registry) {
        this.holder = registry.getHolder(key).orElseThrow(() -> new IllegalStateException("Registry has no entry for " + key));
    }

    /**
     * Only bind sets this, unlike NeoForge, which looks the key up in its registry on first
     * access.
     */
    private Holder<R> holder() {
        if (holder == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() { return (T) holder().value(); }

    @Override public R value() { return holder().value(); }
    @Override public boolean isBound() { return holder != null && holder.isBound(); }
    @Override public boolean is(TagKey<R> tag) { return isBound() && holder.is(tag); }
    @Override public Stream<TagKey<R>> tags() { return isBound() ? holder.tags() : Stream.empty(); }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}
