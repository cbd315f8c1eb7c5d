/*
 * Drives the collector, magnet and auto-feeder widgets of the open shell screen: each test gets a
 * host with a worn shell, opens the shell with the widgets at a tier, sets filters by clicking at
 * fixed pixel offsets from a widget's position, drops item entities beside the player, advances
 * ticks and then reads the shell's virtual inventory, the player's inventory or the food data.
 * Widget settings are read back through WidgetDataHelper on the player. The offsets follow each
 * widget's layout, so moving a slot or button inside a widget shifts the points these tests click.
 */
package com.gallefen.nomadsshell;

import static com.gallefen.nomadsshell.TestHost.carryFromHotbar;
import static com.gallefen.nomadsshell.TestHost.clickFirstHotbarSlot;
import static com.gallefen.nomadsshell.TestHost.openShellWithWidgets;
import static com.gallefen.nomadsshell.TestHost.putInShell;
import static com.gallefen.nomadsshell.TestHost.widget;
import static com.gallefen.nomadsshell.TestHost.wornShell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.client.screen.overlay.CollectorWidget;
import com.gallefen.nomadsshell.client.screen.overlay.MagnetWidget;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.client.screen.overlay.autofeeder.AutoFeederWidget;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class CollectorMagnetFeederTest {
    /**
     * The tests expect this tag from cobblestone in the tag recorder, and rely on blackstone being
     * in it and diamond not.
     */
    private static final ResourceLocation STONE_TOOL_MATERIALS = ResourceLocation.withDefaultNamespace("stone_tool_materials");

    /** Picks the stack up from the inventory, clicks the screen at (x, y) with it on the cursor, and puts it back. */
    private static void clickCarrying(StandInLauncher host, ItemStack stack, double x, double y) {
        carryFromHotbar(host, stack);
        host.client.screen.mouseClicked(x, y, 0);
        // Putting the stack back empties the cursor, so the next screen click is not made while
        // carrying it.
        clickFirstHotbarSlot(host);
    }

    private static ItemEntity drop(StandInLauncher host, Item item, double dx) {
        // Three items per entity, which is why the assertions expect 3; the entity is offset along
        // X only, so its distance from the player is the absolute value of dx.
        ItemEntity entity = new ItemEntity(host.player.level(), host.player.getX() + dx, host.player.getY(), host.player.getZ(), new ItemStack(item, 3));
        host.player.level().addFreshEntity(entity);
        return entity;
    }

    private static int inShell(StandInLauncher host, Item item) {
        return ShellItem.getVirtualInventory(wornShell(host)).countItem(item);
    }

    @Test
    void collectorTakesOnlyFilteredItemsIntoTheShell() {
        StandInLauncher host = TestHost.withShell();
        CollectorWidget collector = widget(openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.COLLECTOR), CollectorWidget.class);
        // Cobblestone at one block is taken; the diamond at the same distance on the other side is
        // not in the filter and stays.
        clickCarrying(host, new ItemStack(Items.COBBLESTONE), collector.getX() + 12, collector.getY() + 24); // filter slot 0
        ItemEntity cobble = drop(host, Items.COBBLESTONE, 1.0);
        ItemEntity diamond = drop(host, Items.DIAMOND, -1.0);
        host.tick(10);
        assertEquals(3, inShell(host, Items.COBBLESTONE));
        assertTrue(cobble.isRemoved());
        assertFalse(diamond.isRemoved());
        assertEquals(0, inShell(host, Items.DIAMOND));
        diamond.discard();
    }

    @Test
    void collectorTagFilterWhitelistsThenBlacklists() {
        StandInLauncher host = TestHost.withShell();
        CollectorWidget collector = widget(openShellWithWidgets(host, WidgetTier.TIER_II, WidgetType.COLLECTOR), CollectorWidget.class);
        // Relative to the recorder slot, the mode button sits at (8, 20) and + at (16, 20).
        int tagX = collector.getX() + 108, tagY = collector.getY() + 16; // tag recorder slot; its -, mode, + buttons below
        clickCarrying(host, new ItemStack(Items.COBBLESTONE), tagX + 8, tagY + 8);
        host.client.screen.mouseClicked(tagX + 16, tagY + 20, 0); // +
        // One press of + leaves this as the only tag; the collector starts as a whitelist, so
        // tagged blackstone is taken and the untagged diamond left.
        assertEquals(List.of(STONE_TOOL_MATERIALS), WidgetDataHelper.getCollectorTags(host.player));
        ItemEntity blackstone = drop(host, Items.BLACKSTONE, 1.0);
        ItemEntity diamond = drop(host, Items.DIAMOND, -1.0);
        host.tick(10);
        assertEquals(3, inShell(host, Items.BLACKSTONE));
        assertFalse(diamond.isRemoved());

        // As a blacklist the tagged cobblestone now stays, while the diamond dropped earlier,
        // still lying there, is taken.
        host.client.screen.mouseClicked(tagX + 8, tagY + 20, 0); // whitelist -> blacklist
        assertFalse(WidgetDataHelper.isCollectorTagWhitelist(host.player));
        ItemEntity cobble = drop(host, Items.COBBLESTONE, 1.0);
        host.tick(10);
        assertEquals(3, inShell(host, Items.DIAMOND));
        assertFalse(cobble.isRemoved());
        cobble.discard();
    }

    @Test
    void openCollectorPanelFollowsTheServersFilter() {
        StandInLauncher host = TestHost.withShell();
        CollectorWidget collector = widget(openShellWithWidgets(host, WidgetTier.TIER_II, WidgetType.COLLECTOR), CollectorWidget.class);
        // Sets the tags straight in player data, not through the panel's buttons.
        WidgetDataHelper.setCollectorTags(host.player, List.of(STONE_TOOL_MATERIALS));
        host.tick(); // the server's change reaches the client and the panel
        // (116, 36) is the mode button: recorder slot (108, 16) plus (8, 20). The tag list
        // surviving the toggle shows the panel acted on the synced list.
        host.client.screen.mouseClicked(collector.getX() + 116, collector.getY() + 36, 0); // mode toggle
        assertEquals(List.of(STONE_TOOL_MATERIALS), WidgetDataHelper.getCollectorTags(host.player));
        assertFalse(WidgetDataHelper.isCollectorTagWhitelist(host.player));
    }

    @Test
    void magnetWhileOnPullsItemsInRangeOnly() {
        StandInLauncher host = TestHost.withShell();
        VirtualShellScreen screen = openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.COLLECTOR, WidgetType.MAGNET);
        CollectorWidget collector = widget(screen, CollectorWidget.class);
        MagnetWidget magnet = widget(screen, MagnetWidget.class);
        clickCarrying(host, new ItemStack(Items.COBBLESTONE), collector.getX() + 12, collector.getY() + 24);
        // The magnet starts on, so this first click turns it off.
        screen.mouseClicked(magnet.getX() + 20, magnet.getY() + 6, 0); // magnet off
        ItemEntity cobble = drop(host, Items.COBBLESTONE, 5.0);
        ItemEntity diamond = drop(host, Items.DIAMOND, -5.0);
        ItemEntity far = drop(host, Items.DIAMOND, 12.0);
        host.tick(10);
        // With the magnet off the collector does not reach cobblestone five blocks away.
        assertFalse(cobble.isRemoved());

        screen.mouseClicked(magnet.getX() + 20, magnet.getY() + 6, 0); // magnet on
        // Once on, cobblestone, which passes the filter, goes into the shell, while the diamond at
        // five blocks ends in the player's inventory; the diamond at twelve blocks is out of
        // range.
        host.tick(5);
        assertEquals(3, inShell(host, Items.COBBLESTONE));
        assertTrue(diamond.isRemoved());
        // Sums diamonds over slots 0 to 35, the hotbar and main inventory.
        assertEquals(3, java.util.stream.IntStream.range(0, 36).mapToObj(host.player.getInventory()::getItem).filter(st -> st.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum());
        assertFalse(far.isRemoved());
        far.discard();
    }

    /** Turns the mouse wheel over the magnet widget, one notch a step: up for positive, down for negative. */
    private static void scrollMagnet(VirtualShellScreen screen, int notches) {
        MagnetWidget magnet = widget(screen, MagnetWidget.class);
        // Math.signum gives +1 or -1, so each wheel event moves one notch.
        for (int i = 0; i < Math.abs(notches); i++) screen.mouseScrolled(magnet.getX() + 10, magnet.getY() + 24, 0, Math.signum(notches));
    }

    @Test
    void scrollingTheMagnetSetsTheRangeItPullsWith() {
        StandInLauncher host = TestHost.withShell();
        VirtualShellScreen screen = openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.MAGNET);
        scrollMagnet(screen, 3);
        // Each notch changes the range by one, so three up from 8 gives 11, and a diamond at ten
        // blocks is inside it.
        assertEquals(11, OverlayConfig.MAGNET_RANGE.get());
        ItemEntity ten = drop(host, Items.DIAMOND, 10.0);
        host.tick(10);
        assertTrue(ten.isRemoved());

        // Eight down take 11 to 3; the new host and screen then show the range kept across
        // reopening.
        scrollMagnet(screen, -8);
        host = TestHost.withShell();
        screen = openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.MAGNET); // reopened
        ItemEntity six = drop(host, Items.DIAMOND, 6.0);
        host.tick(10);
        // At range 3 the diamond six blocks away stays.
        assertFalse(six.isRemoved());
        scrollMagnet(screen, 5); // the reopened widget starts from 3
        // 3 + 5 = 8.
        assertEquals(8, OverlayConfig.MAGNET_RANGE.get());
        six.discard();
    }

    @Test
    void hungryPlayerEatsTheChosenFoodAndAFullOneDoesNot() {
        StandInLauncher host = TestHost.withShell();
        putInShell(host, new ItemStack(Items.BREAD, 3));
        AutoFeederWidget feeder = widget(openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.AUTO_FEEDER), AutoFeederWidget.class);
        clickCarrying(host, new ItemStack(Items.BREAD), feeder.getX() + 12, feeder.getY() + 40); // food slot 0
        // Food 10 with no saturation makes the player hungry; bread restores 5, so 10 becomes 15
        // and one of three loaves is used.
        host.player.getFoodData().setFoodLevel(10);
        host.player.getFoodData().setSaturation(0);
        host.tick(20);
        assertEquals(15, host.player.getFoodData().getFoodLevel());
        assertEquals(2, inShell(host, Items.BREAD));

        // At full hunger forty ticks pass with no bread eaten.
        host.player.getFoodData().setFoodLevel(20);
        host.tick(40);
        assertEquals(2, inShell(host, Items.BREAD));
    }

    @Test
    void waitForFullHungerHoldsTheFeederBack() {
        StandInLauncher host = TestHost.withShell();
        putInShell(host, new ItemStack(Items.BREAD, 3));
        AutoFeederWidget feeder = widget(openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.AUTO_FEEDER), AutoFeederWidget.class);
        clickCarrying(host, new ItemStack(Items.BREAD), feeder.getX() + 12, feeder.getY() + 40);
        // (60, 22) is the feeding mode button; one click switches to waiting for full hunger.
        host.client.screen.mouseClicked(feeder.getX() + 60, feeder.getY() + 22, 0); // immediate -> wait for full hunger
        assertTrue(WidgetDataHelper.isAutoFeederWaitForFullHunger(host.player));
        host.player.getFoodData().setFoodLevel(17); // bread's 5 would overfill
        host.player.getFoodData().setSaturation(0);
        host.tick(40);
        assertEquals(3, inShell(host, Items.BREAD));
        // 15 + 5 is exactly 20, so now the bread fits and is eaten.
        host.player.getFoodData().setFoodLevel(15);
        host.tick(20);
        assertEquals(20, host.player.getFoodData().getFoodLevel());
        assertEquals(2, inShell(host, Items.BREAD));
    }

    @Test
    void feederEatsAFoodOfTheChosenTag() {
        StandInLauncher host = TestHost.withShell();
        putInShell(host, new ItemStack(Items.BREAD, 3), new ItemStack(Items.GOLDEN_CARROT, 2));
        AutoFeederWidget feeder = widget(openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.AUTO_FEEDER), AutoFeederWidget.class);
        // Same layout as the collector: recorder slot here, + at (16, 20) from it.
        int tagX = feeder.getX() + 88, tagY = feeder.getY() + 32;
        clickCarrying(host, new ItemStack(Items.GOLDEN_CARROT), tagX + 8, tagY + 8);
        host.client.screen.mouseClicked(tagX + 16, tagY + 20, 0); // +
        assertEquals(List.of(ResourceLocation.withDefaultNamespace("horse_food")), WidgetDataHelper.getAutoFeederTags(host.player));
        host.player.getFoodData().setFoodLevel(10);
        host.player.getFoodData().setSaturation(0);
        host.tick(20);
        // Only the tag is chosen, no food slot, so one golden carrot of two is eaten and the bread
        // is untouched.
        assertEquals(1, inShell(host, Items.GOLDEN_CARROT));
        assertEquals(3, inShell(host, Items.BREAD));
    }

    @Test
    void nonFoodIsRefusedInAFoodSlot() {
        StandInLauncher host = TestHost.withShell();
        AutoFeederWidget feeder = widget(openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.AUTO_FEEDER), AutoFeederWidget.class);
        clickCarrying(host, new ItemStack(Items.COBBLESTONE), feeder.getX() + 12, feeder.getY() + 40);
        // Cobblestone is not food, so food slot 0 stays empty after the click.
        assertTrue(WidgetDataHelper.getAutoFeederFood(host.player, 0).isEmpty());
    }
}
