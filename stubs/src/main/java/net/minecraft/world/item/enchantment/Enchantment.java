// Stand-in for the host (Minecraft): an enchantment kind (data-driven in the host, referred to by Holder).
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description) {
}
