/*
 * Draws a draggable overlay panel of on/off switches for guardian shell abilities, with one row
 * for each ability the worn shell's tier unlocks (tiers 6 through 10) and an armor caption for
 * tiers 1 through 10. Height is rebuilt on every render from the same wrapped-label row heights,
 * and mouseClicked walks those rows in the same order and offsets to find which switch was hit. A
 * hit sends a ToggleGuardianSettingPacket to the server instead of changing state locally, and the
 * switch states are read back through WidgetDataHelper each frame. Position, pin state and image
 * mode are written to OverlayConfig whenever they change. When image mode is on and the idle timer
 * has run out, the panel shrinks to a centered shield icon until the mouse hovers over it.
 */
package com.gallefen.nomadsshell.client.screen.overlay.guardian;

import com.gallefen.nomadsshell.client.screen.overlay.LockableWidget;
import com.gallefen.nomadsshell.client.screen.overlay.OverlayIdleState;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.ToggleGuardianSettingPacket;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class GuardianWidget extends LockableWidget {

    private final IShellMenu menu;
    /**
     * Recomputed at the start of each render from the image-mode setting and the idle timer, and
     * cleared by any click inside the panel.
     */
    private boolean logoMode = false;

    /**
     * A saved coordinate of exactly 0 counts as unset and yields the caller's default, so a panel
     * left at x = 0 reopens at defaultX.
     */
    private static int loadPositionX(int defaultX) {
        int configX = OverlayConfig.GUARDIAN_X.get();
        return configX != 0 ? configX : defaultX;
    }
    
    private static int loadPositionY(int defaultY) {
        int configY = OverlayConfig.GUARDIAN_Y.get();
        return configY != 0 ? configY : defaultY;
    }

    /**
     * Saved coordinates are resolved before the super call because LockableWidget receives the
     * position directly, and the size is computed here so width and height are valid before the
     * first render.
     */
    public GuardianWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.guardian"), font, WidgetUnlockSystem.WidgetType.GUARDIAN, menu);
        this.menu = menu;
        
        this.isPinned = OverlayConfig.GUARDIAN_PINNED.get();
        updateWidgetDimensions();
    }

    @Override
    protected void updateWidgetDimensions() {
        int requiredHeight = calculateRequiredHeight();
        // Width is fixed at 140, and the row layouts below derive their usable widths from it.
        this.width = 140;
        this.height = requiredHeight;
    }
    
    /**
     * Starts from 20, adds the wrapped height of each unlocked ability row, then adds 12 for the
     * armor caption, never returning less than 36. With no player or no worn shell it returns 36.
     * Example: tier 7 with both labels fitting on one line gives 20 + 14 + 14 + 12 = 60.
     */
    private int calculateRequiredHeight() {
        int height = 20;
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player != null) {
            ItemStack shell = ShellItem.findWornshell(player);
            if (!shell.isEmpty()) {
                WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.GUARDIAN;
                WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
                int tierLevel = currentTier.getLevel();
                
                // Gives textWidth = 132 - 30 - 10 = 92. renderMainContent and mouseClicked repeat
                // the same numbers so every row advances by the same amount in all three places.
                int availableWidth = 140 - 8;
                int buttonWidth = 30;
                int spacing = 10;
                int textWidth = availableWidth - buttonWidth - spacing;
                
                if (tierLevel >= 6) {
                    height += calculateTextHeight("nomadsshell.guardian.torch_light", textWidth);
                }
                if (tierLevel >= 7) {
                    height += calculateTextHeight("nomadsshell.guardian.powder_snow_assist", textWidth);
                }
                if (tierLevel >= 8) {
                    height += calculateTextHeight("nomadsshell.guardian.piglin_friendly", textWidth);
                }
                if (tierLevel >= 9) {
                    height += calculateTextHeight("nomadsshell.guardian.stealth_slowfall", textWidth);
                }
                if (tierLevel >= 10) {
                    height += calculateTextHeight("nomadsshell.guardian.standing_invisibility", textWidth);
                }
                
                // Every tier from 1 up has an armor caption from getArmorInfoForTier, so this
                // reserves one line for it.
                if (tierLevel >= 1) {
                    height += 12;
                }
            }
        }
        
        return Math.max(height, 36);
    }

    // Estimates the row height of a toggle label after word wrapping
    private int calculateTextHeight(String translationKey, int maxWidth) {
        // A label that fits within maxWidth takes a single 14-pixel row.
        String text = Component.translatable(translationKey).getString();
        if (this.font.width(text) <= maxWidth) {
            return 14;
        }
        
        // Packs words greedily, measuring each word with a trailing space. With the usual 9-pixel
        // font line height, two lines give 2 * 9 + 2 = 20, and one line is lifted back to the 14
        // minimum.
        String[] words = text.split(" ");
        int lines = 1;
        int currentWidth = 0;
        
        for (String word : words) {
            int wordWidth = this.font.width(word + " ");
            if (currentWidth + wordWidth > maxWidth) {
                lines++;
                currentWidth = wordWidth;
            } else {
                currentWidth += wordWidth;
            }
        }
        
        return Math.max(14, lines * this.font.lineHeight + 2);
    }

    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void renderMainContent(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Size is recomputed every frame because the shell's tier and the translated labels can
        // change while the overlay is open. mouseClicked hit-tests against the width and height
        // left by the last render.
        updateWidgetDimensions();
        
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        boolean imageEnabled = OverlayConfig.GUARDIAN_USE_IMAGE_MODE.get();
        logoMode = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.GUARDIAN);
        boolean hoveredWidget = mouseX >= x && mouseX <= x+w && mouseY >= y && mouseY <= y+h;
        // Hovering anywhere over the panel brings back the full view even in logo mode. The icon
        // is centred in the area below the 12-pixel title strip.
        if (logoMode && !hoveredWidget) {
            renderLogoIcon(g, x, y+12, w, h-12);
            return;
        }
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The logo path above runs before these checks, so the icon can still appear when no
        // player or shell is present, while the full panel draws nothing.
        if (player == null) return;
        
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) {
            return;
        }
        
        WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.GUARDIAN;
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
        int tierLevel = currentTier.getLevel();
        
        g.fill(x, y, x+w, y+12, Theme.titleBarBg());
        // The border rectangle reaches one pixel past the left, right and top of the title bar.
        // Repainting the title bar afterwards leaves only that one-pixel outline visible.
        g.fill(x-1, y-1, x+w+1, y+12, Theme.panelBorder());
        g.fill(x, y, x+w, y+12, Theme.titleBarBg());
        
        boolean titleBarHovered = mouseX >= x && mouseX <= x+w && mouseY >= y && mouseY <= y+12;
        if (titleBarHovered || isDragging) {
            // A translucent overlay darkens the title bar on a light theme and lightens it on a
            // dark one. It also stays on while dragging.
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30ffffff;
            g.fill(x, y, x+w, y+12, hoverOverlay);
        }
        
        int contentY = y + 12;
        int contentHeight = h - 12;
        
        g.fill(x, contentY, x+w, contentY+contentHeight, Theme.panelBg());
        
        // States are read fresh each frame, so a switch changed on the server shows up on the next
        // render without any local bookkeeping.
        boolean torch = WidgetDataHelper.isGuardianTorchEnabled(player);
        boolean snow = WidgetDataHelper.isGuardianSnowEnabled(player);
        boolean pig = WidgetDataHelper.isGuardianPiglinEnabled(player);
        boolean slowFall = WidgetDataHelper.isGuardianSlowfallEnabled(player);
        boolean invisibility = WidgetDataHelper.isGuardianInvisibilityEnabled(player);
        
        // The first row begins at y + 16, the same start offset mouseClicked uses for its hit
        // tests.
        int by = contentY + 4;
        
        int availableWidth = w - 8;
        int buttonWidth = 30;
        int spacing = 10;
        int textWidth = availableWidth - buttonWidth - spacing;
        
        // The order and per-row advance here must match calculateRequiredHeight and mouseClicked.
        // If a row is reordered or its advance changes in only one place, clicks no longer land on
        // the switch drawn under the cursor.
        if (tierLevel >= 6) {
            drawToggle(g, x + 4, by, availableWidth, 12, torch, 
                Component.translatable("nomadsshell.guardian.torch_light").getString());
            by += calculateTextHeight("nomadsshell.guardian.torch_light", textWidth);
        }
        
        if (tierLevel >= 7) {
            drawToggle(g, x + 4, by, availableWidth, 12, snow, 
                Component.translatable("nomadsshell.guardian.powder_snow_assist").getString());
            by += calculateTextHeight("nomadsshell.guardian.powder_snow_assist", textWidth);
        }
        
        if (tierLevel >= 8) {
            drawToggle(g, x + 4, by, availableWidth, 12, pig, 
                Component.translatable("nomadsshell.guardian.piglin_friendly").getString());
            by += calculateTextHeight("nomadsshell.guardian.piglin_friendly", textWidth);
        }
        
        if (tierLevel >= 9) {
            drawToggle(g, x + 4, by, availableWidth, 12, slowFall, 
                Component.translatable("nomadsshell.guardian.stealth_slowfall").getString());
            by += calculateTextHeight("nomadsshell.guardian.stealth_slowfall", textWidth);
        }
        
        if (tierLevel >= 10) {
            drawToggle(g, x + 4, by, availableWidth, 12, invisibility, 
                Component.translatable("nomadsshell.guardian.standing_invisibility").getString());
            by += calculateTextHeight("nomadsshell.guardian.standing_invisibility", textWidth);
        }
        
        // The caption is drawn directly below the last unlocked row, in the 12 pixels
        // calculateRequiredHeight reserved for it.
        String armorInfo = getArmorInfoForTier(tierLevel);
        if (!armorInfo.isEmpty()) {
            g.drawString(this.font, armorInfo, x + 4, by, Theme.textSecondary());
        }
    }
    
    /**
     * Tiers 1 to 10 each map to one caption key. Any other value returns an empty string, and the
     * caller then skips drawing.
     */
    private String getArmorInfoForTier(int tierLevel) {
        return switch (tierLevel) {
            case 1 -> Component.translatable("nomadsshell.guardian.armor.leather").getString();
            case 2 -> Component.translatable("nomadsshell.guardian.armor.golden").getString();
            case 3 -> Component.translatable("nomadsshell.guardian.armor.iron").getString();
            case 4 -> Component.translatable("nomadsshell.guardian.armor.diamond").getString();
            case 5 -> Component.translatable("nomadsshell.guardian.armor.netherite").getString();
            case 6 -> Component.translatable("nomadsshell.guardian.armor.netherite_torch").getString();
            case 7 -> Component.translatable("nomadsshell.guardian.armor.netherite_snow").getString();
            case 8 -> Component.translatable("nomadsshell.guardian.armor.netherite_piglin").getString();
            case 9 -> Component.translatable("nomadsshell.guardian.armor.netherite_slowfall").getString();
            case 10 -> Component.translatable("nomadsshell.guardian.armor.netherite_invisibility").getString();
            default -> "";
        };
    }

    /**
     * Draws an ON/OFF pill (green when on, red when off) with a one-pixel border made of four thin
     * fills, then the label 10 pixels right of the pill text. Example: with w = 132 and a pill
     * text width of 15, the label starts 29 pixels in and may wrap within 132 - 29 - 4 = 99
     * pixels.
     */
    private void drawToggle(GuiGraphics g, int x, int y, int w, int h, boolean on, String label) {
        String toggleText = on ? Component.translatable("nomadsshell.ui.on").getString() : Component.translatable("nomadsshell.ui.off").getString();
        int toggleTextWidth = this.font.width(toggleText);
        int toggleTextHeight = this.font.lineHeight;
        int buttonBg = on ? 0xFF2A5A2A : 0xFF5A2A2A;
        int buttonBorder = on ? 0xFF55FF55 : 0xFFFF5555;
        g.fill(x + 4, y + 1, x + 4 + toggleTextWidth + 6, y + 1 + toggleTextHeight + 2, buttonBg);
        g.fill(x + 3, y, x + 4 + toggleTextWidth + 7, y + 1, buttonBorder);
        g.fill(x + 3, y + toggleTextHeight + 2, x + 4 + toggleTextWidth + 7, y + toggleTextHeight + 3, buttonBorder);
        g.fill(x + 3, y, x + 4, y + toggleTextHeight + 3, buttonBorder);
        g.fill(x + 4 + toggleTextWidth + 6, y, x + 4 + toggleTextWidth + 7, y + toggleTextHeight + 3, buttonBorder);
        g.drawString(this.font, toggleText, x + 7, y + 2, 0xFFFFFFFF);
        
        int labelStartX = x + 4 + toggleTextWidth + 10;
        int availableWidth = w - (labelStartX - x) - 4;
        drawWrappedText(g, label, labelStartX, y + 2, availableWidth, Theme.textPrimary());
    }
    
    /**
     * Greedy word wrap. Each line is flushed when the next word would overflow it, and every
     * following line is drawn one font line height lower. A single word wider than maxWidth still
     * goes on its own line unbroken.
     */
    private void drawWrappedText(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        if (this.font.width(text) <= maxWidth) {
            g.drawString(this.font, text, x, y, color);
            return;
        }
        
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        int currentY = y;
        
        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            
            if (this.font.width(testLine) <= maxWidth) {
                currentLine = new StringBuilder(testLine);
            } else {
                if (currentLine.length() > 0) {
                    g.drawString(this.font, currentLine.toString(), x, currentY, color);
                    currentY += this.font.lineHeight;
                }
                currentLine = new StringBuilder(word);
            }
        }
        
        if (currentLine.length() > 0) {
            g.drawString(this.font, currentLine.toString(), x, currentY, color);
        }
    }

    @Override
    protected String getContextMenuLabel() {
        // The menu label always offers the opposite of the current image-mode setting.
        boolean enabled = OverlayConfig.GUARDIAN_USE_IMAGE_MODE.get();
        return enabled ? Component.translatable("nomadsshell.ui.disable_image_mode").getString() : Component.translatable("nomadsshell.ui.enable_image_mode").getString();
    }

    @Override
    protected void handleContextMenuAction() {
        boolean enabled = OverlayConfig.GUARDIAN_USE_IMAGE_MODE.get();
        // The flipped value takes effect at the next render through renderMainContent. A failed
        // save is ignored, so the change may last only for the session.
        OverlayConfig.GUARDIAN_USE_IMAGE_MODE.set(!enabled);
        try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
    }

    private void renderLogoIcon(GuiGraphics guiGraphics, int x, int contentY, int currentWidth, int currentHeight) {
        int iconSize = 16;
        // Centres a 16-pixel icon. Example: on a 140-wide panel it sits (140 - 16) / 2 = 62 pixels
        // from the left edge.
        int iconX = x + (currentWidth - iconSize) / 2;
        int iconY = contentY + (currentHeight - iconSize) / 2;
        guiGraphics.blit(Theme.icon("shield"), iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Inactive panels and clicks outside the bounds return false, so the event can reach other
        // listeners.
        if (!this.isActive()) return false;
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (!inside) return false;
        
        // Runs before the player and shell checks, so any click inside resets the idle timer and
        // leaves logo mode even when there is nothing to toggle.
        OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.GUARDIAN);
        logoMode = false;
        
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return false;
        
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return false;
        
        WidgetUnlockSystem.WidgetType widgetType = WidgetUnlockSystem.WidgetType.GUARDIAN;
        WidgetUnlockSystem.WidgetTier currentTier = WidgetUnlockSystem.getWidgetTier(widgetType, shell);
        int tierLevel = currentTier.getLevel();
        
        // Only the left button is tested against the switches. y + 16 mirrors the contentY + 4
        // start used by renderMainContent.
        if (button == 0) {
            int by = y + 16;
            
            int availableWidth = w - 8;
            int buttonWidth = 30;
            int spacing = 10;
            int textWidth = availableWidth - buttonWidth - spacing;
            
            if (tierLevel >= 6) {
                if (isClickingOnToggle(mouseX, mouseY, x + 4, by)) {
                    // Only a request is sent. The visible state changes once the server's answer
                    // is reflected through WidgetDataHelper, and returning true stops the click
                    // reaching the superclass.
                    PacketDistributor.sendToServer(new ToggleGuardianSettingPacket(ToggleGuardianSettingPacket.Setting.TORCH));
                    return true;
                }
                by += calculateTextHeight("nomadsshell.guardian.torch_light", textWidth);
            }
            
            if (tierLevel >= 7) {
                if (isClickingOnToggle(mouseX, mouseY, x + 4, by)) {
                    PacketDistributor.sendToServer(new ToggleGuardianSettingPacket(ToggleGuardianSettingPacket.Setting.SNOW));
                    return true;
                }
                by += calculateTextHeight("nomadsshell.guardian.powder_snow_assist", textWidth);
            }
            
            if (tierLevel >= 8) {
                if (isClickingOnToggle(mouseX, mouseY, x + 4, by)) {
                    PacketDistributor.sendToServer(new ToggleGuardianSettingPacket(ToggleGuardianSettingPacket.Setting.PIGLIN));
                    return true;
                }
                by += calculateTextHeight("nomadsshell.guardian.piglin_friendly", textWidth);
            }
            
            if (tierLevel >= 9) {
                if (isClickingOnToggle(mouseX, mouseY, x + 4, by)) {
                    PacketDistributor.sendToServer(new ToggleGuardianSettingPacket(ToggleGuardianSettingPacket.Setting.STEALTH));
                    return true;
                }
                by += calculateTextHeight("nomadsshell.guardian.stealth_slowfall", textWidth);
            }
            
            if (tierLevel >= 10) {
                if (isClickingOnToggle(mouseX, mouseY, x + 4, by)) {
                    PacketDistributor.sendToServer(new ToggleGuardianSettingPacket(ToggleGuardianSettingPacket.Setting.INVISIBILITY));
                    return true;
                }
            }
            
        }
        
        // Right clicks, title-bar presses and left clicks that miss every switch go to
        // LockableWidget's handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    private boolean isClickingOnToggle(double mouseX, double mouseY, int x, int y) {
        // The hit box is a fixed 35 by 12 pixels starting where the pill is drawn. It is not
        // measured from the ON/OFF text, so it can be a little wider than the pill itself.
        int buttonWidth = 35;
        return mouseX >= x + 4 && mouseX <= x + 4 + buttonWidth && mouseY >= y && mouseY <= y + 12;
    }
    
    private boolean inside(double mx, double my, int x, int y, int w, int h) { 
        return mx >= x && mx <= x+w && my >= y && my <= y+h; 
    }
    
    /**
     * Every position change is written straight to config, and so are the Y change and the end of
     * a drag below.
     */
    @Override
    public void setX(int x) {
        super.setX(x);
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
        savePinStateToConfig();
    }
    
    /**
     * Exceptions are swallowed, so a failed config write never interrupts moving the panel. The
     * position then simply isn't restored next time.
     */
    private void savePositionToConfig() {
        try {
            OverlayConfig.GUARDIAN_X.set(this.getX());
            OverlayConfig.GUARDIAN_Y.set(this.getY());
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {}
    }
    
    private void savePinStateToConfig() {
        try {
            OverlayConfig.GUARDIAN_PINNED.set(this.isPinned);
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {}
    }
    
    /**
     * Saving again when a drag ends keeps the final resting position in config.
     */
    @Override
    protected void stopDragging() {
        super.stopDragging();
        savePositionToConfig();
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release the superclass does not take is still consumed when it falls inside the panel,
        // so it does not pass through to whatever lies underneath.
        if (super.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (inside) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!isActive()) return false;
        
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        // A drag starting in the 12-pixel title strip goes to the superclass. A drag over the body
        // is consumed without moving the panel, and a drag outside the panel is passed to the
        // superclass as well.
        if (mouseY >= y && mouseY <= y + 12 && mouseX >= x && mouseX <= x + w) {
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }
        
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            return true;
        }
        
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isActive()) return false;
        
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        // Scrolling over the panel is consumed even though nothing scrolls, which stops it from
        // reaching anything underneath.
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (!inside) return false;
        
        return true;
    }
}
