/*
 * Exercises the shell screen's trash bin, crafting table and auto-crafter widgets by feeding mouse
 * events through the client's mouse handler, then checking the player's widget data and the
 * shell's virtual inventory. Each test builds its host with shellWith or autoCrafterShell, which
 * unlock widgets through the same purchase packets and upgrade commands a player triggers and then
 * empty the main inventory so later counts start from zero. Click points are worked out in
 * GUI-scaled pixels from the widget's position and width, and move converts them to raw window
 * pixels. A test that flips a config value restores it before it ends.
 */
package com.gallefen.nomadsshell;

import static com.gallefen.nomadsshell.TestHost.carryFromHotbar;
import static com.gallefen.nomadsshell.TestHost.openShell;
import static com.gallefen.nomadsshell.TestHost.withShiftHeld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import com.gallefen.nomadsshell.client.screen.overlay.CraftingTableWidget;
import com.gallefen.nomadsshell.client.screen.overlay.OverlayWidget;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.inventory.VirtualInventory;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;
import com.gallefen.nomadsshell.network.AddAutoCrafterRecipePacket;
import com.gallefen.nomadsshell.network.PurchaseAutoCrafterPacket;
import com.gallefen.nomadsshell.network.PurchaseWidgetPacket;
import com.gallefen.nomadsshell.util.AutoCraftRecipe;
import com.gallefen.nomadsshell.util.ItemStackData;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class TrashCraftingTest {

    // ---- trash bin ----

    @Test
    void trashMergesThenRetrieveGivesTheStackBack() {
        // Trash bin only; shellWith clears the price items afterwards, so the hotbar holds nothing
        // but what carryFromHotbar supplies.
        StandInLauncher host = shellWith(true, false);
        OverlayWidget bin = openShell(host).getOverlayManager().getTrashBin();
        carryFromHotbar(host, new ItemStack(Items.COBBLESTONE, 10));
        // Every click on the bin's slot uses the same offset of 18 right and 24 down from the
        // bin's corner.
        click(host, bin.getX() + 18, bin.getY() + 24, 0);
        carryFromHotbar(host, new ItemStack(Items.COBBLESTONE, 5));
        // A second drop of the same item merges into the stored stack: 10 + 5 = 15 in one stack,
        // and the cursor ends up empty.
        click(host, bin.getX() + 18, bin.getY() + 24, 0);
        assertStack(Items.COBBLESTONE, 15, WidgetDataHelper.getTrashBinItem(host.player));
        assertTrue(host.player.containerMenu.getCarried().isEmpty());

        // With an empty cursor, a click takes the whole stored stack back.
        click(host, bin.getX() + 18, bin.getY() + 24, 0);
        assertStack(Items.COBBLESTONE, 15, host.player.containerMenu.getCarried());
        assertTrue(WidgetDataHelper.getTrashBinItem(host.player).isEmpty());
    }

    @Test
    void hoveringForTheDelayDeletesAndShiftClickMovesToTheShell() {
        StandInLauncher host = shellWith(true, false);
        OverlayWidget bin = openShell(host).getOverlayManager().getTrashBin();
        carryFromHotbar(host, new ItemStack(Items.COAL, 3));
        click(host, bin.getX() + 18, bin.getY() + 24, 0);
        // The mouse still rests on the bin after the click; two ticks short of the configured
        // delay the coal is still stored, and three ticks later (delay + 1 in total) it is gone.
        host.tick(OverlayConfig.TRASH_DELETE_DELAY.get() - 2);
        assertStack(Items.COAL, 3, WidgetDataHelper.getTrashBinItem(host.player));
        host.tick(3);
        assertTrue(WidgetDataHelper.getTrashBinItem(host.player).isEmpty());
        assertTrue(host.player.containerMenu.getCarried().isEmpty());

        move(host, 0, 0); // off the bin, so it does not start deleting
        carryFromHotbar(host, new ItemStack(Items.COAL, 3));
        click(host, bin.getX() + 18, bin.getY() + 24, 0);
        // Shift-click sends the stored stack into the shell's virtual inventory instead of onto
        // the cursor.
        shiftClick(host, bin.getX() + 18, bin.getY() + 24);
        assertTrue(WidgetDataHelper.getTrashBinItem(host.player).isEmpty());
        assertEquals(3, shellCount(host, Items.COAL));
    }

    // ---- crafting table ----

    @Test
    void gridMatchingARecipeGivesItsResultAndTakingItConsumesTheGrid() {
        // Crafting table only, at tier I.
        StandInLauncher host = shellWith(false, true);
        CraftingTableWidget table = openShell(host).getOverlayManager().getCraftingTable();
        carryFromHotbar(host, new ItemStack(Items.OAK_PLANKS, 4));
        // left-drag paint over the two slots of one column: two planks each
        press(host, gridX(table, 0), gridY(table, 0), 0);
        move(host, gridX(table, 0), gridY(table, 1));
        release(host, gridX(table, 0), gridY(table, 1), 0);
        // Four planks painted over two slots split evenly, two each; grid indices are row * 3 +
        // col even for the 2x2 grid, so column 0 rows 0 and 1 are indices 0 and 3.
        assertStack(Items.OAK_PLANKS, 2, grid(host).get(0));
        assertStack(Items.OAK_PLANKS, 2, grid(host).get(3));
        // Two planks stacked vertically form the stick recipe, shown as the result before anything
        // is taken.
        assertStack(Items.STICK, 4, WidgetDataHelper.getCraftingTableResult(host.player));

        // Taking the result once uses one plank from each filled slot (2 to 1), and the result
        // stays because the grid still matches.
        click(host, resultX(table), resultY(table), 0);
        assertStack(Items.STICK, 4, host.player.containerMenu.getCarried());
        assertStack(Items.OAK_PLANKS, 1, grid(host).get(0));
        assertStack(Items.OAK_PLANKS, 1, grid(host).get(3));
        assertStack(Items.STICK, 4, WidgetDataHelper.getCraftingTableResult(host.player));

        // Shift-click crafts the last set straight into the shell; shellCount reads only the
        // shell, so the 4 sticks already on the cursor are not counted, giving 4 rather than 8.
        shiftClick(host, resultX(table), resultY(table));
        assertEquals(4, shellCount(host, Items.STICK));
        assertTrue(grid(host).get(0).isEmpty() && grid(host).get(3).isEmpty());
        assertTrue(WidgetDataHelper.getCraftingTableResult(host.player).isEmpty());
    }

    @Test
    void gridMatchingNothingGivesNoResultAndDoubleClickCollectsIt() {
        StandInLauncher host = shellWith(false, true);
        CraftingTableWidget table = openShell(host).getOverlayManager().getCraftingTable();
        carryFromHotbar(host, new ItemStack(Items.OAK_PLANKS, 2));
        // Right clicks place one plank each at index 1 (row 0, col 1) and index 3 (row 1, col 0),
        // a diagonal that matches no recipe.
        click(host, gridX(table, 1), gridY(table, 0), 1);
        click(host, gridX(table, 0), gridY(table, 1), 1);
        assertStack(Items.OAK_PLANKS, 1, grid(host).get(1));
        assertStack(Items.OAK_PLANKS, 1, grid(host).get(3));
        assertTrue(WidgetDataHelper.getCraftingTableResult(host.player).isEmpty());

        // The first click picks up the single plank; the second, a double click, gathers the
        // matching plank from index 3, giving 2 on the cursor and an empty grid.
        click(host, gridX(table, 1), gridY(table, 0), 0);
        click(host, gridX(table, 1), gridY(table, 0), 0);
        assertStack(Items.OAK_PLANKS, 2, host.player.containerMenu.getCarried());
        assertTrue(grid(host).stream().allMatch(ItemStack::isEmpty));

        // Two right clicks place both carried planks at index 4 (row 1, col 1).
        click(host, gridX(table, 1), gridY(table, 1), 1);
        click(host, gridX(table, 1), gridY(table, 1), 1);
        assertStack(Items.OAK_PLANKS, 2, grid(host).get(4));
        shiftClick(host, gridX(table, 1), gridY(table, 1));
        assertTrue(grid(host).get(4).isEmpty());
        assertEquals(2, shellCount(host, Items.OAK_PLANKS));
    }

    @Test
    void labelReadsInEnglishAndTheMenuMovesAllThenTogglesImageMode() {
        StandInLauncher host = shellWith(false, true);
        CraftingTableWidget table = openShell(host).getOverlayManager().getCraftingTable();
        // The label text is read in the active English language.
        assertEquals("Crafting Table", table.getMessage().getString());
        carryFromHotbar(host, new ItemStack(Items.OAK_PLANKS, 2));
        click(host, gridX(table, 0), gridY(table, 0), 0);
        // The menu opens at this title-bar point, and its rows are counted down from it.
        double menuX = table.getX() + 10, menuY = table.getY() + 4;
        click(host, menuX, menuY, 1); // a right click on the title bar opens the menu there
        click(host, menuX + 5, menuY + 6, 0); // first 12-high row: move all to the shell
        assertTrue(grid(host).get(0).isEmpty());
        assertEquals(2, shellCount(host, Items.OAK_PLANKS));

        // The config value is shared state, so it is saved here and put back at the end for later
        // tests.
        boolean imageMode = OverlayConfig.CRAFTING_TABLE_USE_IMAGE_MODE.get();
        click(host, menuX, menuY, 1);
        click(host, menuX + 5, menuY + 18, 0); // second row
        assertEquals(!imageMode, OverlayConfig.CRAFTING_TABLE_USE_IMAGE_MODE.get());
        OverlayConfig.CRAFTING_TABLE_USE_IMAGE_MODE.set(imageMode);
    }

    // ---- auto-crafter ----

    @Test
    void autoCrafterSavesToggledRecipeAndCraftsFromTheShellOnTicks() {
        // Tier II crafting table (3x3 grid), trash bin and auto-crafter unlocked.
        StandInLauncher host = autoCrafterShell();
        CraftingTableWidget table = openShell(host).getOverlayManager().getCraftingTable();
        carryFromHotbar(host, new ItemStack(Items.OAK_PLANKS, 4));
        // Dragging across four slots spreads 4 planks to one each at indices 0, 1, 3 and 4, a 2x2
        // square that makes one crafting table.
        press(host, gridX(table, 0), gridY(table, 0), 0);
        move(host, gridX(table, 1), gridY(table, 0));
        move(host, gridX(table, 0), gridY(table, 1));
        release(host, gridX(table, 1), gridY(table, 1), 0);
        assertStack(Items.CRAFTING_TABLE, 1, WidgetDataHelper.getCraftingTableResult(host.player));
        host.tick();
        // The save button stores the laid grid as an auto-crafter recipe keyed by the matched
        // recipe id.
        click(host, saveX(table), saveY(table), 0);
        List<AutoCraftRecipe> saved = WidgetDataHelper.getAutoCrafterRecipes(host.player);
        assertEquals(1, saved.size());
        assertEquals(ResourceLocation.withDefaultNamespace("crafting_table"), saved.get(0).recipeId());

        VirtualInventory shell = ((VirtualShellMenu) host.player.containerMenu).getVirtualInventory();
        // Planks go straight into the shell, the stock the auto-crafter draws from.
        shell.addItem(new ItemStack(Items.OAK_PLANKS, 8));
        // Saved but not enabled: six ticks craft nothing.
        host.tick(6);
        assertEquals(8, shellCount(host, Items.OAK_PLANKS), "off: nothing crafted");

        // The toggle sits near the widget's top-right corner, 6 px below its top.
        click(host, toggleX(table), table.getY() + 6, 0);
        assertTrue(WidgetDataHelper.isAutoCrafterEnabled(host.player));
        host.tick(6);
        // Enabled, 8 planks at 4 per table become 2 tables within six ticks.
        assertEquals(0, shellCount(host, Items.OAK_PLANKS));
        assertEquals(2, shellCount(host, Items.CRAFTING_TABLE));

        click(host, toggleX(table), table.getY() + 6, 0);
        shell.addItem(new ItemStack(Items.OAK_PLANKS, 4));
        host.tick(6);
        assertEquals(4, shellCount(host, Items.OAK_PLANKS), "toggled off again");

        // the small remove button on the first saved recipe in the recipe bar
        click(host, table.getX() + 6 + 4 + 16, table.getY() + 18 + gridH(table) + 6 + 3 + 1, 0);
        assertTrue(WidgetDataHelper.getAutoCrafterRecipes(host.player).isEmpty());
    }

    @Test
    void takingAResultRecordsTheRecipeAsLaidBeforeTheIngredientsAreUsed() {
        StandInLauncher host = autoCrafterShell();
        CraftingTableWidget table = openShell(host).getOverlayManager().getCraftingTable();
        carryFromHotbar(host, new ItemStack(Items.OAK_PLANKS, 6));
        // Each entry right-clicks one plank into that index (col = slot % 3, row = slot / 3):
        // index 0 gets 2, index 1 gets 1, index 3 gets 2, index 4 gets 1, using all 6 planks.
        for (int slot : new int[] {0, 0, 1, 3, 3, 4}) click(host, gridX(table, slot % 3), gridY(table, slot / 3), 1);
        // Taking the result with a recipe unlocked records it. The grid is left at 1, 0, 1, 0, yet
        // the saved template still has 4 filled cells, so it was captured before consumption.
        click(host, resultX(table), resultY(table), 0);
        assertStack(Items.CRAFTING_TABLE, 1, host.player.containerMenu.getCarried());
        List<AutoCraftRecipe> saved = WidgetDataHelper.getAutoCrafterRecipes(host.player);
        assertEquals(ResourceLocation.withDefaultNamespace("crafting_table"), saved.get(0).recipeId());
        assertEquals(4, saved.get(0).templateGrid().stream().filter(d -> !d.isEmpty()).count());

        click(host, toggleX(table), table.getY() + 6, 0);
        VirtualInventory shell = ((VirtualShellMenu) host.player.containerMenu).getVirtualInventory();
        // 2 planks are below the 4 the recipe needs, so nothing is crafted; with 2 more, all 4 go
        // into one table.
        shell.addItem(new ItemStack(Items.OAK_PLANKS, 2));
        host.tick(6);
        assertEquals(2, shellCount(host, Items.OAK_PLANKS));
        shell.addItem(new ItemStack(Items.OAK_PLANKS, 2));
        host.tick(6);
        assertEquals(0, shellCount(host, Items.OAK_PLANKS));
        assertEquals(1, shellCount(host, Items.CRAFTING_TABLE));
    }

    @Test
    void savingAnEmptyGridIsRefused() {
        StandInLauncher host = autoCrafterShell();
        CraftingTableWidget table = openShell(host).getOverlayManager().getCraftingTable();
        // Pressing save with an empty grid stores nothing.
        click(host, saveX(table), saveY(table), 0);
        assertTrue(WidgetDataHelper.getAutoCrafterRecipes(host.player).isEmpty());

        // Nine empty cells sent straight to the server skip the screen, and the server refuses
        // them too.
        List<ItemStackData> empty = Collections.nCopies(9, ItemStackData.EMPTY);
        PacketDistributor.sendToServer(new AddAutoCrafterRecipePacket(new AutoCraftRecipe(empty,
                ItemStackData.of(new ItemStack(Items.CHEST)), ResourceLocation.withDefaultNamespace("chest"), "Chest")));
        assertTrue(WidgetDataHelper.getAutoCrafterRecipes(host.player).isEmpty());
    }

    // ---- helpers ----

    /** The shell with the trash bin and/or the crafting table unlocked through the mod's purchase packets. */
    private static StandInLauncher shellWith(boolean trash, boolean crafting) {
        StandInLauncher host = TestHost.withShell();
        if (trash) {
            // Slot 0 gets 8 iron ingots and slots 1 to 4 a lava bucket each, the trash bin's price
            // that the purchase packet consumes.
            host.player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 8));
            for (int i = 1; i <= 4; i++) host.player.getInventory().setItem(i, new ItemStack(Items.LAVA_BUCKET));
            host.syncToClient();
            PacketDistributor.sendToServer(new PurchaseWidgetPacket(WidgetType.TRASH_BIN, WidgetTier.TIER_I));
        }
        // The crafting table is unlocked by an upgrade command, which takes no items.
        if (crafting) TestHost.runUpgradeCommands(host, "unlock_crafting");
        // Clears all 36 main slots (hotbar and main inventory) so leftover price items never reach
        // later counts.
        for (int i = 0; i < 36; i++) host.player.getInventory().setItem(i, ItemStack.EMPTY);
        host.syncToClient();
        return host;
    }

    /** Crafting table at tier II, trash bin, and the auto-crafter bought for one iron ingot. */
    private static StandInLauncher autoCrafterShell() {
        StandInLauncher host = shellWith(true, true);
        // Raises the crafting table to tier II, the 3x3 grid that the auto-crafter tests lay out.
        TestHost.runUpgradeCommands(host, "upgrade_crafting_tier2");
        host.player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT));
        host.syncToClient();
        PacketDistributor.sendToServer(new PurchaseAutoCrafterPacket());
        // Fails here, not later, if the one-ingot purchase did not go through.
        assertTrue(WidgetDataHelper.isAutoCrafterUnlocked(host.player));
        return host;
    }

    /**
     * Raw window pixels per GUI pixel: a window 854 wide scaled to 427 gives 2.0.
     */
    private static double scale(StandInLauncher host) {
        return (double) host.client.getWindow().getScreenWidth() / host.client.getWindow().getGuiScaledWidth();
    }

    private static void move(StandInLauncher host, double x, double y) {
        // The mouse handler takes raw window coordinates for window handle 1, so GUI coordinates
        // are multiplied by the scale.
        host.client.mouseHandler.onMove(1L, x * scale(host), y * scale(host));
    }

    private static void press(StandInLauncher host, double x, double y, int button) {
        move(host, x, y);
        // Action 1 is a press and 0 a release, both with no modifier bits; moving first makes the
        // press land at the given point.
        host.client.mouseHandler.onPress(1L, button, 1, 0);
    }

    private static void release(StandInLauncher host, double x, double y, int button) {
        move(host, x, y);
        host.client.mouseHandler.onPress(1L, button, 0, 0);
    }

    /**
     * Press and release at the same point with no tick between them.
     */
    private static void click(StandInLauncher host, double x, double y, int button) {
        press(host, x, y, button);
        release(host, x, y, button);
    }

    private static void shiftClick(StandInLauncher host, double x, double y) {
        withShiftHeld(host, () -> click(host, x, y, 0));
    }

    // Crafting widget layout: 6 px padding under a 12 px title bar, 18 px slot step; tier I grid is 2x2.
    private static double gridX(CraftingTableWidget t, int col) { return t.getX() + 6 + col * 18 + 8; }

    /**
     * 18 is the 12 px title bar plus 6 px padding; the final +8 aims at the middle of an 18 px
     * slot, so row 1 is top + 44.
     */
    private static double gridY(CraftingTableWidget t, int row) { return t.getY() + 18 + row * 18 + 8; }

    /**
     * Grid edge length in pixels from the widget width: a width of 98 gives 36 (two slots), 116
     * gives 54 (three).
     */
    private static int gridH(CraftingTableWidget t) { return t.getCurrentWidth() - 62; }

    /**
     * Past the grid's right edge by 8 + 18 + 8 + 8; with a 36 px grid this is left + 84.
     */
    private static double resultX(CraftingTableWidget t) { return t.getX() + 6 + gridH(t) + 8 + 18 + 8 + 8; }

    /**
     * Half-way down the grid, level with its middle row.
     */
    private static double resultY(CraftingTableWidget t) { return t.getY() + 18 + gridH(t) / 2; }

    /**
     * 3 px into the gap right of the grid, +6 toward the button's middle; with a 54 px grid this
     * is left + 77.
     */
    private static double saveX(CraftingTableWidget t) { return t.getX() + 6 + gridH(t) + 8 + 3 + 6; }

    /**
     * Above the result's level by 4 + 18, then +6 down; with a 54 px grid this is top + 18 + 27 -
     * 22 + 6 = top + 29.
     */
    private static double saveY(CraftingTableWidget t) { return t.getY() + 18 + gridH(t) / 2 - 4 - 18 + 6; }

    /**
     * 30 px in from the widget's right edge, +4.
     */
    private static double toggleX(CraftingTableWidget t) { return t.getX() + t.getCurrentWidth() - 30 + 4; }

    private static List<ItemStack> grid(StandInLauncher host) {
        // Nine stacks indexed row * 3 + col, read from the player's widget data.
        return WidgetDataHelper.getCraftingTableGrid(host.player);
    }

    /**
     * Counts only the shell's virtual inventory, not the player's inventory or the cursor.
     */
    private static int shellCount(StandInLauncher host, Item item) {
        return ((VirtualShellMenu) host.player.containerMenu).getVirtualInventory().countItem(item);
    }

    private static void assertStack(Item item, int count, ItemStack stack) {
        // The stack's text is the failure message, so a mismatch shows both item and count.
        assertEquals(item, stack.getItem(), stack.toString());
        assertEquals(count, stack.getCount(), stack.toString());
    }
}
