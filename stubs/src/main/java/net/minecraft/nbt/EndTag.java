// Stand-in for the host (Minecraft): the NBT end tag, used as "nothing".
package net.minecraft.nbt;

public class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    private EndTag() {}
    @Override public byte getId() { return TAG_END; }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return "END"; }
}
