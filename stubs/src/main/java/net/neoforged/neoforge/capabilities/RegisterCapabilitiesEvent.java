// Stand-in for the host (NeoForge): mod-bus event in which mods attach capability providers to items.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Collects item capability providers; a second provider for the same item replaces the first here,
 * where NeoForge keeps both.
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    private final Map<ItemCapability<?, ?>, Map<Item, ICapabilityProvider<ItemStack, ?, ?>>> itemProviders = new HashMap<>();

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
        Map<Item, ICapabilityProvider<ItemStack, ?, ?>> byItem = itemProviders.computeIfAbsent(capability, k -> new HashMap<>());
        for (ItemLike item : items) byItem.put(item.asItem(), provider);
    }
}
