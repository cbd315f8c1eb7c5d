// Stand-in for the host (Minecraft): NBT list tag, a list of tags of one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }
    private ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }

    private boolean accepts(Tag t) {
        if (t.getId() == TAG_END) return false;
        if (type == TAG_END) { type = t.getId(); return true; }
        return type == t.getId();
    }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        return list.set(i, t);
    }
    @Override public void add(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        list.add(i, t);
    }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }

    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override public ListTag copy() {
        List<Tag> l = new ArrayList<>();
        for (Tag t : list) l.add(t.copy());
        return new ListTag(l, type);
    }

    @Override public String toString() {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Tag t : list) j.add(t.toString());
        return j.toString();
    }
}
