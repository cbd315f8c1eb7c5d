// Stand-in for the host (Minecraft): the common stream codecs.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.resources.ResourceKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, s) -> Utf8String.write(buf, s, 32767), buf -> Utf8String.read(buf, 32767));
    /**
     * Reading applies no size limit in this stub; the host reads compounds through an NBT
     * accounter that caps their size.
     */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buf, tag) -> new FriendlyByteBuf(buf).writeNbt(tag), buf -> {
        CompoundTag tag = new FriendlyByteBuf(buf).readNbt();
        if (tag == null) throw new IllegalArgumentException("Expected non-null compound tag");
        return tag;
    });

    /** Sends the value as the tag its codec makes. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        // This stub wraps the encoded tag in a compound under key v; the host writes the encoded
        // tag on its own, so the bytes on the wire differ.
        return StreamCodec.of((buf, value) -> {
            CompoundTag wrapper = new CompoundTag();
            wrapper.put("v", codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(s -> new IllegalArgumentException("Failed to encode: " + s + " " + value)));
            COMPOUND_TAG.encode(buf, wrapper);
        }, buf -> codec.parse(NbtOps.INSTANCE, COMPOUND_TAG.decode(buf).get("v")).getOrThrow(s -> new IllegalArgumentException("Failed to decode: " + s)));
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buf, v) -> VarInt.write(buf, toId.applyAsInt(v)), buf -> byId.apply(VarInt.read(buf)));
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of((buf, list) -> {
            VarInt.write(buf, list.size());
            for (V v : list) codec.encode(buf, v);
        }, buf -> {
            int n = VarInt.read(buf);
            List<V> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(codec.decode(buf));
            return list;
        });
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buf, map) -> {
            VarInt.write(buf, map.size());
            map.forEach((k, v) -> { keyCodec.encode(buf, k); valueCodec.encode(buf, v); });
        }, buf -> {
            int n = VarInt.read(buf);
            M map = factory.apply(n);
            for (int i = 0; i < n; i++) map.put(keyCodec.decode(buf), valueCodec.decode(buf));
            return map;
        });
    }

    /** A registry entry by its numeric id in the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> registryKey) {
        return StreamCodec.of((buf, v) -> {
            Registry<T> registry = buf.registryAccess().registryOrThrow(registryKey);
            int id = registry.getId(v);
            if (id < 0) throw new IllegalArgumentException("Can't find id for '" + v + "' in registry " + registryKey.location());
            buf.writeVarInt(id);
        }, buf -> {
            int id = buf.readVarInt();
            T v = buf.registryAccess().registryOrThrow(registryKey).byId(id);
            if (v == null) throw new IllegalArgumentException("Unknown id " + id + " in registry " + registryKey.location());
            return v;
        });
    }
}
