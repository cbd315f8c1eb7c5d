/*
 * Lets the client ask the server to flip one of five guardian options for the shell's guardian
 * widget. The setting travels as an enum. On the server thread, the handler checks for a worn
 * shell and an unlocked guardian widget, then compares the widget tier's level with a minimum for
 * that setting. If allowed, it flips the matching stored flag and sends GuardianSyncPacket so the
 * client's view matches. Any failed check returns with no change and no sync.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server Payload: Guardian ayarlarını toggle etmek için
 */
public record ToggleGuardianSettingPacket(
        Setting setting
) implements CustomPacketPayload {

    /**
     * Each constant has its own minimum tier level in handleToggle, from 6 for TORCH up to 10 for
     * INVISIBILITY.
     */
    public enum Setting {
        TORCH,
        SNOW,
        PIGLIN,
        STEALTH,
        INVISIBILITY
    }

    public static final Type<ToggleGuardianSettingPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nomadsshell", "toggle_guardian_setting"));

    /**
     * The enum goes over the wire as its ordinal through writeEnum and readEnum, so both sides
     * must share the same constant order; reordering or inserting constants changes which option a
     * given number selects.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleGuardianSettingPacket> STREAM_CODEC =
            StreamCodec.composite(
                    StreamCodec.of(
                            (buf, s) -> buf.writeEnum(s),
                            b -> b.readEnum(Setting.class)
                    ),
                    ToggleGuardianSettingPacket::setting,
                    ToggleGuardianSettingPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleGuardianSettingPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer serverPlayer) {
                handleToggle(packet.setting, serverPlayer);
            }
        });
    }

    private static void handleToggle(Setting setting, ServerPlayer player) {
        ItemStack shellStack = ShellItem.findWornshell(player);
        if (shellStack.isEmpty()) return;

        if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.GUARDIAN, shellStack)) return;

        WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.GUARDIAN;
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shellStack);
        int tierLevel = currentTier.getLevel();

        // Thresholds rise by one level per setting; for example, a tier whose getLevel() is 8 may
        // toggle TORCH, SNOW and PIGLIN but not STEALTH or INVISIBILITY.
        boolean canToggle = switch (setting) {
            case TORCH -> tierLevel >= 6;
            case SNOW -> tierLevel >= 7;
            case PIGLIN -> tierLevel >= 8;
            case STEALTH -> tierLevel >= 9;
            case INVISIBILITY -> tierLevel >= 10;
        };

        if (!canToggle) return;

        // Each case reads the current flag and stores its inverse; STEALTH is wired to the
        // slowfall getter and setter.
        switch (setting) {
            case TORCH -> WidgetDataHelper.setGuardianTorchEnabled(player,
                    !WidgetDataHelper.isGuardianTorchEnabled(player));
            case SNOW -> WidgetDataHelper.setGuardianSnowEnabled(player,
                    !WidgetDataHelper.isGuardianSnowEnabled(player));
            case PIGLIN -> WidgetDataHelper.setGuardianPiglinEnabled(player,
                    !WidgetDataHelper.isGuardianPiglinEnabled(player));
            case STEALTH -> WidgetDataHelper.setGuardianSlowfallEnabled(player,
                    !WidgetDataHelper.isGuardianSlowfallEnabled(player));
            case INVISIBILITY -> WidgetDataHelper.setGuardianInvisibilityEnabled(player,
                    !WidgetDataHelper.isGuardianInvisibilityEnabled(player));
        }

        // The sync is sent only after a successful toggle, so a rejected request causes no traffic
        // back to the client.
        GuardianSyncPacket.sendTo(player);
    }
}
