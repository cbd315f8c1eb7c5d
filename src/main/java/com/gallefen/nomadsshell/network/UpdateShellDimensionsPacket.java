/*
 * Resizes the shell worn by the sending player on the server, within limits set per shell tier in
 * the server config. The handler reads the tier's maximum width and height and clamps the
 * requested values to them. It stores the result on the worn stack and pushes it into an open
 * VirtualShellMenu. It then replies with UpdateShellDimensionsResponsePacket so the client's menu
 * and screen use the same numbers.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.config.ShellConfig;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UpdateShellDimensionsPacket(int width, int height) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<UpdateShellDimensionsPacket> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_shell_dimensions"));

    public static final StreamCodec<ByteBuf, UpdateShellDimensionsPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, UpdateShellDimensionsPacket::width,
        ByteBufCodecs.VAR_INT, UpdateShellDimensionsPacket::height,
        UpdateShellDimensionsPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UpdateShellDimensionsPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only packets travelling from client to server are handled; a copy received on the
            // client is ignored.
            if (!context.flow().isServerbound()) return;

            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            ItemStack shellStack = ShellItem.findWornshell(player);
            if (shellStack.isEmpty()) return;

            var item = shellStack.getItem();
            // Guards the tier lookups below, which need a ShellItem.
            if (!(item instanceof ShellItem si)) return;

            int maxWidth = getMaxWidthForTier(si);
            int maxHeight = getMaxHeightForTier(si);

            // Clamps into 1..max. With a max width of 9, a request of 12 gives 9 and a request of
            // 0 gives 1. If a configured max is below 1 the result is still 1, because max(1, ...)
            // is applied last.
            int newWidth = Math.max(1, Math.min(packet.width, maxWidth));
            int newHeight = Math.max(1, Math.min(packet.height, maxHeight));

            // Save new dimensions in the worn shell stack
            si.setDimensions(shellStack, newWidth, newHeight);

            // If VirtualShell is open, apply the new dimensions to it
            if (player.containerMenu instanceof VirtualShellMenu openMenu) {
                // Keeps an already-open server-side menu in step with the stack just updated, so
                // it uses the new size without being reopened.
                openMenu.applyDimensions(newWidth, newHeight);
            }

            // Inform client to refresh stored dimension for open UI
            UpdateShellDimensionsResponsePacket resp = new UpdateShellDimensionsResponsePacket(newWidth, newHeight);
            // The reply carries the clamped values, not the requested ones, so the client ends up
            // with what the server stored.
            context.reply(resp);
        });
    }

    private static int getMaxWidthForTier(ShellItem si) {
        // This is an exhaustive switch expression over the tier enum with no default. Adding a
        // tier will not compile until a case is added here and in getMaxHeightForTier.
        return switch (si.getTier()) {
            case LEATHER -> ShellConfig.SERVER.leatherWidth.get();
            case COPPER -> ShellConfig.SERVER.copperWidth.get();
            case IRON -> ShellConfig.SERVER.ironWidth.get();
            case GOLD -> ShellConfig.SERVER.goldWidth.get();
            case EMERALD -> ShellConfig.SERVER.emeraldWidth.get();
            case DIAMOND -> ShellConfig.SERVER.diamondWidth.get();
            case DIAMOND_BLOCK -> ShellConfig.SERVER.diamondBlockWidth.get();
            case NETHERITE -> ShellConfig.SERVER.netheriteWidth.get();
        };
    }

    private static int getMaxHeightForTier(ShellItem si) {
        // Uses the same tier mapping as the width lookup, but reads the height limits.
        return switch (si.getTier()) {
            case LEATHER -> ShellConfig.SERVER.leatherHeight.get();
            case COPPER -> ShellConfig.SERVER.copperHeight.get();
            case IRON -> ShellConfig.SERVER.ironHeight.get();
            case GOLD -> ShellConfig.SERVER.goldHeight.get();
            case EMERALD -> ShellConfig.SERVER.emeraldHeight.get();
            case DIAMOND -> ShellConfig.SERVER.diamondHeight.get();
            case DIAMOND_BLOCK -> ShellConfig.SERVER.diamondBlockHeight.get();
            case NETHERITE -> ShellConfig.SERVER.netheriteHeight.get();
        };
    }
}
