/*
 * Checks how shell widgets are bought and upgraded, through the upgrade tree, the locked widget's
 * dialog, direct packets and the widgetdebug command, by asserting on the worn shell's data
 * components and on item counts across inventory and shell. buyNode drives the real mouse path: it
 * opens the fullscreen tree, drags the canvas so the node lands on a fixed point, selects it,
 * renders once so the unlock button gets a position, then clicks that button. Screen arithmetic
 * takes a 427 by 240 GUI screen with raw mouse coordinates doubled. Private layout values are read
 * through the reflective helpers field and call.
 */
package com.gallefen.nomadsshell;

import static com.gallefen.nomadsshell.TestHost.click;
import static com.gallefen.nomadsshell.TestHost.openShell;
import static com.gallefen.nomadsshell.TestHost.putInShell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.gallefen.nomadsshell.client.screen.overlay.OverlayManager;
import com.gallefen.nomadsshell.client.screen.overlay.TrashBinWidget;
import com.gallefen.nomadsshell.client.screen.overlay.UpgradeDefinitions;
import com.gallefen.nomadsshell.client.screen.overlay.UpgradeGridConfig;
import com.gallefen.nomadsshell.client.screen.overlay.UpgradeWidget;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.network.ExecuteUpgradeCommandPacket;
import com.gallefen.nomadsshell.network.PurchaseWidgetPacket;
import com.gallefen.nomadsshell.util.InventoryUtils;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class UnlockUpgradeTest {

    @Test
    void buyingAWidgetInTheTreeTakesItsItemsAndUnlocksIt() {
        StandInLauncher host = TestHost.withShell();
        // Iron and cauldrons go in the player's inventory while the dripstone goes in the shell,
        // so the price has to be drawn from both.
        give(host, new ItemStack(Items.IRON_INGOT, 10), new ItemStack(Items.CAULDRON, 2));
        putInShell(host, new ItemStack(Items.POINTED_DRIPSTONE, 1), new ItemStack(Items.DRIPSTONE_BLOCK, 3));
        host.syncToClient();
        OverlayManager om = openShell(host).getOverlayManager();

        buyNode(host, om, "dripstone_1");

        ItemStack shell = ShellItem.findWornshell(host.player);
        assertTrue(WidgetUnlockSystem.isUnlocked(WidgetType.DRIPSTONE_FARM, shell));
        assertEquals(1, shell.get(ModDataComponents.DRIP_CAULDRON_COUNT.get()));
        assertNotNull(om.getDripstoneFarm());
        // Counts are taken after the screen closes and a tick passes, so they show what stays paid
        // rather than what the open screen shows.
        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        host.tick();
        // The node took 8 of 10 iron, both cauldrons, the one pointed dripstone and 1 of 3
        // dripstone blocks.
        assertEquals(2, count(host, Items.IRON_INGOT));
        assertEquals(0, count(host, Items.CAULDRON));
        assertEquals(0, count(host, Items.POINTED_DRIPSTONE));
        assertEquals(2, count(host, Items.DRIPSTONE_BLOCK));
    }

    @Test
    void anUpgradeCommandNodeRaisesItsTier() {
        StandInLauncher host = TestHost.withShell();
        give(host, new ItemStack(Items.IRON_INGOT, 12), new ItemStack(Items.CRAFTING_TABLE, 2), new ItemStack(Items.GOLD_INGOT, 4));
        OverlayManager om = openShell(host).getOverlayManager();
        TestHost.runUpgradeCommands(host, "unlock_crafting");

        buyNode(host, om, "crafting_3x3");

        ItemStack shell = ShellItem.findWornshell(host.player);
        assertEquals(WidgetTier.TIER_II, WidgetUnlockSystem.getWidgetTier(WidgetType.CRAFTING_TABLE, shell));
    }

    @Test
    void buyingWithoutTheItemsChangesNothing() {
        StandInLauncher host = TestHost.withShell();
        // One cauldron and no dripstone, short of the price taken in the first test.
        give(host, new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.CAULDRON, 1));
        OverlayManager om = openShell(host).getOverlayManager();

        buyNode(host, om, "dripstone_1");
        // A direct purchase packet is refused the same way as the tree button.
        PacketDistributor.sendToServer(new PurchaseWidgetPacket(WidgetType.DRIPSTONE_FARM, WidgetTier.TIER_I));
        host.tick();

        assertFalse(WidgetUnlockSystem.isUnlocked(WidgetType.DRIPSTONE_FARM, ShellItem.findWornshell(host.player)));
        assertEquals(8, count(host, Items.IRON_INGOT));
        assertEquals(1, count(host, Items.CAULDRON));
    }

    @Test
    void theLockedWidgetDialogUnlockButtonBuysTheWidget() throws Exception {
        StandInLauncher host = TestHost.withShell();
        give(host, new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.LAVA_BUCKET), new ItemStack(Items.LAVA_BUCKET),
                new ItemStack(Items.LAVA_BUCKET), new ItemStack(Items.LAVA_BUCKET));
        OverlayManager om = openShell(host).getOverlayManager();
        // The worn shell lacks the bin, so the created widget is drawn locked.
        TrashBinWidget bin = om.createTrashBin(); // shown locked, as the worn shell lacks it

        click(host, bin.getX() + 15, bin.getY() + 15); // the lock icon opens the dialog
        // The dialog's size comes from private methods, reached through call.
        int width = (int) call(bin, "calculateUnlockDialogWidth");
        int height = (int) call(bin, "calculateUnlockDialogHeight");
        // The dialog is centred on the 427 by 240 screen: a width of 200 puts it at x = 113.
        int dialogX = (427 - width) / 2;
        int dialogY = (240 - height) / 2;
        // The unlock button is 20 px in from the dialog's left and 14 px above its bottom.
        click(host, dialogX + 20, dialogY + height - 14);

        assertTrue(WidgetUnlockSystem.isUnlocked(WidgetType.TRASH_BIN, ShellItem.findWornshell(host.player)));
        // The whole price, 8 iron and 4 lava buckets, is taken.
        assertEquals(0, count(host, Items.IRON_INGOT));
        assertEquals(0, count(host, Items.LAVA_BUCKET));
    }

    @Test
    void aCommandNodeTakesItsListedPriceAndNothingFromAPlayerOneItemShort() {
        StandInLauncher host = TestHost.withShell();
        give(host, new ItemStack(Items.IRON_INGOT, 8), new ItemStack(Items.CAULDRON, 2), new ItemStack(Items.POINTED_DRIPSTONE, 1), new ItemStack(Items.DRIPSTONE_BLOCK, 1));
        PacketDistributor.sendToServer(new PurchaseWidgetPacket(WidgetType.DRIPSTONE_FARM, WidgetTier.TIER_I));
        // Nine iron with three of each other item; the second node needs ten iron, as the emptied
        // counts at the end show.
        give(host, new ItemStack(Items.IRON_INGOT, 9), new ItemStack(Items.CAULDRON, 3), new ItemStack(Items.POINTED_DRIPSTONE, 3), new ItemStack(Items.DRIPSTONE_BLOCK, 3));
        ItemStack shell = ShellItem.findWornshell(host.player);

        PacketDistributor.sendToServer(new ExecuteUpgradeCommandPacket("add_dripstone_cauldron_2", "dripstone_2")); // one iron ingot short
        // A refused command leaves the cauldron count and every item where it was.
        assertEquals(1, shell.get(ModDataComponents.DRIP_CAULDRON_COUNT.get()));
        assertEquals(9, count(host, Items.IRON_INGOT));
        assertEquals(3, count(host, Items.CAULDRON));

        give(host, new ItemStack(Items.IRON_INGOT));
        // No shell screen is open yet, so one is opened for the tree.
        buyNode(host, openShell(host).getOverlayManager(), "dripstone_2");
        assertEquals(2, shell.get(ModDataComponents.DRIP_CAULDRON_COUNT.get()));
        for (Item item : new Item[] {Items.IRON_INGOT, Items.CAULDRON, Items.POINTED_DRIPSTONE, Items.DRIPSTONE_BLOCK}) assertEquals(0, count(host, item));
    }

    @Test
    void widgetDebugUnlockShowsOnTheReopenedShellAndResetRemovesIt() {
        StandInLauncher host = TestHost.withShell();
        host.runCommand("widgetdebug unlock trashbin");
        // A tick lets the unlock reach the client before the shell is reopened.
        host.tick();
        assertNotNull(openShell(host).getOverlayManager().getTrashBin());
        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);

        host.runCommand("widgetdebug reset");
        host.tick();
        // Reset relocks the bin, so the reopened shell has none.
        assertNull(openShell(host).getOverlayManager().getTrashBin());
    }

    @Test
    void aPriceDrawnFromTheShellsLastSlotStaysPaidAfterTheScreenCloses() {
        StandInLauncher host = TestHost.withShell();
        putInShell(host, new ItemStack(Items.FURNACE), new ItemStack(Items.COBBLESTONE, 8)); // the tag cost, last
        host.syncToClient();
        buyNode(host, openShell(host).getOverlayManager(), "furnace_unlock");
        // The cobblestone, stored last in the shell, is already gone while the screen is open.
        assertEquals(0, count(host, Items.COBBLESTONE));

        // Closing the screen and ticking must not give back the price taken from the shell.
        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        host.tick();
        assertTrue(WidgetUnlockSystem.isUnlocked(WidgetType.FURNACE, ShellItem.findWornshell(host.player)));
        assertEquals(0, count(host, Items.FURNACE));
        assertEquals(0, count(host, Items.COBBLESTONE));
    }

    @Test
    void eachUpgradeCommandChangesTheShell() {
        StandInLauncher host = TestHost.withShell();
        ItemStack shell = ShellItem.findWornshell(host.player);
        // Each pair unlocks a widget and then upgrades it, checked on the worn shell's tier.
        TestHost.runUpgradeCommands(host, "unlock_collector", "upgrade_collector_tier2");
        assertEquals(WidgetTier.TIER_II, WidgetUnlockSystem.getWidgetTier(WidgetType.COLLECTOR, shell));
        TestHost.runUpgradeCommands(host, "unlock_furnace", "upgrade_furnace_tier2");
        assertEquals(WidgetTier.TIER_II, WidgetUnlockSystem.getWidgetTier(WidgetType.FURNACE, shell));
        TestHost.runUpgradeCommands(host, "upgrade_furnace_performance", "upgrade_furnace_template_slots");
        assertEquals(1, shell.get(ModDataComponents.FURNACE_PERF_UPGRADE_LEVEL.get()));
        assertEquals(1, shell.get(ModDataComponents.FURNACE_EXTRA_TEMPLATE_SLOTS.get()));
        TestHost.runUpgradeCommands(host, "unlock_guardian", "upgrade_guardian_tier_iii");
        assertEquals(WidgetTier.TIER_III, WidgetUnlockSystem.getWidgetTier(WidgetType.GUARDIAN, shell));
        TestHost.runUpgradeCommands(host, "unlock_teleporter", "upgrade_teleporter_tier_ii");
        assertEquals(WidgetTier.TIER_II, WidgetUnlockSystem.getWidgetTier(WidgetType.TELEPORTER, shell));
        TestHost.runUpgradeCommands(host, "unlock_fluid_tank");
        // Unlocking the tank gives the first tank 3000 capacity and leaves the second at 0; tier
        // III then gives the second 6000.
        assertEquals(3000, shell.get(ModDataComponents.TANK1_CAPACITY.get()));
        assertEquals(0, shell.get(ModDataComponents.TANK2_CAPACITY.get()));
        TestHost.runUpgradeCommands(host, "upgrade_fluid_tank_tier_iii");
        assertEquals(WidgetTier.TIER_III, WidgetUnlockSystem.getWidgetTier(WidgetType.FLUID_TANK, shell));
        assertEquals(6000, shell.get(ModDataComponents.TANK2_CAPACITY.get()));
        TestHost.runUpgradeCommands(host, "unlock_crafting", "upgrade_crafting_tier2");
        assertEquals(WidgetTier.TIER_II, WidgetUnlockSystem.getWidgetTier(WidgetType.CRAFTING_TABLE, shell));
        TestHost.runUpgradeCommands(host, "unlock_auto_crafter");
        assertTrue(shell.get(ModDataComponents.AUTO_CRAFTER_UNLOCKED.get()));
        // Three cauldron commands leave a count of 3, add a second fluid source and turn automatic
        // transfer on.
        TestHost.runUpgradeCommands(host, "add_dripstone_cauldron_1", "add_dripstone_cauldron_2", "add_dripstone_cauldron_3", "enable_dripstone_auto_pusher");
        assertEquals(3, shell.get(ModDataComponents.DRIP_CAULDRON_COUNT.get()));
        assertTrue(shell.has(ModDataComponents.DRIP_SOURCE_FLUID_2.get()));
        assertTrue(shell.get(ModDataComponents.DRIP_AUTO_TRANSFER_ENABLED.get()));
    }

    // --- the player's hands ---

    /** Opens the tree from the compact widget, drags the node into view, selects it and presses Unlock. */
    private static void buyNode(StandInLauncher host, OverlayManager om, String nodeId) {
        UpgradeWidget tree = om.getUpgrade();
        // A click 4 px above the compact widget's bottom centre opens the fullscreen tree.
        click(host, tree.getX() + tree.getWidth() / 2, tree.getY() + tree.getHeight() - 4);
        assertTrue(tree.isFullscreenOpen());
        UpgradeDefinitions.UpgradeNode node = UpgradeDefinitions.getNode(nodeId);
        // With the grid origin at (213, 120), these offsets pan the canvas so the node ends at
        // (60, 120), the point clicked next.
        int dx = 60 - 213 - UpgradeGridConfig.gridToPixel(node.gridX);
        int dy = -UpgradeGridConfig.gridToPixelY(node.gridY);
        var mouse = host.client.mouseHandler;
        // Raw coordinates are GUI coordinates times 2; pressing on empty canvas starts a pan
        // rather than a selection.
        mouse.onMove(1L, 258 * 2, 165 * 2); // between nodes
        mouse.onPress(1L, 0, 1, 0);
        mouse.onMove(1L, (258 + dx) * 2, (165 + dy) * 2);
        // Releasing at the shifted point ends the pan.
        mouse.onPress(1L, 0, 0, 0);
        click(host, 60, 120);
        // One render sets the unlock button's position for the selected node, read back through
        // field.
        host.client.screen.render(new GuiGraphics(host.client), 60, 120, 0);
        // Clicks 100 px right and 12 px down from the button's stored origin.
        click(host, field(tree, "unlockButtonX") + 100, field(tree, "unlockButtonY") + 12);
    }

    private static void give(StandInLauncher host, ItemStack... stacks) {
        // Inventory add may merge into existing stacks; one sync after all stacks keeps the
        // client's copy current.
        for (ItemStack s : stacks) host.player.getInventory().add(s);
        host.syncToClient();
    }

    private static int count(StandInLauncher host, Item item) {
        return InventoryUtils.countItemAcrossInventoryAndshell(host.player, item);
    }

    /**
     * Only fields declared on the object's own class are found; a reflection failure becomes an
     * AssertionError so the test fails with its cause.
     */
    private static int field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Walks up the superclasses, since the method may be declared in a parent rather than in the
     * object's own class.
     */
    private static Object call(Object o, String name) throws ReflectiveOperationException {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(o);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            }
        }
    }
}
