// Stand-in for the host (Minecraft): DynamicOps over NBT tags, so codecs encode to and decode from tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public Tag createString(String s) { return StringTag.valueOf(s); }

    @Override public Tag createList(Stream<Tag> elements) {
        ListTag list = new ListTag();
        elements.forEach(list::add);
        return list;
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    @Override public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        // Each key is turned into a name with getAsString, with no check of its type; Minecraft's
        // NbtOps reports an error for keys that are not string tags.
        values.forEach((k, v) -> out.put(k.getAsString(), v));
        return DataResult.success(out);
    }

    @Override public String toString() { return "NBT"; }
}
