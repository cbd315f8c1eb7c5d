/*
 * Tests a shell worn in the Curios "back" slot: putting it on through the Curios menu, opening it
 * with the B key, drawing it on the player, refusing items the slot does not accept, and choosing
 * between a chest-slot shell and a back-slot shell. Each test starts from a host whose player
 * already wears a shell in the chest slot.
 */
package com.gallefen.nomadsshell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallefen.nomadsshell.init.ModItems;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.inventory.CurioSlot;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;

class CuriosTest {
    private static ItemStack wearOnBack(StandInLauncher host, ItemStack shell) {
        // Writes the curio straight into the server player's Curios inventory, skipping the menu,
        // then syncs so the client player sees it.
        CuriosApi.getCuriosInventory(host.player).orElseThrow().setEquippedCurio("back", 0, shell);
        host.syncToClient();
        return shell;
    }

    /**
     * Opens the Curios menu, as the server does for the Curios button of the inventory screen, carries the stack from
     * the hotbar and clicks it into the back slot; returns the back slot.
     */
    private static Slot putOnBack(StandInLauncher host, ItemStack stack) {
        // The client's menu is read right after, so this relies on the opened menu reaching the
        // client at once.
        host.player.openMenu(new MenuProvider() {
            @Override public Component getDisplayName() { return Component.translatable("container.curios"); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new CuriosContainer(id, inventory); }
        });
        AbstractContainerMenu menu = host.client.player.containerMenu;
        // orElseThrow fails the test if no curio slot with the back identifier exists.
        Slot back = menu.slots.stream().filter(s -> s instanceof CurioSlot curio && curio.getIdentifier().equals("back")).findFirst().orElseThrow();
        TestHost.carryFromHotbar(host, stack);
        // Button 0 with PICKUP is a left click, which places the carried stack into the slot.
        host.client.gameMode.handleInventoryMouseClick(menu.containerId, back.index, 0, ClickType.PICKUP, host.client.player);
        return back;
    }

    @Test
    void backSlotFromTheDataTakesAShellThatOpensWithTheKey() {
        StandInLauncher host = TestHost.withShell();
        // The chest shell wins over the back one, so it is removed first to make findWornshell
        // return the back slot's shell.
        host.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        putOnBack(host, new ItemStack(ModItems.IRON_shell.get()));
        host.client.player.closeContainer();
        assertSame(ModItems.IRON_shell.get(), ShellItem.findWornshell(host.player).getItem());

        TestHost.pressKey(host, GLFW.GLFW_KEY_B);
        assertInstanceOf(VirtualShellMenu.class, host.player.containerMenu);

        // drawn on the player's back by the Curios layer; the pose stack comes back balanced
        PoseStack pose = new PoseStack();
        ((PlayerRenderer) host.playerRenderers.get(PlayerSkin.Model.WIDE)).render(host.client.player, 0, 0, pose, new net.minecraft.client.renderer.MultiBufferSource() { }, 0);
        // clear() is true only when every push during rendering was matched by a pop.
        assertTrue(pose.clear());
    }

    @Test
    void anItemNotInTheBackTagIsRefusedAndStaysCarried() {
        StandInLauncher host = TestHost.withShell();
        Slot back = putOnBack(host, new ItemStack(Items.STICK, 3));
        // The stick is refused: the slot stays empty, the cursor still holds all three, and no
        // curio slot holds anything.
        assertTrue(back.getItem().isEmpty());
        assertEquals(new ItemStack(Items.STICK, 3).toString(), host.player.containerMenu.getCarried().toString());
        assertTrue(CuriosApi.getCuriosInventory(host.player).orElseThrow().findFirstCurio(s -> true).isEmpty());
    }

    @Test
    void chestSlotShellWinsAndNoShellIsNothing() {
        StandInLauncher host = TestHost.withShell();
        ItemStack chest = host.player.getItemBySlot(EquipmentSlot.CHEST);
        wearOnBack(host, new ItemStack(ModItems.IRON_shell.get()));
        // assertSame: the very chest stack, not merely an equal one, even with a shell on the back
        // too.
        assertSame(chest, ShellItem.findWornshell(host.player));
        ((PlayerRenderer) host.playerRenderers.get(PlayerSkin.Model.SLIM)).render(host.client.player, 0, 0, new PoseStack(), new net.minecraft.client.renderer.MultiBufferSource() { }, 0);

        host.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        // With both places empty findWornshell returns an empty stack.
        wearOnBack(host, ItemStack.EMPTY);
        assertTrue(ShellItem.findWornshell(host.player).isEmpty());
    }
}
