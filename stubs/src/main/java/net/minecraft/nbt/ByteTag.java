// Stand-in for the host (Minecraft): NBT byte tag (also booleans).
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
    private final byte data;
    private ByteTag(byte data) { this.data = data; }
    /**
     * This makes a new tag on each call, where Minecraft hands out a cached instance for every
     * byte value.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }
    public static ByteTag valueOf(boolean data) { return data ? ONE : ZERO; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "b"; }
}
