/*
 * Exercises the fluid tank widget by clicking its tank bar with a container on the cursor and
 * reading tank contents back from player data. Buckets move 1000 and bottles 250; tanks refuse a
 * different fluid or a bucket that would overfill, a stack of empty containers fills one container
 * per click, the drain button needs two clicks, and a higher tier reaches a second tank. Each test
 * starts from openTanks, which buys the widget and opens the shell, and every click is followed by
 * a tick before anything is asserted.
 */
package com.gallefen.nomadsshell;

import static com.gallefen.nomadsshell.TestHost.setCarried;
import static com.gallefen.nomadsshell.TestHost.wornShell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import com.gallefen.nomadsshell.client.screen.VirtualShellScreen;
import com.gallefen.nomadsshell.client.screen.overlay.FluidTankWidget;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.init.ModFluids;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.network.PurchaseWidgetPacket;
import com.gallefen.nomadsshell.util.FluidStackData;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class FluidTankTest {
    /** Buys the fluid tank widget with the item it costs, then opens the shell: the widget shows collapsed, on tank 1. */
    private static StandInLauncher openTanks(WidgetTier tier) {
        StandInLauncher host = TestHost.withShell();
        // The iron ingot pays for TIER_I; it is synced to the client before the purchase packet is
        // sent.
        host.player.getInventory().add(new ItemStack(Items.IRON_INGOT));
        host.syncToClient();
        PacketDistributor.sendToServer(new PurchaseWidgetPacket(WidgetType.FLUID_TANK, WidgetTier.TIER_I));
        if (tier != WidgetTier.TIER_I) WidgetUnlockSystem.setWidgetTier(WidgetType.FLUID_TANK, tier, wornShell(host));
        host.syncToClient();
        TestHost.pressKey(host, GLFW.GLFW_KEY_B);
        return host;
    }

    private static FluidTankWidget widget(StandInLauncher host) {
        return ((VirtualShellScreen) host.client.screen).getOverlayManager().getFluidTank();
    }

    private static void click(StandInLauncher host, int dx, int dy) {
        FluidTankWidget w = widget(host);
        TestHost.click(host, w.getX() + dx, w.getY() + dy);
        // Ticking after each click lets the click's result land before the next assertion reads
        // it.
        host.tick();
    }

    /** Clicks the tank bar of the collapsed widget, the place to pour in or take out. */
    private static void clickTank(StandInLauncher host) { click(host, 10, 25); }

    private static void assertTank(StandInLauncher host, int tank, Fluid fluid, int amount) {
        FluidStackData data = WidgetDataHelper.getTankFluid(host.player, tank);
        assertEquals(amount, data.amount());
        // The fluid is compared only when the tank is not empty.
        if (amount > 0) assertSame(fluid, data.fluid());
    }

    private static void assertCarried(StandInLauncher host, Item item) {
        assertEquals(item, host.player.containerMenu.getCarried().getItem());
    }

    @Test
    void waterBucketFillsTheTankAndAnEmptyBucketTakesItBack() {
        StandInLauncher host = openTanks(WidgetTier.TIER_I);
        setCarried(host, new ItemStack(Items.WATER_BUCKET));
        clickTank(host);
        // A water bucket pours 1000 into tank 1 and leaves an empty bucket on the cursor.
        assertTank(host, 1, Fluids.WATER, 1000);
        assertCarried(host, Items.BUCKET);
        // the widget reads what the server synced
        assertEquals(1000, WidgetDataHelper.getTankFluid(host.client.player, 1).amount());

        // Clicking with the empty bucket takes the 1000 back out.
        clickTank(host);
        assertTank(host, 1, Fluids.WATER, 0);
        assertCarried(host, Items.WATER_BUCKET);
    }

    @Test
    void lavaBucketFillsAnEmptyTankAndIsRefusedByAWaterTank() {
        StandInLauncher host = openTanks(WidgetTier.TIER_I);
        setCarried(host, new ItemStack(Items.LAVA_BUCKET));
        clickTank(host);
        assertTank(host, 1, Fluids.LAVA, 1000);
        assertCarried(host, Items.BUCKET);

        setCarried(host, new ItemStack(Items.WATER_BUCKET));
        // A tank holding lava refuses water: the tank keeps its 1000 and the water bucket stays
        // carried. The fresh host below checks the reverse.
        clickTank(host);
        assertTank(host, 1, Fluids.LAVA, 1000);
        assertCarried(host, Items.WATER_BUCKET);

        host = openTanks(WidgetTier.TIER_I);
        setCarried(host, new ItemStack(Items.WATER_BUCKET));
        clickTank(host);
        setCarried(host, new ItemStack(Items.LAVA_BUCKET));
        clickTank(host);
        assertTank(host, 1, Fluids.WATER, 1000);
        assertCarried(host, Items.LAVA_BUCKET);
    }

    @Test
    void aTankThatCannotHoldAWholeBucketTakesNothing() {
        StandInLauncher host = openTanks(WidgetTier.TIER_I);
        // With capacity 1500 the first bucket fits; the second would make 2000, so it is refused
        // whole rather than pouring 500.
        WidgetDataHelper.setTankCapacity(host.player, 1, 1500);
        for (Item bucket : List.of(Items.WATER_BUCKET, Items.WATER_BUCKET)) {
            setCarried(host, new ItemStack(bucket));
            clickTank(host);
        }
        assertTank(host, 1, Fluids.WATER, 1000);
        assertCarried(host, Items.WATER_BUCKET);
    }

    @Test
    void potionGoesInAndComesOutWithItsContents() {
        StandInLauncher host = openTanks(WidgetTier.TIER_I);
        // Contents with no base potion or color, only a custom regeneration effect.
        PotionContents regen = new PotionContents(Optional.empty(), Optional.empty(), List.of(new MobEffectInstance(MobEffects.REGENERATION, 900)));
        ItemStack potion = new ItemStack(Items.POTION);
        potion.set(DataComponents.POTION_CONTENTS, regen);
        setCarried(host, potion);
        clickTank(host);
        // A potion pours 250 of the mod's potion fluid, and its contents are kept on the tank.
        assertTank(host, 1, ModFluids.POTION.get(), 250);
        assertEquals(regen, WidgetDataHelper.getTankPotionContents(host.player, 1));
        assertCarried(host, Items.GLASS_BOTTLE);

        clickTank(host);
        assertTank(host, 1, ModFluids.POTION.get(), 0);
        ItemStack back = host.player.containerMenu.getCarried();
        assertCarried(host, Items.POTION);
        assertEquals(regen, back.get(DataComponents.POTION_CONTENTS));
        // Once the tank is empty its stored contents reset to EMPTY.
        assertEquals(PotionContents.EMPTY, WidgetDataHelper.getTankPotionContents(host.player, 1));
    }

    @Test
    void waterBottleGoesInAndComesOut() {
        StandInLauncher host = openTanks(WidgetTier.TIER_I);
        ItemStack bottle = new ItemStack(Items.POTION);
        bottle.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
        setCarried(host, bottle);
        clickTank(host);
        // A water bottle goes in as plain water, not as potion fluid.
        assertTank(host, 1, Fluids.WATER, 250);
        assertCarried(host, Items.GLASS_BOTTLE);

        clickTank(host);
        assertTank(host, 1, Fluids.WATER, 0);
        // ItemStack.matches compares item, count and components, so the returned bottle must equal
        // the one poured in.
        assertTrue(ItemStack.matches(bottle, host.player.containerMenu.getCarried())); // the game's water bottle, no custom name
    }

    @Test
    void anEmptyBucketIsRefusedByAHoneyOrPotionTank() {
        // Each fluid gets its own fresh host; a 1000 tank of either keeps its fluid and the empty
        // bucket stays on the cursor.
        for (Fluid fluid : List.of(ModFluids.HONEY.get(), ModFluids.POTION.get())) {
            StandInLauncher host = openTanks(WidgetTier.TIER_I);
            WidgetDataHelper.setTankFluid(host.player, 1, new FluidStackData(fluid, 1000));
            setCarried(host, new ItemStack(Items.BUCKET));
            clickTank(host);
            assertTank(host, 1, fluid, 1000);
            assertCarried(host, Items.BUCKET);
        }
    }

    @Test
    void milkAndHoneyGoThroughThePlaceholderFluids() {
        StandInLauncher host = openTanks(WidgetTier.TIER_I);
        setCarried(host, new ItemStack(Items.MILK_BUCKET));
        clickTank(host);
        // A milk bucket pours into the mod's milk fluid, 1000 per bucket.
        assertTank(host, 1, ModFluids.MILK.get(), 1000);
        assertCarried(host, Items.BUCKET);
        clickTank(host);
        assertTank(host, 1, ModFluids.MILK.get(), 0);
        assertCarried(host, Items.MILK_BUCKET);

        setCarried(host, new ItemStack(Items.HONEY_BOTTLE));
        clickTank(host);
        assertTank(host, 1, ModFluids.HONEY.get(), 250);
        assertCarried(host, Items.GLASS_BOTTLE);
        clickTank(host);
        assertTank(host, 1, ModFluids.HONEY.get(), 0);
        assertCarried(host, Items.HONEY_BOTTLE);
    }

    @Test
    void aStackOfEmptyContainersComesBackFilledOneToAStack() {
        // Each case fills the tank with three containers' worth and carries three empties.
        drainIntoThree(ModFluids.MILK.get(), 1000, Items.BUCKET, Items.MILK_BUCKET);
        drainIntoThree(Fluids.WATER, 250, Items.GLASS_BOTTLE, Items.POTION);
        drainIntoThree(Fluids.WATER, 1000, Items.BUCKET, Items.WATER_BUCKET);
    }

    private static void drainIntoThree(Fluid fluid, int perContainer, Item empty, Item filled) {
        StandInLauncher host = openTanks(WidgetTier.TIER_I);
        WidgetDataHelper.setTankFluid(host.player, 1, new FluidStackData(fluid, 3 * perContainer));
        setCarried(host, new ItemStack(empty, 3));
        clickTank(host);
        assertTank(host, 1, fluid, 0);
        assertCarried(host, filled);
        // One click takes all three portions: one filled container on the cursor, the other two in
        // the shell.
        assertEquals(1, host.player.containerMenu.getCarried().getCount());
        assertEquals(2, ShellItem.getVirtualInventory(wornShell(host)).countItem(filled)); // the other two in the shell, one to a slot
    }

    @Test
    void drainButtonClickedTwiceEmptiesTheTank() {
        StandInLauncher host = openTanks(WidgetTier.TIER_I);
        setCarried(host, new ItemStack(Items.WATER_BUCKET));
        clickTank(host);
        // The cursor is emptied first so the button click is not read as pouring.
        setCarried(host, ItemStack.EMPTY);
        // (130, 20) is the drain button; the first click leaves the 1000 in place and the second
        // empties the tank.
        click(host, 130, 20);
        assertTank(host, 1, Fluids.WATER, 1000);
        click(host, 130, 20);
        assertTank(host, 1, Fluids.WATER, 0);
        // The client's copy is empty too.
        assertTrue(WidgetDataHelper.getTankFluid(host.client.player, 1).isEmpty());
    }

    @Test
    void aHigherTierOpensTheNextTank() {
        StandInLauncher host = openTanks(WidgetTier.TIER_II);
        setCarried(host, new ItemStack(Items.WATER_BUCKET));
        click(host, 146, 39); // the down arrow: tank 2
        clickTank(host);
        assertTank(host, 2, Fluids.WATER, 1000);
        assertTank(host, 1, Fluids.WATER, 0);
        // Tank 2's capacity, read from the client player, is 6000 at TIER_II.
        assertEquals(6000, WidgetDataHelper.getTankCapacity(host.client.player, 2));
    }
}
