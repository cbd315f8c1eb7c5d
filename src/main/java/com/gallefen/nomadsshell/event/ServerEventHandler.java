/*
 * Runs the server side of the worn shell's widgets. After each server tick it takes every online
 * player in turn and runs the furnace, dripstone farm, travelers' garden, guardian, auto crafter,
 * collector, auto feeder and magnet steps in that order, then the two pocket-dimension checks.
 * Each step reads its state from the worn shell through WidgetDataHelper, InventoryUtils or data
 * components, changes it, writes it back and sends a sync packet so the client view follows.
 * Several steps return early when their config switch is off, no shell is worn or their widget is
 * locked. Both pocket checks derive the same pocket cell from the player's UUID, so they agree on
 * where that player's pocket lies.
 */
package com.gallefen.nomadsshell.event;

import com.gallefen.nomadsshell.command.WidgetDebugCommand;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

@EventBusSubscriber
public class ServerEventHandler {
    
    /**
     * Called when the server builds its command tree, so the widget debug command is present
     * whenever commands are (re)registered.
     */
    @SubscribeEvent
    public static void onRegisterCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        // WidgetDebugCommand adds its command nodes to the dispatcher supplied by the event.
        WidgetDebugCommand.register(event.getDispatcher());
    }

    /**
     * The Post phase runs after the server has done its own work for the tick, so every step here
     * sees the world as that tick left it.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Players are processed one at a time on the server thread. Within one player the order
        // matters, because later steps read what earlier ones wrote: the furnace's auto-push and
        // the collector fill the same shell inventory that the auto crafter and auto feeder read
        // from.
        event.getServer().getPlayerList().getPlayers().forEach(player -> {
            tickPlayerFurnace(player);
            tickDripstoneFarm(player);
            tickTravelersGarden(player);
            tickGuardian(player);
            tickAutoCrafter(player);
            tickCollector(player);
            tickAutoFeeder(player);
            tickMagnet(player);
            // The two pocket checks run last and act only inside the two pocket dimensions. The
            // bounds check runs before the safety check.
            enforcePocketBounds(player);
            enforcePocketSafety(player);
        });
    }

    /**
     * Keeps a player inside their own pocket. The pocket's centre comes from the player's UUID and
     * its size from the server config. Any position outside that box, with a small margin, sends
     * the player to the spot just above the centre. The cell math here must stay identical to
     * enforcePocketSafety's, or the two checks would disagree about where the pocket lies.
     */
    private static void enforcePocketBounds(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = level.dimension();
        // Only the two pocket levels are policed. Players in any other dimension return at once.
        if (!dim.equals(com.gallefen.nomadsshell.world.PocketDimensionHelper.POCKET_LEVEL_END)
            && !dim.equals(com.gallefen.nomadsshell.world.PocketDimensionHelper.POCKET_LEVEL_OVERWORLD)) {
            return;
        }

        // The UUID's two 64-bit halves seed the cell, so a given player always maps to the same
        // pocket across ticks and restarts.
        java.util.UUID id = player.getUUID();
        long mostBits = id.getMostSignificantBits();
        long leastBits = id.getLeastSignificantBits();
        // 24 chunks of 16 blocks, so pocket origins lie 384 blocks apart on X and Z.
        int grid = 24 * 16;
        // XOR folds the high 32 bits of each half into the low ones, and the mask keeps 15 bits,
        // giving a value from 0 to 32767.
        int cellX = (int) ((mostBits ^ (mostBits >>> 32)) & 0x7FFF);
        int cellZ = (int) ((leastBits ^ (leastBits >>> 32)) & 0x7FFF);
        // % 256 limits the cell index to 0–255 before scaling. For example, cellX 300 becomes 44,
        // and baseX is 44 × 384 = 16896. The largest baseX is 255 × 384 = 97920.
        int baseX = (cellX % 256) * grid;
        int baseZ = (cellZ % 256) * grid;
        // The pocket floor block sits at y 80 in every cell.
        int baseY = 80;
        BlockPos base = new BlockPos(baseX, baseY, baseZ);

        // Config values are clamped to at least 1 wide, 1 long and 3 tall, so zero or negative
        // settings still give a non-empty box.
        int width = Math.max(1, com.gallefen.nomadsshell.config.ShellConfig.SERVER.teleporterPocketWidth.get());
        int length = Math.max(1, com.gallefen.nomadsshell.config.ShellConfig.SERVER.teleporterPocketLength.get());
        int height = Math.max(3, com.gallefen.nomadsshell.config.ShellConfig.SERVER.teleporterPocketHeight.get());
        // Integer halving makes the box symmetric around the base column. A width of 7 gives halfW
        // 3 and covers 7 columns (base−3 to base+3). An even width of 8 gives halfW 4 and covers 9
        // columns.
        int halfW = width / 2;
        int halfL = length / 2;

        // min and max are inclusive block corners. For height 5 the box runs from y 80 to y 84.
        BlockPos min = new BlockPos(base.getX() - halfW, base.getY(), base.getZ() - halfL);
        BlockPos max = new BlockPos(base.getX() + halfW, base.getY() + height - 1, base.getZ() + halfL);

        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();

        // Player coordinates are continuous, so the upper X and Z limits add 1 to take in the
        // whole of the max block, and the top allows 1.5 above the top block row. With min.x 16893
        // and max.x 16899, x 16899.9 is inside and x 16900.1 is out. Dropping below y 80 also
        // counts as out.
        boolean outOfBounds = x < min.getX() || x > max.getX() + 1
            || z < min.getZ() || z > max.getZ() + 1
            || y < min.getY() || y > max.getY() + 1.5;

        if (outOfBounds) {
            // The return point is the centre of the block above the base floor block. For baseX
            // 16896 that is x 16896.5, y 81, z at the base Z plus 0.5.
            double spawnX = base.getX() + 0.5;
            double spawnY = base.getY() + 1.0;
            double spawnZ = base.getZ() + 0.5;
            // Clearing the fall distance first means a player who fell out of the box takes no
            // fall damage on arrival.
            player.fallDistance = 0;
            // Teleport within the same level, keeping the player's current yaw and pitch.
            player.teleportTo(level, spawnX, spawnY, spawnZ, player.getYRot(), player.getXRot());
        }
    }

    /**
     * Moves a player who is in lava, standing on a listed hazard block, or burning, to the first
     * safe floor spot in their pocket. The pocket box is recomputed here exactly as in
     * enforcePocketBounds.
     */
    private static void enforcePocketSafety(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = level.dimension();
        if (!dim.equals(com.gallefen.nomadsshell.world.PocketDimensionHelper.POCKET_LEVEL_END)
            && !dim.equals(com.gallefen.nomadsshell.world.PocketDimensionHelper.POCKET_LEVEL_OVERWORLD)) {
            // Outside the pocket dimensions the hazard checks are skipped entirely.
            return;
        }

        // pos is the block holding the player's feet. feet samples 0.2 lower so that a player
        // standing exactly on a block top still reads the block under them: y 81.0 gives pos at y
        // 81 but feet at y 80. below looks one block further down again.
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(player.getX(), player.getY(), player.getZ());
        net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.containing(player.getX(), player.getY() - 0.2, player.getZ());
        net.minecraft.core.BlockPos below = feet.below();

        // Lava is detected through either the fluid state or the block state at the feet position.
        boolean inLava = level.getFluidState(pos).is(net.minecraft.world.level.material.Fluids.LAVA)
            || level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.LAVA);
        // Both the block stood on and the one beneath it are checked against the hazard list.
        boolean onHazard = isHazardousBlock(level.getBlockState(feet)) || isHazardousBlock(level.getBlockState(below));
        // Burning alone is enough to trigger the move. The fire is then put out before the
        // teleport.
        boolean burning = player.isOnFire();

        // The common case of no hazard returns here, so the cell and box math below runs only when
        // a move is needed.
        if (!inLava && !onHazard && !burning) {
            return;
        }

        // Same UUID-to-cell derivation as in enforcePocketBounds. For example, cellZ 300 again
        // gives baseZ 44 × 384 = 16896.
        java.util.UUID id = player.getUUID();
        long mostBits = id.getMostSignificantBits();
        long leastBits = id.getLeastSignificantBits();
        int grid = 24 * 16;
        int cellX = (int) ((mostBits ^ (mostBits >>> 32)) & 0x7FFF);
        int cellZ = (int) ((leastBits ^ (leastBits >>> 32)) & 0x7FFF);
        int baseX = (cellX % 256) * grid;
        int baseZ = (cellZ % 256) * grid;
        int baseY = 80;
        BlockPos base = new BlockPos(baseX, baseY, baseZ);

        int width = Math.max(1, com.gallefen.nomadsshell.config.ShellConfig.SERVER.teleporterPocketWidth.get());
        int length = Math.max(1, com.gallefen.nomadsshell.config.ShellConfig.SERVER.teleporterPocketLength.get());
        int height = Math.max(3, com.gallefen.nomadsshell.config.ShellConfig.SERVER.teleporterPocketHeight.get());
        int halfW = width / 2;
        int halfL = length / 2;

        BlockPos min = new BlockPos(base.getX() - halfW, base.getY(), base.getZ() - halfL);
        BlockPos max = new BlockPos(base.getX() + halfW, base.getY() + height - 1, base.getZ() + halfL);

        // findSafeSpot tries the base column first, then scans the whole floor row of the box.
        Vec3 safe = findSafeSpot(level, base, min, max);
        // With no qualifying floor column, the player goes to the same centre spot that
        // enforcePocketBounds uses.
        if (safe == null) {
            safe = new Vec3(base.getX() + 0.5, base.getY() + 1.0, base.getZ() + 0.5);
        }

        // Fall distance is reset so that the jump to the new spot does no landing damage.
        player.fallDistance = 0;
        // Teleporting alone would leave the player burning, so the fire is cleared when it caused
        // the move.
        if (burning) {
            player.clearFire();
        }
        // Same-level teleport that keeps the player's look direction.
        player.teleportTo(level, safe.x, safe.y, safe.z, player.getYRot(), player.getXRot());
    }

    /**
     * Looks only at the pocket's floor height, y 80. A column qualifies when its floor block
     * passes isSafeFloor and the two blocks above pass isOpenAbove. The base column is tried
     * first; after that the scan walks X from min to max and, for each X, Z from min to max. The
     * first hit is therefore the lowest X, then the lowest Z. The result is the centre of the
     * block standing on that floor, or null if none of the width × length columns (for example 7 ×
     * 7 = 49) qualifies.
     */
    private static Vec3 findSafeSpot(ServerLevel level, BlockPos base, BlockPos min, BlockPos max) {
        // Try base first
        int y = base.getY();
        // The base column is preferred, so a player is returned to the centre whenever it is
        // usable.
        if (isSafeFloor(level, new BlockPos(base.getX(), y, base.getZ())) && isOpenAbove(level, new BlockPos(base.getX(), y + 1, base.getZ()))) {
            return new Vec3(base.getX() + 0.5, y + 1.0, base.getZ() + 0.5);
        }
        // Scan floor of pocket at y
        for (int x = min.getX(); x <= max.getX(); x++) {
            // Both loops are inclusive of max, matching the inclusive box corners.
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                BlockPos floor = new BlockPos(x, y, z);
                // floor.above() is the first headroom block; isOpenAbove also checks the one above
                // that.
                if (isSafeFloor(level, floor) && isOpenAbove(level, floor.above())) {
                    return new Vec3(x + 0.5, y + 1.0, z + 0.5);
                }
            }
        }
        // null tells the caller to fall back to the centre spot.
        return null;
    }

    /**
     * A floor is acceptable when it is not air, not on the hazard list and holds no fluid. A
     * waterlogged block fails the fluid check even though the block itself is solid.
     */
    private static boolean isSafeFloor(ServerLevel level, BlockPos floor) {
        var st = level.getBlockState(floor);
        if (st.isAir()) return false;
        if (isHazardousBlock(st)) return false;
        if (!level.getFluidState(floor).isEmpty()) return false;
        return true;
    }

    /**
     * Two blocks of headroom are needed for the player's height. Each must have an empty collision
     * shape, no fluid and no listed hazard. The hazard check is needed on top of the collision
     * test, because fire, cobweb and sweet berry bushes have empty collision shapes yet would
     * still harm or trap the player.
     */
    private static boolean isOpenAbove(ServerLevel level, BlockPos posAbove) {
        var s1 = level.getBlockState(posAbove);
        var s2 = level.getBlockState(posAbove.above());
        if (!s1.getCollisionShape(level, posAbove).isEmpty()) return false;
        if (!s2.getCollisionShape(level, posAbove.above()).isEmpty()) return false;
        if (!level.getFluidState(posAbove).isEmpty()) return false;
        if (!level.getFluidState(posAbove.above()).isEmpty()) return false;
        if (isHazardousBlock(s1) || isHazardousBlock(s2)) return false;
        return true;
    }

    /**
     * A fixed list of vanilla blocks, matched by block regardless of state properties. A lit and
     * an unlit campfire both count, and so does powder snow. Any block not listed here is treated
     * as harmless by every caller.
     */
    private static boolean isHazardousBlock(net.minecraft.world.level.block.state.BlockState st) {
        return st.is(net.minecraft.world.level.block.Blocks.LAVA)
            || st.is(net.minecraft.world.level.block.Blocks.FIRE)
            || st.is(net.minecraft.world.level.block.Blocks.CAMPFIRE)
            || st.is(net.minecraft.world.level.block.Blocks.SOUL_CAMPFIRE)
            || st.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
            || st.is(net.minecraft.world.level.block.Blocks.CACTUS)
            || st.is(net.minecraft.world.level.block.Blocks.WITHER_ROSE)
            || st.is(net.minecraft.world.level.block.Blocks.SWEET_BERRY_BUSH)
            || st.is(net.minecraft.world.level.block.Blocks.POWDER_SNOW)
            || st.is(net.minecraft.world.level.block.Blocks.COBWEB)
            || st.is(net.minecraft.world.level.block.Blocks.LIGHTNING_ROD);
    }
    
    /**
     * Fills up to the first five dripstone cauldrons. A cauldron with a source fluid gains 50 mB
     * on a random roll each tick until it holds 1000. A full cauldron is then emptied, either into
     * a chosen fluid tank when auto-transfer is on, or into a single empty bucket in its bottom
     * slot. Water rolls at 0.005 per tick, averaging 0.25 mB per tick, so it fills in about 4000
     * ticks. Other fluids roll at half that rate, about 8000 ticks.
     */
    private static void tickDripstoneFarm(ServerPlayer player) {
        // The whole farm is switched off by the overlay config, with no shell or unlock check
        // here.
        if (!com.gallefen.nomadsshell.config.OverlayConfig.DRIPSTONE_FARM_ENABLED.get()) return;
        int count = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripCauldronCount(player);
        if (count <= 0) return;
        // Only indices 0 to 4 are processed, however large the stored count is.
        for (int i = 0; i < Math.min(5, count); i++) {
            com.gallefen.nomadsshell.util.FluidStackData src = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripSourceFluidAt(player, i);
            // A cauldron without a source fluid neither fills nor has its progress reset.
            if (src.isEmpty()) continue;
            int mb = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripCauldronMbAt(player, i);
            // A full cauldron takes this branch every tick until it is emptied. The continue at
            // its end skips the random fill below.
            if (mb >= 1000) {
                boolean autoTransferred = false;
                // Auto-transfer is tried before the bucket. A target of 0 or less means no tank
                // was chosen, so the bucket path is used.
                if (com.gallefen.nomadsshell.util.WidgetDataHelper.shouldAutoTransferAt(player, i)) {
                    int targetContainer = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripTargetContainerAt(player, i);
                    if (targetContainer > 0) {
                        // transferToFluidTank zeroes the cauldron itself when it succeeds, so this
                        // branch does not reset mb on that path.
                        autoTransferred = transferToFluidTank(player, i, targetContainer, src.fluid(), 1000);
                    }
                }
                if (!autoTransferred) {
                    // Reached when auto-transfer is off, no tank is set, or the tank refused the
                    // fluid.
                    ItemStack bottom = com.gallefen.nomadsshell.util.WidgetDataHelper.getDripBottomItemAt(player, i);
                    // Only a lone empty bucket is filled. With any other item or count the
                    // cauldron stays at 1000 and the attempt repeats next tick.
                    if (!bottom.isEmpty() && bottom.is(net.minecraft.world.item.Items.BUCKET) && bottom.getCount() == 1) {
                        // The handler works on a copy, so the stored bottom item changes only when
                        // setDripBottomItemAt writes the filled result back.
                        Optional<IFluidHandlerItem> opt = FluidUtil.getFluidHandler(bottom.copy());
                        if (opt.isPresent()) {
                            IFluidHandlerItem handler = opt.get();
                            int filled = handler.fill(new FluidStack(src.fluid(), 1000), IFluidHandler.FluidAction.EXECUTE);
                            // A fill of less than a full 1000 mB is discarded together with the
                            // copy, and the cauldron stays full.
                            if (filled == 1000) {
                                // After the fill, the handler's container is the filled item that
                                // replaces the empty bucket.
                                ItemStack filledOut = handler.getContainer();
                                // The filled item replaces the bucket and the cauldron drops to 0
                                // before the client is told.
                                com.gallefen.nomadsshell.util.WidgetDataHelper.setDripBottomItemAt(player, i, filledOut);
                                com.gallefen.nomadsshell.util.WidgetDataHelper.setDripCauldronMbAt(player, i, 0);
                                com.gallefen.nomadsshell.network.DripstoneSyncPacket.sendTo(player);
                            }
                        }
                    }
                } else {
                    // After a successful tank transfer, both the cauldron view and the tank view
                    // are refreshed.
                    com.gallefen.nomadsshell.network.DripstoneSyncPacket.sendTo(player);
                    com.gallefen.nomadsshell.network.FluidTankSyncPacket.sendTo(player);
                }
                // A full cauldron never rolls for more fluid in the same tick.
                continue;
            }
            // The water rate applies when the fluid's registry path contains "water"; every other
            // fluid uses the slower rate.
            double p = isWater(src) ? 0.005 : 0.0025;
            if (player.getRandom().nextDouble() < p) {
                // The cap keeps the level at most 1000. From 950 one roll reaches exactly 1000,
                // and the next tick takes the full-cauldron branch.
                mb = Math.min(1000, mb + 50);
                com.gallefen.nomadsshell.util.WidgetDataHelper.setDripCauldronMbAt(player, i, mb);
                // A sync is sent only on ticks where the roll succeeded, not on every tick.
                com.gallefen.nomadsshell.network.DripstoneSyncPacket.sendTo(player);
            }
            // Reset progress timer since mB is added directly instead
            com.gallefen.nomadsshell.util.WidgetDataHelper.setDripProgressAt(player, i, 0);
        }
    }
    /**
     * Maps travelersgarden farm ids to the vanilla item harvested from them. Any other id returns
     * null, and the caller then uses the id itself as the item id.
     */
    private static String mapFarmToCrop(String farmId) {
        return switch (farmId) {
            case "travelersgarden:wheat_farm" -> "minecraft:wheat";
            case "travelersgarden:carrot_farm" -> "minecraft:carrot";
            case "travelersgarden:potato_farm" -> "minecraft:potato";
            case "travelersgarden:beetroot_farm" -> "minecraft:beetroot";
            case "travelersgarden:nether_wart_farm" -> "minecraft:nether_wart";
            case "travelersgarden:red_mushroom_farm" -> "minecraft:red_mushroom";
            case "travelersgarden:brown_mushroom_farm" -> "minecraft:brown_mushroom";
            case "travelersgarden:sweet_berries_farm" -> "minecraft:sweet_berries";
            case "travelersgarden:torchflower_farm" -> "minecraft:torchflower";
            case "travelersgarden:pitcher_plant_farm" -> "minecraft:pitcher_plant";
            // Unknown ids fall through to null rather than throwing.
            default -> null;
        };
    }

    /**
     * Advances every plant record stored on the shell by one tick and harvests when its progress
     * reaches the crop's growth time, shortened by the shell's speed bonus. A harvest yields 1–4
     * items. They go into the shell's harvest buffer, or into the shell inventory, the player
     * inventory and finally the ground when auto-push is on or the buffer has no room. Any
     * exception ends the rest of this tick's pass quietly.
     */
    private static void tickTravelersGarden(ServerPlayer player) {
        if (!com.gallefen.nomadsshell.config.OverlayConfig.TRAVELERS_GARDEN_ENABLED.get()) return;
        try {
            // The shell found here is the one whose components are read and written for the whole
            // pass.
            ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
            if (shell.isEmpty()) return;
            // A locked garden widget does nothing, even when plant records exist.
            if (!com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.isUnlocked(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.TRAVELERS_GARDEN, shell)) return;
            // Defaults: 5 plant slots and no speed bonus when the components are absent.
            int maxPlants = shell.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.TG_PLANT_SLOTS.get(), 5);
            int speedBonus = shell.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.TG_SPEED_BONUS.get(), 0);
            // The list from the component is edited in place and set back after each plant. The
            // empty default is used only when the shell has no plant list.
            java.util.List<net.minecraft.nbt.CompoundTag> plants = shell.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.TG_PLANTS.get(), new java.util.ArrayList<>());
            if (plants.isEmpty()) return;
            boolean anyStateChanged = false;
            // Records beyond maxPlants stay stored but do not grow.
            for (int i = 0; i < Math.min(maxPlants, plants.size()); i++) {
                net.minecraft.nbt.CompoundTag tag = plants.get(i);
                // Null entries and tags without cropId are skipped and keep their stored progress.
                if (tag == null || !tag.contains("cropId")) continue;
                String cropId = tag.getString("cropId");
                // getInt returns 0 when the tag has no progress, so a new record starts from zero.
                int progress = tag.getInt("progress");
                // The default growth time is 20 × 60 × 31 = 37200 ticks, used when the
                // travelersgarden config cannot be reached or does not return an Integer.
                int targetTicks = 20 * 60 * 31;
                try {
                    // The lookup goes through reflection for each plant on each tick, so this
                    // works whether or not the travelersgarden classes are present. Any failure
                    // leaves the default in place.
                    Class<?> cfg = Class.forName("com.gallefen.travelersgarden.Config");
                    java.lang.reflect.Method m = cfg.getMethod("calculateGrowthTime", String.class);
                    Object result = m.invoke(null, cropId);
                    // Only an Integer result replaces the default; any other return type is
                    // ignored.
                    if (result instanceof Integer) {
                        targetTicks = (Integer) result;
                    }
                } catch (Throwable ignored) {}
                // Apply speed bonus: reduce target ticks by percentage, minimum 20 ticks
                double multiplier = Math.max(0.1, 1.0 - (speedBonus / 100.0));
                // Example: speedBonus 25 gives multiplier 0.75, so 37200 becomes 27900 ticks. Any
                // bonus of 90 or more hits the 0.1 floor, giving 3720 ticks. The outer max keeps
                // very short crops at 20 ticks or more.
                int effectiveTarget = Math.max(20, (int) Math.round(targetTicks * multiplier));
                // Progress counts ticks, one per call.
                progress++;
                if (progress >= effectiveTarget) {
                    // Progress restarts before the item lookup, so a harvest that yields nothing
                    // still begins a new cycle.
                    progress = 0;
                    String actualCropId = mapFarmToCrop(cropId);
                    // Ids that are not farm ids are treated directly as item ids.
                    if (actualCropId == null) actualCropId = cropId;
                    // An id that does not parse throws here. The outer catch then ends this tick's
                    // pass, so this plant and later ones keep their previous progress.
                    net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.parse(actualCropId);
                    // BuiltInRegistries.ITEM answers an unknown id with air, which the next check
                    // filters out.
                    net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
                    if (item != null && item != net.minecraft.world.item.Items.AIR) {
                        try {
                            int quantity = player.getRandom().nextInt(4) + 1; // 1-4
                            net.minecraft.world.item.ItemStack out = new net.minecraft.world.item.ItemStack(item, quantity);
                            // The default buffer size is 5 entries when the component is absent.
                            int harvestSlots = shell.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
                            // The buffer is a fresh list built from the stored one, so edits take
                            // effect only when shell.set writes it back.
                            java.util.List<com.gallefen.nomadsshell.util.ItemStackData> buffer = new java.util.ArrayList<>(shell.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.TG_HARVEST_BUFFER.get(), new java.util.ArrayList<>()));
                            boolean autoPushEnabled = shell.getOrDefault(com.gallefen.nomadsshell.init.ModDataComponents.TG_AUTO_PUSH_ENABLED.get(), false);

                            // With auto-push off, the harvest is kept in the buffer whenever there
                            // is room.
                            if (!autoPushEnabled) {
                                // First try insert into existing buffer stacks
                                boolean buffered = false;
                                // Matching buffer stacks are topped up first. Example: an entry of
                                // 62 carrots with a max of 64 and a harvest of 4 takes 2, leaves 2
                                // in out, and the scan goes on.
                                for (int bufferIndex = 0; bufferIndex < buffer.size(); bufferIndex++) {
                                    com.gallefen.nomadsshell.util.ItemStackData bufferEntry = buffer.get(bufferIndex);
                                    net.minecraft.world.item.ItemStack st = bufferEntry.toItemStack();
                                    // Matching requires the same item and the same components, so
                                    // differently tagged stacks are not merged.
                                    if (!st.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(st, out)) {
                                        if (st.getCount() < st.getMaxStackSize()) {
                                            int canAdd = Math.min(out.getCount(), st.getMaxStackSize() - st.getCount());
                                            st.grow(canAdd);
                                            buffer.set(bufferIndex, com.gallefen.nomadsshell.util.ItemStackData.of(st));
                                            out.shrink(canAdd);
                                            // Once out is used up, the scan stops and the harvest
                                            // counts as buffered.
                                            if (out.isEmpty()) {
                                                buffered = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Whatever is still left becomes a new entry, but only while the
                                // buffer has fewer entries than harvestSlots.
                                if (!buffered) {
                                    if (buffer.size() < harvestSlots) {
                                        buffer.add(com.gallefen.nomadsshell.util.ItemStackData.of(out));
                                        buffered = true;
                                    }
                                }
                                // Writing the buffer back onto the shell is what makes the edit
                                // stick.
                                if (buffered) {
                                    shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_HARVEST_BUFFER.get(), buffer);
                                    anyStateChanged = true;
                                } else {
                                    // Buffer is full: route to shell inventory first, then player inventory, then drop
                                    net.minecraft.world.item.ItemStack leftover = com.gallefen.nomadsshell.util.InventoryUtils.addItemToShell(player, out);
                                    if (!leftover.isEmpty()) {
                                        leftover = com.gallefen.nomadsshell.util.InventoryUtils.addItemToPlayerInventory(player, leftover);
                                        if (!leftover.isEmpty()) {
                                            // drop(leftover, false) throws the stack out as an
                                            // item entity near the player.
                                            player.drop(leftover, false);
                                        }
                                    }
                                    anyStateChanged = true;
                                }
                            } else {
                                // Auto push enabled: route harvest to shell inventory first, then player, then drop
                                net.minecraft.world.item.ItemStack leftover = com.gallefen.nomadsshell.util.InventoryUtils.addItemToShell(player, out);
                                if (!leftover.isEmpty()) {
                                    leftover = com.gallefen.nomadsshell.util.InventoryUtils.addItemToPlayerInventory(player, leftover);
                                    if (!leftover.isEmpty()) {
                                        player.drop(leftover, false);
                                    }
                                }
                                anyStateChanged = true;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                // The new progress is stored on the record on every tick, whether or not a harvest
                // happened.
                tag.putInt("progress", progress);
                plants.set(i, tag);
                // The list is set back on the shell after each plant, so earlier plants' progress
                // survives if a later plant throws.
                shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TG_PLANTS.get(), plants);
            }
            // Send enhanced progress update packet every 20 ticks (1 second) for smooth visual update
            if (player.tickCount % 20 == 0) {
                // Sends the full plant list with its current progress.
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new com.gallefen.nomadsshell.network.UpdatePlantProgressPacket(plants));
            }
            if (anyStateChanged) {
                // The full garden sync goes out only when a harvest changed the buffer or the
                // inventories.
                com.gallefen.nomadsshell.network.TravelersGardenSyncPacket.sendTo(player);
            }
        } catch (Throwable ignored) {}
    }
    /**
     * True when the fluid's registry path contains "lava". Empty data is never lava.
     */
    private static boolean isLava(com.gallefen.nomadsshell.util.FluidStackData data) {
        return !data.isEmpty() && data.fluid().builtInRegistryHolder().key().location().getPath().contains("lava");
    }
    
    /**
     * Same path test for "water". It is used to pick the faster drip rate.
     */
    private static boolean isWater(com.gallefen.nomadsshell.util.FluidStackData data) {
        return !data.isEmpty() && data.fluid().builtInRegistryHolder().key().location().getPath().contains("water");
    }
    
    /**
     * Adds amount mB of fluid to tank targetContainer, counted from 1, only if every check passes:
     * the fluid tank widget is unlocked, the index is allowed by the widget's tier, the tank is
     * empty or holds the same fluid, and the whole amount fits. On success it also empties drip
     * cauldron dripIndex and sends a tank sync. The transfer is all or nothing: with capacity 8000
     * and 7500 held, 1000 does not fit and nothing moves. Any exception returns false.
     */
    private static boolean transferToFluidTank(ServerPlayer player, int dripIndex, int targetContainer, net.minecraft.world.level.material.Fluid fluid, int amount) {
        try {
            ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
            if (shell.isEmpty()) return false;
            
            // Check if fluid tanks are unlocked
            if (!com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.isUnlocked(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.FLUID_TANK, shell)) return false;
            
            // Get available tank count based on tier
            com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier tankTier = com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.getWidgetTier(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.FLUID_TANK, shell);
            // The number of usable tanks depends on the fluid tank widget tier, as in
            // getTankCapacity. Tiers VIII and above all cap at 5.
            int maxTanks = switch (tankTier) {
                // Example: TIER_III allows tanks 1 and 2, so a target of 3 is refused.
                case TIER_0, TIER_I -> 1;
                case TIER_II, TIER_III -> 2;
                case TIER_IV, TIER_V -> 3;
                case TIER_VI, TIER_VII -> 4;
                case TIER_VIII, TIER_IX, TIER_X -> 5;
            };
            
            // Validate target container is within available tanks
            if (targetContainer < 1 || targetContainer > maxTanks) return false;
            
            // Get current fluid in target tank
            com.gallefen.nomadsshell.util.FluidStackData currentFluid = com.gallefen.nomadsshell.util.WidgetDataHelper.getTankFluid(player, targetContainer);
            
            // Check if tank can accept this fluid
            if (!currentFluid.isEmpty() && currentFluid.fluid() != fluid) {
                return false; // Tank contains different fluid
            }
            
            // Get tank capacity
            int tankCapacity = com.gallefen.nomadsshell.util.WidgetDataHelper.getTankCapacity(player, targetContainer);
            int currentAmount = currentFluid.amount();
            // Example: capacity 4000 holding 3200 leaves 800, which is less than 1000, so the
            // transfer is refused.
            int availableSpace = tankCapacity - currentAmount;
            
            if (availableSpace < amount) {
                return false; // Not enough space
            }
            
            // Transfer fluid to tank
            int newAmount = currentAmount + amount;
            // A new record replaces the old one, keeping the fluid and the summed amount.
            com.gallefen.nomadsshell.util.FluidStackData newFluidData = new com.gallefen.nomadsshell.util.FluidStackData(fluid, newAmount);
            com.gallefen.nomadsshell.util.WidgetDataHelper.setTankFluid(player, targetContainer, newFluidData);
            
            // Empty the cauldron since we just transferred
            com.gallefen.nomadsshell.util.WidgetDataHelper.setDripCauldronMbAt(player, dripIndex, 0);
            
            // Send sync packet for tank update
            com.gallefen.nomadsshell.network.FluidTankSyncPacket.sendTo(player);
            
            return true;
        } catch (Throwable e) {
            // Any failure, including one thrown by a helper, reports that nothing was transferred.
            return false;
        }
    }

    /**
     * Runs the shell's furnace widget for one tick. A tier II furnace first pulls input and fuel
     * from the shell and pushes output into it. Then the input slot is checked for changes, fuel
     * burns down, a new fuel unit is lit when needed (lava from a tank first, then the fuel item),
     * and smelting progress advances. Upgrade levels shorten smelt time and stretch fuel. State is
     * written back only when it changed, and the sync packet is limited to every fifth tick.
     */
    private static void tickPlayerFurnace(ServerPlayer player) {
        if (!com.gallefen.nomadsshell.config.OverlayConfig.FURNACE_ENABLED.get()) return;

        ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        // Without a worn shell there is no furnace state to run.
        if (shell.isEmpty()) return;

        com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier furnaceTier =
            com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.getWidgetTier(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.FURNACE, shell);

        // Tier II auto-pull: only send update if contents changed
        if (furnaceTier == com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier.TIER_II) {
            // Input and fuel counts are taken before the pull, so a sync is sent only when a count
            // changed.
            int beforeIn = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceInputItem(player).getCount();
            int beforeFuel = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceFuelItem(player).getCount();
            handleTierTwoAutoPulling(player);
            if (com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceInputItem(player).getCount() != beforeIn
                || com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceFuelItem(player).getCount() != beforeFuel) {
                com.gallefen.nomadsshell.network.FurnaceSyncPacket.sendTo(player);
            }
        }

        // Auto-push output to shell if Tier II
        if (furnaceTier == com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier.TIER_II) {
            // On tier II the output slot is emptied into the shell each tick, as far as the shell
            // has room.
            ItemStack currentOutput = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceOutputItem(player);
            if (!currentOutput.isEmpty()) {
                ItemStack remaining = com.gallefen.nomadsshell.util.InventoryUtils.addItemToShell(player, currentOutput);
                // Even partial insertion should update
                if (remaining.getCount() < currentOutput.getCount()) {
                    com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceOutputItem(player, remaining);
                    com.gallefen.nomadsshell.network.FurnaceSyncPacket.sendTo(player);
                }
            }
        }

        // Slot contents are read after the tier II pull and push, so the steps below see their
        // effect.
        ItemStack inputItem = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceInputItem(player);
        ItemStack fuelItem = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceFuelItem(player);
        ItemStack outputItem = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceOutputItem(player);

        int smeltingProgress = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceSmeltingProgress(player);
        int fuelBurnTime = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceFuelBurnTime(player);
        int maxFuelBurnTime = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceMaxFuelBurnTime(player);

        // === Performance upgrades ===
        int perfLevel = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnacePerfUpgradeLevel(player);
        // Odd levels add speed and even levels add fuel efficiency. Example: level 4 gives speed
        // 25 + 25 = 50% and fuel 25 + 25 = 50%. Level 6 gives 100% of each.
        int speedBonusPct = 0;
        if (perfLevel >= 1) speedBonusPct += 25; // Speed I
        if (perfLevel >= 3) speedBonusPct += 25; // Speed II
        if (perfLevel >= 5) speedBonusPct += 50; // Speed III
        int fuelBonusPct = 0;
        if (perfLevel >= 2) fuelBonusPct += 25;  // Fuel Efficiency I
        if (perfLevel >= 4) fuelBonusPct += 25;  // Fuel Efficiency II
        if (perfLevel >= 6) fuelBonusPct += 50;  // Fuel Efficiency III

        // Compute effective smelt time (default smeltTime=300)
        int baseSmeltTicks = 300;
        // The bonus divides the time rather than subtracting from it.
        double speedFactor = 1.0 + (speedBonusPct / 100.0);
        // Example: 50% speed gives a factor of 1.5, so 300 ÷ 1.5 = 200 ticks. 100% speed gives 150
        // ticks, and no upgrade keeps 300.
        int effectiveSmeltTicks = Math.max(1, (int) Math.round((double) baseSmeltTicks / speedFactor));

        // Track input changes for auto-reset (compare item and components)
        ItemStack previousInputItem = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnacePreviousInputItem(player);
        // Only item and components are compared, never count, so adding more of the same input
        // does not reset progress.
        boolean inputItemChanged = false;
        if (!inputItem.isEmpty() && !previousInputItem.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(inputItem, previousInputItem)) {
                inputItemChanged = true;
            }
        } else if (inputItem.isEmpty() != previousInputItem.isEmpty()) {
            // Went from empty to non-empty or vice versa
            inputItemChanged = true;
        }

        // Reset progress if input item changed
        if (inputItemChanged && smeltingProgress > 0) {
            // Progress is dropped when a different item is put in, so a partly smelted item cannot
            // finish as something else.
            smeltingProgress = 0;
            com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceSmeltingProgress(player, smeltingProgress);
        }

        // Update previous input item tracking
        com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnacePreviousInputItem(player, inputItem.isEmpty() ? ItemStack.EMPTY : inputItem.copyWithCount(1));

        // This flag gates both the state writes and the sync below.
        boolean progressChanged = false;

        // Burn down the current fuel
        if (fuelBurnTime > 0) {
            // Fuel burns down each tick it is lit, whether or not anything is smelting.
            fuelBurnTime--;
            progressChanged = true;
        }

        // canSmelt requires a recipe for the input and room for its result in the output slot.
        if (canSmelt(player.serverLevel(), inputItem, outputItem)) {
            // No-fuel start: try the configured liquid fuel tank for lava before item fuel
            if (fuelBurnTime <= 0 && com.gallefen.nomadsshell.util.WidgetDataHelper.shouldUseFurnaceLiquidFuel(player)) {
                // A target tank of 0 or less means no tank was chosen, and item fuel is tried
                // instead.
                int targetTank = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceLiquidFuelTargetTank(player);
                if (targetTank > 0 && tryConsumeLiquidFuel(player, targetTank)) {
                    int lavaBurnTime = 20000; // match vanilla lava item burn time
                    double eff = 0.25; // Vanilla fuel efficiency
                    eff *= (1.0 + fuelBonusPct / 100.0);
                    // Example: 20000 × 0.25 = 5000 ticks. With 50% fuel bonus the factor is 0.375,
                    // giving 7500 ticks; with 100% it is 0.5, giving 10000 ticks.
                    int adjusted = Math.max(1, (int) Math.floor(lavaBurnTime * eff));
                    fuelBurnTime = adjusted;
                    maxFuelBurnTime = adjusted;
                    progressChanged = true;
                }
            }

            // Item fuel is used only if the lava tank did not relight the furnace on this tick.
            if (fuelBurnTime <= 0 && !fuelItem.isEmpty()) {
                // Items that are not fuel return 0 and stay in the slot unused.
                int burnTime = fuelItem.getBurnTime(RecipeType.SMELTING);
                if (burnTime > 0) {
                    double eff = 0.25; // Vanilla fuel efficiency
                    eff *= (1.0 + fuelBonusPct / 100.0);
                    // Example: coal's 1600 × 0.25 = 400 ticks, enough for 1⅓ items at the base
                    // 300-tick smelt.
                    int adjusted = Math.max(1, (int) Math.floor(burnTime * eff));
                    fuelBurnTime = adjusted;
                    maxFuelBurnTime = adjusted;

                    // Handle lava bucket -> bucket conversion
                    if (fuelItem.getItem() == net.minecraft.world.item.Items.LAVA_BUCKET) {
                        ItemStack emptyBucket = new ItemStack(net.minecraft.world.item.Items.BUCKET);
                        com.gallefen.nomadsshell.util.InventoryUtils.addItemToShell(player, emptyBucket);
                    }

                    // Consume one fuel item
                    fuelItem.shrink(1);
                    // The shrunk stack is written back through setFurnaceFuelItem, so the stored
                    // slot shows the item as used.
                    ItemStack newFuelItem = fuelItem.isEmpty() ? ItemStack.EMPTY : fuelItem.copy();
                    com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceFuelItem(player, newFuelItem);
                    progressChanged = true;
                }
            }

            // Only progress smelting if we have fuel AND input item
            if (fuelBurnTime > 0) {
                // Progress advances only on ticks with lit fuel and a smeltable input.
                smeltingProgress++;
                progressChanged = true;
                if (smeltingProgress >= effectiveSmeltTicks) {
                    // completeSmelting reads the slots again from WidgetDataHelper, so it sees the
                    // fuel and input writes made above.
                    completeSmelting(player);
                    // Progress is zeroed even when completeSmelting returned without producing
                    // anything.
                    smeltingProgress = 0;
                    progressChanged = true;
                }
            }
        } else {
            // No recipe available, reset progress
            if (smeltingProgress > 0) {
                // Progress is lost when the recipe or the output room goes away.
                smeltingProgress = 0;
                progressChanged = true;
            }
        }

        // Only send update if progress actually changed
        if (progressChanged) {
            // The stored values are updated on every tick they change. Only the packet is
            // throttled, so the server copy is always current while the client may lag by up to
            // four ticks.
            com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceSmeltingProgress(player, smeltingProgress);
            com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceFuelBurnTime(player, fuelBurnTime);
            com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceMaxFuelBurnTime(player, maxFuelBurnTime);
            // Rate-limit continuous updates; completion syncs immediately
            if (player.tickCount % 5 == 0) {
                // completeSmelting and the tier II branches send their own packets, outside this
                // limit.
                com.gallefen.nomadsshell.network.FurnaceSyncPacket.sendTo(player);
            }
        }
    }

    /**
     * Returns false for an empty input or when there is no smelting recipe, and true when the
     * output slot is empty. Otherwise the output must match the result's item and components and
     * have room for the whole result. Example: 63 iron ingots plus a result of 1 makes 64, which
     * fits a stack of 64; at 64 it returns false.
     */
    private static boolean canSmelt(ServerLevel level, ItemStack inputItem, ItemStack outputItem) {
        if (inputItem.isEmpty()) return false;
        
        Optional<RecipeHolder<SmeltingRecipe>> recipe = level.getRecipeManager()
            .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(inputItem), level);
        
        if (recipe.isEmpty()) return false;
        
        // The result is only inspected for item and count here, not placed anywhere.
        ItemStack result = recipe.get().value().getResultItem(level.registryAccess());
        
        // Check if output slot can accept the result
        if (outputItem.isEmpty()) return true;
        if (!ItemStack.isSameItemSameComponents(outputItem, result)) return false;
        return outputItem.getCount() + result.getCount() <= outputItem.getMaxStackSize();
    }

    /**
     * Finishes one smelt. It re-reads the slots, consumes one input, merges the recipe result into
     * the output, pushes the output into the shell on tier II, plays a sound, writes both slots
     * and syncs. Each early return leaves both slots unchanged, and the caller still resets
     * progress.
     */
    private static void completeSmelting(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ItemStack currentInput = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceInputItem(player);
        ItemStack currentOutput = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceOutputItem(player);

        // An input emptied since canSmelt ran means there is nothing to consume.
        if (currentInput.isEmpty()) return; // Safety check

        Optional<RecipeHolder<SmeltingRecipe>> recipe = level.getRecipeManager()
            .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(currentInput), level);

        if (recipe.isEmpty()) return;

        // A copy is taken so that the recipe's own result stack is never grown or shrunk here.
        ItemStack result = recipe.get().value().getResultItem(level.registryAccess()).copy();

        // Check if we can still accept the result
        if (!currentOutput.isEmpty() && !ItemStack.isSameItemSameComponents(currentOutput, result)) return;

        // Consume input
        ItemStack newInputItem = currentInput.copy();
        // One input item is used per smelt. Shrinking a single item to zero is replaced with the
        // EMPTY constant.
        newInputItem.shrink(1);
        if (newInputItem.isEmpty()) {
            newInputItem = ItemStack.EMPTY;
        }

        // Add to output
        ItemStack newOutputItem;
        if (currentOutput.isEmpty()) {
            newOutputItem = result.copy();
        } else {
            // Example: an output of 60 with room for 64 gives space 4. A result of 1 makes 61.
            int space = currentOutput.getMaxStackSize() - currentOutput.getCount();
            if (space <= 0) return; // Output full
            int toAdd = Math.min(space, result.getCount());
            newOutputItem = currentOutput.copy();
            newOutputItem.grow(toAdd);
        }

        // Check if furnace is Tier 2, and if so try to auto-push to shell
        ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (!shell.isEmpty()) {
            com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier furnaceTier =
                com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.getWidgetTier(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.FURNACE, shell);
            if (furnaceTier == com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier.TIER_II) {
                // The whole new output stack is offered to the shell, and whatever it cannot take
                // stays in the output slot.
                ItemStack remaining = com.gallefen.nomadsshell.util.InventoryUtils.addItemToShell(player, newOutputItem);
                if (remaining.getCount() < newOutputItem.getCount()) {
                    // Partial success - update the output item
                    newOutputItem = remaining;
                }
            }
        }

        // Play completion sound
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            net.minecraft.sounds.SoundEvents.FURNACE_FIRE_CRACKLE, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);

        // Update slots
        com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceInputItem(player, newInputItem);
        // Input and output are written back together, after the sound, in a single pass.
        com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceOutputItem(player, newOutputItem);

        // Send sync packet immediately for responsive UI updates
        com.gallefen.nomadsshell.network.FurnaceSyncPacket.sendTo(player);
    }
    
    /**
     * Applies the guardian widget's tier perks each tick. Armour and toughness modifiers follow
     * the tier, tier 6 can light the area around the player, tier 7 can stop freezing, tier 9 can
     * give slow falling while the shell menu is open, and tier 10 can give invisibility while
     * standing still. Each perk from tier 6 up also needs its own toggle in the widget data. With
     * no shell or a locked guardian, only the torch lights are removed.
     */
    private static void tickGuardian(ServerPlayer player) {
        ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            // Light blocks left from an earlier tick are removed when the shell is taken off.
            cleanupTorchLightEffect(player);
            return;
        }

        if (!com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.isUnlocked(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.GUARDIAN, shell)) {
            cleanupTorchLightEffect(player);
            return;
        }

        com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType widgetType = com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.GUARDIAN;
        com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetTier currentTier = com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.getWidgetTier(widgetType, shell);
        // The tier's numeric level drives every threshold below.
        int tierLevel = currentTier.getLevel();

        // Armour modifiers are rebuilt every tick, so a tier change takes effect at once.
        applyGuardianArmorEffects(player, tierLevel);

        // Handle torch effect at tier 6
        if (tierLevel >= 6 && com.gallefen.nomadsshell.util.WidgetDataHelper.isGuardianTorchEnabled(player)) {
            // Lights follow the player and are moved only when the player's block position
            // changes.
            createTorchLightEffect(player);
        } else {
            // The lights are cleared when the tier is too low or the toggle is off.
            cleanupTorchLightEffect(player);
        }

        // Handle snow walking tier 7
        if (tierLevel >= 7 && com.gallefen.nomadsshell.util.WidgetDataHelper.isGuardianSnowEnabled(player)) {
            player.setTicksFrozen(0); // Prevent freezing damage and visual effects
        }

        // Handle slow falling tier 9
        if (tierLevel >= 9 && com.gallefen.nomadsshell.util.WidgetDataHelper.isGuardianSlowfallEnabled(player)) {
            // Only activate slow-fall when inventory is open
            boolean inshellUi = player.containerMenu instanceof com.gallefen.nomadsshell.menu.ShellMenu ||
                             player.containerMenu instanceof com.gallefen.nomadsshell.menu.VirtualShellMenu;

            if (inshellUi) {
                // The fall distance is reset every tick while the menu is open, so no fall damage
                // builds up.
                player.fallDistance = 0.0F; // Prevent fall damage
                net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect = net.minecraft.world.effect.MobEffects.SLOW_FALLING;
                // A 10-tick effect renewed every tick, without ambient flag, particles or icon, so
                // it ends within 10 ticks after the menu closes.
                net.minecraft.world.effect.MobEffectInstance effectInst = new net.minecraft.world.effect.MobEffectInstance(effect, 10, 0, false, false, false);
                player.addEffect(effectInst);
            }
        }

        // Handle invisibility tier 10
        if (tierLevel >= 10 && com.gallefen.nomadsshell.util.WidgetDataHelper.isGuardianInvisibilityEnabled(player)) {
            // Check if player is standing still (very low movement threshold)
            double movement = player.getDeltaMovement().lengthSqr();
            boolean isStandingStill = movement < 0.001; // Very small threshold

            if (isStandingStill) {
                net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> invis = net.minecraft.world.effect.MobEffects.INVISIBILITY;
                net.minecraft.world.effect.MobEffectInstance invisInst = new net.minecraft.world.effect.MobEffectInstance(invis, 10, 0, false, false, false);
                // Also a 10-tick hidden effect renewed every tick while the player keeps still.
                player.addEffect(invisInst);
            } else {
                // Remove invisibility if player is moving
                if (player.hasEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY)) {
                    // Any invisibility is removed when the player moves, including invisibility
                    // from other sources.
                    player.removeEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY);
                }
            }
        }
    }

    /**
     * Every third tick, tries each valid saved recipe once. For each one it counts the needed
     * items, checks they are present, checks there is room for the result, removes the items and
     * adds the result. While a VirtualShellMenu is open it works on that menu's live inventory and
     * then persists it; otherwise it goes through VirtualInventoryUtils on the stored shell.
     * Several recipes can craft in the same tick.
     */
    private static void tickAutoCrafter(ServerPlayer player) {
        // Check if auto crafter is unlocked and enabled
        ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;

        // The crafting table widget must be unlocked, and the auto crafter itself must also be
        // unlocked and enabled.
        if (!com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.isUnlocked(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shell)) return;

        if (!com.gallefen.nomadsshell.util.WidgetDataHelper.isAutoCrafterUnlocked(player)) return;

        if (!com.gallefen.nomadsshell.util.WidgetDataHelper.isAutoCrafterEnabled(player)) return;

        java.util.List<com.gallefen.nomadsshell.util.AutoCraftRecipe> recipes =
            com.gallefen.nomadsshell.util.WidgetDataHelper.getAutoCrafterRecipes(player);

        // An empty recipe list returns before the tick-rate check.
        if (recipes.isEmpty()) return;

        // Auto-crafting runs every 3rd tick for performance (still very fast)
        if (player.tickCount % 3 != 0) return;

        // If shell UI is open, operate on its live container so inventory visuals update immediately.
        boolean usingOpenMenu = player.containerMenu instanceof com.gallefen.nomadsshell.menu.VirtualShellMenu;
        // openInv stays null unless the menu is open, and every use below is guarded by
        // usingOpenMenu.
        com.gallefen.nomadsshell.inventory.VirtualInventory openInv = null;
        if (usingOpenMenu) {
            openInv = ((com.gallefen.nomadsshell.menu.VirtualShellMenu) player.containerMenu).getVirtualInventory();
        }

        for (com.gallefen.nomadsshell.util.AutoCraftRecipe recipe : recipes) {
            // Invalid recipes are skipped without touching the inventory.
            if (!recipe.isValid()) continue;

            // Convert ItemStackData grid to ItemStacks for crafting check
            java.util.List<ItemStack> template = recipe.templateGrid().stream()
                .map(com.gallefen.nomadsshell.util.ItemStackData::toItemStack)
                .collect(java.util.stream.Collectors.toList());

            // Check if player has enough materials for this recipe
            java.util.Map<net.minecraft.world.item.Item, Integer> required = new java.util.HashMap<>();

            // Each non-empty grid cell counts as one of its item, by item type only, ignoring
            // components. Example: three plank cells and two stick cells give planks 3 and stick
            // 2.
            for (ItemStack is : template) {
                if (!is.isEmpty()) {
                    required.merge(is.getItem(), 1, Integer::sum);
                }
            }

            // Check if player has all required items
            boolean canCraft = true;
            // Availability of every ingredient is checked before anything is removed.
            for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> e : required.entrySet()) {
                int have = usingOpenMenu
                    ? openInv.countItem(e.getKey())
                    : com.gallefen.nomadsshell.util.VirtualInventoryUtils.countItemInVirtualShell(player, e.getKey());
                // Any single shortfall cancels this recipe for the tick.
                if (have < e.getValue()) {
                    canCraft = false;
                    break;
                }
            }

            if (canCraft) {
                // Check if we have space for the result FIRST
                ItemStack result = recipe.resultItem().toItemStack();
                boolean hasSpace = usingOpenMenu
                    ? hasSpaceInVirtualInventory(openInv, result)
                    : com.gallefen.nomadsshell.util.VirtualInventoryUtils.hasSpaceForItem(player, result);
                if (!hasSpace) continue; // Wait until we have space before consuming materials
                
                // Remove the required items (recheck availability at active container)
                for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> e : required.entrySet()) {
                    // Removal is by item type, through the same container the counts came from.
                    int removed = usingOpenMenu
                        ? removeItemFromVirtualInventory(openInv, e.getKey(), e.getValue())
                        : com.gallefen.nomadsshell.util.VirtualInventoryUtils.removeItemFromVirtualShell(player, e.getKey(), e.getValue());
                    // A short removal stops this recipe for the tick.
                    if (removed < e.getValue()) { canCraft = false; break; }
                }
                if (!canCraft) continue;
                
                if (usingOpenMenu) {
                    // Insert directly into the open inventory so UI updates
                    ItemStack remaining = openInv.addItem(result.copy());
                    if (!remaining.isEmpty()) {
                        player.getInventory().placeItemBackInInventory(remaining);
                    }
                    // Persist the change
                    com.gallefen.nomadsshell.item.ShellItem.setVirtualInventory(shell, openInv);
                    player.containerMenu.broadcastChanges();
                } else {
                    // Add the result item to virtual shell offscreen
                    ItemStack remaining = com.gallefen.nomadsshell.util.VirtualInventoryUtils.addItemToVirtualShell(player, result.copy());
                    if (!remaining.isEmpty()) {
                        player.getInventory().placeItemBackInInventory(remaining);
                    }
                }
            }
        }
    }

    /**
     * Removes up to count items of the given type, matched by item only, walking slots in order.
     * Returns the number actually removed, which may be less. Example: a count of 5 with 3 in the
     * first matching slot and 4 in the next takes 3, then 2.
     */
    private static int removeItemFromVirtualInventory(com.gallefen.nomadsshell.inventory.VirtualInventory inventory, net.minecraft.world.item.Item item, int count) {
        int removed = 0;
        for (int slot = 0; slot < inventory.getTotalSlots() && removed < count; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == item) {
                int toRemove = Math.min(count - removed, stack.getCount());
                ItemStack removedStack = inventory.removeItem(slot, toRemove);
                // The count comes from what removeItem handed back, not from what was asked for.
                removed += removedStack.getCount();
            }
        }
        return removed;
    }

    /**
     * Returns true as soon as one more item of the stack's kind would fit: either an empty slot,
     * or a same-item, same-component stack below its maximum.
     */
    private static boolean hasSpaceInVirtualInventory(com.gallefen.nomadsshell.inventory.VirtualInventory inventory, ItemStack itemStack) {
        // Check for empty slots
        if (inventory.findFirstEmptySlot() != -1) return true;

        // Check for stackable space
        for (int slot = 0; slot < inventory.getTotalSlots(); slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, itemStack)) {
                int space = existing.getMaxStackSize() - existing.getCount();
                if (space > 0) return true;
            }
        }
        return false;
    }

    /**
     * Sets the guardian armour bonus for a tier. Every armour and toughness modifier whose id
     * contains the guardian prefixes is removed, then the tier's own ones are added. Tier 1 gives
     * +1 armour, tier 2 +2, tier 3 +2 armour and +1 toughness, tier 4 +3 and +1, tier 5 +3 and +2.
     * Tier 0 and tiers above 5 get none.
     */
    private static void applyGuardianArmorEffects(ServerPlayer player, int tierLevel) {
        net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> armorAttribute = net.minecraft.world.entity.ai.attributes.Attributes.ARMOR;
        net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> toughnessAttribute = net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS;

        // Old modifiers are removed first, because adding a modifier whose id is already present
        // on the attribute fails.
        for (net.minecraft.world.entity.ai.attributes.AttributeModifier modifier : player.getAttribute(armorAttribute).getModifiers()) {
            if (modifier.id().toString().contains("guardian_armor_")) {
                player.getAttribute(armorAttribute).removeModifier(modifier.id());
            }
        }
        for (net.minecraft.world.entity.ai.attributes.AttributeModifier modifier : player.getAttribute(toughnessAttribute).getModifiers()) {
            if (modifier.id().toString().contains("guardian_toughness_")) {
                player.getAttribute(toughnessAttribute).removeModifier(modifier.id());
            }
        }

        // Tier ids differ per level, so each tick's removal clears whichever tier was applied
        // before.
        switch (tierLevel) {
            case 1 -> player.getAttribute(armorAttribute).addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("nomadsshell", "guardian_armor_1"), 1.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            case 2 -> player.getAttribute(armorAttribute).addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("nomadsshell", "guardian_armor_2"), 2.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            case 3 -> {
                player.getAttribute(armorAttribute).addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("nomadsshell", "guardian_armor_3"), 2.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
                player.getAttribute(toughnessAttribute).addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("nomadsshell", "guardian_toughness_3"), 1.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }
            case 4 -> {
                player.getAttribute(armorAttribute).addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("nomadsshell", "guardian_armor_4"), 3.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
                player.getAttribute(toughnessAttribute).addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("nomadsshell", "guardian_toughness_4"), 1.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }
            case 5 -> {
                player.getAttribute(armorAttribute).addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("nomadsshell", "guardian_armor_5"), 3.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
                player.getAttribute(toughnessAttribute).addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("nomadsshell", "guardian_toughness_5"), 2.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            }
            // Levels outside 1–5 end with no guardian modifiers at all.
            default -> {
            }
        }
    }

    /**
     * Tops up the furnace's input and fuel slots from the shell for a tier II furnace. Template
     * items are tried first, then tag filters. Input is filled up to a full stack. Fuel is
     * refilled only when the slot is empty or below half a stack, up to 64, and only with items
     * that burn. A sync goes out if anything moved.
     */
    private static void handleTierTwoAutoPulling(ServerPlayer player) {
        ItemStack currentInput = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceInputItem(player);
        java.util.List<ItemStack> inputTemplates = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceInputTemplates(player);
        int allowedInput = com.gallefen.nomadsshell.util.WidgetDataHelper.getAllowedTemplateSlots(player);
        // At 8 or more allowed slots with at least that many templates, the list is cut to the
        // first allowed − 1 entries. Example: 8 allowed and 10 templates keeps 7.
        if (allowedInput >= 8 && inputTemplates.size() >= allowedInput) {
            inputTemplates = new java.util.ArrayList<>(inputTemplates.subList(0, Math.max(0, allowedInput - 1)));
        }
        java.util.List<net.minecraft.resources.ResourceLocation> inputTags = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceInputTags(player);
        boolean inputWhitelist = com.gallefen.nomadsshell.util.WidgetDataHelper.isFurnaceInputTagWhitelist(player);
        boolean changed = false;

        for (ItemStack template : inputTemplates) {
            // When tags are set, a template that fails them is skipped.
            if (!inputTags.isEmpty()) {
                if (!com.gallefen.nomadsshell.util.WidgetDataHelper.itemMatchesTags(template, inputTags, inputWhitelist)) {
                    continue;
                }
            }
            // A template is used only when it is non-empty and the shell holds at least one
            // matching item.
            if (!template.isEmpty() && com.gallefen.nomadsshell.util.WidgetDataHelper.hasTemplateItem(player, template)) {
                int spaceAvailable;
                // An empty slot offers a whole stack of the template. A filled slot must match the
                // template exactly, and its space is what remains to the maximum.
                if (currentInput.isEmpty()) {
                    spaceAvailable = template.getMaxStackSize();
                } else {
                    if (!ItemStack.isSameItemSameComponents(currentInput, template)) continue;
                    spaceAvailable = currentInput.getMaxStackSize() - currentInput.getCount();
                }
                // pullTemplateItem gives the pulled stack to the callback, which merges it into
                // the input slot, capped at the space measured before the call. The space is
                // copied into a final local so the lambda can use it.
                while (spaceAvailable > 0 && com.gallefen.nomadsshell.util.WidgetDataHelper.hasTemplateItem(player, template)) {
                    final int finalSpaceAvailable = spaceAvailable;
                    boolean pulled = com.gallefen.nomadsshell.util.WidgetDataHelper.pullTemplateItem(player, template, pulledItem -> {
                        ItemStack updatedInput = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceInputItem(player);
                        if (updatedInput.isEmpty()) {
                            int amountToAdd = Math.min(pulledItem.getCount(), finalSpaceAvailable);
                            ItemStack newInput = pulledItem.copy();
                            newInput.setCount(amountToAdd);
                            com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceInputItem(player, newInput);
                        } else {
                            int amountToAdd = Math.min(pulledItem.getCount(), finalSpaceAvailable);
                            updatedInput.grow(amountToAdd);
                            com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceInputItem(player, updatedInput);
                        }
                    });
                    // A failed pull ends the loop for this template.
                    if (!pulled) break;
                    // Space is recomputed from the stored slot after every pull.
                    currentInput = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceInputItem(player);
                    if (currentInput.isEmpty()) {
                        spaceAvailable = template.getMaxStackSize();
                    } else {
                        spaceAvailable = currentInput.getMaxStackSize() - currentInput.getCount();
                    }
                    changed = true;
                }
                // Once the slot is full, no further templates are tried.
                if (spaceAvailable <= 0) break;
            }
        }

        // Tag-assisted auto-pull for input while the input slot is not full
        if (currentInput.isEmpty() || currentInput.getCount() < currentInput.getMaxStackSize()) {
            if (!inputTags.isEmpty()) {
                while (currentInput.isEmpty() || currentInput.getCount() < currentInput.getMaxStackSize()) {
                // The current slot is passed along so that extraction can take the slot into
                // account.
                ItemStack pulled = com.gallefen.nomadsshell.util.WidgetDataHelper.extractItemMatchingTags(
                    player, inputTags, inputWhitelist, false, currentInput);
                if (pulled.isEmpty()) break;
                // An empty slot takes the whole pulled stack. A slot that already holds matching
                // items grows by one per pull.
                if (currentInput.isEmpty()) {
                    currentInput = pulled.copy();
                    com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceInputItem(player, currentInput);
                    changed = true;
                } else if (ItemStack.isSameItemSameComponents(currentInput, pulled) &&
                           currentInput.getCount() < currentInput.getMaxStackSize()) {
                    currentInput.grow(1);
                    com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceInputItem(player, currentInput);
                    changed = true;
                } else {
                    // A pulled item that does not match the slot ends the tag loop.
                    break;
                }
                }
            }
        }

        ItemStack currentFuel = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceFuelItem(player);
        // Half is computed with integers. For a 64-stack, refilling starts below 32; for a
        // 16-stack, below 8; for a max-1 item such as a lava bucket, only when the slot is empty.
        if (currentFuel.isEmpty() || currentFuel.getCount() < currentFuel.getMaxStackSize() / 2) {
            java.util.List<ItemStack> fuelTemplates = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceFuelTemplates(player);
            int allowedFuel = com.gallefen.nomadsshell.util.WidgetDataHelper.getAllowedTemplateSlots(player);
            // The same template-list trimming as for input.
            if (allowedFuel >= 8 && fuelTemplates.size() >= allowedFuel) {
                fuelTemplates = new java.util.ArrayList<>(fuelTemplates.subList(0, Math.max(0, allowedFuel - 1)));
            }
            java.util.List<net.minecraft.resources.ResourceLocation> fuelTags = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceFuelTags(player);
            boolean fuelWhitelist = com.gallefen.nomadsshell.util.WidgetDataHelper.isFurnaceFuelTagWhitelist(player);
            for (ItemStack template : fuelTemplates) {
                if (!fuelTags.isEmpty()) {
                    if (!com.gallefen.nomadsshell.util.WidgetDataHelper.itemMatchesTags(template, fuelTags, fuelWhitelist)) {
                        continue;
                    }
                }
                // A fuel template must burn for smelting, so non-fuel templates are ignored.
                if (!template.isEmpty() && template.getBurnTime(RecipeType.SMELTING) > 0 && com.gallefen.nomadsshell.util.WidgetDataHelper.hasTemplateItem(player, template)) {
                    int spaceAvailable;
                    if (currentFuel.isEmpty()) {
                        // Fuel is capped at 64, even for items whose stack limit is higher.
                        spaceAvailable = Math.min(template.getMaxStackSize(), 64);
                    } else {
                        if (!ItemStack.isSameItemSameComponents(currentFuel, template)) continue;
                        spaceAvailable = Math.min(currentFuel.getMaxStackSize() - currentFuel.getCount(), 64 - currentFuel.getCount());
                    }
                    // The same pull loop as for input, writing to the fuel slot.
                    while (spaceAvailable > 0 && com.gallefen.nomadsshell.util.WidgetDataHelper.hasTemplateItem(player, template)) {
                        final int finalSpaceAvailable = spaceAvailable;
                        boolean pulled = com.gallefen.nomadsshell.util.WidgetDataHelper.pullTemplateItem(player, template, pulledItem -> {
                            ItemStack updatedFuel = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceFuelItem(player);
                            if (updatedFuel.isEmpty()) {
                                int amountToAdd = Math.min(pulledItem.getCount(), finalSpaceAvailable);
                                ItemStack newFuel = pulledItem.copy();
                                newFuel.setCount(amountToAdd);
                                com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceFuelItem(player, newFuel);
                            } else {
                                int amountToAdd = Math.min(pulledItem.getCount(), finalSpaceAvailable);
                                updatedFuel.grow(amountToAdd);
                                com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceFuelItem(player, updatedFuel);
                            }
                        });
                        if (!pulled) break;
                        currentFuel = com.gallefen.nomadsshell.util.WidgetDataHelper.getFurnaceFuelItem(player);
                        if (currentFuel.isEmpty()) {
                            spaceAvailable = Math.min(template.getMaxStackSize(), 64);
                        } else {
                            spaceAvailable = Math.min(currentFuel.getMaxStackSize() - currentFuel.getCount(), 64 - currentFuel.getCount());
                        }
                        changed = true;
                    }
                    // A full fuel slot stops the template scan.
                    if (spaceAvailable <= 0) break;
                }
            }
            if (!fuelTags.isEmpty()) {
                // Tag-based fuel pulling runs until the slot reaches 64 or its stack limit,
                // whichever is smaller.
                while ((currentFuel.isEmpty() || currentFuel.getCount() < Math.min(64, currentFuel.getMaxStackSize()))) {
                    ItemStack pulled = com.gallefen.nomadsshell.util.WidgetDataHelper.extractItemMatchingTags(
                        player, fuelTags, fuelWhitelist, true, currentFuel);
                    if (pulled.isEmpty()) break;
                    if (currentFuel.isEmpty()) {
                        currentFuel = pulled.copy();
                        com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceFuelItem(player, currentFuel);
                        changed = true;
                    } else if (ItemStack.isSameItemSameComponents(currentFuel, pulled) &&
                               currentFuel.getCount() < Math.min(64, currentFuel.getMaxStackSize())) {
                        currentFuel.grow(1);
                        com.gallefen.nomadsshell.util.WidgetDataHelper.setFurnaceFuelItem(player, currentFuel);
                        changed = true;
                    } else {
                        break;
                    }
                }
            }
        }
        // One sync covers every change made in this call.
        if (changed) {
            com.gallefen.nomadsshell.network.FurnaceSyncPacket.sendTo(player);
        }
    }
    
    /**
     * Burns one bucket's worth of lava from tank 1–5 on the worn shell. The tank must hold a fluid
     * whose registry path contains "lava" and at least 1000 mB, and exactly 1000 mB is taken.
     * Example: 2500 leaves 1500, and 1000 leaves the fluid recorded with 0 mB. Any other tank
     * number or condition returns false with nothing changed.
     */
    private static boolean tryConsumeLiquidFuel(ServerPlayer player, int targetTank) {
        ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        
        // Get the specific tank fluid
        com.gallefen.nomadsshell.util.FluidStackData fluidData = null;
        // Tank fluids are read straight from the shell's data components, one per tank.
        switch (targetTank) {
            case 1 -> fluidData = shell.get(com.gallefen.nomadsshell.init.ModDataComponents.TANK1_FLUID.get());
            case 2 -> fluidData = shell.get(com.gallefen.nomadsshell.init.ModDataComponents.TANK2_FLUID.get());
            case 3 -> fluidData = shell.get(com.gallefen.nomadsshell.init.ModDataComponents.TANK3_FLUID.get());
            case 4 -> fluidData = shell.get(com.gallefen.nomadsshell.init.ModDataComponents.TANK4_FLUID.get());
            case 5 -> fluidData = shell.get(com.gallefen.nomadsshell.init.ModDataComponents.TANK5_FLUID.get());
            default -> { return false; }
        }
        
        // A tank that was never filled has no component, which shows up here as null.
        if (fluidData == null || fluidData.isEmpty()) return false;
        
        // Check if it's lava
        if (!fluidData.fluid().builtInRegistryHolder().key().location().getPath().contains("lava")) return false;
        
        // Check if we have at least 1000 mB (1 bucket)
        int currentAmount = fluidData.amount();
        // Less than a full bucket does not light the furnace.
        if (currentAmount < 1000) return false;
        
        // Consume 1000 mB (1 bucket) from this tank
        com.gallefen.nomadsshell.util.FluidStackData newFluidData = new com.gallefen.nomadsshell.util.FluidStackData(fluidData.fluid(), currentAmount - 1000);
        
        // Update the correct tank
        switch (targetTank) {
            // The reduced amount is written to the same tank it was read from.
            case 1 -> shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK1_FLUID.get(), newFluidData);
            case 2 -> shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK2_FLUID.get(), newFluidData);
            case 3 -> shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK3_FLUID.get(), newFluidData);
            case 4 -> shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK4_FLUID.get(), newFluidData);
            case 5 -> shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK5_FLUID.get(), newFluidData);
        }
        
        // The tank view is refreshed because its amount has just changed.
        com.gallefen.nomadsshell.network.FluidTankSyncPacket.sendTo(player);
        
        return true;
    }
    
    /**
     * Keeps light blocks around the player. It places them on the player's block, its eight
     * neighbours and the block above, and only when the player's block position has changed since
     * the last stored centre. Lights that are in the old set but not the new one are removed. New
     * ones go only into air or into existing light blocks. The centre is stored in the player's
     * persistent data for the next tick.
     */
    private static void createTorchLightEffect(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        net.minecraft.core.BlockPos pos = player.blockPosition();

        // Get stored light center position
        int[] lastPosArray = player.getPersistentData().getIntArray("NomadsShell:torch_light_pos");
        net.minecraft.core.BlockPos lastPos = null;
        // A stored array of any other length counts as no previous centre.
        if (lastPosArray.length == 3) {
            lastPos = new net.minecraft.core.BlockPos(lastPosArray[0], lastPosArray[1], lastPosArray[2]);
        }

        // Only update if position changed
        if (pos.equals(lastPos)) return;

        // Calculate all positions that need light
        java.util.Set<net.minecraft.core.BlockPos> newLightPositions = calculateLightPositions(pos);

        // Get old light positions to remove
        java.util.Set<net.minecraft.core.BlockPos> oldLightPositions = new java.util.HashSet<>();
        if (lastPos != null) {
            oldLightPositions = calculateLightPositions(lastPos);
        }

        // Remove old lights
        java.util.Set<net.minecraft.core.BlockPos> toRemove = new java.util.HashSet<>(oldLightPositions);
        // Positions shared by the old and new sets stay, and only their levels are rewritten
        // below.
        toRemove.removeAll(newLightPositions);
        for (net.minecraft.core.BlockPos p : toRemove) {
            // Only light blocks are removed, so blocks the player placed there are left alone.
            if (level.getBlockState(p).is(net.minecraft.world.level.block.Blocks.LIGHT)) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
        }

        // Add new lights with distance-based levels
        for (net.minecraft.core.BlockPos p : newLightPositions) {
            // Existing non-air blocks are never replaced by a light.
            if (level.getBlockState(p).isAir() || level.getBlockState(p).is(net.minecraft.world.level.block.Blocks.LIGHT)) {
                // The level depends on the position relative to the new centre, so a shared
                // position gets its level updated.
                int lightLevel = calculateLightLevelFor(p, pos);
                // Every position in the set gets a level from 3 to 5, so this check never skips
                // one.
                if (lightLevel > 0) {
                    level.setBlock(p, net.minecraft.world.level.block.Blocks.LIGHT.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.LightBlock.LEVEL, lightLevel), 3);
                }
            }
        }

        // Store new light center in player NBT for next tick
        player.getPersistentData().putIntArray("NomadsShell:torch_light_pos",
            new int[]{pos.getX(), pos.getY(), pos.getZ()});
    }

    /**
     * Removes the light blocks around the stored centre and then forgets it. With no stored
     * centre, getIntArray yields an empty array and nothing is removed, so calling this every tick
     * is cheap.
     */
    private static void cleanupTorchLightEffect(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();

        // Clean up any stored light blocks when torch effect is disabled
        int[] lastPosArray = player.getPersistentData().getIntArray("NomadsShell:torch_light_pos");
        if (lastPosArray.length == 3) {
            net.minecraft.core.BlockPos lastPos = new net.minecraft.core.BlockPos(lastPosArray[0], lastPosArray[1], lastPosArray[2]);
            java.util.Set<net.minecraft.core.BlockPos> toRemove = calculateLightPositions(lastPos);
            for (net.minecraft.core.BlockPos p : toRemove) {
                // As in createTorchLightEffect, only actual light blocks are turned back into air.
                if (level.getBlockState(p).is(net.minecraft.world.level.block.Blocks.LIGHT)) {
                    level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }

        // Clear stored positions
        player.getPersistentData().remove("NomadsShell:torch_light_pos");
    }

    /**
     * Ten positions: the 3 × 3 square at the centre's height, plus the block directly above the
     * centre.
     */
    private static java.util.Set<net.minecraft.core.BlockPos> calculateLightPositions(net.minecraft.core.BlockPos center) {
        java.util.Set<net.minecraft.core.BlockPos> positions = new java.util.HashSet<>();

        // 3x3 horizontal area at the player's level
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                positions.add(center.offset(x, 0, z)); // Same level as player
            }
        }

        positions.add(center.above()); // Directly above player

        return positions;
    }

    /**
     * Returns the light level for a position: 4 above the centre, 5 at the centre, 4 for the four
     * side neighbours and 3 for the diagonals.
     */
    private static int calculateLightLevelFor(net.minecraft.core.BlockPos target, net.minecraft.core.BlockPos center) {
        // If target is above center, it gets light level 4
        if (target.getY() > center.getY()) {
            // Checked first, because the block above lies at distance 1 and would otherwise be
            // treated like a side block.
            return 4;
        }

        // Calculate distance from center for same-level blocks
        double distance = Math.sqrt(target.distSqr(center));

        // Light level 5 for blocks within 0.5 blocks (center block)
        if (distance <= 0.5) {
            return 5;
        }
        // Light level 4 for blocks within 1 block
        else if (distance <= 1.0) {
            return 4;
        }
        // Light level 3 for the diagonal blocks
        else {
            return 3;
        }
    }

    /**
     * Picks up at most one nearby dropped item per tick into the shell inventory. An item is taken
     * when it matches a ghost item exactly or, from collector tier 2, passes the tag filter. The
     * search reaches 2 blocks beyond the player's bounding box and skips items younger than 6
     * ticks. If the shell cannot take any of a matching item, the next item is tried.
     */
    private static void tickCollector(ServerPlayer player) {
        if (!com.gallefen.nomadsshell.config.OverlayConfig.COLLECTOR_ENABLED.get()) return;
        var shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        if (!com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.isUnlocked(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.COLLECTOR, shell)) return;
        if (player.tickCount % 1 != 0) return;

        var collectorTier = com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.getWidgetTier(
            com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.COLLECTOR, shell);
        // Tier 2 and above have five ghost slots; lower tiers have three.
        int slotCount = collectorTier.getLevel() >= 2 ? 5 : 3;

        net.minecraft.world.item.ItemStack[] ghostItems = new net.minecraft.world.item.ItemStack[slotCount];
        for (int i = 0; i < slotCount; i++) {
            ghostItems[i] = com.gallefen.nomadsshell.util.WidgetDataHelper.getCollectorItem(player, i);
        }

        // Tag filtering is available only from tier 2. Below that the list stays empty and only
        // ghost items count.
        java.util.List<net.minecraft.resources.ResourceLocation> collectorTags = java.util.List.of();
        boolean tagWhitelist = true;
        if (collectorTier.getLevel() >= 2) {
            collectorTags = com.gallefen.nomadsshell.util.WidgetDataHelper.getCollectorTags(player);
            tagWhitelist = com.gallefen.nomadsshell.util.WidgetDataHelper.isCollectorTagWhitelist(player);
        }

        boolean hasGhostItems = false;
        for (net.minecraft.world.item.ItemStack ghost : ghostItems) if (!ghost.isEmpty()) { hasGhostItems = true; break; }
        boolean hasTagFilters = !collectorTags.isEmpty();
        // With neither ghost items nor tags set, nothing is collected.
        if (!hasGhostItems && !hasTagFilters) return;

        net.minecraft.world.level.Level level = player.level();
        double pickupRange = 2.0;
        // inflate grows the box by 2 blocks on every side.
        var nearbyItems = level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
            player.getBoundingBox().inflate(pickupRange),
            candidate -> !candidate.isRemoved() && !candidate.getItem().isEmpty() && candidate.getAge() > 5);

        for (net.minecraft.world.entity.item.ItemEntity itemEntity : nearbyItems) {
            var itemStack = itemEntity.getItem();
            if (itemStack.isEmpty()) continue;
            boolean itemMatches = false;
            for (var ghostItem : ghostItems) {
                if (!ghostItem.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(itemStack, ghostItem)) { itemMatches = true; break; }
            }
            if (!itemMatches && hasTagFilters) {
                // Item tags are turned into ids so they can be compared with the stored filter
                // ids.
                java.util.Set<net.minecraft.resources.ResourceLocation> itemTags = itemStack.getTags().map(tag -> tag.location()).collect(java.util.stream.Collectors.toSet());
                // In whitelist mode any listed tag matches. In blacklist mode an item matches only
                // when it has none of the listed tags, so it collects everything else.
                if (tagWhitelist) itemMatches = collectorTags.stream().anyMatch(itemTags::contains); else itemMatches = collectorTags.stream().noneMatch(itemTags::contains);
            }
            if (!itemMatches) continue;
            // addItemToShell returns whatever the shell could not hold.
            var remaining = com.gallefen.nomadsshell.util.InventoryUtils.addItemToShell(player, itemStack);
            // Nothing fitted, so this entity is left alone and the next one is tried.
            if (remaining.getCount() >= itemStack.getCount()) continue;
            int taken = itemStack.getCount() - remaining.getCount();
            if (taken > 0) {
                // The take packet plays the pickup animation for the counted items on the client.
                var takePkt = new net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket(itemEntity.getId(), player.getId(), taken);
                player.connection.send(takePkt);
            }
            // A fully taken entity is removed; a partial take leaves the rest on the ground.
            if (remaining.isEmpty()) itemEntity.discard(); else itemEntity.setItem(remaining);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), net.minecraft.sounds.SoundEvents.ITEM_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.2f, 1.0f);
            // One entity per tick limits the pickup rate.
            break;
        }
    }
    
    /**
     * Once a second, feeds the player one food item from the shell when shouldFeedPlayer allows
     * it. Food is chosen first from the four ghost slots, by exact match, then by the tag filter.
     */
    private static void tickAutoFeeder(ServerPlayer player) {
        if (!com.gallefen.nomadsshell.config.OverlayConfig.AUTO_FEEDER_ENABLED.get()) return;
        
        var shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        if (!com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.isUnlocked(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.AUTO_FEEDER, shell)) return;
        
        // Check if it's time to check for food (every 20 ticks = 1 second)
        if (player.tickCount % 20 != 0) return;
        
        // Check if player needs feeding
        if (!shouldFeedPlayer(player)) return;
        
        // Get food items from ghost slots
        int slotCount = 4;
        // The auto feeder always has four ghost slots.
        ItemStack[] foodItems = new ItemStack[slotCount];
        for (int i = 0; i < slotCount; i++) {
            foodItems[i] = com.gallefen.nomadsshell.util.WidgetDataHelper.getAutoFeederFood(player, i);
        }
        
        // Get food tags
        java.util.List<net.minecraft.resources.ResourceLocation> autoFeederTags = com.gallefen.nomadsshell.util.WidgetDataHelper.getAutoFeederTags(player);
        boolean tagWhitelist = com.gallefen.nomadsshell.util.WidgetDataHelper.isAutoFeederTagWhitelist(player);
        
        // Try to find and eat food
        ItemStack foodToFeed = findSuitableFood(player, foodItems, autoFeederTags, tagWhitelist);
        if (!foodToFeed.isEmpty()) {
            feedPlayer(player, foodToFeed);
        }
    }
    
    /**
     * Decides whether to feed now. When feed-on-damage and wait-for-full-damage are both on, it
     * refuses until health is at least 4 below the maximum: with a maximum of 20, health 17
     * refuses and 16 passes. With wait-for-full-hunger, it eats only when the food's nutrition
     * would not overflow 20. Otherwise it eats only when hunger is below 20 and saturation is 0.
     */
    private static boolean shouldFeedPlayer(ServerPlayer player) {
        boolean feedOnDamage = com.gallefen.nomadsshell.util.WidgetDataHelper.isAutoFeederFeedOnDamage(player);
        boolean waitForFullDamage = com.gallefen.nomadsshell.util.WidgetDataHelper.isAutoFeederWaitForFullDamage(player);
        
        // Check damage conditions
        if (feedOnDamage) {
            float health = player.getHealth();
            float maxHealth = player.getMaxHealth();
            
            if (waitForFullDamage) {
                // Only eat when health is at least 4 points below max
                if (health > maxHealth - 4.0f) {
                    // Feed-on-damage alone, without wait-for-full-damage, adds no health limit.
                    return false;
                }
            }
        }
        
        // Check hunger conditions (like vanilla - only eat when hunger is not full)
        int hungerLevel = player.getFoodData().getFoodLevel();
        float saturationLevel = player.getFoodData().getSaturationLevel();
        
        boolean waitForFullHunger = com.gallefen.nomadsshell.util.WidgetDataHelper.isAutoFeederWaitForFullHunger(player);
        
        if (waitForFullHunger) {
            // Get the selected food to check how much hunger it gives
            int foodHungerValue = getNextFoodHungerValue(player);
            // Example: steak gives 8 nutrition, so hunger 12 eats (12 + 8 = 20) and hunger 13
            // waits.
            if (foodHungerValue > 0) {
                // Only eat if hunger level + food hunger <= 20 (won't waste hunger)
                if (hungerLevel > 20 - foodHungerValue) {
                    return false;
                }
            } else {
                // If no food is selected, use default behavior
                if (hungerLevel >= 20) {
                    return false;
                }
            }
        } else {
            // Only eat if hunger level is not already full (20) AND saturation is empty (0)
            if (hungerLevel >= 20 || saturationLevel > 0.0f) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns the nutrition of the first ghost-slot food that is actually present in the shell, or
     * 0. Tag-matched food is not considered, even when it is what will be eaten.
     */
    private static int getNextFoodHungerValue(ServerPlayer player) {
        ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (shell.isEmpty()) return 0;
        
        // Get food items from ghost slots
        int slotCount = 4;
        ItemStack[] foodItems = new ItemStack[slotCount];
        for (int i = 0; i < slotCount; i++) {
            foodItems[i] = com.gallefen.nomadsshell.util.WidgetDataHelper.getAutoFeederFood(player, i);
        }
        
        // Check each ghost slot for exact food matches and return the first one's hunger value
        for (ItemStack foodItem : foodItems) {
            if (!foodItem.isEmpty()) {
                // A ghost item counts only when an exactly matching stack is found in the shell.
                ItemStack found = findExactFoodInshell(player, foodItem);
                if (!found.isEmpty()) {
                    var foodProperties = found.getFoodProperties(player);
                    if (foodProperties != null) {
                        return foodProperties.nutrition();
                    }
                }
            }
        }
        
        return 0;
    }
    
    /**
     * Exact ghost-slot matches in slot order come first. The tag search is used only when tags are
     * set. With neither, nothing is eaten.
     */
    private static ItemStack findSuitableFood(ServerPlayer player, ItemStack[] foodItems, java.util.List<net.minecraft.resources.ResourceLocation> autoFeederTags, boolean tagWhitelist) {
        // First, try to eat the exact items specified in ghost slots (highest priority)
        for (ItemStack foodItem : foodItems) {
            if (!foodItem.isEmpty()) {
                // Look for this specific food item in the shell (exact ItemStack match including all components)
                ItemStack found = findExactFoodInshell(player, foodItem);
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        
        // If no exact ghost slot match, check if tag-based search is allowed
        if (!autoFeederTags.isEmpty()) {
            // Look for any food item that matches the tag criteria
            return findFoodByTags(player, autoFeederTags, tagWhitelist);
        }
        
        // If no ghost items and no tags, don't eat anything
        return ItemStack.EMPTY;
    }
    
    /**
     * Returns the first stack in the shell's stored inventory that is food and passes the tag
     * filter: any listed tag in whitelist mode, none of them in blacklist mode.
     */
    private static ItemStack findFoodByTags(ServerPlayer player, java.util.List<net.minecraft.resources.ResourceLocation> tags, boolean whitelist) {
        ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        
        com.gallefen.nomadsshell.inventory.VirtualInventory inventory = com.gallefen.nomadsshell.item.ShellItem.getVirtualInventory(shell);
        
        for (int i = 0; i < inventory.getTotalSlots(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Non-food items are skipped before tags are checked, so only food can be chosen.
            if (!stack.isEmpty() && stack.getFoodProperties(player) != null) {
                // Check if item matches the tag criteria
                java.util.Set<net.minecraft.resources.ResourceLocation> itemTags = stack.getTags().map(tag -> tag.location()).collect(java.util.stream.Collectors.toSet());
                boolean matchesTags;
                if (whitelist) {
                    matchesTags = tags.stream().anyMatch(itemTags::contains);
                } else {
                    matchesTags = tags.stream().noneMatch(itemTags::contains);
                }
                
                if (matchesTags) {
                    return stack;
                }
            }
        }
        
        return ItemStack.EMPTY;
    }
    
    /**
     * Takes one item from the shell, then eats a one-item copy. For chorus fruit the player is
     * teleported first. If the removal fails, nothing is eaten.
     */
    private static void feedPlayer(ServerPlayer player, ItemStack food) {
        if (food.isEmpty() || food.getFoodProperties(player) == null) return;
        
        // Create a copy to consume
        ItemStack toEat = food.copy();
        // Eating acts on this one-item copy, so the shell's own stack is changed only by the
        // removal below.
        toEat.setCount(1);
        
        // Remove one from shell (using exact item matching including all components)
        boolean removed = removeExactFoodFromshell(player, food, 1);
        // Requiring the removal to succeed first means food is never eaten without being taken
        // from the shell.
        if (!removed) return;
        
        // Check if it's chorus fruit for teleportation
        if (toEat.getItem() == net.minecraft.world.item.Items.CHORUS_FRUIT) {
            // Teleporting happens before eat, so the sound below plays at the player's new
            // position.
            applyChorusFruitTeleportation(player);
        }
        
        // Eat the food
        player.eat(player.level(), toEat);
        
        // Play eating sound
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            net.minecraft.sounds.SoundEvents.GENERIC_EAT, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
    }
    
    /**
     * Searches the stored virtual inventory on the worn shell, in slot order, for a stack with the
     * same item and components, and returns the first one found.
     */
    private static ItemStack findExactFoodInshell(ServerPlayer player, ItemStack targetFood) {
        ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (shell.isEmpty()) return ItemStack.EMPTY;
        
        com.gallefen.nomadsshell.inventory.VirtualInventory inventory = com.gallefen.nomadsshell.item.ShellItem.getVirtualInventory(shell);
        
        // Look for exact ItemStack match (including all components)
        for (int i = 0; i < inventory.getTotalSlots(); i++) {
            ItemStack stack = inventory.getItem(i);
            // isSameItemSameComponents already includes the item check, so both conditions agree.
            if (!stack.isEmpty() && stack.getItem() == targetFood.getItem() &&
                ItemStack.isSameItemSameComponents(stack, targetFood)) {
                return stack;
            }
        }
        
        return ItemStack.EMPTY;
    }
    
    /**
     * Removes up to count matching items from the first matching slot and returns true, or false
     * when none matches. With a ShellMenu open it edits that menu's container. With a
     * VirtualShellMenu open it edits the menu's live inventory and persists it to the menu's shell
     * stack. Otherwise it edits the stored inventory and writes it back to the shell.
     */
    private static boolean removeExactFoodFromshell(ServerPlayer player, ItemStack targetFood, int count) {
        ItemStack shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        
        // Check if player has a ShellMenu open (physical item mode)
        if (player.containerMenu instanceof com.gallefen.nomadsshell.menu.ShellMenu shellMenu) {
            // Remove from physical shell container
            for (int i = 0; i < shellMenu.getshellSlotCount(); i++) {
                ItemStack stack = shellMenu.getshellContainer().getItem(i);
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, targetFood)) {
                    // The removal is capped at the stack's size, so a request for more than the
                    // slot holds takes only what is there.
                    int toRemove = Math.min(count, stack.getCount());
                    ItemStack newStack = stack.copy();
                    newStack.shrink(toRemove);
                    // A stack shrunk to nothing is stored as EMPTY.
                    shellMenu.getshellContainer().setItem(i, newStack.isEmpty() ? ItemStack.EMPTY : newStack);
                    return true;
                }
            }
        } else if (player.containerMenu instanceof com.gallefen.nomadsshell.menu.VirtualShellMenu virtualMenu) {
            // Remove from virtual shell via menu's container and set stack
            com.gallefen.nomadsshell.inventory.VirtualInventory inv = virtualMenu.getVirtualInventory();
            int total = inv.getTotalSlots();
            for (int i = 0; i < total; i++) {
                ItemStack stack = inv.getItem(i);
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, targetFood)) {
                    int toRemove = Math.min(count, stack.getCount());
                    // Removal goes through the live inventory so that the open screen shows it.
                    inv.removeItem(i, toRemove);
                    // Persist modified inventory back to the originating shell stack
                    if (!player.level().isClientSide) {
                        // The modified inventory is saved onto the shell stack the menu was opened
                        // from.
                        com.gallefen.nomadsshell.item.ShellItem.setVirtualInventory(virtualMenu.getshellStack(), inv);
                    }
                    return true;
                }
            }
        } else {
            // Remove from virtual shell (non-GUI context)
            com.gallefen.nomadsshell.inventory.VirtualInventory inventory = com.gallefen.nomadsshell.item.ShellItem.getVirtualInventory(shell);
            
            for (int i = 0; i < inventory.getTotalSlots(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, targetFood)) {
                    int toRemove = Math.min(count, stack.getCount());
                    // The stack is shrunk, set back into its slot, and the whole inventory is
                    // written onto the shell.
                    stack.shrink(toRemove);
                    inventory.setItem(i, stack);
                    com.gallefen.nomadsshell.item.ShellItem.setVirtualInventory(shell, inventory);
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Up to 16 tries at a random spot within ±8 blocks on each axis, with height clamped to the
     * build limits. Under water the motion is also cleared after a successful teleport.
     */
    private static void applyChorusFruitTeleportation(ServerPlayer player) {
        Level level = player.level();
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        
        // Check if player is underwater for safer teleportation
        boolean isUnderwater = player.isUnderWater();
        
        // Try to teleport to a random nearby location (similar to chorus fruit behavior)
        for (int i = 0; i < 16; i++) {
            // Each axis offset is drawn from (nextDouble − 0.5) × 16, a range of −8 up to just
            // under 8.
            double newX = x + (player.getRandom().nextDouble() - 0.5) * 16.0;
            // The upper clamp is one below the max build height, so the target Y stays inside the
            // level.
            double newY = Math.max(level.getMinBuildHeight(), Math.min(level.getMaxBuildHeight() - 1, 
                y + (player.getRandom().nextDouble() - 0.5) * 16.0));
            double newZ = z + (player.getRandom().nextDouble() - 0.5) * 16.0;
            
            boolean teleported = false;
            if (isUnderwater) {
                // For underwater teleportation, use the checked teleport and clear motion
                teleported = player.randomTeleport(newX, newY, newZ, true);
                if (teleported) {
                    player.setDeltaMovement(0, 0, 0);
                }
            } else {
                // Use random teleport for above water
                teleported = player.randomTeleport(newX, newY, newZ, true);
            }
            
            // The loop ends at the first success. After 16 failed tries the player stays put.
            if (teleported) {
                // Play teleport sound
                level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.CHORUS_FRUIT_TELEPORT,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                // The second sound plays at the requested coordinates; randomTeleport may have
                // landed the player lower than that.
                level.playSound(null, newX, newY, newZ, net.minecraft.sounds.SoundEvents.CHORUS_FRUIT_TELEPORT,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                break;
            }
        }
    }
    
    /**
     * Like the collector but with the magnet widget's reach. Matching items go to the shell and others to the
     * player inventory. It uses the collector's tier, ghost slots and tags, and takes one entity
     * per tick.
     */
    private static void tickMagnet(ServerPlayer player) {
        var shell = com.gallefen.nomadsshell.item.ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        if (!com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.isUnlocked(com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.MAGNET, shell)) return;
        if (!com.gallefen.nomadsshell.config.OverlayConfig.MAGNET_ENABLED.get()) return;
        // The collector's tier sets the number of ghost slots and whether tags apply, even though
        // the magnet widget is the one being checked.
        if (player.tickCount % 1 != 0) return;

        var collectorTier = com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.getWidgetTier(
            com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType.COLLECTOR, shell);
        // As in tickCollector: five ghost slots from collector tier 2, three below.
        int slotCount = collectorTier.getLevel() >= 2 ? 5 : 3;

        net.minecraft.world.item.ItemStack[] ghostItems = new net.minecraft.world.item.ItemStack[slotCount];
        for (int i = 0; i < slotCount; i++) {
            ghostItems[i] = com.gallefen.nomadsshell.util.WidgetDataHelper.getCollectorItem(player, i);
        }

        java.util.List<net.minecraft.resources.ResourceLocation> collectorTags = java.util.List.of();
        boolean tagWhitelist = true;
        if (collectorTier.getLevel() >= 2) {
            collectorTags = com.gallefen.nomadsshell.util.WidgetDataHelper.getCollectorTags(player);
            tagWhitelist = com.gallefen.nomadsshell.util.WidgetDataHelper.isCollectorTagWhitelist(player);
        }

        // The configured range grows the player's box by that many blocks on every side.
        double pullRange = com.gallefen.nomadsshell.config.OverlayConfig.MAGNET_RANGE.get();
        net.minecraft.world.level.Level level = player.level();
        var nearbyItems = level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
            player.getBoundingBox().inflate(pullRange),
            candidate -> !candidate.isRemoved() && !candidate.getItem().isEmpty() && candidate.getAge() > 5);

        for (net.minecraft.world.entity.item.ItemEntity itemEntity : nearbyItems) {
            var itemStack = itemEntity.getItem();
            if (itemStack.isEmpty()) continue;
            boolean itemMatches = false;
            for (var ghostItem : ghostItems) {
                if (!ghostItem.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(itemStack, ghostItem)) { itemMatches = true; break; }
            }
            if (!itemMatches && !collectorTags.isEmpty()) {
                java.util.Set<net.minecraft.resources.ResourceLocation> itemTags = itemStack.getTags().map(tag -> tag.location()).collect(java.util.stream.Collectors.toSet());
                if (tagWhitelist) itemMatches = collectorTags.stream().anyMatch(itemTags::contains); else itemMatches = collectorTags.stream().noneMatch(itemTags::contains);
            }
            ItemStack remainingAfterRoute;
            // Matching items go to the shell. Every other item goes to the player's inventory, so
            // with no filters at all every nearby item is still pulled in.
            if (itemMatches) remainingAfterRoute = com.gallefen.nomadsshell.util.InventoryUtils.addItemToShell(player, itemStack);
            else remainingAfterRoute = com.gallefen.nomadsshell.util.InventoryUtils.addItemToPlayerInventory(player, itemStack);
            // Nothing fitted anywhere, so the next entity is tried.
            if (remainingAfterRoute.getCount() >= itemStack.getCount()) continue;
            int taken = itemStack.getCount() - remainingAfterRoute.getCount();
            if (taken > 0) {
                // The take packet animates the pickup of the counted items for the client.
                var takePkt = new net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket(itemEntity.getId(), player.getId(), taken);
                player.connection.send(takePkt);
            }
            // A fully taken entity is removed; otherwise its stack is replaced with what is left.
            if (remainingAfterRoute.isEmpty()) itemEntity.discard(); else itemEntity.setItem(remainingAfterRoute);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(), net.minecraft.sounds.SoundEvents.ITEM_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.25f, 1.0f);
            // At most one entity is taken per tick, as in the collector.
            break;
        }
    }
}
