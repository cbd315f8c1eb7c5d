// Stand-in for the host (Minecraft): the enchanted book, whose enchantments are stored, not applied.
package net.minecraft.world.item;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) { super(properties); }
}
