package com.gallefen.nomadsshell.world;

import com.gallefen.nomadsshell.config.ShellConfig;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Helper class for managing pocket dimension access and room generation.
 */
public final class PocketDimensionHelper {
    
    public static final ResourceKey<Level> POCKET_LEVEL_END = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "pocket")
    );
    
    public static final ResourceKey<Level> POCKET_LEVEL_OVERWORLD = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "overworld_pocket")
    );

    private PocketDimensionHelper() {}

    // Persistent data keys for storing room assignment per player
    private static final String NBT_ROOM_X = "wr_pocket_room_x";
    private static final String NBT_ROOM_Y = "wr_pocket_room_y";
    private static final String NBT_ROOM_Z = "wr_pocket_room_z";
    private static final String NBT_ROOM_GENERATED = "wr_pocket_room_generated";

    /**
     * Gets the pocket level on the player's server
     */
    public static ServerLevel getPocketLevel(ServerPlayer player) {
        // Switch based on background
        int bg = ShellConfig.SERVER.teleporterPocketBackground.get();
        // A background value of 1 selects the overworld-style pocket; any other value falls back
        // to the end-style one.
        ResourceKey<Level> key = (bg == 1) ? POCKET_LEVEL_OVERWORLD : POCKET_LEVEL_END;
        // May be null if the selected dimension is not loaded on this server.
        return player.server.getLevel(key);
    }

    /**
     * Ensures the player has a private room in the pocket dimension and returns the safe spawn position.
     * Room is generated once per player, spaced apart from other rooms by a large offset.
     */
    public static Vec3 getOrCreateRoomAndGetSpawn(ServerLevel level, ServerPlayer player) {
        BlockPos base = getOrAssignRoomBase(level, player);

        // Room dimensions from config
        int width = Math.max(1, ShellConfig.SERVER.teleporterPocketWidth.get());
        int length = Math.max(1, ShellConfig.SERVER.teleporterPocketLength.get());
        // Height is at least 3 so there is a floor plus at least one open block above it.
        int height = Math.max(3, ShellConfig.SERVER.teleporterPocketHeight.get());

        // Integer halving makes even sizes one block wider than configured, e.g. width 8 gives
        // halfW 4 and spans 9 blocks.
        int halfW = width / 2;
        int halfL = length / 2;

        BlockPos min = new BlockPos(base.getX() - halfW, base.getY(), base.getZ() - halfL);
        BlockPos max = new BlockPos(base.getX() + halfW, base.getY() + height - 1, base.getZ() + halfL);

        CompoundTag tag = player.getPersistentData();
        // The room is carved once per player and pocket dimension (the end-style one keeps the
        // original key); later config size changes do not regenerate an existing room.
        String generated = level.dimension() == POCKET_LEVEL_END ? NBT_ROOM_GENERATED : NBT_ROOM_GENERATED + "_" + level.dimension().location().getPath();
        if (!tag.getBoolean(generated)) {
            carveRoom(level, min, max);
            tag.putBoolean(generated, true);
        }

        // Safe spawn near the center bottom
        return new Vec3(base.getX() + 0.5, base.getY() + 1.0, base.getZ() + 0.5);
    }

    private static BlockPos getOrAssignRoomBase(ServerLevel level, ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // A stored base is reused so the player returns to the same room across visits.
        if (tag.contains(NBT_ROOM_X)) {
            int x = tag.getInt(NBT_ROOM_X);
            int y = tag.getInt(NBT_ROOM_Y);
            int z = tag.getInt(NBT_ROOM_Z);
            return new BlockPos(x, y, z);
        }
        // Assign a base far apart from others
        // Use a simple hash of UUID to spread out positions
        UUID id = player.getUUID();
        long msb = id.getMostSignificantBits();
        long lsb = id.getLeastSignificantBits();
        int grid = 384; // distance between rooms
        // Folding the high and low 32 bits together then masking keeps 15 bits, a value from 0 to
        // 32767.
        int cellX = (int) ((msb ^ (msb >>> 32)) & 0x7FFF); // 15 bits
        int cellZ = (int) ((lsb ^ (lsb >>> 32)) & 0x7FFF);

        // The modulo leaves 256 cells per axis, so bases range from 0 to 255*384 = 97920 and
        // different UUIDs can share a cell.
        int baseX =  (cellX % 256) * grid;
        int baseZ =  (cellZ % 256) * grid;
        int baseY =  80;

        BlockPos base = new BlockPos(baseX, baseY, baseZ);
        tag.putInt(NBT_ROOM_X, base.getX());
        tag.putInt(NBT_ROOM_Y, base.getY());
        tag.putInt(NBT_ROOM_Z, base.getZ());
        return base;
    }

    private static void carveRoom(ServerLevel level, BlockPos min, BlockPos max) {
        // Ensure chunks exist
        level.getChunkAt(min);
        level.getChunkAt(max);

        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState barrier = Blocks.BARRIER.defaultBlockState();

        // Floor: barriers
        BlockState floor = Blocks.BARRIER.defaultBlockState();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                setIfDifferent(level, new BlockPos(x, min.getY(), z), floor);
                // Clear interior
                for (int y = min.getY() + 1; y <= max.getY() - 1; y++) {
                    setIfDifferent(level, new BlockPos(x, y, z), air);
                }
            }
        }

        // Walls: barrier perimeter and top ceiling
        // North & South walls
        for (int x = min.getX() - 1; x <= max.getX() + 1; x++) {
            // Walls start one block out from the floor area and rise from above the floor to
            // max.getY(), enclosing the room on every side.
            for (int y = min.getY() + 1; y <= max.getY(); y++) {
                setIfDifferent(level, new BlockPos(x, y, min.getZ() - 1), barrier);
                setIfDifferent(level, new BlockPos(x, y, max.getZ() + 1), barrier);
            }
        }
        // East & West walls
        for (int z = min.getZ() - 1; z <= max.getZ() + 1; z++) {
            for (int y = min.getY() + 1; y <= max.getY(); y++) {
                setIfDifferent(level, new BlockPos(min.getX() - 1, y, z), barrier);
                setIfDifferent(level, new BlockPos(max.getX() + 1, y, z), barrier);
            }
        }
        // Ceiling
        for (int x = min.getX() - 1; x <= max.getX() + 1; x++) {
            for (int z = min.getZ() - 1; z <= max.getZ() + 1; z++) {
                // The ceiling is two layers thick, covering the wall perimeter as well.
                setIfDifferent(level, new BlockPos(x, max.getY() + 1, z), barrier);
                setIfDifferent(level, new BlockPos(x, max.getY() + 2, z), barrier);
            }
        }
    }

    private static void setIfDifferent(ServerLevel level, BlockPos pos, BlockState state) {
        // Skipping identical states avoids needless block updates on repeat passes.
        if (!level.getBlockState(pos).equals(state)) {
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(pos, state, 3);
        }
    }
}
