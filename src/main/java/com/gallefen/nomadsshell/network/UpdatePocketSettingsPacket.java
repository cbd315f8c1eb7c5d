/*
 * Applies a privileged client request to the server's pocket dimension config. Size and background
 * values are accepted only from the single-player owner or a level-4 operator. They are clamped,
 * written into ShellConfig.SERVER and then saved to the config file.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.config.ShellConfig;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client->Server packet to update the teleporter pocket dimension settings.
 * Allowed only for operators/world owners (single-player).
 */
public record UpdatePocketSettingsPacket(int width, int length, int height, int background) implements CustomPacketPayload {
    public static final Type<UpdatePocketSettingsPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_pocket_settings"));
    public static final StreamCodec<ByteBuf, UpdatePocketSettingsPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, UpdatePocketSettingsPacket::width,
        ByteBufCodecs.VAR_INT, UpdatePocketSettingsPacket::length,
        ByteBufCodecs.VAR_INT, UpdatePocketSettingsPacket::height,
        ByteBufCodecs.VAR_INT, UpdatePocketSettingsPacket::background,
        UpdatePocketSettingsPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final UpdatePocketSettingsPacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var p = ctx.player();
            // Only a server-side player can get past this point; anything else ends the work
            // before the permission check.
            if (!(p instanceof ServerPlayer player)) return;
            boolean canUse = false;
            if (player.getServer() != null && player.getServer().isSingleplayerOwner(player.getGameProfile())) {
                canUse = true;
            }
            // This is checked only when the owner test failed, so either condition alone grants
            // access.
            if (!canUse && player.hasPermissions(4)) {
                // op level 4
                canUse = true;
            }
            if (!canUse) return;

            // Clamp values
            int w = Math.max(1, msg.width());
            int l = Math.max(1, msg.length());
            int h = Math.max(3, msg.height());
            int bg = Math.max(0, Math.min(1, msg.background()));

            // Save to SERVER config
            ShellConfig.SERVER.teleporterPocketWidth.set(w);
            ShellConfig.SERVER.teleporterPocketLength.set(l);
            ShellConfig.SERVER.teleporterPocketHeight.set(h);
            ShellConfig.SERVER.teleporterPocketBackground.set(bg);

            // Persist to disk
            try {
                // A failed save is ignored, and the values already set above are not rolled back.
                ShellConfig.SERVER_SPEC.save();
            } catch (Exception ignored) {}
        });
    }
}
