/*
 * Drives the shell's furnace widget the way a player would, then checks the furnace state kept on
 * the server player. Each test takes the host with a worn shell and opens and expands the furnace
 * at a given tier. It then places stacks by mouse clicks at offsets from the widget's top-left
 * corner, advances server ticks, and reads the result through WidgetDataHelper or by counting
 * items in the shell's virtual inventory. The helpers work in a fixed order: carry writes a stack
 * into hotbar slot 0, syncs it to the client and picks it up. Every click is then followed by one
 * screen tick so the widget redraws from the synced data before the next assertion.
 */
package com.gallefen.nomadsshell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallefen.nomadsshell.client.screen.overlay.FurnaceWidget;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.FluidStackData;
import com.gallefen.nomadsshell.util.InventoryUtils;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class FurnaceTest {
    @Test
    void slotClicksPutMergeSplitAndTakeStacks() {
        StandInLauncher host = TestHost.withShell();
        FurnaceWidget w = openFurnace(host, WidgetTier.TIER_I);
        carry(host, new ItemStack(Items.COBBLESTONE, 10));
        click(host, w.getX() + 12, w.getY() + 26, 1); // put one
        assertEquals(1, WidgetDataHelper.getFurnaceInputItem(host.player).getCount());
        click(host, w.getX() + 12, w.getY() + 26, 0); // merge the other nine
        assertEquals(10, WidgetDataHelper.getFurnaceInputItem(host.player).getCount());
        assertTrue(host.player.containerMenu.getCarried().isEmpty());
        click(host, w.getX() + 12, w.getY() + 26, 1); // take half
        assertEquals(5, host.player.containerMenu.getCarried().getCount());
        assertEquals(5, WidgetDataHelper.getFurnaceInputItem(host.player).getCount());
        // The refused stack stays on the cursor, which is why the next left click can merge those
        // 5 back onto the 5 in the slot.
        click(host, w.getX() + 12, w.getY() + 48, 0); // cobblestone is no fuel: refused
        assertTrue(WidgetDataHelper.getFurnaceFuelItem(host.player).isEmpty());
        click(host, w.getX() + 12, w.getY() + 26, 0); // merge back
        // With the cursor now empty, a left click on the 10-stack picks up all of it.
        click(host, w.getX() + 12, w.getY() + 26, 0); // take all
        assertEquals(10, host.player.containerMenu.getCarried().getCount());
        assertTrue(WidgetDataHelper.getFurnaceInputItem(host.player).isEmpty());
    }

    @Test
    void inputAndFuelSmeltIntoStoneAfter300Ticks() {
        StandInLauncher host = TestHost.withShell();
        FurnaceWidget w = openFurnace(host, WidgetTier.TIER_I);
        carry(host, new ItemStack(Items.COBBLESTONE, 2));
        click(host, w.getX() + 12, w.getY() + 26, 0);
        carry(host, new ItemStack(Items.COAL, 3));
        click(host, w.getX() + 12, w.getY() + 48, 0);
        // One tick short of the 300-tick smelt, so a furnace that finished early would fail here.
        host.tick(299);
        assertTrue(WidgetDataHelper.getFurnaceOutputItem(host.player).isEmpty());
        host.tick();
        assertEquals(Items.STONE, WidgetDataHelper.getFurnaceOutputItem(host.player).getItem());
        assertEquals(1, WidgetDataHelper.getFurnaceInputItem(host.player).getCount());
        assertEquals(2, WidgetDataHelper.getFurnaceFuelItem(host.player).getCount()); // one coal burns 400 ticks
        assertEquals(Items.STONE, w.getOutputItem().getItem()); // the widget shows the synced state
        // (+34, +37) is the output slot; an empty cursor picks the stone up.
        click(host, w.getX() + 34, w.getY() + 37, 0); // take the output
        assertEquals(Items.STONE, host.player.containerMenu.getCarried().getItem());
        assertTrue(WidgetDataHelper.getFurnaceOutputItem(host.player).isEmpty());
    }

    @Test
    void shiftClickMovesTheOutputIntoTheShell() {
        StandInLauncher host = TestHost.withShell();
        FurnaceWidget w = openFurnace(host, WidgetTier.TIER_I);
        carry(host, new ItemStack(Items.COBBLED_DEEPSLATE, 1));
        click(host, w.getX() + 12, w.getY() + 26, 0);
        carry(host, new ItemStack(Items.OAK_PLANKS, 4)); // 75 burn ticks each
        click(host, w.getX() + 12, w.getY() + 48, 0);
        host.tick(300);
        assertEquals(0, WidgetDataHelper.getFurnaceFuelItem(host.player).getCount());
        // Shift goes through the client keyboard handler so the widget sees it held during the
        // click. It is released right after so later clicks on the same host are plain clicks.
        host.client.keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
        click(host, w.getX() + 34, w.getY() + 37, 0);
        host.client.keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_RELEASE, 0);
        assertTrue(WidgetDataHelper.getFurnaceOutputItem(host.player).isEmpty());
        assertEquals(1, shellCount(host, Items.DEEPSLATE));
    }

    @Test
    void nonSmeltableInputOrNoFuelMakesNoProgress() {
        StandInLauncher host = TestHost.withShell();
        FurnaceWidget w = openFurnace(host, WidgetTier.TIER_I);
        carry(host, new ItemStack(Items.COBBLESTONE, 1));
        click(host, w.getX() + 12, w.getY() + 26, 0);
        host.tick(300); // no fuel
        assertEquals(0, WidgetDataHelper.getFurnaceSmeltingProgress(host.player));
        assertTrue(WidgetDataHelper.getFurnaceOutputItem(host.player).isEmpty());

        // The cobblestone from the first half is still in the input slot; the carried diamonds
        // replace it.
        carry(host, new ItemStack(Items.DIAMOND, 2));
        click(host, w.getX() + 12, w.getY() + 26, 0); // swaps the diamonds in
        carry(host, new ItemStack(Items.COAL, 1));
        click(host, w.getX() + 12, w.getY() + 48, 0);
        host.tick(300); // no recipe
        assertEquals(2, WidgetDataHelper.getFurnaceInputItem(host.player).getCount());
        assertEquals(1, WidgetDataHelper.getFurnaceFuelItem(host.player).getCount()); // no fuel burnt
        assertTrue(WidgetDataHelper.getFurnaceOutputItem(host.player).isEmpty());
    }

    @Test
    void tierTwoTemplatesPullFromTheShellThenFromBothSources() {
        StandInLauncher host = TestHost.withShell();
        FurnaceWidget w = openFurnace(host, WidgetTier.TIER_II);
        InventoryUtils.addItemToShell(host.player, new ItemStack(Items.COBBLESTONE, 8));
        InventoryUtils.addItemToShell(host.player, new ItemStack(Items.COAL, 5));
        carry(host, new ItemStack(Items.COBBLESTONE, 1));
        click(host, w.getX() + 12, w.getY() + 26, 0); // input template 1
        // Drops the carried cobblestone back into hotbar slot 0, so the template keeps the item
        // kind but not the item.
        clickHotbarSlot(host); // put it back
        carry(host, new ItemStack(Items.COAL, 1));
        click(host, w.getX() + 12, w.getY() + 88, 0); // fuel template 1
        clickHotbarSlot(host);
        host.tick();
        assertEquals(8, WidgetDataHelper.getFurnaceInputItem(host.player).getCount());
        assertEquals(4, WidgetDataHelper.getFurnaceFuelItem(host.player).getCount()); // the fifth is burning
        assertEquals(0, shellCount(host, Items.COAL));
        assertEquals(1, host.player.getInventory().getItem(0).getCount()); // the inventory is left alone

        click(host, w.getX() + 56, w.getY() + 57, 0); // input source: shell and inventory
        host.tick();
        assertEquals(5, WidgetDataHelper.getFurnaceFuelItem(host.player).getCount());
        assertTrue(host.player.getInventory().getItem(0).isEmpty());
    }

    @Test
    void fuelTagFilterAdmitsAndRefusesAsSet() {
        StandInLauncher host = TestHost.withShell();
        FurnaceWidget w = openFurnace(host, WidgetTier.TIER_II);
        // Five upgrades are run before the tag controls are clicked. The screen tick lets the
        // widget refresh from the synced shell before those controls are used.
        for (int i = 0; i < 5; i++) TestHost.runUpgradeCommands(host, "upgrade_furnace_template_slots");
        host.client.screen.tick();
        InventoryUtils.addItemToShell(host.player, new ItemStack(Items.OAK_PLANKS, 4));
        InventoryUtils.addItemToShell(host.player, new ItemStack(Items.COAL, 3));
        carry(host, new ItemStack(Items.COAL, 1));
        click(host, w.getX() + 138, w.getY() + 88, 0); // record coal in the fuel tag recorder
        clickHotbarSlot(host);
        click(host, w.getX() + 146, w.getY() + 75, 0); // + adds its tag
        // Compared as a whole list, so it must hold exactly one tag, the vanilla coals tag.
        assertEquals(List.of(ResourceLocation.withDefaultNamespace("coals")), WidgetDataHelper.getFurnaceFuelTags(host.player));
        host.tick();
        assertEquals(3, WidgetDataHelper.getFurnaceFuelItem(host.player).getCount());
        assertEquals(Items.COAL, WidgetDataHelper.getFurnaceFuelItem(host.player).getItem());
        assertEquals(4, shellCount(host, Items.OAK_PLANKS)); // refused

        host.client.keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
        click(host, w.getX() + 12, w.getY() + 68, 0); // fuel back to the shell
        host.client.keyboardHandler.keyPress(1L, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_RELEASE, 0);
        click(host, w.getX() + 138, w.getY() + 75, 0); // whitelist -> blacklist
        host.tick();
        assertEquals(Items.OAK_PLANKS, WidgetDataHelper.getFurnaceFuelItem(host.player).getItem());
        assertEquals(3, shellCount(host, Items.COAL));
    }

    @Test
    void liquidFuelFromALavaTankBurns() {
        StandInLauncher host = TestHost.withShell();
        WidgetUnlockSystem.unlock(WidgetType.FLUID_TANK, ShellItem.findWornshell(host.player));
        WidgetDataHelper.setTankFluid(host.player, 1, new FluidStackData(Fluids.LAVA, 2000));
        FurnaceWidget w = openFurnace(host, WidgetTier.TIER_II);
        for (int i = 0; i < 5; i++) TestHost.runUpgradeCommands(host, "upgrade_furnace_template_slots");
        host.client.screen.tick();
        click(host, w.getX() + 120, w.getY() + 88, 0); // liquid fuel slot: tank 1
        assertEquals(1, WidgetDataHelper.getFurnaceLiquidFuelTargetTank(host.player));
        carry(host, new ItemStack(Items.COBBLESTONE, 1));
        // The input slot is at (+12, +46) in this upgraded Tier II layout.
        click(host, w.getX() + 12, w.getY() + 46, 0);
        host.tick(300);
        assertEquals(1, shellCount(host, Items.STONE)); // Tier II pushes the output to the shell
        assertEquals(1000, WidgetDataHelper.getTankFluid(host.player, 1).amount());
    }

    @Test
    void performanceAndSlotUpgradesRaiseSpeedAndSlotCount() {
        StandInLauncher host = TestHost.withShell();
        FurnaceWidget w = openFurnace(host, WidgetTier.TIER_II);
        TestHost.runUpgradeCommands(host, "upgrade_furnace_performance", "upgrade_furnace_template_slots");
        host.client.screen.tick();
        InventoryUtils.addItemToShell(host.player, new ItemStack(Items.COBBLESTONE, 1));
        carry(host, new ItemStack(Items.COBBLESTONE, 1));
        click(host, w.getX() + 66, w.getY() + 26, 0); // the fourth input template slot
        clickHotbarSlot(host);
        carry(host, new ItemStack(Items.COAL, 1));
        click(host, w.getX() + 12, w.getY() + 68, 0);
        host.tick(239);
        assertEquals(0, shellCount(host, Items.STONE));
        host.tick();
        assertEquals(1, shellCount(host, Items.STONE)); // 300 / 1.25 ticks
    }

    // ---- helpers ----

    /** Unlocks the furnace on the server's worn shell as the purchase does, opens the shell and expands the widget. */
    private static FurnaceWidget openFurnace(StandInLauncher host, WidgetTier tier) {
        FurnaceWidget w = TestHost.openShellWithWidgets(host, tier, WidgetType.FURNACE).getOverlayManager().getFurnace();
        // A width of 44 means the widget is collapsed. Its expand button is 16 px in from the
        // right edge and 6 px down. Only a collapsed widget is clicked, so a widget that is
        // already open stays open.
        if (w.getWidth() == 44) click(host, w.getX() + w.getWidth() - 16, w.getY() + 6, 0); // expand
        return w;
    }

    /** Puts the stack into the first hotbar slot and picks it up with the mouse. */
    private static void carry(StandInLauncher host, ItemStack stack) {
        host.player.getInventory().setItem(0, stack);
        // The client menu must see the new stack before the click, otherwise the click would pick
        // up whatever was there before.
        host.syncToClient();
        clickHotbarSlot(host);
    }

    /**
     * Finds the menu slot backed by index 0 of the client player's inventory and clicks its
     * centre: the slot corner + 8 on each axis, for a 16 px slot. The click picks up or drops
     * according to the cursor. Throws if the open screen has no such slot.
     */
    private static void clickHotbarSlot(StandInLauncher host) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) host.client.screen;
        for (Slot slot : screen.getMenu().slots) {
            if (slot.container == host.client.player.getInventory() && slot.getContainerSlot() == 0) {
                click(host, screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
                return;
            }
        }
        throw new IllegalStateException("no hotbar slot");
    }

    /** A mouse click at GUI coordinates, through the window's mouse handler, then the screen's tick. */
    private static void click(StandInLauncher host, double x, double y, int button) {
        TestHost.click(host, x, y, button);
        host.client.screen.tick(); // the client's next tick: the widget refreshes from the synced shell
    }

    /**
     * Adds up counts across every slot of the worn shell's virtual inventory, so an item split
     * over several stacks is counted in full.
     */
    private static int shellCount(StandInLauncher host, Item item) {
        var inv = ShellItem.getVirtualInventory(ShellItem.findWornshell(host.player));
        int n = 0;
        for (int i = 0; i < inv.getTotalSlots(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }
}
