/*
 * Registers one creative tab in the nomadsshell namespace that lists the eight shell items from
 * weakest to strongest, with the leather shell as its icon. register must be given an event bus
 * for the deferred tab to be created.
 */
package com.gallefen.nomadsshell.init;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(BuiltInRegistries.CREATIVE_MODE_TAB, "nomadsshell");

    /**
     * The builder lambda runs only when the registry fires, so the item suppliers it reads are
     * resolved then, not when this class loads.
     */
    public static final Supplier<CreativeModeTab> NOMADS_SHELL_TAB = CREATIVE_MODE_TABS.register("nomads_shell_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.nomadsshell"))
                    .icon(() -> new ItemStack(ModItems.shell.get()))
                    .displayItems((parameters, output) -> {
                        // Add all shell tiers to the creative tab, ordered from weakest to strongest
                        output.accept(ModItems.shell.get());           // Leather
                        output.accept(ModItems.COPPER_shell.get());    // Copper
                        output.accept(ModItems.IRON_shell.get());      // Iron
                        output.accept(ModItems.GOLD_shell.get());      // Gold
                        output.accept(ModItems.EMERALD_shell.get());   // Emerald
                        output.accept(ModItems.DIAMOND_shell.get());   // Diamond
                        output.accept(ModItems.DIAMOND_BLOCK_shell.get()); // Diamond Block
                        output.accept(ModItems.NETHERITE_shell.get()); // Netherite
                    })
                    .build()
    );

    /**
     * Attaches the deferred register to the bus so the tab is registered during the registry
     * event.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
