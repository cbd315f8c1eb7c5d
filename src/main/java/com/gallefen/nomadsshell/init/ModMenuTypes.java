/*
 * Registers the two shell menu types, ShellMenu and VirtualShellMenu, through a deferred register
 * in the nomadsshell namespace.
 */
package com.gallefen.nomadsshell.init;

import com.gallefen.nomadsshell.menu.ShellMenu;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(BuiltInRegistries.MENU, "nomadsshell");

    /**
     * IMenuTypeExtension.create takes a factory that also receives a network buffer. Each menu
     * constructor must therefore accept a window id, the player inventory and that buffer, which
     * carries extra data sent by the server when the menu opens on the client.
     */
    public static final Supplier<MenuType<ShellMenu>> shell_MENU = MENU_TYPES.register("shell",
            () -> IMenuTypeExtension.create(ShellMenu::new));

    public static final Supplier<MenuType<VirtualShellMenu>> VIRTUAL_shell_MENU = MENU_TYPES.register("virtual_shell",
            () -> IMenuTypeExtension.create(VirtualShellMenu::new));

    public static void register(IEventBus eventBus) {
        MENU_TYPES.register(eventBus);
    }
}
