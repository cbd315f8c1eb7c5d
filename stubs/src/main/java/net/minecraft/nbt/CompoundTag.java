// Stand-in for the host (Minecraft): NBT compound tag, a string-keyed map of tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.*;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags;
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        // Only the NBT format (NbtOps) exists here: the tag is its own encoding.
        @SuppressWarnings("unchecked")
        @Override public <T> DataResult<T> encode(CompoundTag input, DynamicOps<T> ops, T prefix) {
            // This fails for any ops that is not NBT-based; Minecraft's codec converts through
            // Dynamic, so JSON and other formats work there.
            return ops.empty() instanceof Tag ? DataResult.success((T) input.copy()) : DataResult.error(() -> "Not an NBT format: " + ops);
        }
        @Override public <T> DataResult<Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
            return input instanceof CompoundTag c ? DataResult.success(Pair.of(c.copy(), ops.empty())) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    public CompoundTag() { this(new HashMap<>()); }
    protected CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Tag put(String key, Tag value) { return tags.put(key, Objects.requireNonNull(value)); }
    public void putInt(String key, int v) { put(key, IntTag.valueOf(v)); }
    public void putFloat(String key, float v) { put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { put(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { put(key, ByteTag.valueOf(v)); }
    public void putIntArray(String key, int[] v) { put(key, new IntArrayTag(v)); }

    public Tag get(String key) { return tags.get(key); }
    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean contains(String key, int type) {
        int t = getTagType(key);
        return t == type || (type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE);
    }

    private NumericTag num(String key) { return contains(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : null; }
    public byte getByte(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsByte(); }
    public int getInt(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsInt(); }
    public float getFloat(String key) { NumericTag n = num(key); return n == null ? 0f : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = num(key); return n == null ? 0d : n.getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return contains(key, TAG_STRING) ? tags.get(key).getAsString() : ""; }
    public int[] getIntArray(String key) { return contains(key, TAG_INT_ARRAY) ? ((IntArrayTag) tags.get(key)).getAsIntArray() : new int[0]; }
    public CompoundTag getCompound(String key) { return contains(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag(); }
    public ListTag getList(String key, int type) {
        if (getTagType(key) == TAG_LIST) {
            ListTag l = (ListTag) tags.get(key);
            if (l.isEmpty() || l.getElementType() == type) return l;
        }
        return new ListTag();
    }

    public void remove(String key) { tags.remove(key); }

    @Override public CompoundTag copy() {
        Map<String, Tag> m = new HashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }

    @Override public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (String k : keys) j.add((SIMPLE_KEY.matcher(k).matches() ? k : StringTag.quoteAndEscape(k)) + ":" + tags.get(k));
        return j.toString();
    }
}
