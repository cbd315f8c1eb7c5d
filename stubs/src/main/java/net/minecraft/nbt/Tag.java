// Stand-in for the host (Minecraft): the NBT tag interface.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_INT = 3, TAG_FLOAT = 5, TAG_DOUBLE = 6,
        TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    /** The raw text for a string tag, the SNBT form for every other tag. */
    default String getAsString() { return toString(); }
}
