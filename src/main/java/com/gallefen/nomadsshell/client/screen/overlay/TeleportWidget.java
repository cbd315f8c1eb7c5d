/*
 * Draws a client overlay panel of teleport buttons and sends a TeleportRequestPacket to the server
 * when one of them is clicked. The number of buttons grows with the unlock tier read from the
 * shell stack, from one at tier 1 to five at tier 5. renderMainContent and mouseClicked walk the
 * same vertical slot sequence: the first slot sits below the title bar plus a gap, and each passed
 * tier check moves down one button height plus gap, so the two methods must change together.
 * Position, pin state and image mode are kept in OverlayConfig. With image mode on and the idle
 * timeout reached, the panel collapses to a centred portal icon until the cursor hovers over it.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.TeleportRequestPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Teleport Widget
 * Provides teleportation options: Bed/Spawn, Nether/Overworld, Local Random, Pocket Dimension, End Spawn
 */
public class TeleportWidget extends LockableWidget {
    /**
     * The title bar sits above every button; its strip is also the only area where mouseDragged
     * starts a drag of the widget.
     */
    private static final int TITLE_BAR_HEIGHT = 12;
    /**
     * Buttons are 20 tall with 2 between them, so every slot is 22 further down; drawing and hit
     * testing both step by this sum.
     */
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 2;
    /**
     * Padding on each side of the buttons; mouseClicked uses a fixed width of 132, which equals
     * 140 minus twice this value.
     */
    private static final int SIDE_PAD = 4;
    private static final int ICON_SIZE = 16;
    private static final int ICON_LEFT_PAD = 2;
    private static final int TEXT_LEFT_PAD = 24;
    /**
     * Recomputed on every frame in renderMainContent and cleared by any click inside the widget.
     */
    private boolean logoMode = false;

    /**
     * A stored coordinate of 0 counts as unset, so the caller's default is used instead; for
     * example TELEPORTER_X = 0 with defaultX = 10 gives 10.
     */
    private static int loadPositionX(int defaultX) {
        int cx = OverlayConfig.TELEPORTER_X.get();
        return cx != 0 ? cx : defaultX;
    }

    private static int loadPositionY(int defaultY) {
        int cy = OverlayConfig.TELEPORTER_Y.get();
        return cy != 0 ? cy : defaultY;
    }

    /**
     * The saved position wins over the x and y passed in, and the pin flag is restored from config
     * before the first frame.
     */
    public TeleportWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.teleporter"), font, WidgetUnlockSystem.WidgetType.TELEPORTER, menu);
        this.isPinned = OverlayConfig.TELEPORTER_PINNED.get();
        // The layout reads the size before the first frame: as drawn, 140 wide and 14 + 22 a button (1 to 5).
        this.width = 140;
        // Clamping the tier level to 1..5 keeps the height between 36 and 124 even if the level is
        // out of range.
        this.height = 14 + 22 * Math.max(1, Math.min(5, WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, getshellStack()).getLevel()));
    }

    @Override
    protected String getContextMenuLabel() {
        // The label offers the opposite of the current state: "disable" while image mode is on,
        // "enable" while it is off.
        boolean enabled = OverlayConfig.TELEPORTER_USE_IMAGE_MODE.get();
        return enabled ? Component.translatable("nomadsshell.ui.disable_image_mode").getString() : Component.translatable("nomadsshell.ui.enable_image_mode").getString();
    }

    @Override
    protected void handleContextMenuAction() {
        // The flag is flipped in config before saving, so it stays changed for the running session
        // even if the save throws and the exception is swallowed.
        boolean enabled = OverlayConfig.TELEPORTER_USE_IMAGE_MODE.get();
        OverlayConfig.TELEPORTER_USE_IMAGE_MODE.set(!enabled);
        try {
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {}
    }

    @Override
    protected void togglePin() {
        // The parent flips isPinned first; the position is saved along with the pin flag, so a
        // widget pinned after a drag reopens where it was left.
        super.togglePin();
        savePinStateToConfig();
    }

    private void savePinStateToConfig() {
        try {
            OverlayConfig.TELEPORTER_PINNED.set(isPinned);
            OverlayConfig.TELEPORTER_X.set(getX());
            OverlayConfig.TELEPORTER_Y.set(getY());
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {}
    }

    /**
     * The label names the destination: inside the Nether it offers the Overworld, in any other
     * dimension it offers the Nether, and with no level loaded it uses the neutral label.
     */
    private String getNetherOverworldButtonText() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return Component.translatable("nomadsshell.teleport.nether_overworld_btn").getString();

        if (mc.level.dimension() == Level.NETHER) {
            return Component.translatable("nomadsshell.teleport.nether_overworld_btn.overworld").getString();
        } else {
            return Component.translatable("nomadsshell.teleport.nether_overworld_btn.nether").getString();
        }
    }

    /**
     * Inside the End the button offers a return; everywhere else, and with no level loaded, it
     * offers the End spawn.
     */
    private String getEndButtonText() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return Component.translatable("nomadsshell.teleport.end_spawn").getString();

        if (mc.level.dimension() == Level.END) {
            return Component.translatable("nomadsshell.teleport.end_spawn.return").getString();
        } else {
            return Component.translatable("nomadsshell.teleport.end_spawn").getString();
        }
    }

    private String getPocketDimensionButtonText() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return Component.translatable("nomadsshell.teleport.pocket_dimension").getString();

        ResourceLocation dimensionKey = mc.level.dimension().location();
        // Render as "in pocket" if the dimension path is a known pocket variant
        boolean inPocket = dimensionKey.getNamespace().equals("nomadsshell") && (dimensionKey.getPath().equals("pocket") || dimensionKey.getPath().equals("overworld_pocket"));

        // Inside either pocket dimension the same button reads as a way back out.
        if (inPocket) {
            return Component.translatable("nomadsshell.teleport.pocket_dimension.return").getString();
        } else {
            return Component.translatable("nomadsshell.teleport.pocket_dimension").getString();
        }
    }
    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Not used for teleport widget
    }

    @Override
    protected void renderMainContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        // The width is fixed at 140 and written back to this.width every frame, so the mouse
        // handlers test against the same bounds that were drawn.
        int w = 140;

        // Compute dynamic height based on active tier buttons so no slot blanks
        WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, getshellStack());
        // One button for each tier level from 1 to 5; a level below 2 still shows the bed button,
        // and a level above 5 still shows only five.
        int buttonCount = 1; // bed
        if (tier.getLevel() >= 2) buttonCount++;
        if (tier.getLevel() >= 3) buttonCount++;
        if (tier.getLevel() >= 4) buttonCount++;
        if (tier.getLevel() >= 5) buttonCount++;

        int totalButtons = buttonCount;
        // Example: tier 3 gives 14 + 3*20 + 2*2 + 2 = 80, which matches the constructor's 14 +
        // 22*3, so the size does not jump on the first frame.
        int contentHeight = 14 + totalButtons * BUTTON_HEIGHT + Math.max(0, totalButtons - 1) * BUTTON_GAP + 2;
        this.width = w;
        // The floor of 36 is the height of a single-button panel.
        this.height = Math.max(36, contentHeight);

        int h = this.height;

        boolean imageEnabled = OverlayConfig.TELEPORTER_USE_IMAGE_MODE.get();
        // Logo mode needs both image mode and an idle timeout; hovering only suspends the icon,
        // and a click inside clears the flag.
        this.logoMode = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.TELEPORTER);
        boolean hoveredWidget = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (this.logoMode && !hoveredWidget) {
            // The icon is centred in the area below the title bar, and the title bar is not drawn
            // in this mode.
            renderLogoIcon(guiGraphics, x, y + TITLE_BAR_HEIGHT, w, h - TITLE_BAR_HEIGHT);
            return;
        }

        // Draw title bar with proper styling (BEFORE content)
        guiGraphics.fill(x, y, x + w, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());
        guiGraphics.fill(x, y + TITLE_BAR_HEIGHT - 1, x + w, y + TITLE_BAR_HEIGHT, Theme.titleBarBorder());
        boolean titleBarHovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
        if (titleBarHovered || isDragging()) {
            // The translucent hover overlay darkens the bar in the light theme and lightens it in
            // the dark theme.
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            guiGraphics.fill(x, y, x + w, y + TITLE_BAR_HEIGHT, hoverOverlay);
        }

        // Draw main background with proper styling
        int contentY = y + TITLE_BAR_HEIGHT;
        guiGraphics.fill(x, contentY, x + w, y + h, Theme.panelBg());

        // The first slot starts one gap below the title bar; every gated button below it first
        // advances btnY by one slot, exactly as mouseClicked does.
        int btnY = y + TITLE_BAR_HEIGHT + BUTTON_GAP;
        int btnHeight = BUTTON_HEIGHT;
        int btnWidth = w - SIDE_PAD * 2;

        // Bed/Spawn (always shown)
        drawTeleportButton(guiGraphics, x + SIDE_PAD, btnY, btnWidth, btnHeight,
            Component.translatable("nomadsshell.teleport.bed_spawn").getString(), Items.RED_BED.getDefaultInstance(), true, mouseX, mouseY);

        // Nether/Overworld (tier 2+)
        if (tier.getLevel() >= 2) {
            btnY += btnHeight + BUTTON_GAP;
            drawTeleportButton(guiGraphics, x + SIDE_PAD, btnY, btnWidth, btnHeight,
                getNetherOverworldButtonText(), Items.OBSIDIAN.getDefaultInstance(), true, mouseX, mouseY);
        }

        // Local Random (tier 3+) - Disabled when in pocket dimension
        boolean inPocket = false;
        // The same namespace and path test as in getPocketDimensionButtonText; inside a pocket the
        // random button is drawn greyed out but keeps its slot, so the buttons after it do not
        // shift.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            ResourceLocation key = mc.level.dimension().location();
            inPocket = key.getNamespace().equals("nomadsshell") &&
                     ("pocket".equals(key.getPath()) || "overworld_pocket".equals(key.getPath()));
        }
        if (tier.getLevel() >= 3) {
            btnY += btnHeight + BUTTON_GAP;
            drawTeleportButton(guiGraphics, x + SIDE_PAD, btnY, btnWidth, btnHeight,
                Component.translatable("nomadsshell.teleport.random_local").getString(), Items.CHORUS_FRUIT.getDefaultInstance(), !inPocket, mouseX, mouseY);
        }

        // Pocket Dimension (tier 4+)
        if (tier.getLevel() >= 4) {
            btnY += btnHeight + BUTTON_GAP;
            drawTeleportButton(guiGraphics, x + SIDE_PAD, btnY, btnWidth, btnHeight,
                getPocketDimensionButtonText(), Items.ENDER_PEARL.getDefaultInstance(), true, mouseX, mouseY);
        }

        // End Spawn (tier 5)
        if (tier.getLevel() >= 5) {
            btnY += btnHeight + BUTTON_GAP;
            drawTeleportButton(guiGraphics, x + SIDE_PAD, btnY, btnWidth, btnHeight,
                getEndButtonText(), Items.END_PORTAL_FRAME.getDefaultInstance(), true, mouseX, mouseY);
        }
    }

    private void renderLogoIcon(GuiGraphics guiGraphics, int x, int contentY, int width, int height) {
        int iconSize = ICON_SIZE;
        // Centring example: a width of 140 and an icon of 16 put the icon 62 pixels in from x.
        int iconX = x + (width - iconSize) / 2;
        int iconY = contentY + (height - iconSize) / 2;
        // If blitting the themed texture throws, a portal shape drawn with plain fills is used
        // instead.
        try {
            guiGraphics.blit(Theme.icon("portal"), iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
        } catch (Throwable ignored) {
            // Fallback simple portal-like icon
            drawPortalIcon(guiGraphics, iconX, iconY, iconSize, iconSize);
        }
    }

    private void drawPortalIcon(GuiGraphics guiGraphics, int x, int y, int w, int h) {
        int portalColor = 0xFF8A2BE2;
        // The fills build nested rectangles: a coloured frame, a black interior, then four
        // one-pixel coloured bars forming an inner ring.
        guiGraphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, portalColor);
        guiGraphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, 0xFF000000);
        guiGraphics.fill(x + 6, y + 6, x + w - 6, y + 7, portalColor);
        guiGraphics.fill(x + 6, y + h - 7, x + w - 6, y + h - 6, portalColor);
        guiGraphics.fill(x + 6, y + 8, x + 7, y + h - 8, portalColor);
        guiGraphics.fill(x + w - 7, y + 8, x + w - 6, y + h - 8, portalColor);
    }

    private void drawTeleportButton(GuiGraphics g, int x, int y, int w, int h, String text, ItemStack icon, boolean enabled, int mouseX, int mouseY) {
        // Both edges count as inside; the 2-pixel gap keeps neighbouring buttons from both
        // matching one point.
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;

        // Disabled buttons use one colour whether hovered or not, so hovering gives no cue that
        // they can be clicked.
        int bgColor = enabled ? (hovered ? 0xFF4A4A4A : 0xFF3A3A3A) : 0xFF2A2A2A;
        g.fill(x, y, x + w, y + h, bgColor);

        int borderColor = enabled ? (hovered ? 0xFF6A6A6A : 0xFF5A5A5A) : 0xFF3A3A3A;
        g.fill(x, y, x + w, y + 1, borderColor);
        g.fill(x, y, x + 1, y + h, borderColor);
        g.fill(x + w - 1, y, x + w, y + h, borderColor);
        g.fill(x, y + h - 1, x + w, y + h, borderColor);

        // The 16-pixel item is centred vertically, (20 - 16) / 2 = 2, and the text treats glyphs
        // as 8 tall, giving an offset of (20 - 8) / 2 = 6.
        g.renderItem(icon, x + ICON_LEFT_PAD, y + (h - ICON_SIZE) / 2);
        int textColor = enabled ? 0xFFE0E0E0 : 0xFF808080;
        g.drawString(font, text, x + TEXT_LEFT_PAD, y + (h - 8) / 2, textColor);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An inactive widget does not consume the click, so widgets underneath can still receive
        // it.
        if (!isActive()) return false;

        int x = getX();
        int y = getY();
        int w = this.width;
        int h = this.height;

        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (!inside) return false;

        // Any click inside the bounds resets the idle timer and leaves logo mode before the lock
        // check, so even a locked widget wakes up.
        OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TELEPORTER);
        this.logoMode = false;

        // While locked, no teleport is sent and LockableWidget handles the click.
        if (!isUnlocked()) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        int btnHeight = BUTTON_HEIGHT;
        int btnWidth = 132;

        int btnY = y + TITLE_BAR_HEIGHT + BUTTON_GAP;
        WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.TELEPORTER, getshellStack());

        // Slots are tested in the same order they are drawn, and the first hit sends its action
        // and consumes the click.
        if (inside(mouseX, mouseY, x + SIDE_PAD, btnY, btnWidth, btnHeight)) {
            sendTeleport(TeleportRequestPacket.Action.BED_OR_SPAWN);
            return true;
        }

        if (tier.getLevel() >= 2) {
            btnY += btnHeight + BUTTON_GAP;
            if (inside(mouseX, mouseY, x + SIDE_PAD, btnY, btnWidth, btnHeight)) {
                sendTeleport(TeleportRequestPacket.Action.TOGGLE_NETHER_OVERWORLD);
                return true;
            }
        }

        if (tier.getLevel() >= 3) {
            // The slot advances even when the random button is disabled, so the pocket and End
            // slots still line up with where they are drawn.
            btnY += btnHeight + BUTTON_GAP;
            boolean inPocket = false;
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null) {
                ResourceLocation key = mc.level.dimension().location();
                inPocket = key.getNamespace().equals("nomadsshell") &&
                         ("pocket".equals(key.getPath()) || "overworld_pocket".equals(key.getPath()));
            }

            // Local random only when NOT in pocket
            if (!inPocket && inside(mouseX, mouseY, x + SIDE_PAD, btnY, btnWidth, btnHeight)) {
                sendTeleport(TeleportRequestPacket.Action.RANDOM_LOCAL);
                return true;
            }
        }

        if (tier.getLevel() >= 4) {
            btnY += btnHeight + BUTTON_GAP;
            if (inside(mouseX, mouseY, x + SIDE_PAD, btnY, btnWidth, btnHeight)) {
                sendTeleport(TeleportRequestPacket.Action.POCKET_DIMENSION);
                return true;
            }
        }

        if (tier.getLevel() >= 5) {
            btnY += btnHeight + BUTTON_GAP;
            if (inside(mouseX, mouseY, x + SIDE_PAD, btnY, btnWidth, btnHeight)) {
                sendTeleport(TeleportRequestPacket.Action.END_SPAWN);
                return true;
            }
        }

        // Clicks on the title bar, on the gaps or on a disabled slot reach the parent.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // First let parent handle released dragging state
        if (super.mouseReleased(mouseX, mouseY, button)) return true;
        // If the release is inside the teleport widget, stop propagation to underlying widgets
        int x = getX();
        int y = getY();
        int w = this.width;
        int h = this.height;
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        // Consuming the release inside the bounds stops widgets underneath from reacting to a
        // click that started on this one.
        if (inside) {
            // consume the release so underlying widgets don't receive it
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!isActive()) return false;

        int x = getX();
        int y = getY();
        int w = this.width;
        int h = this.height;

        // Forward drag to dragging code if inside title bar
        if (isDragging() || (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w)) {
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }

        // If clicking inside widget, consume drag event so it is not propagated further
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            return true; // consume so underlying widget doesn't receive drag
        }

        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isActive()) return false;

        int x = getX();
        int y = getY();
        int w = this.width;
        int h = this.height;

        // Scrolling does nothing here; it is consumed only so widgets underneath do not scroll.
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (!inside) return false;

        // Consume scroll events while inside the teleport widget
        return true;
    }

    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private void sendTeleport(TeleportRequestPacket.Action action) {
        Minecraft mc = Minecraft.getInstance();
        // With no player present nothing is sent, so a click before joining a world has no effect.
        if (mc.player != null) {
            PacketDistributor.sendToServer(new TeleportRequestPacket(action));
        }
    }
}
