/*
 * Tests the guardian and teleporter widgets by clicking them as a player would on the shell
 * screen, then checking the server player's attributes, effects, nearby blocks, level and position
 * after ticks. Teleport tests start the player at START in the overworld. They place obsidian
 * ground where a search must land and remove it before returning. After each test the player is
 * moved back to the overworld origin, because every test uses the same host from TestHost and a
 * moved player would carry over. Each widget's tier decides which buttons and toggles exist, so
 * every test opens the screen at the tier its feature needs.
 */
package com.gallefen.nomadsshell;

import static com.gallefen.nomadsshell.TestHost.openShellWithWidgets;
import static com.gallefen.nomadsshell.TestHost.widget;
import static com.gallefen.nomadsshell.TestHost.wornShell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.client.screen.overlay.TeleportWidget;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.client.screen.overlay.guardian.GuardianWidget;
import com.gallefen.nomadsshell.config.ShellConfig;
import com.gallefen.nomadsshell.network.TeleportRequestPacket;
import com.gallefen.nomadsshell.util.WidgetDataHelper;
import com.gallefen.nomadsshell.world.PocketDimensionHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class GuardianTeleportTest {
    /**
     * The overworld spot every return trip must land on exactly; the .5 on x and z is the centre
     * of the block.
     */
    private static final Vec3 START = new Vec3(80.5, 64, -40.5);

    /** A frame is drawn with the mouse there, then the player clicks. */
    private static void click(StandInLauncher host, double x, double y) {
        // Renders one frame with the mouse at (x, y) before sending the click at the same point.
        host.client.screen.render(new GuiGraphics(host.client), (int) x, (int) y, 0);
        host.client.screen.mouseClicked(x, y, 0);
    }

    /** Clicks the teleporter's button in the given row (0 = bed/spawn, 1 = nether, 2 = random, 3 = pocket, 4 = end). */
    private static void teleportButton(StandInLauncher host, int row) {
        TeleportWidget widget = widget((VirtualShellScreen) host.client.screen, TeleportWidget.class);
        // Rows start 14 px below the widget's top and are 22 px apart; the extra 10 lands inside
        // the row. For example, row 3 (pocket) is clicked at y + 14 + 66 + 10 = y + 90.
        click(host, widget.getX() + 70, widget.getY() + 14 + row * 22 + 10);
    }

    /** Clicks the guardian's toggle in the given row; each key-only label here wraps to two lines, a 20 px row. */
    private static void guardianToggle(StandInLauncher host, int row) {
        GuardianWidget widget = widget((VirtualShellScreen) host.client.screen, GuardianWidget.class);
        // Rows start 16 px down and are 20 px apart, with +6 landing on the toggle; row 2 is
        // clicked at y + 16 + 40 + 6 = y + 62.
        click(host, widget.getX() + 20, widget.getY() + 16 + row * 20 + 6);
    }

    private static ServerLevel level(StandInLauncher host, net.minecraft.resources.ResourceKey<Level> key) {
        return host.server.getLevel(key);
    }

    /**
     * Fills a (2r + 1) × (2r + 1) layer at the centre's height; radius 21 gives 43 × 43 blocks.
     * Flag 3 is the usual block update that also sends the change to clients.
     */
    private static void square(ServerLevel level, BlockPos centre, int radius, Block block) {
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) level.setBlock(centre.offset(x, 0, z), block.defaultBlockState(), 3);
    }

    private static StandInLauncher atStart() {
        StandInLauncher host = TestHost.withShell();
        host.player.teleportTo(level(host, Level.OVERWORLD), START.x, START.y, START.z, 0, 0);
        return host;
    }

    @AfterEach
    void backToSpawn() {
        StandInLauncher host = TestHost.get();
        host.player.teleportTo(level(host, Level.OVERWORLD), 0.5, 64, 0.5, 0, 0);
    }

    @Test
    void guardianArmourBonusFollowsItsTierOnTicks() {
        StandInLauncher host = TestHost.withShell();
        double armour = host.player.getAttributeValue(Attributes.ARMOR);
        double toughness = host.player.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        openShellWithWidgets(host, WidgetTier.TIER_III, WidgetType.GUARDIAN);
        host.tick();
        assertEquals(armour + 2, host.player.getAttributeValue(Attributes.ARMOR));
        assertEquals(toughness + 1, host.player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));

        WidgetUnlockSystem.setWidgetTier(WidgetType.GUARDIAN, WidgetTier.TIER_V, wornShell(host));
        host.tick(3);
        assertEquals(armour + 3, host.player.getAttributeValue(Attributes.ARMOR));
        assertEquals(toughness + 2, host.player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));

        WidgetUnlockSystem.setWidgetTier(WidgetType.GUARDIAN, WidgetTier.TIER_0, wornShell(host));
        host.tick();
        assertEquals(armour, host.player.getAttributeValue(Attributes.ARMOR));
        assertEquals(toughness, host.player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
    }

    @Test
    void torchToggleReachesTheServerComesBackAndLightsThePlayersSpot() {
        StandInLauncher host = TestHost.withShell();
        openShellWithWidgets(host, WidgetTier.TIER_VI, WidgetType.GUARDIAN, WidgetType.COMPASS); // the compass is drawn with each frame
        guardianToggle(host, 0);
        assertTrue(WidgetDataHelper.isGuardianTorchEnabled(host.player));
        assertTrue(WidgetDataHelper.isGuardianTorchEnabled(host.client.player));
        host.tick();
        // The player does not move in this test, so this one position is checked every time.
        BlockPos feet = host.player.blockPosition();
        assertTrue(host.player.level().getBlockState(feet).is(Blocks.LIGHT));

        guardianToggle(host, 0);
        assertFalse(WidgetDataHelper.isGuardianTorchEnabled(host.client.player));
        host.tick();
        assertTrue(host.player.level().getBlockState(feet).isAir());

        guardianToggle(host, 0); // lit again, then the shell is taken off: its light goes with it
        host.tick();
        host.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        host.tick();
        assertTrue(host.player.level().getBlockState(feet).isAir());
    }

    @Test
    void tierTenTogglesApplyTheirEffectsOnTicks() {
        StandInLauncher host = TestHost.withShell();
        openShellWithWidgets(host, WidgetTier.TIER_X, WidgetType.GUARDIAN);
        for (int row = 1; row <= 4; row++) guardianToggle(host, row); // snow, piglin, slow fall, invisibility
        assertTrue(wornShell(host).getItem().makesPiglinsNeutral(wornShell(host), host.player));
        host.player.setTicksFrozen(60);
        host.tick();
        assertEquals(0, host.player.getTicksFrozen());
        assertTrue(host.player.hasEffect(MobEffects.SLOW_FALLING));
        assertTrue(host.player.hasEffect(MobEffects.INVISIBILITY));
    }

    @Test
    void toSpawnAndToTheNetherAndBack() {
        StandInLauncher host = atStart();
        openShellWithWidgets(host, WidgetTier.TIER_II, WidgetType.TELEPORTER);
        ServerLevel nether = level(host, Level.NETHER);
        nether.setBlock(new BlockPos(10, 63, -6), Blocks.OBSIDIAN.defaultBlockState(), 3); // the ground the search finds
        teleportButton(host, 1);
        assertSame(nether, host.player.level());
        // Centred above the obsidian: x 10 + 0.5, z -6 + 0.5 = -5.5, at height 64.5.
        assertEquals(new Vec3(10.5, 64.5, -5.5), host.player.position());

        teleportButton(host, 1);
        assertSame(level(host, Level.OVERWORLD), host.player.level());
        assertEquals(START, host.player.position());

        teleportButton(host, 1);
        teleportButton(host, 0);
        assertSame(level(host, Level.OVERWORLD), host.player.level());
        assertEquals(Vec3.atCenterOf(level(host, Level.OVERWORLD).getSharedSpawnPos()), host.player.position());
        nether.setBlock(new BlockPos(10, 63, -6), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void randomLocalLandsOnGroundNearby() {
        StandInLauncher host = atStart();
        ServerLevel overworld = level(host, Level.OVERWORLD);
        square(overworld, BlockPos.containing(START).below(), 21, Blocks.OBSIDIAN);
        openShellWithWidgets(host, WidgetTier.TIER_III, WidgetType.TELEPORTER);
        teleportButton(host, 2);
        Vec3 at = host.player.position();
        assertSame(overworld, host.player.level());
        assertTrue(overworld.getBlockState(host.player.blockPosition().below()).is(Blocks.OBSIDIAN));
        // The landing position is passed as the failure message.
        assertTrue(Math.abs(at.x - START.x) <= 21 && Math.abs(at.z - START.z) <= 21, at.toString());
        square(overworld, BlockPos.containing(START).below(), 21, Blocks.AIR);
    }

    @Test
    void pocketRoomAndBackToWhereThePlayerWas() {
        StandInLauncher host = atStart();
        openShellWithWidgets(host, WidgetTier.TIER_IV, WidgetType.TELEPORTER);
        teleportButton(host, 3);
        ServerLevel pocket = PocketDimensionHelper.getPocketLevel(host.player);
        assertSame(pocket, host.player.level());
        Vec3 spawn = host.player.position();
        assertEquals(81.0, spawn.y);
        assertTrue(pocket.getBlockState(host.player.blockPosition().below()).is(Blocks.BARRIER));
        assertTrue(pocket.getBlockState(host.player.blockPosition().offset(9, 0, 0)).is(Blocks.BARRIER)); // a wall of the 17-wide room

        host.player.teleportTo(pocket, spawn.x + 40, spawn.y, spawn.z, 0, 0); // out of the room
        host.tick();
        assertEquals(spawn, host.player.position());

        teleportButton(host, 3);
        assertSame(level(host, Level.OVERWORLD), host.player.level());
        assertEquals(START, host.player.position());
    }

    @Test
    void pocketRoomIsBuiltInTheSecondPocketDimensionAfterTheSwitch() {
        StandInLauncher host = atStart();
        openShellWithWidgets(host, WidgetTier.TIER_IV, WidgetType.TELEPORTER);
        teleportButton(host, 3);
        ServerLevel first = (ServerLevel) host.player.level();
        teleportButton(host, 3);
        // Closes the shell screen before F8 opens the admin screen.
        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        TestHost.pressKey(host, GLFW.GLFW_KEY_F8);
        TestHost.clickWithFrames(host, 180, 30); // the admin screen's pocket tab
        TestHost.clickWithFrames(host, 160, 168); // the other background
        TestHost.clickWithFrames(host, 160, 204); // Apply
        TestHost.pressKey(host, GLFW.GLFW_KEY_ESCAPE);
        TestHost.openShell(host);
        teleportButton(host, 3);
        ServerLevel second = (ServerLevel) host.player.level();
        assertNotSame(first, second);
        BlockPos feet = host.player.blockPosition();
        assertEquals(81, feet.getY());
        assertTrue(second.getBlockState(feet.below()).is(Blocks.BARRIER));
        assertTrue(second.getBlockState(feet.offset(9, 0, 0)).is(Blocks.BARRIER)); // a wall

        second.setBlock(feet.offset(1, 0, 0), Blocks.OBSIDIAN.defaultBlockState(), 3); // something the player built
        teleportButton(host, 3);
        teleportButton(host, 3);
        assertSame(second, host.player.level());
        assertTrue(second.getBlockState(feet.offset(1, 0, 0)).is(Blocks.OBSIDIAN)); // not rebuilt on the second visit
        second.setBlock(feet.offset(1, 0, 0), Blocks.AIR.defaultBlockState(), 3);
        // Puts back the background the test began with, judged by where the first visit went: 0 if
        // it was the end-background pocket level, 1 otherwise.
        ShellConfig.SERVER.teleporterPocketBackground.set(first == level(host, PocketDimensionHelper.POCKET_LEVEL_END) ? 0 : 1);
    }

    @Test
    void guardianTeleporterAndCompassDoNotOverlapAndTheBedButtonAnswers() {
        StandInLauncher host = atStart();
        VirtualShellScreen screen = openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.GUARDIAN, WidgetType.TELEPORTER, WidgetType.COMPASS);
        TestHost.drawFrame(host, 0, 0);
        TestHost.assertNoOverlap(screen);
        teleportButton(host, 0);
        assertEquals(Vec3.atCenterOf(level(host, Level.OVERWORLD).getSharedSpawnPos()), host.player.position());
    }

    @Test
    void endSpawnAndBack() {
        StandInLauncher host = atStart();
        ServerLevel end = level(host, Level.END);
        end.setBlock(new BlockPos(0, 59, 0), Blocks.OBSIDIAN.defaultBlockState(), 3);
        openShellWithWidgets(host, WidgetTier.TIER_V, WidgetType.TELEPORTER);
        teleportButton(host, 4);
        assertSame(end, host.player.level());
        assertEquals(new Vec3(0.5, 60.5, 0.5), host.player.position());

        teleportButton(host, 4);
        assertSame(level(host, Level.OVERWORLD), host.player.level());
        assertEquals(START, host.player.position());
        end.setBlock(new BlockPos(0, 59, 0), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void teleportAboveTheUnlockedTierIsRefused() {
        StandInLauncher host = atStart();
        openShellWithWidgets(host, WidgetTier.TIER_I, WidgetType.TELEPORTER);
        teleportButton(host, 1); // no nether button at tier I
        PacketDistributor.sendToServer(new TeleportRequestPacket(TeleportRequestPacket.Action.POCKET_DIMENSION));
        PacketDistributor.sendToServer(new TeleportRequestPacket(TeleportRequestPacket.Action.END_SPAWN));
        assertSame(level(host, Level.OVERWORLD), host.player.level());
        assertEquals(START, host.player.position());
    }
}
