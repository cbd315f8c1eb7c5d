/*
 * Drives the dripstone farm and traveler's garden widgets through the shared booted host, acting
 * as the player. Each test starts from `TestHost.withShell`, buys the widget's first tier and
 * opens the shell screen with its key. It then clicks at screen points worked out from the
 * widget's layout and ticks the server. Results are read back from the worn shell's data through
 * `WidgetDataHelper` or its components. The host is booted once and reused, so any static state a
 * test changes, such as growth times, has to be reset after it.
 */
package com.gallefen.nomadsshell;

import static com.gallefen.nomadsshell.TestHost.click;
import static com.gallefen.nomadsshell.TestHost.openShell;
import static com.gallefen.nomadsshell.TestHost.setCarried;
import static com.gallefen.nomadsshell.TestHost.wornShell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.client.screen.overlay.DripstoneFarmWidget;
import com.gallefen.nomadsshell.client.screen.overlay.TravelersGardenWidget;
import com.gallefen.nomadsshell.client.screen.overlay.UpgradeDefinitions;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.network.PurchaseWidgetPacket;
import com.gallefen.nomadsshell.util.InventoryUtils;
import com.gallefen.nomadsshell.util.ItemStackData;
import com.gallefen.nomadsshell.util.WidgetDataHelper;
import com.gallefen.travelersgarden.Config;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class DripstoneGardenTest {
    /** The companion garden mod's seed item for a crop, e.g. travelersgarden:wheat_farm. */
    private static Item farm(String crop) {
        // The id is built from the crop name, so "wheat" gives travelersgarden:wheat_farm, the
        // same key the tests put into `Config.GROWTH_TICKS`.
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("travelersgarden", crop + "_farm"));
    }

    @AfterEach
    void resetGrowthTimes() {
        // `GROWTH_TICKS` is static and the host lives for the whole run, so a growth time set by
        // one test would otherwise carry into the next.
        Config.GROWTH_TICKS.clear();
    }

    /** Buys the widget's first tier with the items it costs, as the upgrade tree does. */
    private static void unlock(StandInLauncher host, WidgetType type) {
        // Each cost is copied before it is added, since `Inventory.add` can shrink the stack it is
        // given and the requirement stacks must stay as they are.
        for (ItemStack cost : UpgradeDefinitions.getRequirements(type, WidgetTier.TIER_I)) host.player.getInventory().add(cost.copy());
        // The cost items are synced to the client before the purchase packet goes out from the
        // client side.
        host.syncToClient();
        PacketDistributor.sendToServer(new PurchaseWidgetPacket(type, WidgetTier.TIER_I));
    }

    private static ItemStack carried(StandInLauncher host) {
        return host.player.containerMenu.getCarried();
    }

    /** Ticks until the condition holds, at most 20000 ticks (the drips are random). */
    private static void tickUntil(StandInLauncher host, BooleanSupplier done) {
        // The loop stops as soon as the condition holds. The 20000-tick bound makes a condition
        // that never holds fail the assertion below rather than loop forever.
        for (int i = 0; i < 20000 && !done.getAsBoolean(); i++) host.tick();
        assertTrue(done.getAsBoolean());
    }

    // ---- Dripstone farm: column i of count cauldrons, as DripstoneFarmWidget lays them out (rows 0 source, 2 bottom, 3 target)
    private static int[] drip(DripstoneFarmWidget w, int count, int i, int row) {
        // Cauldrons are 30 wide with 6 between them, centred inside 4 pixels of padding on each
        // side. For a count of 3 the row is 3*30+2*6 = 102 wide, so startX = x+4+(width-8-102)/2,
        // rounded down.
        int startX = w.getX() + 4 + (w.getWidth() - 8 - (count * 30 + (count - 1) * 6)) / 2;
        // 36 is one cauldron's 30 plus the 6-pixel gap.
        int cx = startX + i * 36;
        int topY = w.getY() + 13 + 6;
        // Rows 0 to 2 are 26 apart and are hit at their centre (cx+15, +9), so row 2 is topY+61.
        // The target row sits lower at topY+78 and further right at cx+16.
        return row == 3 ? new int[] {cx + 8 + 8, topY + 52 + 20 + 6} : new int[] {cx + 6 + 9, topY + row * 26 + 9};
    }

    private static void clickDrip(StandInLauncher host, int count, int i, int row) {
        // The shell screen must be open, or the cast fails. The count must match the widget's
        // current cauldron count, or the click lands on the wrong column.
        int[] p = drip(((VirtualShellScreen) host.client.screen).getOverlayManager().getDripstoneFarm(), count, i, row);
        click(host, p[0], p[1], 0);
    }

    @Test
    void fedCauldronFillsTheBucketBelowAndEverythingComesBack() {
        StandInLauncher host = TestHost.withShell();
        unlock(host, WidgetType.DRIPSTONE_FARM);
        openShell(host);
        setCarried(host, new ItemStack(Items.WATER_BUCKET));
        // Pouring the water bucket into the source leaves an empty bucket on the cursor.
        clickDrip(host, 1, 0, 0);
        assertEquals(Fluids.WATER, WidgetDataHelper.getDripSourceFluidAt(host.player, 0).fluid());
        assertTrue(carried(host).is(Items.BUCKET));
        // Clicking the bottom row with the empty bucket puts it under the cauldron, which empties
        // the cursor.
        clickDrip(host, 1, 0, 2);
        assertTrue(carried(host).isEmpty());

        // the drips fill the cauldron to 1000 mB, which then fills the bucket below and starts again
        tickUntil(host, () -> WidgetDataHelper.getDripBottomItemAt(host.player, 0).is(Items.WATER_BUCKET));
        // Filling the bucket below takes the full 1000 mB out of the cauldron.
        assertEquals(0, WidgetDataHelper.getDripCauldronMbAt(host.player, 0));
        // full again with the filled bucket still below: a carried bucket collects the 1000 mB
        tickUntil(host, () -> WidgetDataHelper.getDripCauldronMbAt(host.player, 0) == 1000);
        setCarried(host, new ItemStack(Items.BUCKET));
        clickDrip(host, 1, 0, 2);
        assertTrue(carried(host).is(Items.WATER_BUCKET));
        assertEquals(0, WidgetDataHelper.getDripCauldronMbAt(host.player, 0));

        setCarried(host, ItemStack.EMPTY);
        // With nothing carried, a click on the bottom row takes the filled bucket back up.
        clickDrip(host, 1, 0, 2);
        assertTrue(carried(host).is(Items.WATER_BUCKET));
        assertTrue(WidgetDataHelper.getDripBottomItemAt(host.player, 0).isEmpty());

        // an empty bucket on the source asks first; a second click takes the source back
        setCarried(host, new ItemStack(Items.BUCKET));
        clickDrip(host, 1, 0, 0);
        assertFalse(WidgetDataHelper.getDripSourceFluidAt(host.player, 0).isEmpty());
        // The second click on the same source confirms the take that the first one asked for.
        clickDrip(host, 1, 0, 0);
        assertTrue(carried(host).is(Items.WATER_BUCKET));
        assertTrue(WidgetDataHelper.getDripSourceFluidAt(host.player, 0).isEmpty());
    }

    @Test
    void aTakeTheServerRefusesLeavesTheSourceToTakeLater() {
        StandInLauncher host = TestHost.withShell();
        unlock(host, WidgetType.DRIPSTONE_FARM);
        openShell(host);
        setCarried(host, new ItemStack(Items.WATER_BUCKET));
        clickDrip(host, 1, 0, 0);
        // A tick separates feeding the source from the take that follows.
        host.tick();
        // the take is asked with the bucket, then confirmed with it put down: the server keeps the source
        clickDrip(host, 1, 0, 0);
        setCarried(host, ItemStack.EMPTY);
        clickDrip(host, 1, 0, 0);
        // The refused take leaves the water in the source.
        assertEquals(Fluids.WATER, WidgetDataHelper.getDripSourceFluidAt(host.player, 0).fluid());

        // After 40 ticks, the take is asked and confirmed again with a bucket carried throughout.
        host.tick(40);
        setCarried(host, new ItemStack(Items.BUCKET));
        clickDrip(host, 1, 0, 0);
        clickDrip(host, 1, 0, 0);
        assertTrue(carried(host).is(Items.WATER_BUCKET));
    }

    @Test
    void cauldronAddedThroughTheTreeStartsEmpty() {
        StandInLauncher host = TestHost.withShell();
        unlock(host, WidgetType.DRIPSTONE_FARM);
        openShell(host);
        // Sent as a creative player, so the node costs nothing.
        TestHost.runUpgradeCommands(host, "add_dripstone_cauldron_2");
        assertEquals(2, WidgetDataHelper.getDripCauldronCount(host.player));
        assertEquals(0, WidgetDataHelper.getDripCauldronMbAt(host.player, 1));

        // fed with lava, the new cauldron drips from empty: no bucket is filled at once
        host.tick(); // the widget takes the new count on its tick
        setCarried(host, new ItemStack(Items.LAVA_BUCKET));
        // With a count of 2, index 1 is the new cauldron.
        clickDrip(host, 2, 1, 0);
        setCarried(host, new ItemStack(Items.BUCKET));
        clickDrip(host, 2, 1, 2);
        host.tick(20);
        assertEquals(Fluids.LAVA, WidgetDataHelper.getDripSourceFluidAt(host.player, 1).fluid());
        assertTrue(WidgetDataHelper.getDripBottomItemAt(host.player, 1).is(Items.BUCKET));
        // After 20 ticks the bucket below is still empty and the cauldron is under 1000 mB, so the
        // drips started from 0.
        assertTrue(WidgetDataHelper.getDripCauldronMbAt(host.player, 1) < 1000);
    }

    @Test
    void autoTransferFillsTheChosenTank() {
        StandInLauncher host = TestHost.withShell();
        unlock(host, WidgetType.DRIPSTONE_FARM);
        unlock(host, WidgetType.FLUID_TANK);
        // Adds a second and third cauldron and turns on the auto pusher, all without cost.
        TestHost.runUpgradeCommands(host, "add_dripstone_cauldron_2", "add_dripstone_cauldron_3", "enable_dripstone_auto_pusher");
        openShell(host);
        // As with the added cauldron, one tick lets the widget take the count of 3 before clicks
        // are placed with that count.
        host.tick();
        setCarried(host, new ItemStack(Items.WATER_BUCKET));
        clickDrip(host, 3, 0, 0);
        // One click on cauldron 0's target row sets its target container to 1, which is the tank
        // checked below.
        clickDrip(host, 3, 0, 3);
        assertEquals(1, WidgetDataHelper.getDripTargetContainerAt(host.player, 0));

        tickUntil(host, () -> !WidgetDataHelper.getTankFluid(host.player, 1).isEmpty());
        assertEquals(Fluids.WATER, WidgetDataHelper.getTankFluid(host.player, 1).fluid());
        assertEquals(1000, WidgetDataHelper.getTankFluid(host.player, 1).amount());
        // The whole 1000 mB moves to the tank at once, leaving the cauldron at 0.
        assertEquals(0, WidgetDataHelper.getDripCauldronMbAt(host.player, 0));
    }

    // ---- Traveler's garden, expanded: crop slot i of the 5-wide grid, harvest slot i of the right column pair, and the buttons under it
    private static TravelersGardenWidget garden(StandInLauncher host) {
        TravelersGardenWidget w = ((VirtualShellScreen) host.client.screen).getOverlayManager().getTravelersGarden();
        // The widget is 200 wide only when expanded. Width is checked first so that an already
        // expanded widget is not clicked again; the expand button is 20 from the right edge, at
        // +4, +6.
        if (w.getWidth() != 200) click(host, w.getX() + w.getWidth() - 20 + 4, w.getY() + 6, 0); // the expand button
        return w;
    }

    private static void clickCrop(StandInLauncher host, int slot, int button) {
        TravelersGardenWidget w = garden(host);
        // The crop grid is 5 wide with a 22-pixel pitch starting at (10, 30), and each slot is hit
        // at +9. For example, slot 7 is column 2, row 1: x+63, y+61.
        click(host, w.getX() + 10 + slot % 5 * 22 + 9, w.getY() + 30 + slot / 5 * 22 + 9, button);
    }

    private static void clickHarvest(StandInLauncher host, int slot) {
        TravelersGardenWidget w = garden(host);
        // The harvest column pair starts at x+144 with the same 22-pixel pitch. For example, slot
        // 3 is column 1, row 1: x+175, y+61.
        click(host, w.getX() + 144 + slot % 2 * 22 + 9, w.getY() + 30 + slot / 2 * 22 + 9);
    }

    /** 0 the take-all button, 1 the auto-push button. */
    private static void clickGardenButton(StandInLauncher host, int button) {
        TravelersGardenWidget w = garden(host);
        // The buttons sit 98 below the grid top plus 6 and are 52 apart from x+132. Button 0 is
        // hit at x+138 and button 1 at x+190.
        click(host, w.getX() + 144 + 20 - 32 + button * 52 + 6, w.getY() + 30 + 68 + 6);
    }

    private static List<CompoundTag> plants(StandInLauncher host) {
        // An empty list stands in when the shell has no plants component yet.
        return wornShell(host).getOrDefault(ModDataComponents.TG_PLANTS.get(), List.of());
    }

    private static List<ItemStackData> buffer(StandInLauncher host) {
        return wornShell(host).getOrDefault(ModDataComponents.TG_HARVEST_BUFFER.get(), List.of());
    }

    private static StandInLauncher gardenOpen() {
        StandInLauncher host = TestHost.withShell();
        unlock(host, WidgetType.TRAVELERS_GARDEN);
        openShell(host);
        return host;
    }

    @Test
    void plantedSeedYieldsItsCropIntoTheBufferAndTakingGivesIt() {
        StandInLauncher host = gardenOpen();
        // A 100-tick growth time makes the harvest tick below exact.
        Config.GROWTH_TICKS.put("travelersgarden:wheat_farm", 100);
        setCarried(host, new ItemStack(farm("wheat"), 2));
        // A left click plants one seed of the two carried.
        clickCrop(host, 0, 0);
        assertEquals("travelersgarden:wheat_farm", plants(host).get(0).getString("cropId"));
        assertEquals(1, carried(host).getCount());

        host.tick(99);
        assertTrue(buffer(host).isEmpty());
        // The 100th tick yields the crop into the harvest buffer.
        host.tick();
        ItemStack crop = buffer(host).get(0).toItemStack();
        assertTrue(crop.is(Items.WHEAT));

        setCarried(host, ItemStack.EMPTY);
        clickHarvest(host, 0);
        // `ItemStack.matches` also compares count and components, so the taken stack is exactly
        // the buffered one.
        assertTrue(ItemStack.matches(crop, carried(host)));
        assertTrue(buffer(host).isEmpty());
    }

    @Test
    void harvestsMoveToTheShellOneAllOrPushedAsTheyGrow() {
        StandInLauncher host = gardenOpen();
        Config.GROWTH_TICKS.put("travelersgarden:wheat_farm", 40);
        Config.GROWTH_TICKS.put("travelersgarden:carrot_farm", 40);
        setCarried(host, new ItemStack(farm("wheat")));
        clickCrop(host, 0, 0);
        setCarried(host, new ItemStack(farm("carrot")));
        clickCrop(host, 1, 0);
        host.tick(40);
        assertEquals(2, buffer(host).size());
        // The counts are read from buffer entries 0 and 1, taken as wheat and carrot in planting
        // order.
        int wheat = buffer(host).get(0).toItemStack().getCount();
        int carrots = buffer(host).get(1).toItemStack().getCount();

        // shift-click moves one slot to the shell; take-all moves the rest
        host.client.keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
        clickHarvest(host, 0);
        host.client.keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_RELEASE, 0);
        // `withShell` cleared the inventory, so the count is exactly what the shift-click moved.
        assertEquals(wheat, InventoryUtils.countItemAcrossInventoryAndshell(host.player, Items.WHEAT));
        assertEquals(1, buffer(host).size());
        clickGardenButton(host, 0);
        assertEquals(carrots, InventoryUtils.countItemAcrossInventoryAndshell(host.player, Items.CARROT));
        assertTrue(buffer(host).isEmpty());

        // with auto-push on, the next harvests skip the buffer
        clickGardenButton(host, 1);
        assertTrue(wornShell(host).getOrDefault(ModDataComponents.TG_AUTO_PUSH_ENABLED.get(), false));
        // Another 40 ticks grow a second harvest with auto-push on.
        host.tick(40);
        assertTrue(buffer(host).isEmpty());
        assertTrue(InventoryUtils.countItemAcrossInventoryAndshell(host.player, Items.WHEAT) > wheat);
        assertTrue(InventoryUtils.countItemAcrossInventoryAndshell(host.player, Items.CARROT) > carrots);
    }

    @Test
    void plantIsRemovedWithThreeRightClicks() {
        StandInLauncher host = gardenOpen();
        setCarried(host, new ItemStack(farm("wheat")));
        clickCrop(host, 0, 0);
        // Two right clicks leave the plant in place; the third removes it.
        clickCrop(host, 0, 1);
        clickCrop(host, 0, 1);
        assertTrue(plants(host).get(0).contains("cropId"));
        clickCrop(host, 0, 1);
        assertFalse(plants(host).get(0).contains("cropId"));
        // The removed plant gives its seed back. With the inventory cleared and nothing left
        // carried after planting, exactly one seed is found.
        assertEquals(1, InventoryUtils.countItemAcrossInventoryAndshell(host.player, farm("wheat")));
    }

    @Test
    void plantingANonSeedItemIsRefused() {
        StandInLauncher host = gardenOpen();
        setCarried(host, new ItemStack(Items.WHEAT));
        // Plain wheat is not a _farm seed, so no slot gets a cropId and the item stays on the
        // cursor.
        clickCrop(host, 0, 0);
        assertTrue(plants(host).stream().noneMatch(tag -> tag.contains("cropId")));
        assertTrue(carried(host).is(Items.WHEAT));
    }
}
