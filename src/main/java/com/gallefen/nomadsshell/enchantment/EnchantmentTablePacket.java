/*
 * Empty class with no members and only a private constructor.
 */
package com.gallefen.nomadsshell.enchantment;

public class EnchantmentTablePacket {
    private EnchantmentTablePacket() {
    }
}
