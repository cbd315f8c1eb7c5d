// Stand-in for the host (Minecraft): the plain working registry behind every Registry.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.*;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Nothing here freezes the registry, so register succeeds at any time; Minecraft's
     * MappedRegistry throws once the registry is frozen, and its register also takes a
     * RegistrationInfo.
     */
    @Override public Holder.Reference<T> register(ResourceKey<T> k, T value) {
        Objects.requireNonNull(value);
        if (byLocation.containsKey(k.location())) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        ref.id = byId.size();
        byId.add(ref);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public int getId(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? -1 : r.id; }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public T get(ResourceLocation id) { Holder.Reference<T> r = byLocation.get(id); return r == null ? null : r.value(); }
    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value); }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).iterator(); }

    @Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }

    @Override public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.flatXmap(
            id -> containsKey(id) ? DataResult.success(get(id)) : DataResult.error(() -> "Unknown registry key in " + key + ": " + id),
            v -> byValue.containsKey(v) ? DataResult.success(getKey(v)) : DataResult.error(() -> "Unknown registry element in " + key + ": " + v));
    }

    @Override public void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
        byId.forEach(r -> r.tags.clear());
        newTags.forEach((tag, holders) -> {
            for (Holder<T> h : holders) if (h instanceof Holder.Reference<T> r) r.tags.add(tag);
        });
    }

    @Override public String toString() { return "Registry[" + key + "]"; }
}
