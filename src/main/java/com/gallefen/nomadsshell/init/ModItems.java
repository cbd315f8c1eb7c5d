/*
 * Registers the eight shell items, one per ShellTier. Each is a ShellItem limited to a stack of
 * one, and only the netherite shell is also fire resistant. The field named shell holds the
 * leather tier and serves as the creative tab's icon.
 */
package com.gallefen.nomadsshell.init;

import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.item.ShellTier;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "nomadsshell");

    /**
     * The registry name is plain shell, while the tier passed in is LEATHER.
     */
    public static final Supplier<Item> shell = ITEMS.register("shell",
            () -> new ShellItem(new Item.Properties().stacksTo(1), ShellTier.LEATHER));

    public static final Supplier<Item> COPPER_shell = ITEMS.register("copper_shell",
            () -> new ShellItem(new Item.Properties().stacksTo(1), ShellTier.COPPER));

    public static final Supplier<Item> IRON_shell = ITEMS.register("iron_shell",
            () -> new ShellItem(new Item.Properties().stacksTo(1), ShellTier.IRON));

    public static final Supplier<Item> GOLD_shell = ITEMS.register("gold_shell",
            () -> new ShellItem(new Item.Properties().stacksTo(1), ShellTier.GOLD));

    public static final Supplier<Item> EMERALD_shell = ITEMS.register("emerald_shell",
            () -> new ShellItem(new Item.Properties().stacksTo(1), ShellTier.EMERALD));

    public static final Supplier<Item> DIAMOND_shell = ITEMS.register("diamond_shell",
            () -> new ShellItem(new Item.Properties().stacksTo(1), ShellTier.DIAMOND));

    public static final Supplier<Item> DIAMOND_BLOCK_shell = ITEMS.register("diamond_block_shell",
            () -> new ShellItem(new Item.Properties().stacksTo(1), ShellTier.DIAMOND_BLOCK));

    public static final Supplier<Item> NETHERITE_shell = ITEMS.register("netherite_shell",
            () -> new ShellItem(new Item.Properties().stacksTo(1).fireResistant(), ShellTier.NETHERITE));

    /**
     * Must be called with the event bus so the deferred items are created at registration time.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
