// Stand-in for the host (Minecraft): NBT int array tag.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.StringJoiner;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsIntArray() { return data; }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringJoiner j = new StringJoiner(",", "[I;", "]");
        for (int i : data) j.add(Integer.toString(i));
        return j.toString();
    }
}
