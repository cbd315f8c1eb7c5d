// Stand-in for the host (DataFixerUpper): encodes a value as some named entries of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Adds this value's entries to out. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, new LinkedHashMap<>()).flatMap(m -> {
                    Map<T, T> keyed = new LinkedHashMap<>();
                    m.forEach((k, v) -> keyed.put(ops.createString(k), v));
                    return ops.mergeToMap(prefix, keyed);
                });
            }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<String, T> m = new LinkedHashMap<>();
                    stream.forEach(p -> ops.getStringValue(p.getFirst()).result().ifPresent(k -> m.put(k, p.getSecond())));
                    return self.decode(ops, m).map(a -> Pair.of(a, input));
                });
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encodeStart(ops, input).map(t -> { out.put(name, t); return out; });
            }
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T t = input.get(name);
                return t == null ? DataResult.error(() -> "No key " + name + " in " + input.keySet()) : codec.parse(ops, t);
            }
        };
    }
}
