/*
 * Provides a draggable, pinnable panel base for HUD-style overlay widgets built on AbstractWidget.
 * renderWidget draws four things in turn: the shared background, the subclass's main content, a
 * title-bar hover tint and the pin button. When the menu is open, it then draws a text context
 * menu supplied by the subclass. mouseClicked sends left clicks to an open menu first, then any
 * click on the pin button toggles it, right clicks on the title bar open the menu, and other left
 * clicks inside the bounds start a drag that mouseDragged and mouseReleased continue and end. Size
 * depends on the expanded flag and on a compact mode chosen from the GUI-scaled window size, and
 * every move goes through setPosition, which clamps to the screen.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class OverlayWidget extends AbstractWidget {

    protected boolean isDragging = false;
    protected boolean isPinned = false;
    protected boolean isExpanded = false;
    protected boolean canExpand = false;

    /**
     * Distance from the widget's top-left corner to the cursor when the drag began, so the grabbed
     * point stays under the cursor.
     */
    protected int dragOffsetX = 0;
    protected int dragOffsetY = 0;

    /**
     * Position that resetPosition returns to; set by the constructor and by setDefaultPosition
     * while not pinned.
     */
    protected int defaultX;
    protected int defaultY;

    /**
     * Normal sizes, used when the GUI-scaled window is at least 800 wide and 600 high; the compact
     * set below applies otherwise.
     */
    protected static final int BASE_WIDTH = 36;
    protected static final int BASE_HEIGHT = 36;
    protected static final int EXPANDED_WIDTH = 72;
    protected static final int EXPANDED_HEIGHT = 70;

    protected static final int COMPACT_WIDTH = 28;
    protected static final int COMPACT_HEIGHT = 28;
    protected static final int COMPACT_EXPANDED_WIDTH = 56;
    protected static final int COMPACT_EXPANDED_HEIGHT = 56;

    protected static final int PIN_BUTTON_SIZE = 8;
    protected static final int EXPAND_BUTTON_SIZE = 8;

    protected Font font;

    /**
     * Top-left corner of the context menu, taken from the right-click point; read only while
     * showContextMenu is true.
     */
    protected boolean showContextMenu = false;
    protected int contextMenuX = 0;
    protected int contextMenuY = 0;

    /**
     * Strip that counts as the title bar for the hover tint and the right-click menu; the 8-pixel
     * pin button at y+2 lies inside it.
     */
    protected static final int TITLE_BAR_HEIGHT = 12;

    public OverlayWidget(int x, int y, Component message, Font font) {
        super(x, y, BASE_WIDTH, BASE_HEIGHT, message);
        this.defaultX = x;
        this.defaultY = y;
        this.font = font;
        // The size passed to super is the base size, and this call may replace it with the compact
        // one, e.g. a 640x480 scaled window gives 28x28. The start position is stored unclamped.
        updateWidgetDimensions();
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int currentWidth = this.width;
        int currentHeight = this.height;

        // shared panel background + border
        drawWidgetBackground(guiGraphics, currentWidth, currentHeight);

        renderMainContent(guiGraphics, mouseX, mouseY, partialTick);

        // The tint is a 0x30-alpha black or white wash over the top 12 pixels, and it stays on
        // while dragging even if the cursor outruns the title bar.
        if (isTitleBarHovered(mouseX, mouseY) || isDragging) {
            int x = getX();
            int y = getY();
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, hoverOverlay);
        }

        renderControlButtons(guiGraphics, mouseX, mouseY, currentWidth, currentHeight);

        if (showContextMenu) {
            renderContextMenu(guiGraphics, mouseX, mouseY);
        }
    }

    // Base panel: same flat rectangle for every widget. Subclasses override
    // hasSideEars() to add small vertical tabs on both sides.
    protected void drawWidgetBackground(GuiGraphics guiGraphics, int currentWidth, int currentHeight) {
        int x = getX();
        int y = getY();
        int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;

        // border
        guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, Theme.panelBg());
        guiGraphics.fill(x -1, y - 1, x + currentWidth + 1, y + currentHeight + 1, Theme.panelBorder());
        guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, Theme.panelBg());

        // optional side ears
        if (hasSideEars()) {
            // left ear
            guiGraphics.fill(x - 3, y + 2, x - 1, y + 8, Theme.panelBorder());
            guiGraphics.fill(x - 2, y + 3, x - 1, y + 7, Theme.panelBg());
            // right ear
            int rightEarX = x + currentWidth + 1;
            guiGraphics.fill(rightEarX, y +2, rightEarX + 2, y + 8, Theme.panelBorder());
            guiGraphics.fill(rightEarX, y + 3, rightEarX + 1, y + 7, Theme.panelBg());
        }
    }

    // override to return true for widgets that should draw side tabs
    protected boolean hasSideEars() {
        return false;
    }

    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        int x = getX();
        int y = getY();

        guiGraphics.pose().pushPose();
        // Pushes the buttons 500 units forward so they draw over whatever renderMainContent put in
        // the same corner; the push and pop pair keeps the shift out of later drawing.
        guiGraphics.pose().translate(0, 0, 500);

        // The pin button is an 8x8 square 2 pixels in from the top-right corner; mouseClicked
        // recomputes the same square, so the two must change together.
        int pinX = x + currentWidth - PIN_BUTTON_SIZE - 2;
        int pinY = y + 2;
        boolean pinHovered = mouseX >= pinX && mouseX <= pinX + PIN_BUTTON_SIZE &&
                mouseY >= pinY && mouseY <= pinY + PIN_BUTTON_SIZE;

        guiGraphics.fill(pinX, pinY, pinX + PIN_BUTTON_SIZE, pinY + PIN_BUTTON_SIZE, Theme.buttonBg(pinHovered));
        if (isPinned) {
            // locked glyph
            int c = Theme.textOnPanel();
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 6, c);
            guiGraphics.fill(pinX + 2, pinY + 2, pinX + 6, pinY + 3, c); // top bar
        } else {
            // unlocked glyph
            int c = Theme.textOnPanel();
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 2, c);
            guiGraphics.fill(pinX + 3, pinY + 5, pinX + 5, pinY + 6, c);
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 3, pinY + 6, c);
            guiGraphics.fill(pinX + 5, pinY + 2, pinX + 5, pinY + 6, c);
        }
        guiGraphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isActive()) return false;

        // While the menu is open, every left click is consumed: a hit runs the chosen entry, a
        // miss just closes the menu, and neither reaches the pin or drag handling.
        if (button == 0 && showContextMenu) {
            boolean handled = handleContextMenuClick(mouseX, mouseY);
            if (handled) return true;
            showContextMenu = false;
            return true;
        }

        int x = getX();
        int y = getY();
        int currentWidth = this.width;
        int currentHeight = this.height;

        int pinX = x + currentWidth - PIN_BUTTON_SIZE - 2;
        int pinY = y + 2;
        // Tested before the title-bar check because the button lies inside the title bar; any
        // mouse button toggles the pin.
        if (mouseX >= pinX && mouseX <= pinX + PIN_BUTTON_SIZE &&
                mouseY >= pinY && mouseY <= pinY + PIN_BUTTON_SIZE) {
            togglePin();
            return true;
        }

        if (button == 1) {
            boolean titleBar = mouseX >= x && mouseX <= x + currentWidth &&
                    mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
            if (titleBar) {
                showContextMenu = true;
                contextMenuX = (int) mouseX;
                contextMenuY = (int) mouseY;
                return true;
            }
        }

        // Returns true for left clicks inside the bounds even when pinned, where startDragging
        // does nothing, so a pinned widget still swallows the click.
        if (mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight && button == 0) {
            startDragging((int) mouseX, (int) mouseY);
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    protected void renderContextMenu(GuiGraphics g, int mouseX, int mouseY) {
        String label = getContextMenuLabel();
        if (label == null) {
            showContextMenu = false;
            return;
        }
        // Each newline-separated line is one entry, 12 pixels tall, and the box is 10 pixels wider
        // than the widest line; handleContextMenuClick repeats this layout to hit-test.
        String[] lines = label.split("\\n");
        int w = 0;
        for (String line : lines) w = Math.max(w, font.width(line) + 10);
        int h = 12 * lines.length;
        int x = contextMenuX;
        int y = contextMenuY;

        g.fill(x, y, x + w, y + h, Theme.panelBg());
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, Theme.panelBorder());

        for (int i = 0; i < lines.length; i++) {
            int ly = y + i * 12;
            boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= ly && mouseY <= ly + 12;
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            if (hovered) {
                g.fill(x, ly, x + w, ly + 12, hoverOverlay);
            }
            g.drawString(font, lines[i], x + 5, ly + 2, Theme.textOnPanel());
        }
    }

    protected boolean handleContextMenuClick(double mouseX, double mouseY) {
        String label = getContextMenuLabel();
        if (label == null) {
            showContextMenu = false;
            return false;
        }
        String[] lines = label.split("\\n");
        int w = 0;
        for (String line : lines) w = Math.max(w, font.width(line) + 10);
        int h = 12 * lines.length;
        int x = contextMenuX;
        int y = contextMenuY;

        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (inside) {
            showContextMenu = false;
            // Row from vertical offset: three entries make h 36, and a click 25 pixels below the
            // top gives index 2. A click on the bottom edge gives 3, which the clamp folds back to
            // 2 because the bounds test is inclusive.
            int index = (int) ((mouseY - y) / 12.0);
            if (index < 0) index = 0;
            if (index >= lines.length) index = lines.length - 1;
            handleContextMenuAction(index);
            return true;
        }
        showContextMenu = false;
        return false;
    }

    /**
     * Subclasses return newline-separated entries; null means no menu, and both rendering and
     * click handling then close it.
     */
    protected String getContextMenuLabel() {
        return null;
    }

    protected void handleContextMenuAction() { }

    /**
     * By default this ignores which entry was picked and calls the no-argument hook, so subclasses
     * can override either form.
     */
    protected void handleContextMenuAction(int index) {
        handleContextMenuAction();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (isDragging && button == 0) {
            // Subtracting the stored offset keeps the grabbed point under the cursor, and
            // setPosition then clamps the result.
            setPosition((int) mouseX - dragOffsetX, (int) mouseY - dragOffsetY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (isDragging && button == 0) {
            stopDragging();
            return true;
        }
        return false;
    }

    /**
     * Pinned widgets never enter the drag state, so mouseDragged and mouseReleased ignore them.
     */
    protected void startDragging(int mouseX, int mouseY) {
        if (!isPinned) {
            isDragging = true;
            dragOffsetX = mouseX - getX();
            dragOffsetY = mouseY - getY();
        }
    }

    protected void stopDragging() {
        if (isDragging) {
            isDragging = false;
        }
    }

    protected void togglePin() {
        isPinned = !isPinned;
    }

    protected void toggleExpansion() {
        // Has no effect unless a subclass sets canExpand; the size is recomputed on each toggle.
        if (canExpand) {
            isExpanded = !isExpanded;
            updateWidgetDimensions();
        }
    }

    protected void updateWidgetDimensions() {
        boolean useCompactMode = shouldUseCompactMode();

        // Expanding doubles the compact size from 28 to 56, while the normal size grows from 36x36
        // to 72x70.
        if (isExpanded) {
            this.width = useCompactMode ? COMPACT_EXPANDED_WIDTH : EXPANDED_WIDTH;
            this.height = useCompactMode ? COMPACT_EXPANDED_HEIGHT : EXPANDED_HEIGHT;
        } else {
            this.width = useCompactMode ? COMPACT_WIDTH : BASE_WIDTH;
            this.height = useCompactMode ? COMPACT_HEIGHT : BASE_HEIGHT;
        }
    }

    protected boolean shouldUseCompactMode() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getWindow() != null) {
            int screenWidth = mc.getWindow().getGuiScaledWidth();
            int screenHeight = mc.getWindow().getGuiScaledHeight();
            // Compact when either scaled dimension is small, e.g. 854x480 counts as compact
            // because its height is under 600. With no window, it falls back to normal size.
            return screenWidth < 800 || screenHeight < 600;
        }
        return false;
    }

    /**
     * Goes through setPosition, so a stored default that no longer fits the screen is clamped.
     */
    public void resetPosition() {
        setPosition(defaultX, defaultY);
    }

    public void setPosition(int x, int y) {
        x = constrainToScreenBounds(x, this.width, true);
        y = constrainToScreenBounds(y, this.height, false);

        this.setX(x);
        this.setY(y);
    }

    // on small screens the widget may hang partly off-screen, keeping a visible strip
    private int constrainToScreenBounds(int pos, int size, boolean isX) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) return pos;

        // Width and height both use the 800 threshold below, so a 1024x600 window keeps strict
        // bounds vertically too.
        int screenSize = isX ? mc.getWindow().getGuiScaledWidth() : mc.getWindow().getGuiScaledHeight();

        int minPos = 0;
        int maxPos = screenSize - size;

        // Example: a 640-wide screen and a 36-wide widget give minVisible max(20, 7) = 20, so x
        // may run from -16 to 620 and at least 20 pixels stay visible. On a 1000-wide screen the
        // same widget stays within 0 to 964.
        if (screenSize < 800) {
            int minVisible = Math.max(20, size / 5);
            minPos = -size + minVisible;
            maxPos = screenSize - minVisible;
        }
        return Math.max(minPos, Math.min(maxPos, pos));
    }

    public void setDefaultPosition(int x, int y) {
        // Ignored while pinned, so layout code cannot move a widget the user has locked, whereas
        // forceUpdatePosition moves it regardless.
        if (!isPinned) {
            defaultX = x;
            defaultY = y;
            setPosition(x, y);
        }
    }

    public void forceUpdatePosition(int x, int y) {
        setPosition(x, y);
    }

    public void onHoverStateChanged(boolean hovered) {
    }

    protected abstract void renderMainContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);

    protected abstract void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        if (isPinned) {
        }
    }

    public boolean isPinned() {
        return isPinned;
    }

    /**
     * Uses the same inclusive 12-pixel strip as the right-click test in mouseClicked, so the tint
     * marks exactly where a right click opens the menu.
     */
    protected boolean isTitleBarHovered(int mouseX, int mouseY) {
        int x = getX();
        int y = getY();
        int currentWidth = this.width;
        return mouseX >= x && mouseX <= x + currentWidth &&
                mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public boolean isDragging() {
        return isDragging;
    }

    public boolean canExpand() {
        return canExpand;
    }
}
