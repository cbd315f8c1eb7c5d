/*
 * Drives the anvil widget as a player would. Each test unlocks the widget on the server's shell,
 * opens the shell screen with a key, and clicks at screen coordinates worked out from the widget's
 * position. It then reads the server copy through AnvilSlotInteractionPacket and the client copy
 * through AnvilSyncPacket.AnvilClientData. Every click is followed by a tick and a rendered frame,
 * so packets are handled before the next step. Levels are set on the server player and synced
 * before a take, because the level check happens when the result is taken.
 */
package com.gallefen.nomadsshell;

import static com.gallefen.nomadsshell.TestHost.carryFromHotbar;
import static com.gallefen.nomadsshell.TestHost.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.client.screen.overlay.AnvilWidget;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.inventory.VirtualInventory;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.network.AnvilSlotInteractionPacket;
import com.gallefen.nomadsshell.network.AnvilSyncPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The anvil widget, driven with the mouse and keys on the open shell screen; state read from the server. */
class AnvilTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts from a fresh host and
     * shell.
     */
    private final StandInLauncher host = TestHost.withShell();
    /**
     * Set by findAnvil and replaced whenever the screen builds its widgets again, as after a
     * resize.
     */
    private AnvilWidget anvil;

    /** Opens the shell with the anvil unlocked on the server's shell and draws one frame. */
    private void open() {
        WidgetUnlockSystem.unlock(WidgetUnlockSystem.WidgetType.ANVIL, ShellItem.findWornshell(host.player));
        host.syncToClient();
        // Opens the shell screen here; findAnvil casts host.client.screen to VirtualShellScreen,
        // so this must come first.
        TestHost.pressKey(host, GLFW.GLFW_KEY_B);
        findAnvil();
        click(anvil.getX() + 100, anvil.getY() + 50, 0); // an empty spot of the panel: wakes an idle widget
    }

    private void findAnvil() {
        anvil = widget((VirtualShellScreen) host.client.screen, AnvilWidget.class);
        // The tick and one rendered frame come before any clicks, so the widget has been drawn
        // once when its coordinates are used.
        host.tick();
        host.client.screen.render(new GuiGraphics(host.client), 0, 0, 0f);
    }

    private void click(int x, int y, int button) {
        // Both press and release are sent, so the widget sees a full click. The tick that follows
        // lets any packet it sent reach the server and any reply come back.
        host.client.screen.mouseClicked(x, y, button);
        host.client.screen.mouseReleased(x, y, button);
        host.tick();
        host.client.screen.render(new GuiGraphics(host.client), 0, 0, 0f);
    }

    /** Centre of the input (0), material (1) or result (2) slot. */
    private int slotX(int i) {
        // Slots start 6 pixels into the panel at offsets 0, 38 and 88, and +8 reaches a slot's
        // middle; for example, the material slot's centre is getX() + 52.
        return anvil.getX() + 6 + new int[] {0, 38, 88}[i] + 8;
    }

    private int slotY() {
        return anvil.getY() + 26;
    }

    private void putIn(int slot, ItemStack stack) {
        carryFromHotbar(host, stack);
        // The stack is first put on the cursor from the hotbar, then dropped into the slot by a
        // left click on the slot's centre.
        click(slotX(slot), slotY(), 0);
    }

    private void rename(String name) {
        // After focusing the field, each character is typed and Enter sends the name; the last
        // tick lets the new cost come back to the client.
        click(slotX(0), slotY() + 14, 0); // the rename field under the slots
        for (char c : name.toCharArray()) host.client.screen.charTyped(c, 0);
        TestHost.pressKey(host, GLFW.GLFW_KEY_ENTER);
        host.tick();
    }

    /** Right click on the title bar, then the context menu's first line: move the anvil's items to the shell. */
    private void moveAllToShell() {
        // Button 1 is a right click and opens the menu near the title; the left click two pixels
        // lower and to the right lands on the menu's first line.
        click(anvil.getX() + 20, anvil.getY() + 5, 1);
        click(anvil.getX() + 22, anvil.getY() + 7, 0);
    }

    private VirtualInventory shell() {
        return ShellItem.getVirtualInventory(ShellItem.findWornshell(host.player));
    }

    private void setLevels(int levels) {
        // Changed directly on the server player, then synced so the client shows the same level
        // before the take.
        host.player.experienceLevel = levels;
        host.syncToClient();
    }

    @Test
    void renameAndTakeTheResult() {
        open();
        putIn(0, new ItemStack(Items.IRON_CHESTPLATE));
        rename("Shiny");
        assertEquals(1, AnvilSyncPacket.AnvilClientData.getRepairCost()); // the cost shown
        setLevels(5);
        click(slotX(2), slotY(), 0);
        assertEquals("Shiny", host.player.containerMenu.getCarried().getHoverName().getString());
        // Five levels minus the cost of 1 shown above leaves 4.
        assertEquals(4, host.player.experienceLevel);
        assertTrue(AnvilSlotInteractionPacket.getAnvilInputItem(host.player).isEmpty());
    }

    @Test
    void renamingAStackUsesTheWholeStackWhenTakenOrMoved() {
        open();
        putIn(0, new ItemStack(Items.IRON_INGOT, 8));
        rename("Shiny");
        setLevels(5);
        click(slotX(2), slotY(), 0);
        // All eight ingots come out renamed as one stack.
        assertEquals(8, host.player.containerMenu.getCarried().getCount());
        assertTrue(AnvilSlotInteractionPacket.getAnvilInputItem(host.player).isEmpty()); // no seven left to rename again

        // Empties the cursor so the second round starts with nothing carried.
        TestHost.setCarried(host, ItemStack.EMPTY);
        putIn(0, new ItemStack(Items.IRON_INGOT, 4));
        rename("Dull");
        moveAllToShell();
        assertEquals(4, shell().countItem(Items.IRON_INGOT));
        assertTrue(AnvilSlotInteractionPacket.getAnvilInputItem(host.player).isEmpty());
    }

    @Test
    void repairWithMaterial() {
        open();
        ItemStack worn = new ItemStack(Items.IRON_CHESTPLATE);
        worn.setDamageValue(130);
        putIn(0, worn);
        putIn(1, new ItemStack(Items.IRON_INGOT, 5));
        assertEquals(0, AnvilSyncPacket.AnvilClientData.getResultItem().getDamageValue());
        setLevels(3);
        // Iron chestplate durability is 240, and each ingot mends a quarter, 60, so 130 damage
        // takes three ingots (130, 70, 10, 0) at one level each: three levels go to zero and two
        // of the five ingots stay.
        click(slotX(2), slotY(), 0);
        assertEquals(0, host.player.containerMenu.getCarried().getDamageValue());
        assertEquals(0, host.player.experienceLevel);
        assertTrue(AnvilSlotInteractionPacket.getAnvilInputItem(host.player).isEmpty());
        assertEquals(2, AnvilSlotInteractionPacket.getAnvilMaterialItem(host.player).getCount()); // three used
        // Clears the leftover ingots out of the anvil.
        moveAllToShell();
    }

    @Test
    void takingWithoutEnoughLevelsDoesNothing() {
        open();
        putIn(0, new ItemStack(Items.IRON_CHESTPLATE));
        rename("Shiny");
        setLevels(0);
        click(slotX(2), slotY(), 0);
        // The refused take leaves the cursor empty, with both the named result and the input still
        // in the anvil.
        assertTrue(host.player.containerMenu.getCarried().isEmpty());
        assertEquals("Shiny", AnvilSlotInteractionPacket.getAnvilResultItem(host.player).getHoverName().getString());
        assertTrue(AnvilSlotInteractionPacket.getAnvilInputItem(host.player).is(Items.IRON_CHESTPLATE));
        moveAllToShell(); // the result is refused too: the input goes to the shell as it was
        assertTrue(shell().getItem(0).is(Items.IRON_CHESTPLATE));
        assertFalse(shell().getItem(0).has(DataComponents.CUSTOM_NAME));
    }

    @Test
    void moveTheResultToTheShell() {
        open();
        ItemStack worn = new ItemStack(Items.IRON_CHESTPLATE);
        worn.setDamageValue(100);
        putIn(0, worn);
        rename("Shiny");
        // 100 damage uses both ingots, 60 then 40, which together with the rename makes the 3
        // levels set next.
        putIn(1, new ItemStack(Items.IRON_INGOT, 2));
        setLevels(3); // two repairs and the name
        moveAllToShell();
        ItemStack moved = shell().getItem(0);
        assertEquals("Shiny", moved.getHoverName().getString());
        assertEquals(0, moved.getDamageValue());
        assertEquals(0, host.player.experienceLevel);
        assertEquals(0, shell().countItem(Items.IRON_INGOT)); // both ingots used
        // Moving the result also resets the cost and rename text that the client shows.
        assertEquals(0, AnvilSyncPacket.AnvilClientData.getRepairCost());
        assertEquals("", AnvilSyncPacket.AnvilClientData.getRenameText());
        assertTrue(AnvilSlotInteractionPacket.getAnvilInputItem(host.player).isEmpty()); // the input was used up
        assertTrue(AnvilSlotInteractionPacket.getAnvilResultItem(host.player).isEmpty());
        assertTrue(AnvilSyncPacket.AnvilClientData.getResultItem().isEmpty()); // and the widget no longer shows it
    }

    @Test
    void reopeningShowsTheAnvilAndMovesNothing() {
        open();
        putIn(0, new ItemStack(Items.IRON_CHESTPLATE));
        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        AnvilSyncPacket.AnvilClientData.updateData(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, 0, ""); // as a client that has just joined
        open();
        // Opening again brings the server's anvil state back to the client, so the chestplate
        // shows again without anything having moved.
        assertTrue(AnvilSyncPacket.AnvilClientData.getInputItem().is(Items.IRON_CHESTPLATE));

        carryFromHotbar(host, new ItemStack(Items.IRON_INGOT)); // the window is resized with an ingot on the cursor: the widgets are built again
        // Resizing builds the widgets again, so findAnvil must run again before anvil's
        // coordinates are used.
        host.client.screen.resize(host.client, host.client.screen.width, host.client.screen.height);
        findAnvil();
        // Building the widgets again must neither drop the carried ingot nor move the anvil's
        // input.
        assertTrue(host.player.containerMenu.getCarried().is(Items.IRON_INGOT));
        assertTrue(AnvilSlotInteractionPacket.getAnvilInputItem(host.player).is(Items.IRON_CHESTPLATE));
        moveAllToShell();
    }
}
