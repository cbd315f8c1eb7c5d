/*
 * Checks against a running host that the mod's registrations took effect: the eight shell items in
 * the item registry, screen factories for both shell menus, each network payload with its
 * direction, the key mappings, the widgetdebug command, and the creative tab's contents and order.
 * Each test fetches the host from TestHost before it reads any registry. The expected counts and
 * names are fixed in the tests, so adding or removing a registration means updating them here.
 */
package com.gallefen.nomadsshell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

import com.gallefen.nomadsshell.init.ModCreativeTabs;
import com.gallefen.nomadsshell.init.ModItems;
import com.gallefen.nomadsshell.init.ModMenuTypes;
import com.gallefen.nomadsshell.item.ShellItem;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class BootTest {
    /**
     * Order matters here: keysCommandAndCreativeTab compares this list with equals to the tab's
     * items, so it must list the paths in the order the tab shows them, not just the same set.
     */
    private static final List<String> SHELLS = List.of("shell", "copper_shell", "iron_shell", "gold_shell",
            "emerald_shell", "diamond_shell", "diamond_block_shell", "netherite_shell");

    @Test
    void itemRegisterHoldsTheEightShells() {
        TestHost.get();
        for (String name : SHELLS) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("nomadsshell", name));
            assertTrue(item instanceof ShellItem, name);
        }
        // Also ties the registry entry to the ModItems holder, so the holder resolves to the very
        // instance the registry holds.
        assertEquals(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("nomadsshell", "netherite_shell")), ModItems.NETHERITE_shell.get());
    }

    @Test
    void menusHaveTheirScreens() {
        TestHost.get();
        assertTrue(MenuScreens.getScreenFactory(ModMenuTypes.shell_MENU.get()).isPresent());
        assertTrue(MenuScreens.getScreenFactory(ModMenuTypes.VIRTUAL_shell_MENU.get()).isPresent());
    }

    @Test
    void everyPayloadIsRegisteredWithItsDirection() throws Exception {
        TestHost.get();
        int toServer = 0, toClient = 0;
        // Finds payload classes by listing the compiled network package as a directory; new
        // File(URI) accepts only file: URIs, so this needs the classes on disk rather than inside
        // a jar.
        File dir = new File(Objects.requireNonNull(ShellItem.class.getResource("/com/gallefen/nomadsshell/network")).toURI());
        for (String file : Objects.requireNonNull(dir.list())) {
            if (!file.endsWith(".class")) continue;
            // Nested classes are listed as Outer$Inner.class, and Class.forName takes that binary
            // name, so they load as well.
            Class<?> c = Class.forName("com.gallefen.nomadsshell.network." + file.replace(".class", ""));
            if (!CustomPacketPayload.class.isAssignableFrom(c)) continue;
            // getField requires a public TYPE field; a payload class without one throws
            // NoSuchFieldException and fails the test, and get(null) reads it as a static.
            Field type = c.getField("TYPE");
            NetworkRegistry.PayloadRegistration<?> reg = NetworkRegistry.get(((CustomPacketPayload.Type<?>) type.get(null)).id());
            if (reg == null) continue; // the older UpgradeWidgetPacket, which nothing sends
            // A payload registered for both directions counts once in each total, so the two
            // totals can overlap.
            if (reg.toServer()) toServer++;
            if (reg.toClient()) toClient++;
        }
        // Any payload added or removed, or with its direction changed, moves these totals.
        assertEquals(42, toServer);
        assertEquals(13, toClient);
    }

    @Test
    void keysCommandAndCreativeTab() {
        StandInLauncher host = TestHost.get();
        assertEquals(6, host.keyMappings.size());
        assertNotNull(host.server.getCommands().getDispatcher().getRoot().getChild("widgetdebug"));

        CreativeModeTab tab = ModCreativeTabs.NOMADS_SHELL_TAB.get();
        // buildContents fills the list that getDisplayItems returns, so it has to run first.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, host.server.registryAccess()));
        // Each stack becomes its registry path; equals on the lists also rejects extra items,
        // duplicates or a different order.
        List<String> shown = tab.getDisplayItems().stream().map(ItemStack::getItem)
                .map(i -> BuiltInRegistries.ITEM.getKey(i).getPath()).toList();
        assertEquals(SHELLS, shown);
    }
}
