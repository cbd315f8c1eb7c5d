/*
 * Draws a small draggable overlay box that shows which of eight compass directions the local
 * player faces, read from the player's yaw each frame. When image mode is on in OverlayConfig and
 * OverlayIdleState reports the compass idle, the text is replaced by a rotated compass icon until
 * the mouse hovers the box. Position and pin state are read from OverlayConfig in the constructor,
 * and are written back and saved when a left-button drag ends or the pin is toggled. The
 * right-click context menu flips the image-mode setting, and the next render picks that up because
 * renderMainContent rereads the config every frame.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Compass widget displaying player's cardinal direction.
 */
public class CompassWidget extends LockableWidget {
    /**
     * Height of the title strip. With the fixed 36-pixel box, the content area below it is 36 - 12
     * = 24 pixels tall.
     */
    private static final int TITLE_BAR_HEIGHT = 12;
    /**
     * Recomputed on every renderMainContent call from the config flag and the idle state, so it
     * reflects only the last frame drawn.
     */
    private boolean imageMode = false;

    /**
     * A stored 0 counts as no saved position, so the caller's default is used: config 0 with
     * default 40 gives 40. The Y helper follows the same rule.
     */
    private static int loadPositionX(int defaultX) {
        int pos = OverlayConfig.COMPASS_X.get();
        return pos != 0 ? pos : defaultX;
    }

    private static int loadPositionY(int defaultY) {
        int pos = OverlayConfig.COMPASS_Y.get();
        return pos != 0 ? pos : defaultY;
    }

    /**
     * Writes the current corner into the config values and then saves the spec, so a finished drag
     * survives a restart.
     */
    private void savePositionToConfig() {
        OverlayConfig.COMPASS_X.set(getX());
        OverlayConfig.COMPASS_Y.set(getY());
        OverlayConfig.SPEC.save();
    }

    /**
     * Runs after the base toggle has flipped isPinned, so the new state is the one stored.
     */
    private void savePinStateToConfig() {
        OverlayConfig.COMPASS_PINNED.set(isPinned);
        OverlayConfig.SPEC.save();
    }

    public CompassWidget(int x, int y, Font font, IShellMenu menu) {
        // The position helpers are static because they run inside the super call, before any
        // instance field exists.
        super(loadPositionX(x), loadPositionY(y),
            net.minecraft.network.chat.Component.translatable("nomadsshell.widget.compass"), font,
            WidgetUnlockSystem.WidgetType.COMPASS, menu);
        // Set after super returns, so the saved pin state replaces whatever the base constructor
        // left in isPinned.
        this.isPinned = OverlayConfig.COMPASS_PINNED.get();
    }

    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Compass is compact, no expanded content needed
    }

    @Override
    protected void renderMainContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();

        // Compact size: 36x36 box with small title bar
        int compassSize = 36;
        int currentWidth = compassSize;

        // Read config and idle timeout
        boolean allowImage = OverlayConfig.COMPASS_USE_IMAGE_MODE.get();
        // The icon is used only when the config allows it and no interaction has been recorded for
        // the idle timeout. Both are re-read every frame.
        boolean shouldShowImage = allowImage && OverlayIdleState.isTimedOut(
            WidgetUnlockSystem.WidgetType.COMPASS);
        this.imageMode = shouldShowImage;

        // Hovering the widget shows the text direction instead of the image
        boolean hovered = mouseX >= x && mouseX <= x + compassSize && mouseY >= y && mouseY <= y + compassSize;
        // Hovering anywhere in the 36 by 36 box, edges included, brings the text back even while
        // idle.
        boolean isHiddenState = shouldShowImage && !hovered;

        // Title bar with border
        guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());
        // Border around title bar
        guiGraphics.fill(x - 1, y - 1, x + currentWidth + 1, y + TITLE_BAR_HEIGHT, Theme.panelBorder());
        // The border rectangle is one pixel larger on each side, so repainting the title bar over
        // it leaves just a one-pixel border frame.
        guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());

        // Hover effect on title bar
        boolean isTitleBarHovered = mouseX >= x && mouseX <= x + currentWidth &&
        mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
        if (isTitleBarHovered || isDragging) {
            // A translucent tint with alpha 0x30, dark on a light theme and light on a dark one,
            // marks the bar while it is hovered or being dragged.
            int hoverColor = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, hoverColor);
        }

        // Compass content area below the title bar
        int contentY = y + TITLE_BAR_HEIGHT;
        int contentH = compassSize - TITLE_BAR_HEIGHT;

        // Border around compass area
        guiGraphics.fill(x, contentY, x + compassSize, contentY + contentH, Theme.panelBg());
        guiGraphics.fill(x - 1, contentY - 1, x + compassSize + 1, contentY + contentH + 1, Theme.panelBorder());
        // Same layering as the title bar: the border rectangle goes first, then the panel fill on
        // top, so only the outer frame keeps the border colour.
        guiGraphics.fill(x, contentY, x + compassSize, contentY + contentH, Theme.panelBg());

        // Get player direction
        Minecraft mc = Minecraft.getInstance();
        // Without a player the boxes are still drawn, but the content area stays empty.
        if (mc.player != null) {
            if (isHiddenState) {
                // Center the image in the content area
                renderCompassImage(guiGraphics, x, contentY, compassSize, contentH, mc.player.getYRot());
            } else {
                String direction = getPlayerDirection(mc.player.getYRot());
                int textWidth = font.width(direction);
                // Centres the label horizontally: a 12-pixel-wide string in the 36-pixel box
                // starts at x + 12.
                int textX = x + (compassSize - textWidth) / 2;
                Objects.requireNonNull(font);
                // Uses 9 as the text height, so in the 24-pixel content area (24 - 9) / 2 = 7
                // places the text 7 pixels below its top.
                int textY = contentY + (contentH - 9) / 2; // Centered vertically
                int color = Theme.isLight() ? 0xFF333333 : 0xFFFFFFFF;
                guiGraphics.drawString(font, direction, textX, textY, color, false);
            }
        }

        // Render right-click context menu last
        if (showContextMenu) {
            // Drawn after everything else so the menu lies on top of the compass.
            renderContextMenu(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * Render compass arrow rotated according to player's yaw.
     */
    private void renderCompassImage(GuiGraphics guiGraphics, int x, int y, int width, int height, float playerYaw) {
        ResourceLocation texture = Theme.icon("compass");
        // Turns the yaw into the icon's screen rotation: yaw 0 gives 180 degrees and yaw 90 gives
        // 90.
        float rotationDegrees = -playerYaw + 180.0f;
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        int size = 16; // 16x16 arrow
        
        PoseStack poseStack = guiGraphics.pose();
        poseStack.pushPose();
        // The code translates to the centre, rotates, then shifts back by half the icon size. This
        // makes the 16-pixel icon spin about its own middle rather than its top-left corner.
        poseStack.translate(centerX, centerY, 0.0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(rotationDegrees));
        poseStack.translate(-size / 2.0, -size / 2.0, 0.0);
        
        try {
            // Drawn at the local origin because the pose already carries the position and
            // rotation. If the blit throws, the fallback arrow is drawn in the same rotated frame.
            guiGraphics.blit(texture, 0, 0, 0.0f, 0.0f, size, size, size, size);
        } catch (Throwable t) {
            // Fallback: simple arrow using fill
            drawSimpleArrow(guiGraphics, 0, 0, size);
        }
        // Restores the pose so the rotation does not carry into later drawing.
        poseStack.popPose();
    }

    /**
     * Fallback simple arrow rendering using basic fills.
     */
    private void drawSimpleArrow(GuiGraphics guiGraphics, int x, int y, int size) {
        // All coordinates are local to the 16-pixel icon square. The shaft spans x 7 to 9 and y 4
        // to 14, and the head narrows from six pixels wide at y 4 to two pixels at y 2.
        int centerX = x + size / 2;
        int color = 0xFFFF0000; // Red arrow
        
        // Vertical line (arrow shaft)
        guiGraphics.fill(centerX - 1, y + 4, centerX + 1, y + size - 2, color);
        // Arrow head
        guiGraphics.fill(centerX - 3, y + 4, centerX + 3, y + 5, color);
        guiGraphics.fill(centerX - 2, y + 3, centerX + 2, y + 4, color);
        guiGraphics.fill(centerX - 1, y + 2, centerX + 1, y + 3, color);
    }

    /**
     * Convert yaw to cardinal direction (N, NE, E, SE, S, SW, W, NW).
     */
    private String getPlayerDirection(float yaw) {
        // Normalize yaw to 0-360
        yaw = Mth.wrapDegrees(yaw);
        // wrapDegrees gives a value from -180 up to 180, so adding 360 to negatives puts every yaw
        // in 0 to 360. For example, -90 becomes 270, which maps to E.
        if (yaw < 0) yaw += 360;

        // Determine direction based on 8 cardinal directions
        if (yaw >= 337.5 || yaw < 22.5) {
            // Each name covers a 45-degree sector centred on a multiple of 45. This first sector
            // wraps across 0, so 350 and 10 both give S, while 180 lands in N.
            return "S";
        } else if (yaw >= 22.5 && yaw < 67.5) {
            return "SW";
        } else if (yaw >= 67.5 && yaw < 112.5) {
            return "W";
        } else if (yaw >= 112.5 && yaw < 157.5) {
            return "NW";
        } else if (yaw >= 157.5 && yaw < 202.5) {
            return "N";
        } else if (yaw >= 202.5 && yaw < 247.5) {
            return "NE";
        } else if (yaw >= 247.5 && yaw < 292.5) {
            return "E";
        } else {
            return "SE";
        }
    }

    @Override
    protected boolean hasSideEars() {
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only a left-button release that ends a drag is handled here. Because it returns true,
        // the base handler never sees that release.
        if (isDragging && button == 0) {
            isDragging = false;
            savePositionToConfig();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected void togglePin() {
        super.togglePin();
        // Saving after super ensures the toggled value is the one written.
        savePinStateToConfig();
    }

    @Override
    protected String getContextMenuLabel() {
        boolean on = OverlayConfig.COMPASS_USE_IMAGE_MODE.get();
        // The label names the action a click will take, so it reads "disable" while image mode is
        // on.
        return on ? Component.translatable("nomadsshell.ui.disable_image_mode").getString() : Component.translatable("nomadsshell.ui.enable_image_mode").getString();
    }

    @Override
    protected void handleContextMenuAction() {
        boolean current = OverlayConfig.COMPASS_USE_IMAGE_MODE.get();
        // Flipping and saving the config is enough, since the next frame reads the new value.
        OverlayConfig.COMPASS_USE_IMAGE_MODE.set(!current);
        OverlayConfig.SPEC.save();
    }
}
