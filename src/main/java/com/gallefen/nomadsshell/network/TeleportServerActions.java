/*
 * Server-side actions that teleport a player who wears a shell item with the TELEPORTER widget.
 * Each action has its own gate: bed/spawn needs the widget unlocked, and the Nether toggle, random
 * hop, pocket trip and End trip need tiers 2, 3, 4 and 5. The pocket, End and Nether round trips
 * each keep a return point in the player's persistent data under separate key groups. The point is
 * written before leaving and removed only after a successful return. Most computed destinations go
 * through findSafeTeleportPosition, which combines findSolidGround, isInVoidSpace and
 * isSafePosition, and every move ends in teleportCrossDim.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.world.PocketDimensionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Sunucu tarafı ışınlanma (teleportasyon) yardımcı metodları.
 */
public class TeleportServerActions {
    /**
     * Return point for pocket trips: the dimension id as a resource-location string, x/y/z as
     * doubles and yaw/pitch as floats. The End and Nether groups below use the same layout, so the
     * three trips never overwrite each other.
     */
    private static final String NBT_RETURN_DIM = "wr_pocket_return_dim";
    private static final String NBT_RETURN_X = "wr_pocket_return_x";
    private static final String NBT_RETURN_Y = "wr_pocket_return_y";
    private static final String NBT_RETURN_Z = "wr_pocket_return_z";
    private static final String NBT_RETURN_YAW = "wr_pocket_return_yaw";
    private static final String NBT_RETURN_PITCH = "wr_pocket_return_pitch";
    
    /**
     * Return point for End trips, written when leaving for the End and consumed when going back
     * from it.
     */
    private static final String NBT_END_RETURN_DIM = "wr_end_return_dim";
    private static final String NBT_END_RETURN_X = "wr_end_return_x";
    private static final String NBT_END_RETURN_Y = "wr_end_return_y";
    private static final String NBT_END_RETURN_Z = "wr_end_return_z";
    private static final String NBT_END_RETURN_YAW = "wr_end_return_yaw";
    private static final String NBT_END_RETURN_PITCH = "wr_end_return_pitch";
    
    /**
     * Return point for Nether trips, written when entering the Nether from any other dimension.
     */
    private static final String NBT_NETHER_RETURN_DIM = "wr_nether_return_dim";
    private static final String NBT_NETHER_RETURN_X = "wr_nether_return_x";
    private static final String NBT_NETHER_RETURN_Y = "wr_nether_return_y";
    private static final String NBT_NETHER_RETURN_Z = "wr_nether_return_z";
    private static final String NBT_NETHER_RETURN_YAW = "wr_nether_return_yaw";
    private static final String NBT_NETHER_RETURN_PITCH = "wr_nether_return_pitch";

    /**
     * Unlike the other actions this checks only that TELEPORTER is unlocked, not its tier, and it
     * skips the safe-position search.
     */
    public static void teleportToBedOrSpawn(ServerPlayer player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (!shell.isEmpty() && WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.TELEPORTER, shell)) {
            ServerLevel level = player.serverLevel();
            BlockPos bed = player.getRespawnPosition();
            
            ServerLevel targetLevel = level;
            Vec3 targetPos;
            float yaw = player.getYRot();
            float pitch = player.getXRot();
            
            // With a respawn point set, the target is its block centre. The level switches only
            // when the respawn dimension differs from the current one, and falls back to the
            // current level if the server has no such level.
            if (bed != null) {
                targetPos = Vec3.atCenterOf(bed);
                if (player.getRespawnDimension() != null && player.getRespawnDimension() != level.dimension()) {
                    targetLevel = player.server.getLevel(player.getRespawnDimension());
                    if (targetLevel == null) targetLevel = level;
                }
            } else {
                // With no respawn point, the player goes to the overworld shared spawn and the
                // view resets to yaw 0 and pitch 0.
                targetLevel = player.server.getLevel(net.minecraft.world.level.Level.OVERWORLD);
                if (targetLevel == null) targetLevel = level;
                targetPos = Vec3.atCenterOf(targetLevel.getSharedSpawnPos());
                yaw = 0f;
                pitch = 0f;
            }
            
            teleportCrossDim(player, targetLevel, targetPos, yaw, pitch);
        }
    }
    
    /**
     * Requires TELEPORTER tier 2 or higher. In the Nether it returns to the saved overworld point
     * or a scaled position. Anywhere else it saves the current point and goes to the scaled Nether
     * position.
     */
    public static void teleportToggleNetherOverworld(ServerPlayer player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return;
        }
        if (WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, shell).getLevel() < 2) {
            return;
        }
        
        ServerLevel current = player.serverLevel();
        net.minecraft.nbt.CompoundTag tag = player.getPersistentData();
        
        if (current.dimension() == net.minecraft.world.level.Level.NETHER) {
            // Nether'dan Overworld'a dönüş
            // Eğer kaydedilmiş bir konum varsa ona dön
            if (tag.contains(NBT_NETHER_RETURN_DIM)) {
                // A malformed stored id makes parse throw. The catch then falls through to the
                // computed route below instead of aborting.
                try {
                    net.minecraft.resources.ResourceLocation backDimLoc = net.minecraft.resources.ResourceLocation.parse(tag.getString(NBT_NETHER_RETURN_DIM));
                    // Sadece Overworld'a dönebilir
                    if (backDimLoc.equals(net.minecraft.world.level.Level.OVERWORLD.location())) {
                        ServerLevel backLevel = player.server.getLevel(net.minecraft.world.level.Level.OVERWORLD);
                        if (backLevel != null) {
                            double x = tag.getDouble(NBT_NETHER_RETURN_X);
                            double y = tag.getDouble(NBT_NETHER_RETURN_Y);
                            double z = tag.getDouble(NBT_NETHER_RETURN_Z);
                            float yaw = tag.getFloat(NBT_NETHER_RETURN_YAW);
                            float pitch = tag.getFloat(NBT_NETHER_RETURN_PITCH);
                            teleportCrossDim(player, backLevel, new Vec3(x, y, z), yaw, pitch);
                            // The keys are cleared only after the teleport call, so an unusable
                            // entry is left in place for a later attempt.
                            tag.remove(NBT_NETHER_RETURN_DIM);
                            tag.remove(NBT_NETHER_RETURN_X);
                            tag.remove(NBT_NETHER_RETURN_Y);
                            tag.remove(NBT_NETHER_RETURN_Z);
                            tag.remove(NBT_NETHER_RETURN_YAW);
                            tag.remove(NBT_NETHER_RETURN_PITCH);
                            return;
                        }
                    }
                } catch (Exception ignored) {}
            }
            
            // Eğer kaydedilmiş konum yoksa veya geçersizse, Overworld'a dön (koordinat hesapla)
            ServerLevel target = player.server.getLevel(net.minecraft.world.level.Level.OVERWORLD);
            if (target == null) {
                return;
            }
            
            Vec3 currentPos = player.position();
            // Nether coordinates map to the overworld at 8 to 1 on x and z, with y kept: Nether
            // (100, 70, -40) becomes overworld (800, 70, -320) before the ground search.
            Vec3 targetPos = new Vec3(currentPos.x * 8.0, currentPos.y, currentPos.z * 8.0);
            Vec3 safePos = findSafeTeleportPosition(target, targetPos);
            teleportCrossDim(player, target, safePos, player.getYRot(), player.getXRot());
        } else {
            // Nether dışındaki boyuttan Nether'a git
            // Mevcut konumu kaydet
            try {
                net.minecraft.resources.ResourceLocation dimLoc = player.serverLevel().dimension().location();
                tag.putString(NBT_NETHER_RETURN_DIM, dimLoc.toString());
                tag.putDouble(NBT_NETHER_RETURN_X, player.getX());
                tag.putDouble(NBT_NETHER_RETURN_Y, player.getY());
                tag.putDouble(NBT_NETHER_RETURN_Z, player.getZ());
                tag.putFloat(NBT_NETHER_RETURN_YAW, player.getYRot());
                tag.putFloat(NBT_NETHER_RETURN_PITCH, player.getXRot());
            } catch (Exception ignored) {}
            
            ServerLevel target = player.server.getLevel(net.minecraft.world.level.Level.NETHER);
            if (target == null) {
                return;
            }
            
            Vec3 currentPos = player.position();
            // The reverse mapping divides by 8: overworld (800, 64, -320) becomes Nether (100, 64,
            // -40). The safe search then looks for floor near that column.
            Vec3 targetPos = new Vec3(currentPos.x / 8.0, currentPos.y, currentPos.z / 8.0);
            Vec3 safePos = findSafeTeleportPosition(target, targetPos);
            teleportCrossDim(player, target, safePos, player.getYRot(), player.getXRot());
        }
    }
    
    /**
     * Requires TELEPORTER tier 5. From the End it returns to the saved point or the overworld
     * spawn. Elsewhere it saves the current point and lands on a platform near the End's centre.
     */
    public static void teleportToEndSpawn(ServerPlayer player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return;
        }
        if (WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, shell).getLevel() < 5) {
            return;
        }
        
        ServerLevel current = player.serverLevel();
        net.minecraft.nbt.CompoundTag tag = player.getPersistentData();
        
        if (current.dimension() == net.minecraft.world.level.Level.END) {
            if (tag.contains(NBT_END_RETURN_DIM)) {
                try {
                    net.minecraft.resources.ResourceLocation backDimLoc = net.minecraft.resources.ResourceLocation.parse(tag.getString(NBT_END_RETURN_DIM));
                    // Unlike the Nether route, any registered dimension is accepted as the return
                    // target. The stored position is used as-is, without a safe-position search.
                    ServerLevel backLevel = player.server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, backDimLoc));
                    if (backLevel != null) {
                        double x = tag.getDouble(NBT_END_RETURN_X);
                        double y = tag.getDouble(NBT_END_RETURN_Y);
                        double z = tag.getDouble(NBT_END_RETURN_Z);
                        float yaw = tag.getFloat(NBT_END_RETURN_YAW);
                        float pitch = tag.getFloat(NBT_END_RETURN_PITCH);
                        teleportCrossDim(player, backLevel, new Vec3(x, y, z), yaw, pitch);
                        tag.remove(NBT_END_RETURN_DIM);
                        tag.remove(NBT_END_RETURN_X);
                        tag.remove(NBT_END_RETURN_Y);
                        tag.remove(NBT_END_RETURN_Z);
                        tag.remove(NBT_END_RETURN_YAW);
                        tag.remove(NBT_END_RETURN_PITCH);
                        return;
                    }
                } catch (Exception ignored) {}
            }
            
            // Without a usable return point the player goes to the overworld shared spawn after a
            // safe search. If the overworld level is missing, nothing happens.
            ServerLevel overworld = player.server.getLevel(net.minecraft.world.level.Level.OVERWORLD);
            if (overworld != null) {
                Vec3 spawnPos = Vec3.atCenterOf(overworld.getSharedSpawnPos());
                Vec3 safePos = findSafeTeleportPosition(overworld, spawnPos);
                teleportCrossDim(player, overworld, safePos, player.getYRot(), player.getXRot());
            }
        } else {
            try {
                net.minecraft.resources.ResourceLocation dimLoc = player.serverLevel().dimension().location();
                tag.putString(NBT_END_RETURN_DIM, dimLoc.toString());
                tag.putDouble(NBT_END_RETURN_X, player.getX());
                tag.putDouble(NBT_END_RETURN_Y, player.getY());
                tag.putDouble(NBT_END_RETURN_Z, player.getZ());
                tag.putFloat(NBT_END_RETURN_YAW, player.getYRot());
                tag.putFloat(NBT_END_RETURN_PITCH, player.getXRot());
            } catch (Exception ignored) {}
            
            ServerLevel target = player.server.getLevel(net.minecraft.world.level.Level.END);
            if (target == null) {
                return;
            }
            
            // The platform search is centred on x 0, z 0 of the End. The arrival view is reset to
            // yaw 0 and pitch 0.
            BlockPos endSpawnPos = findEndPortalPlatform(target);
            Vec3 targetPos = Vec3.atCenterOf(endSpawnPos);
            Vec3 safePos = findSafeTeleportPosition(target, targetPos);
            teleportCrossDim(player, target, safePos, 0f, 0f);
        }
    }

    /**
     * Requires TELEPORTER tier 3 and is refused inside either pocket dimension. It hops to a
     * random spot within 20 blocks on x and z in the same level.
     */
    public static void teleportRandomLocal(ServerPlayer player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return;
        }
        if (WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, shell).getLevel() < 3) {
            return;
        }

        ServerLevel level = player.serverLevel();
        if (level.dimension() == PocketDimensionHelper.POCKET_LEVEL_END
                || level.dimension() == PocketDimensionHelper.POCKET_LEVEL_OVERWORLD) {
            return;
        }
        net.minecraft.util.RandomSource rand = player.getRandom();
        Vec3 start = player.position();
        // nextDouble is in [0, 1), so each offset falls in [-20, 20); a draw of 0.75 gives +10. y
        // is kept and the safe search picks the floor.
        double dx = (rand.nextDouble() * 40.0) - 20.0;
        double dz = (rand.nextDouble() * 40.0) - 20.0;
        Vec3 candidate = new Vec3(start.x + dx, start.y, start.z + dz);
        Vec3 safe = findSafeTeleportPosition(level, candidate);
        teleportCrossDim(player, level, safe, player.getYRot(), player.getXRot());
    }

    /**
     * Requires TELEPORTER tier 4. Inside a pocket dimension with a valid return point it goes
     * back. In every other case it records the current location and enters the player's pocket
     * room.
     */
    public static void teleportToPocket(ServerPlayer player) {
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return;
        }
        if (WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, shell).getLevel() < 4) {
            return;
        }
        
        net.minecraft.nbt.CompoundTag tag = player.getPersistentData();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> currentDim = player.serverLevel().dimension();
        
        boolean inPocket = currentDim == PocketDimensionHelper.POCKET_LEVEL_END
                || currentDim == PocketDimensionHelper.POCKET_LEVEL_OVERWORLD;
        
        // If the player is in a pocket but the return data is absent or unusable, control falls
        // through to the save-and-enter path below, so the current pocket position becomes the
        // return point.
        if (inPocket) {
            if (tag.contains(NBT_RETURN_DIM)) {
                try {
                    net.minecraft.resources.ResourceLocation backDimLoc = net.minecraft.resources.ResourceLocation.parse(tag.getString(NBT_RETURN_DIM));
                    ServerLevel backLevel = player.server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, backDimLoc));
                    if (backLevel != null) {
                        double x = tag.getDouble(NBT_RETURN_X);
                        double y = tag.getDouble(NBT_RETURN_Y);
                        double z = tag.getDouble(NBT_RETURN_Z);
                        float yaw = tag.getFloat(NBT_RETURN_YAW);
                        float pitch = tag.getFloat(NBT_RETURN_PITCH);
                        teleportCrossDim(player, backLevel, new Vec3(x, y, z), yaw, pitch);
                        tag.remove(NBT_RETURN_DIM);
                        tag.remove(NBT_RETURN_X);
                        tag.remove(NBT_RETURN_Y);
                        tag.remove(NBT_RETURN_Z);
                        tag.remove(NBT_RETURN_YAW);
                        tag.remove(NBT_RETURN_PITCH);
                        return;
                    }
                } catch (Exception ignored) {}
            }
        }
        
        try {
            net.minecraft.resources.ResourceLocation dimLoc = player.serverLevel().dimension().location();
            tag.putString(NBT_RETURN_DIM, dimLoc.toString());
            tag.putDouble(NBT_RETURN_X, player.getX());
            tag.putDouble(NBT_RETURN_Y, player.getY());
            tag.putDouble(NBT_RETURN_Z, player.getZ());
            tag.putFloat(NBT_RETURN_YAW, player.getYRot());
            tag.putFloat(NBT_RETURN_PITCH, player.getXRot());
        } catch (Exception ignored) {}
        
        ServerLevel pocket = PocketDimensionHelper.getPocketLevel(player);
        if (pocket == null) {
            return;
        }
        
        // The helper's spawn point is used directly, without the safe search, and the view is
        // reset to face yaw 0 and pitch 0.
        Vec3 spawn = PocketDimensionHelper.getOrCreateRoomAndGetSpawn(pocket, player);
        teleportCrossDim(player, pocket, spawn, 0f, 0f);
    }

    /**
     * Güvenli ışınlanma için zemin bul ve güvenli pozisyon döndür (void'e düşmeyi önler).
     */
    private static Vec3 findSafeTeleportPosition(ServerLevel level, Vec3 targetPos) {
        // The search runs in stages, and the first safe hit wins: the target column, then square
        // rings out to radius 16 at the same height, then heights alternately above and below up
        // to 32 blocks. Last comes an unchecked fallback. Each candidate is the cell above the
        // ground that findSolidGround finds, so a result usually sits half a block above that
        // floor after atCenterOf.
        BlockPos pos = BlockPos.containing(targetPos);
        
        // Önce başlangıç pozisyonunu kontrol et
        BlockPos groundPos = findSolidGround(level, pos);
        if (groundPos != null && isSafePosition(level, groundPos)) {
            return Vec3.atCenterOf(groundPos);
        }
        
        // Eğer zemin bulunamazsa veya güvenli değilse, çevredeki pozisyonları kontrol et
        for (int radius = 1; radius <= 16; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Only ring cells are tested, so the inner square, already covered by smaller
                    // radii, is skipped. Radius r tests 8r columns, which gives 8 at radius 1 and
                    // 1088 over all 16 rings.
                    if (Math.abs(x) == radius || Math.abs(z) == radius) {
                        BlockPos testPos = pos.offset(x, 0, z);
                        BlockPos groundTestPos = findSolidGround(level, testPos);
                        if (groundTestPos != null && isSafePosition(level, groundTestPos)) {
                            return Vec3.atCenterOf(groundTestPos);
                        }
                    }
                }
            }
        }
        
        // Hala bulunamazsa, Y koordinatını artırarak dene (yukarı ve aşağı)
        for (int yOffset = 1; yOffset <= 32; yOffset++) {
            BlockPos upPos = pos.offset(0, yOffset, 0);
            BlockPos groundUpPos = findSolidGround(level, upPos);
            if (groundUpPos != null && isSafePosition(level, groundUpPos)) {
                return Vec3.atCenterOf(groundUpPos);
            }
            
            BlockPos downPos = pos.offset(0, -yOffset, 0);
            BlockPos groundDownPos = findSolidGround(level, downPos);
            if (groundDownPos != null && isSafePosition(level, groundDownPos)) {
                return Vec3.atCenterOf(groundDownPos);
            }
        }
        
        // Güvenli pozisyon bulunamazsa, güvenlik kontrolü olmadan zemini kullan
        // Zemin de yoksa orijinal pozisyonu döndür
        BlockPos lastResortGround = findSolidGround(level, pos);
        if (lastResortGround != null) {
            BlockPos open = lastResortGround;
            // Climbs until both the feet cell and the head cell stop blocking motion, or until the
            // build-height limit is crossed.
            while (!level.isOutsideBuildHeight(open)
                    && (level.getBlockState(open).blocksMotion() || level.getBlockState(open.above()).blocksMotion())) {
                open = open.above();
            }
            // If the climb left the build range, the unadjusted ground cell is kept instead.
            if (!level.isOutsideBuildHeight(open)) {
                lastResortGround = open;
            }
            return Vec3.atCenterOf(lastResortGround);
        }
        
        // Reached only when no ground exists anywhere findSolidGround searches, so the raw target,
        // which may be in the air, is returned.
        return targetPos;
    }

    /**
     * Belirtilen pozisyondan başlayarak aşağıya doğru gidip katı bir blok bul.
     */
    private static BlockPos findSolidGround(ServerLevel level, BlockPos startPos) {
        // Önce yukarıdan aşağıya doğru tara (start pozisyonundan aşağıya)
        for (int yOffset = 0; yOffset <= 64; yOffset++) {
            // Scans from the start cell down 64 blocks (65 cells including start). It returns the
            // cell above the first solid, motion-blocking block, so a start inside solid rock
            // yields start.above().
            BlockPos testPos = startPos.offset(0, -yOffset, 0);
            BlockState block = level.getBlockState(testPos);
            if (block.isSolid() && block.blocksMotion() && !block.isAir()) {
                return testPos.above(); // Bloğun üzerindeki pozisyon (oyuncu burada duracak)
            }
        }
        
        // Eğer aşağıda bulunamazsa, yukarıya doğru da tara
        for (int yOffset = 1; yOffset <= 32; yOffset++) {
            // The upward scan also returns the cell above the first solid block it meets. That
            // cell can be inside terrain, which is why callers still run isSafePosition.
            BlockPos testPos = startPos.offset(0, yOffset, 0);
            BlockState block = level.getBlockState(testPos);
            if (block.isSolid() && block.blocksMotion() && !block.isAir()) {
                return testPos.above(); // Bloğun üzerindeki pozisyon
            }
        }
        
        // Etraf çoğunlukla havaysa (void), daha geniş bir alanda zemin ara
        boolean inVoid = isInVoidSpace(level, startPos);
        if (inVoid) {
            // Önce daha derinde (65-128 blok aşağıda) End taşı veya katı blok ara
            for (int yOffset = 65; yOffset <= 128; yOffset++) {
                BlockPos testPos = startPos.offset(0, -yOffset, 0);
                BlockState block = level.getBlockState(testPos);
                // End taşı varsa veya katı blok varsa kullan
                if (block.is(Blocks.END_STONE)) {
                    return testPos.above(); // End taşının üzerindeki pozisyon
                }
                if (block.isSolid() && block.blocksMotion() && !block.isAir()) {
                    return testPos.above(); // Bloğun üzerindeki pozisyon
                }
            }
            
            // Bulunamazsa, çevredeki halkalarda aşağıya doğru zemin ara
            for (int radius = 1; radius <= 32; radius++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (Math.abs(x) == radius || Math.abs(z) == radius) {
                            BlockPos testPos = startPos.offset(x, 0, z);
                            // Bu pozisyonun altında zemin ara
                            for (int yOffset = 0; yOffset <= 64; yOffset++) {
                                BlockPos groundPos = testPos.offset(0, -yOffset, 0);
                                BlockState block = level.getBlockState(groundPos);
                                if (block.is(Blocks.END_STONE)) {
                                    return groundPos.above();
                                }
                                if (block.isSolid() && block.blocksMotion() && !block.isAir()) {
                                    return groundPos.above();
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return null; // Zemin bulunamadı
    }
    
    /**
     * Pozisyonun void (boşlukta) olup olmadığını kontrol et.
     */
    private static boolean isInVoidSpace(ServerLevel level, BlockPos pos) {
        // Çevredeki blokları kontrol et - eğer çoğu blok hava ise, void'dir
        int airCount = 0;
        // Samples the 5x5x5 cube centred on pos, 125 cells in total.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = -2; y <= 2; y++) {
                    BlockPos testPos = pos.offset(x, y, z);
                    BlockState block = level.getBlockState(testPos);
                    if (block.isAir()) {
                        airCount++;
                    }
                }
            }
        }
        // The threshold is low: 21 air cells out of 125 already count as void, so a cave pocket or
        // open ground surface can qualify.
        return airCount > 20; // 125 blok içinde 20'den fazla hava varsa void'dir
    }
    
    /**
     * End'de güvenli bir spawn platformu bul (obsidian veya end stone).
     * End ortasında (0, y, 0) güvenli bir platform bul.
     */
    private static BlockPos findEndPortalPlatform(ServerLevel level) {
        // End ortasında (0, 60, 0) civarında güvenli bir platform ara
        BlockPos center = new BlockPos(0, 60, 0);
        
        // Önce ortadaki yüksekliklerde obsidian ara
        for (int y = 55; y <= 65; y++) {
            // y is the outermost loop and ascends, so the lowest obsidian layer in 55-65 wins.
            // Within it the scan runs from the smallest x and z first. The y - 60 offset turns the
            // absolute height into an offset from the centre.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 5; z++) {
                    BlockPos testPos = center.offset(x, y - 60, z);
                    BlockState block = level.getBlockState(testPos);
                    
                    // Obsidian varsa, üzerinde oyuncu spawn edebilir
                    if (block.is(Blocks.OBSIDIAN)) {
                        return testPos.above();
                    }
                }
            }
        }
        
        // Eğer bulunamazsa, daha geniş alanda end stone ara
        for (int y = 50; y <= 70; y++) {
            // The second pass widens to ±10 on x and z and to heights 50-70, and looks for end
            // stone.
            for (int x = -10; x <= 10; x++) {
                for (int z = -10; z <= 10; z++) {
                    BlockPos testPos = center.offset(x, y - 60, z);
                    BlockState block = level.getBlockState(testPos);
                    
                    if (block.is(Blocks.END_STONE)) {
                        return testPos.above();
                    }
                }
            }
        }
        
        // Hiçbir şey bulunamazsa, ortayı döndür
        return center;
    }

    /**
     * Pozisyonun güvenli olup olmadığını kontrol et (oyuncu burada durabilir mi?).
     */
    private static boolean isSafePosition(ServerLevel level, BlockPos pos) {
        // Oyuncunun duracağı pozisyon ve üzeri hareketi engellememeli
        BlockState blockAt = level.getBlockState(pos);
        BlockState blockAbove = level.getBlockState(pos.above());
        
        // A two-block-tall player needs the feet cell and the head cell free of motion-blocking
        // blocks. Non-blocking blocks such as plants are allowed.
        boolean playerSpaceClear = (blockAt.isAir() || !blockAt.blocksMotion()) 
                && (blockAbove.isAir() || !blockAbove.blocksMotion());
        
        // Altında katı blok olmalı
        BlockState groundBelow = level.getBlockState(pos.below());
        // The floor must pass the same solid, motion-blocking, non-air test that findSolidGround
        // uses, so its results normally pass this check.
        boolean hasSolidGround = groundBelow.isSolid() && groundBelow.blocksMotion() && !groundBelow.isAir();
        
        // Oyuncu sıvı içinde olmamalı
        boolean notInLiquid = !blockAt.liquid() && !blockAbove.liquid();
        
        return playerSpaceClear && hasSolidGround && notInLiquid;
    }

    /**
     * ServerPlayer.teleportTo with a ServerLevel changes dimension when the level differs and
     * moves the player within the level otherwise, so both branches make the same call.
     */
    private static void teleportCrossDim(ServerPlayer player, ServerLevel targetLevel, Vec3 pos, float yaw, float pitch) {
        // teleportTo metodu dimension değişimini de halleder
        if (player.serverLevel() != targetLevel) {
            player.teleportTo(targetLevel, pos.x, pos.y, pos.z, yaw, pitch);
            return;
        }
        player.teleportTo(targetLevel, pos.x, pos.y, pos.z, yaw, pitch);
    }
}
