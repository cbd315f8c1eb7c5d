/*
 * Shows a compact 36 by 36 overlay box with the magnet pull range in blocks, plus an 8-pixel
 * on/off switch and a pin button in the title bar. Scrolling over the box steps pullRange between
 * 1 and 16, and the switch flips MAGNET_ENABLED; both write to OverlayConfig and save at once.
 * When image mode is on and OverlayIdleState reports the magnet idle, only a centred magnet icon
 * is drawn until the box is hovered. Any click inside the box resets that idle timer. Position and
 * pin state load from config in the constructor, and setX, setY and togglePin write them back to
 * the config values.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.menu.IShellMenu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class MagnetWidget extends LockableWidget {
    private final IShellMenu menu;
    /**
     * Recomputed every frame in renderMainContent and cleared by any click inside the box.
     */
    private boolean logoMode = false;
    /** Read from config when the widget is built; scrolling changes it and writes it to config. */
    private int pullRange = OverlayConfig.MAGNET_RANGE.get();

    public MagnetWidget(int x, int y, Font font, IShellMenu menu) {
        // The position helpers are static because they run in the super call, before this
        // instance's fields are set.
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.magnet"), font,
            WidgetUnlockSystem.WidgetType.MAGNET, menu);
        this.menu = menu;
        // Loaded after super, replacing whatever the base constructor set for the pin state.
        this.isPinned = OverlayConfig.MAGNET_PINNED.get();
        // Applies the fixed size once the base class is built, so width and height are right
        // before the first click or scroll.
        updateWidgetDimensions();
    }

    private static int loadPositionX(int defaultX) {
        // A stored 0 means no saved position, so the caller's default is used: config 0 with
        // default 40 gives 40. The Y helper follows the same rule.
        int pos = OverlayConfig.MAGNET_X.get();
        return pos != 0 ? pos : defaultX;
    }

    private static int loadPositionY(int defaultY) {
        int pos = OverlayConfig.MAGNET_Y.get();
        return pos != 0 ? pos : defaultY;
    }

    @Override
    protected void updateWidgetDimensions() {
        // Fixed size. It is reapplied at the top of every render, so any size the base class sets
        // is overwritten before drawing.
        this.width = 36;
        this.height = 36;
    }

    @Override
    protected void renderExpandedContent(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // No expanded content
    }

    @Override
    protected void renderMainContent(GuiGraphics g, int mouseX, int mouseY, float pt) {
        updateWidgetDimensions();
        
        int x = getX();
        int y = getY();

        // Compact layout: 36x36 box
        int currentWidth = width;
        int currentHeight = height;

        // Enforce timeout logic
        boolean useImageMode = OverlayConfig.MAGNET_USE_IMAGE_MODE.get();
        // True only when the config allows the icon and no interaction has been recorded for the
        // idle timeout.
        logoMode = useImageMode && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.MAGNET);
        // The whole box, edges included, counts as hovered, and hovering brings the full view
        // back.
        boolean isHovered = mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight;
        
        // In logo mode only the icon is drawn unless the widget is hovered
        if (logoMode && !isHovered) {
            // The icon is centred in the 24-pixel area below where the title bar would be.
            // Returning here skips the bar, the panel and the range text.
            renderLogoIcon(g, x, y + 12, currentWidth, currentHeight - 12);
            return;
        }

        // Title bar
        g.fill(x, y, x + currentWidth, y + 12, Theme.titleBarBg());
        
        // Border and background
        g.fill(x - 1, y - 1, x + currentWidth + 1, y + 12, Theme.panelBorder());
        // The border rectangle is one pixel larger on each side, so repainting the bar over it
        // leaves a one-pixel frame.
        g.fill(x, y, x + currentWidth, y + 12, Theme.titleBarBg());

        // Hover effect
        boolean titleBarHovered = mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + 12;
        if (titleBarHovered || isDragging) {
            // A translucent tint with alpha 0x30, darker on a light theme and lighter on a dark
            // one, shown while the bar is hovered or dragged.
            int overlayColor = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            g.fill(x, y, x + currentWidth, y + 12, overlayColor);
        }

        // Content area - shows pull range in blocks
        int contY = y + 12;
        int contH = currentHeight - 12;
        g.fill(x, contY, x + currentWidth, contY + contH, Theme.panelBg());

        // Display pull range
        int txtY = contY + 4;
        // Draws the in-memory value, which scrolling updates at once, rather than re-reading the
        // config.
        g.drawString(font, String.valueOf(pullRange), x + 4, txtY, Theme.textOnPanel());
        // The unit label sits 10 pixels under the number.
        g.drawString(font, Component.translatable("nomadsshell.magnet.blocks").getString(), x + 4, txtY + 10, Theme.textOnPanel());
    }


    @Override
    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        int x = getX();
        int y = getY();

        guiGraphics.pose().pushPose();
        // Pushing 500 along z draws the buttons in front of the rest of the widget. The popPose at
        // the end restores the stack.
        guiGraphics.pose().translate(0.0F, 0.0F, 500.0F);

        // Magnet enabled toggle button (at x+currentWidth-16-4, y+2)
        int magnetButtonX = x + currentWidth - 16 - 4;
        int magnetButtonY = y + 2;
        boolean isMagnetHovered = mouseX >= magnetButtonX && mouseX <= magnetButtonX + 8 && mouseY >= magnetButtonY && mouseY <= magnetButtonY + 8;

        boolean magnetEnabled = OverlayConfig.MAGNET_ENABLED.get();
        // The colour shows the config state: green when enabled, red when disabled, with lighter
        // shades while hovered.
        int magnetColor = magnetEnabled ? 0xFF4CAF50 : 0xFFF44336; // Green if enabled, red if disabled
        if (isMagnetHovered) {
            magnetColor = magnetEnabled ? 0xFF66BB6A : 0xFFFF6B6B; // Lighter green/red
        }
        guiGraphics.fill(magnetButtonX, magnetButtonY, magnetButtonX + 8, magnetButtonY + 8, magnetColor);

        if (!magnetEnabled) {
            // Draw X mark when disabled (magnet turned off)
            int xColor = 0xFFFFFFFF; // White X
            guiGraphics.fill(magnetButtonX + 1, magnetButtonY + 3, magnetButtonX + 7, magnetButtonY + 3, xColor);
            guiGraphics.fill(magnetButtonX + 1, magnetButtonY + 4, magnetButtonX + 7, magnetButtonY + 4, xColor);
            guiGraphics.fill(magnetButtonX + 2, magnetButtonY + 1, magnetButtonX + 3, magnetButtonY + 1, xColor);
            guiGraphics.fill(magnetButtonX + 5, magnetButtonY + 1, magnetButtonX + 6, magnetButtonY + 1, xColor);
            guiGraphics.fill(magnetButtonX + 2, magnetButtonY + 2, magnetButtonX + 2, magnetButtonY + 3, xColor);
            guiGraphics.fill(magnetButtonX + 5, magnetButtonY + 2, magnetButtonX + 5, magnetButtonY + 3, xColor);
            guiGraphics.fill(magnetButtonX + 2, magnetButtonY + 6, magnetButtonX + 3, magnetButtonY + 6, xColor);
            guiGraphics.fill(magnetButtonX + 5, magnetButtonY + 6, magnetButtonX + 6, magnetButtonY + 6, xColor);
            guiGraphics.fill(magnetButtonX + 2, magnetButtonY + 4, magnetButtonX + 2, magnetButtonY + 5, xColor);
            guiGraphics.fill(magnetButtonX + 5, magnetButtonY + 4, magnetButtonX + 5, magnetButtonY + 5, xColor);
        }

        // Pin button at x+currentWidth-8-2, y+2
        int pinButtonX = x + currentWidth - 8 - 2;
        int pinButtonY = y + 2;
        boolean isPinHovered = mouseX >= pinButtonX && mouseX <= pinButtonX + 8 && mouseY >= pinButtonY && mouseY <= pinButtonY + 8;

        guiGraphics.fill(pinButtonX, pinButtonY, pinButtonX + 8, pinButtonY + 8, Theme.buttonBg(isPinHovered));

        // The pinned and unpinned states draw different glyphs, in the theme's text colour, over
        // the pin button's background.
        if (isPinned) {
            int color = Theme.textOnPanel();
            guiGraphics.fill(pinButtonX + 3, pinButtonY + 2, pinButtonX + 5, pinButtonY + 6, color);
            guiGraphics.fill(pinButtonX + 2, pinButtonY + 2, pinButtonX + 6, pinButtonY + 3, color);
        } else {
            int color = Theme.textOnPanel();
            guiGraphics.fill(pinButtonX + 3, pinButtonY + 2, pinButtonX + 5, pinButtonY + 2, color);
            guiGraphics.fill(pinButtonX + 3, pinButtonY + 5, pinButtonX + 5, pinButtonY + 6, color);
            guiGraphics.fill(pinButtonX + 3, pinButtonY + 2, pinButtonX + 3, pinButtonY + 6, color);
            guiGraphics.fill(pinButtonX + 5, pinButtonY + 2, pinButtonX + 5, pinButtonY + 6, color);
        }

        guiGraphics.pose().popPose();
    }

    @Override
    protected String getContextMenuLabel() {
        boolean on = OverlayConfig.MAGNET_USE_IMAGE_MODE.get();
        // The label names the action a click will take, so it reads "disable" while image mode is
        // on.
        return on ? Component.translatable("nomadsshell.ui.disable_image_mode").getString() : Component.translatable("nomadsshell.ui.enable_image_mode").getString();
    }

    @Override
    protected void handleContextMenuAction() {
        boolean current = OverlayConfig.MAGNET_USE_IMAGE_MODE.get();
        OverlayConfig.MAGNET_USE_IMAGE_MODE.set(!current);
        // Any exception from saving is ignored, so the toggled value stays in memory even if the
        // write fails.
        try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
    }

    protected void renderLogoIcon(GuiGraphics g, int x, int y, int w, int h) {
        int iconSize = 16;
        // Centres a 16-pixel icon: in a 36 by 24 area that gives ix = x + 10 and iy = y + 4.
        int ix = x + (w - iconSize) / 2;
        int iy = y + (h - iconSize) / 2;
        // Passing 16 as both the drawn size and the texture size draws the whole texture once at
        // full scale.
        g.blit(Theme.icon("magnet"), ix, iy, 0.0f, 0.0f, iconSize, iconSize, iconSize, iconSize);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = getX();
        int y = getY();
        int currentWidth = width;
        int currentHeight = height;

        boolean withinBounds = mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight;
        // Clicks outside return false so other widgets can take them.
        if (!withinBounds) return false;

        // Every click inside the box resets the idle timer and leaves logo mode at once, before
        // any button is tested.
        com.gallefen.nomadsshell.client.screen.overlay.OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.MAGNET);
        logoMode = false;

        int magnetButtonX = x + currentWidth - 16 - 4;
        int magnetButtonY = y + 2;
        // The mouse button index is never checked, so any button hits the switch and the pin.
        if (mouseX >= magnetButtonX && mouseX <= magnetButtonX + 8 && mouseY >= magnetButtonY && mouseY <= magnetButtonY + 8) {
            boolean current = OverlayConfig.MAGNET_ENABLED.get();
            OverlayConfig.MAGNET_ENABLED.set(!current);
            // The config is saved at once, and a failing save is ignored as in the other handlers.
            try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
            return true;
        }

        int pinButtonX = x + currentWidth - 8 - 2;
        int pinButtonY = y + 2;
        if (mouseX >= pinButtonX && mouseX <= pinButtonX + 8 && mouseY >= pinButtonY && mouseY <= pinButtonY + 8) {
            this.togglePin();
            return true;
        }

        // Title-bar clicks go to the base widget; other clicks inside the widget are consumed
        int titleBarY = y;
        int titleBarHeight = 12;
        // The bar spans y to y + 12 inclusive. Both buttons lie inside it and are tested first, so
        // only bar clicks outside them reach the base class.
        boolean inTitleBar = mouseY >= titleBarY && mouseY <= titleBarY + titleBarHeight;
        if (inTitleBar) return super.mouseClicked(mouseX, mouseY, button);

        // Clicks on the content area are consumed so nothing beneath the box receives them.
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        int x = getX();
        int y = getY();

        if (mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height) {
            // A positive delta raises the range and any other delta, zero included, lowers it. So
            // 16 plus one stays 16, and 1 minus one stays 1.
            if (delta > 0) {
                // Scroll up: increase pull range (max 16 blocks)
                pullRange = Math.min(16, pullRange + 1);
            } else {
                // Scroll down: decrease pull range (min 1 block)
                pullRange = Math.max(1, pullRange - 1);
            }
            // Every notch writes and saves the config, so the last value survives a restart.
            OverlayConfig.MAGNET_RANGE.set(pullRange);
            try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        // Each position change writes the new corner to the config values. Unlike the switch and
        // scroll handlers, these setters do not call SPEC.save().
        savePositionToConfig();
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        savePositionToConfig();
    }

    @Override
    protected void togglePin() {
        super.togglePin();
        // Saved after super so the toggled state is the one stored.
        savePinStateToConfig();
    }

    /**
     * Sets the config values without saving the spec.
     */
    protected void savePositionToConfig() {
        OverlayConfig.MAGNET_X.set(getX());
        OverlayConfig.MAGNET_Y.set(getY());
    }

    protected void savePinStateToConfig() {
        // Reads the pin state through isPinned() rather than the field.
        OverlayConfig.MAGNET_PINNED.set(isPinned());
    }
}
