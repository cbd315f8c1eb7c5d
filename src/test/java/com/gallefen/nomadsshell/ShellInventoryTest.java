/*
 * Drives the shell feature end to end through the launched host, acting as the player with key
 * presses, scroll events and mouse clicks on the client, then checking both the server player's
 * state and the open client screen. Each test starts from TestHost.withShell: an empty inventory
 * and a new leather shell in the chest slot, synced to the client. The host is booted once and
 * shared, so resetLayout puts the overlay settings back around every test and thrown entities are
 * discarded. The private click helpers turn a menu slot index into screen coordinates, so clicks
 * land where the player's would.
 */
package com.gallefen.nomadsshell;

import static com.gallefen.nomadsshell.TestHost.clickWithFrames;
import static com.gallefen.nomadsshell.TestHost.drawFrame;
import static com.gallefen.nomadsshell.TestHost.expandSettings;
import static com.gallefen.nomadsshell.TestHost.openShellAndDrawFrame;
import static com.gallefen.nomadsshell.TestHost.withShiftHeld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.client.screen.overlay.SettingsWidget;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.init.ModItems;
import com.gallefen.nomadsshell.inventory.VirtualInventory;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;
import com.gallefen.nomadsshell.network.UpdateShellDimensionsPacket;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ShellInventoryTest {
    /**
     * Runs both before and after each test, so a test that changes the settings panel cannot move
     * the click positions the next test relies on.
     */
    @BeforeEach
    @AfterEach
    void resetLayout() {
        // Boots the host on first use; later calls return the same host, so this only guarantees
        // it is running before the config values are set.
        TestHost.get();
        OverlayConfig.SETTINGS_EXPANDED.set(false);
        OverlayConfig.SETTINGS_DISPLAY_MODE.set(0);
        OverlayConfig.SETTINGS_VISIBLE_HEIGHT.set(0);
    }

    @Test
    void openingWithNoShellWornDoesNothing() {
        StandInLauncher host = TestHost.withShell();
        // withShell always equips a shell, so this test empties the chest slot itself; the sync
        // that follows lets the client see the empty slot before the key press.
        host.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        host.syncToClient();
        TestHost.pressKey(host, GLFW.GLFW_KEY_B);
        // The server still holding the player's own inventory menu shows that the key opened no
        // menu there either.
        assertSame(host.player.inventoryMenu, host.player.containerMenu);
        assertNull(host.client.screen);
    }

    @Test
    void rightClickOpensTheWornShellAndSwapsInAnotherTier() {
        StandInLauncher host = TestHost.withShell();
        ItemStack worn = host.player.getItemBySlot(EquipmentSlot.CHEST);
        host.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.shell.get()));
        host.syncToClient();
        // Using a shell of the same tier as the worn one opens the worn shell; assertSame checks
        // the menu holds that very stack, not a copy.
        host.client.gameMode.useItem(host.client.player, InteractionHand.MAIN_HAND);
        assertSame(worn, assertInstanceOf(VirtualShellMenu.class, host.player.containerMenu).getshellStack());
        assertInstanceOf(VirtualShellScreen.class, host.client.screen);

        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        // A different tier in hand is swapped with the worn shell instead: the copper shell goes
        // on, the leather one comes back to the hand, and no screen opens.
        host.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COPPER_shell.get()));
        host.syncToClient();
        host.client.gameMode.useItem(host.client.player, InteractionHand.MAIN_HAND);
        assertEquals(ModItems.COPPER_shell.get(), host.player.getItemBySlot(EquipmentSlot.CHEST).getItem());
        assertEquals(ModItems.shell.get(), host.player.getItemInHand(InteractionHand.MAIN_HAND).getItem());
        assertNull(host.client.screen);
    }

    @Test
    void storesAndTakesItemsWithClicksAndShiftClicks() {
        StandInLauncher host = TestHost.withShell();
        host.player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 10));
        host.player.getInventory().setItem(1, new ItemStack(Items.STICK, 5));
        host.syncToClient();
        VirtualShellScreen screen = openShellAndDrawFrame(host);
        // The last nine menu slots are the hotbar; with the default 8 by 4 shell there are 32 + 36
        // = 68 slots, so the first hotbar slot is index 59.
        int hotbar = screen.getMenu().slots.size() - 9;
        click(host, hotbar, 0);       // pick up the cobblestone
        click(host, 3, 0);            // put it in shell slot 3
        shiftClick(host, hotbar + 1); // the sticks go to the shell's first free slot
        click(host, 3, 1);            // take half of the cobblestone back
        click(host, hotbar + 2, 0);   // and put it in the hotbar
        shiftClick(host, 0);          // the sticks go back to the player's last hotbar slot
        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);

        // Escape closes the menu on the server too, which returns it to the player's inventory
        // menu.
        assertSame(host.player.inventoryMenu, host.player.containerMenu);
        VirtualInventory inv = ShellItem.getVirtualInventory(host.player.getItemBySlot(EquipmentSlot.CHEST));
        // ItemStack has no value equality, so stacks are compared by their string forms, which
        // carry the count and item.
        assertEquals(new ItemStack(Items.COBBLESTONE, 5).toString(), inv.getItem(3).toString());
        assertTrue(inv.getItem(0).isEmpty());
        assertEquals(5, host.player.getInventory().getItem(2).getCount());
        assertEquals(new ItemStack(Items.STICK, 5).toString(), host.player.getInventory().getItem(8).toString());
    }

    @Test
    void aMemorizedSlotPastTheShellIsSkippedByShiftClick() {
        StandInLauncher host = TestHost.withShell();
        host.player.getInventory().setItem(0, new ItemStack(Items.TORCH, 4));
        int hotbar = openShellAndDrawFrame(host).getMenu().slots.size() - 9;
        // The screen is closed before the memorized slot is written so that reopening reads the
        // new data.
        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        // hotbar - 27 is the shell's slot count (32 here), so the mark goes on index 33, which
        // this shell does not have.
        WidgetDataHelper.setMemorizedItemAt(host.player, hotbar - 27 + 1, new ItemStack(Items.TORCH)); // one past this shell, as on a larger one
        host.syncToClient();
        openShellAndDrawFrame(host);
        shiftClick(host, hotbar);
        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        // All four torches landing in the shell shows the out-of-range mark was passed over rather
        // than blocking the shift-click.
        assertEquals(4, ShellItem.getVirtualInventory(host.player.getItemBySlot(EquipmentSlot.CHEST)).countItem(Items.TORCH));
    }

    @Test
    void shellDataSurvivesSaveAndParseAndTheArmourMaterialIsBound() {
        StandInLauncher host = TestHost.withShell();
        ItemStack worn = host.player.getItemBySlot(EquipmentSlot.CHEST);
        ShellItem item = (ShellItem) worn.getItem();
        // 6 by 3 gives 18 slots, so index 17 used below is the last one.
        item.setDimensions(worn, 6, 3);
        VirtualInventory inv = ShellItem.getVirtualInventory(worn);
        inv.setItem(17, new ItemStack(Items.DIAMOND, 7));
        ShellItem.setVirtualInventory(worn, inv);
        WidgetDataHelper.setMemorizedItemAt(host.player, 17, new ItemStack(Items.DIAMOND));

        var access = host.server.registryAccess();
        // Saving and parsing with the server's registry access checks that the size, contents and
        // marks all live on the stack's data components.
        ItemStack loaded = ItemStack.parse(access, worn.save(access)).orElseThrow();
        assertEquals(List.of(6, 3), loaded.get(ModDataComponents.shell_DIMENSIONS.get()));
        VirtualInventory back = ShellItem.getVirtualInventory(loaded);
        assertEquals(18, back.getTotalSlots());
        assertEquals(new ItemStack(Items.DIAMOND, 7).toString(), back.getItem(17).toString());
        // The mark set on the player is read back from the worn stack's copy, keyed by the slot
        // index as a string.
        assertEquals(Items.DIAMOND, loaded.get(ModDataComponents.MEMORIZED_SLOTS.get()).get("17").item());
        assertTrue(((ArmorItem) item).getMaterial().isBound());
    }

    @Test
    void scrollsWhenTheShellIsTallerThanTheVisibleRows() {
        StandInLauncher host = TestHost.withShell();
        host.player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 4));
        host.syncToClient();
        VirtualShellScreen screen = openShellAndDrawFrame(host);
        SettingsWidget settings = expandSettings(host, screen);
        clickWithFrames(host, settings.getX() + 70, settings.getY() + 136); // mode: scroll bar
        clickWithFrames(host, settings.getX() + 66, settings.getY() + 154); // visible rows 4 -> 3
        clickWithFrames(host, settings.getX() + 134, settings.getY() + 6);  // collapse
        VirtualShellMenu menu = screen.getMenu();
        // Scroll-bar mode with three visible rows leaves the shell's fourth row off screen, which
        // is what makes scrolling needed.
        assertTrue(menu.needsScrolling());

        // A vertical offset of -1 is one notch down and moves the view by one row.
        host.client.mouseHandler.onScroll(1L, 0, -1); // wheel down one row
        assertEquals(1, menu.getScrollOffset());
        // Picks up the four cobblestone from the first hotbar slot.
        click(host, menu.slots.size() - 9, 0);
        clickWithFrames(host, screen.getGuiLeft() + 16, screen.getGuiTop() + 26); // the top-left cell shown: row 1
        ItemStack worn = host.player.getItemBySlot(EquipmentSlot.CHEST);
        // With the view scrolled by one row, the top-left cell is row 1, column 0; at 8 columns
        // that is shell index 1 × 8 = 8.
        assertEquals(4, ShellItem.getVirtualInventory(worn).getItem(8).getCount());
    }

    @Test
    void settingsButtonsAndArrowKeysResizeTheShell() {
        StandInLauncher host = TestHost.withShell();
        VirtualShellScreen screen = openShellAndDrawFrame(host);
        SettingsWidget settings = expandSettings(host, screen);
        clickWithFrames(host, settings.getX() + 66, settings.getY() + 98); // width -
        clickWithFrames(host, settings.getX() + 134, settings.getY() + 6); // collapse
        // The width click took 8 to 7 and the down arrow takes 4 to 3, giving 7 × 3 = 21 slots.
        TestHost.pressKey(host, GLFW.GLFW_KEY_DOWN);               // height -

        ItemStack worn = host.player.getItemBySlot(EquipmentSlot.CHEST);
        assertEquals(List.of(7, 3), worn.get(ModDataComponents.shell_DIMENSIONS.get()));
        assertEquals(21, ShellItem.getVirtualInventory(worn).getTotalSlots());
        VirtualShellMenu server = (VirtualShellMenu) host.player.containerMenu;
        // Both the server menu and the client menu are rebuilt with the 21 shell slots plus the
        // player's 36.
        assertEquals(21 + 36, server.slots.size());
        assertEquals(21 + 36, screen.getMenu().slots.size());
    }

    @Test
    void resizePastTheTierLimitIsClamped() {
        StandInLauncher host = TestHost.withShell();
        VirtualShellScreen screen = openShellAndDrawFrame(host);
        // The packet is sent directly, so the server alone must enforce the limit: width 50 comes
        // back as the tier's 8, height 2 is kept.
        PacketDistributor.sendToServer(new UpdateShellDimensionsPacket(50, 2));
        ItemStack worn = host.player.getItemBySlot(EquipmentSlot.CHEST);
        assertEquals(List.of(8, 2), worn.get(ModDataComponents.shell_DIMENSIONS.get()));
        // the server's reply resizes the open screen's menu
        assertEquals(8, screen.getMenu().getshellWidth());
        assertEquals(2, screen.getMenu().getshellHeight());
    }

    @Test
    void rightClickWithACarriedShellQuickStoresTheSlot() {
        StandInLauncher host = TestHost.withShell();
        // In the vanilla inventory menu, menu slots 9 to 35 map to inventory slots 9 to 35, so the
        // clicks below reach these two stacks.
        host.player.getInventory().setItem(9, new ItemStack(ModItems.COPPER_shell.get()));
        host.player.getInventory().setItem(10, new ItemStack(Items.COBBLESTONE, 20));
        host.syncToClient();
        host.client.setScreen(new InventoryScreen(host.client.player)); // what the inventory key opens
        click(host, 9, 0);  // carry the copper shell
        // A right-click with the shell on the cursor stores the whole clicked stack into the
        // carried shell rather than swapping or splitting.
        click(host, 10, 1); // right-click the cobblestone
        ItemStack carried = host.player.containerMenu.getCarried();
        assertEquals(20, ShellItem.getVirtualInventory(carried).countItem(Items.COBBLESTONE));
        assertTrue(host.player.getInventory().getItem(10).isEmpty());
        click(host, 9, 0);  // put the shell down
        // The stored items stay in the shell after it is set down in the slot.
        assertEquals(20, ShellItem.getVirtualInventory(host.player.getInventory().getItem(9)).countItem(Items.COBBLESTONE));
    }

    @Test
    void qThrowsOneItemAndCtrlQTheStack() {
        StandInLauncher host = TestHost.withShell();
        ItemStack worn = host.player.getItemBySlot(EquipmentSlot.CHEST);
        VirtualInventory inv = ShellItem.getVirtualInventory(worn);
        inv.setItem(0, new ItemStack(Items.FEATHER, 10));
        ShellItem.setVirtualInventory(worn, inv);
        host.syncToClient();
        VirtualShellScreen screen = openShellAndDrawFrame(host);
        Slot slot = screen.getMenu().getSlot(0);
        // Drawing a frame with the mouse at the slot's centre makes it the hovered slot, which Q
        // acts on.
        drawFrame(host, screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8);
        TestHost.pressKey(host, GLFW.GLFW_KEY_Q);
        // Q throws one item, leaving 9 on the server; the next line checks the client menu was
        // updated to match.
        assertEquals(9, ShellItem.getVirtualInventory(worn).getItem(0).getCount());
        assertEquals(9, screen.getMenu().getSlot(0).getItem().getCount()); // the client menu follows the server's
        // Left control is held only around the second Q, which throws the rest of the stack.
        host.client.keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_LEFT_CONTROL, 0, GLFW.GLFW_PRESS, 0);
        TestHost.pressKey(host, GLFW.GLFW_KEY_Q);
        host.client.keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_LEFT_CONTROL, 0, GLFW.GLFW_RELEASE, 0);

        assertTrue(ShellItem.getVirtualInventory(worn).getItem(0).isEmpty());
        List<ItemEntity> thrown = host.player.level().getEntitiesOfClass(ItemEntity.class,
                new AABB(host.player.getX() - 4, host.player.getY() - 4, host.player.getZ() - 4, host.player.getX() + 4, host.player.getY() + 4, host.player.getZ() + 4), e -> e.getItem().is(Items.FEATHER));
        // The throws come back in order: the single feather, then the 9.
        assertEquals(List.of(1, 9), thrown.stream().map(e -> e.getItem().getCount()).toList());
        // The world is shared by every test, so the thrown feathers are removed here to keep them
        // out of later searches.
        thrown.forEach(ItemEntity::discard);
    }

    @Test
    void memorizedSlotsSurviveReopening() {
        StandInLauncher host = TestHost.withShell();
        ItemStack worn = host.player.getItemBySlot(EquipmentSlot.CHEST);
        VirtualInventory inv = ShellItem.getVirtualInventory(worn);
        inv.setItem(2, new ItemStack(Items.TORCH, 3));
        ShellItem.setVirtualInventory(worn, inv);
        host.syncToClient();
        VirtualShellScreen screen = openShellAndDrawFrame(host);
        SettingsWidget settings = expandSettings(host, screen);
        clickWithFrames(host, settings.getX() + 20, settings.getY() + 43); // memorize mode
        clickWithFrames(host, settings.getX() + 134, settings.getY() + 6); // collapse
        // In memorize mode the click marks the slot instead of picking up the torches; the count
        // of 3 checked at the end shows nothing moved.
        click(host, 2, 0);                                         // mark slot 2 with its torch
        assertTrue(screen.getOverlayManager().isMemorizeModeActive());

        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        openShellAndDrawFrame(host);
        assertEquals(Items.TORCH, WidgetDataHelper.getMemorizedItemAt(host.player, 2).getItem());
        // The mark must reach both the server player and the client player after reopening.
        assertEquals(Items.TORCH, WidgetDataHelper.getMemorizedItemAt(host.client.player, 2).getItem());
        assertEquals(3, ShellItem.getVirtualInventory(host.player.getItemBySlot(EquipmentSlot.CHEST)).getItem(2).getCount());
    }

    @Test
    void tooltipShowsUsedSlotsOfTheSizeAndTheNextTier() {
        StandInLauncher host = TestHost.withShell();
        ItemStack worn = host.player.getItemBySlot(EquipmentSlot.CHEST);
        VirtualInventory inv = ShellItem.getVirtualInventory(worn);
        inv.setItem(5, new ItemStack(Items.STICK));
        ShellItem.setVirtualInventory(worn, inv);
        List<String> lines = worn.getTooltipLines(Item.TooltipContext.of(host.server.registryAccess()), host.player, TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList();
        // One stick in a 32-slot leather shell gives "Used: 1/32", and the copper shell is named
        // as the next tier.
        assertEquals(List.of("Leather Shell", "Used: 1/32", "Next: Copper Shell"), lines);
    }

    // ---- acting as the player ----

    /** Clicks the middle of a menu slot of the open container screen. */
    private static void click(StandInLauncher host, int slot, int button) {
        // Assumes a container screen is open; any other screen fails the cast.
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) host.client.screen;
        Slot s = screen.getMenu().slots.get(slot);
        // Slot coordinates are the top-left of a 16-pixel cell relative to the GUI's origin, so
        // adding 8 clicks its centre.
        clickWithFrames(host, screen.getGuiLeft() + s.x + 8, screen.getGuiTop() + s.y + 8, button);
    }

    private static void shiftClick(StandInLauncher host, int slot) {
        // Shift is pressed before and released after the click, so the screen sees it held during
        // the press.
        withShiftHeld(host, () -> click(host, slot, 0));
    }
}
