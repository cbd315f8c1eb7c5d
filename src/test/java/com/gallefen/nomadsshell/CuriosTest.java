package com.gallefen.nomadsshell;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallefen.nomadsshell.init.ModItems;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.api.CuriosApi;

class CuriosTest {
    private static ItemStack wearOnBack(StandInLauncher host, ItemStack shell) {
        CuriosApi.getCuriosInventory(host.player).orElseThrow().setEquippedCurio("back", 0, shell);
        host.syncToClient();
        return shell;
    }

    @Test
    void backSlotShellIsWornAndOpensWithTheKey() {
        StandInLauncher host = TestHost.withShell();
        host.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        ItemStack shell = wearOnBack(host, new ItemStack(ModItems.IRON_shell.get()));
        assertSame(shell, ShellItem.findWornshell(host.player));

        TestHost.pressKey(host, GLFW.GLFW_KEY_B);
        assertInstanceOf(VirtualShellMenu.class, host.player.containerMenu);

        // drawn on the player's back by the Curios layer; the pose stack comes back balanced
        PoseStack pose = new PoseStack();
        ((PlayerRenderer) host.playerRenderers.get(PlayerSkin.Model.WIDE)).render(host.client.player, 0, 0, pose, new net.minecraft.client.renderer.MultiBufferSource() { }, 0);
        assertTrue(pose.clear());
    }

    @Test
    void chestSlotShellWinsAndNoShellIsNothing() {
        StandInLauncher host = TestHost.withShell();
        ItemStack chest = host.player.getItemBySlot(EquipmentSlot.CHEST);
        wearOnBack(host, new ItemStack(ModItems.IRON_shell.get()));
        assertSame(chest, ShellItem.findWornshell(host.player));
        ((PlayerRenderer) host.playerRenderers.get(PlayerSkin.Model.SLIM)).render(host.client.player, 0, 0, new PoseStack(), new net.minecraft.client.renderer.MultiBufferSource() { }, 0);

        host.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        wearOnBack(host, ItemStack.EMPTY);
        assertTrue(ShellItem.findWornshell(host.player).isEmpty());
    }
}
