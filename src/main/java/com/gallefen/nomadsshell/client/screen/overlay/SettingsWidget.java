/*
 * Draws a draggable, pinnable overlay panel and handles its clicks. Collapsed, it is a 36x36
 * settings icon; expanded, it is a column of controls for the shell item and the overlay config.
 * renderMainContent, renderExpandedContent and mouseClicked each lay out the same rows from
 * matching y offsets, so a layout change must be made in all three and in calculateExpandedHeight.
 * Size clicks go through changeDimension, which shows the new size at once, applies it to the menu
 * and sends it to the server, while updateCurrentDimensions keeps showing that cached size until
 * the shell stack reports it. Tooltip, throwing, mode, row and tab settings are written to
 * OverlayConfig and saved, then the menu and overlay manager re-layout.
 */
package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.AllSettingsScreen;
import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.config.ShellConfig;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.item.ShellTier;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.UpdateShellDimensionsPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Settings Widget
 * <p>
 * Compact widget for shell configuration.
 * Features: Settings icon, expand, pin, drag.
 * </p>
 */
public class SettingsWidget extends OverlayWidget {
    // Sizes
    private static final int MIN_WIDTH = 1;
    private static final int MIN_HEIGHT = 1;
    /**
     * Expanded width is fixed at 150, but the expanded height is only a floor here:
     * calculateExpandedHeight returns at least 168, so the 60 never wins.
     */
    private static final int SETTINGS_EXPANDED_WIDTH = 150;
    private static final int SETTINGS_EXPANDED_HEIGHT = 60;

    private final IShellMenu menu;
    /**
     * May be null; every use below checks it, and without it the memorize toggle and the overlay
     * recalculation are skipped.
     */
    private final OverlayManager overlayManager;
    /**
     * Refreshed on each renderMainContent call and read by updateWidgetNarration and by the
     * collapsed hover overlay.
     */
    private boolean isHovering = false;
    private boolean isInitializing = true; // Flag to prevent config saves during initialization

    // Dimension tracking
    private int shellWidth = 0;
    private int shellHeight = 0;
    /**
     * Limits for the + buttons. They stay 16 until updateCurrentDimensions replaces them with the
     * tier's configured maximum, or with 9x6 when the menu has no shell stack.
     */
    private int maxWidth = 16;
    private int maxHeight = 16;

    // Client-side dimension caching
    private int cachedWidth = -1;
    /**
     * -1 marks an empty cache, which the first updateCurrentDimensions with a shell fills from the
     * stack. hasPendingChanges is set when a size change is sent and cleared once the stack
     * reports the same width and height.
     */
    private int cachedHeight = -1;
    private boolean hasPendingChanges = false;

    // Animation effects
    private float animationTime = 0.0f;

    // Layout constants
    private static final int TITLE_BAR_HEIGHT = 12;
    private static final int CONTENT_MARGIN = 4;
    /**
     * BUTTON_SIZE is the square side of every +/- button and the height of the mode button.
     * BUTTON_SPACING is the gap around the 8 px pin and expand buttons.
     */
    private static final int BUTTON_SIZE = 12;
    private static final int BUTTON_SPACING = 2;

    // Toggle button sizing
    private static final int MEM_BTN_W = 130;
    private static final int MEM_BTN_H = 12;

    // Position loading from config
    private static int loadPositionX(int defaultX) {
        int configX = OverlayConfig.SETTINGS_X.get();
        return configX != 0 ? configX : defaultX;
    }

    private static int loadPositionY(int defaultY) {
        int configY = OverlayConfig.SETTINGS_Y.get();
        return configY != 0 ? configY : defaultY;
    }

    // Override position setters to save to config
    @Override
    public void setX(int x) {
        // Every move is written to config at once; savePositionToConfig ignores the call while the
        // constructor body is still running.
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
        // Persists the pin state as the base toggle leaves it.
        super.togglePin();
        savePinStateToConfig();
    }

    @Override
    protected void toggleExpansion() {
        // isExpanded is read after the base toggle, so the saved state and the size set below
        // follow whatever value it leaves.
        super.toggleExpansion();
        // Save expansion state to config
        saveExpandedStateToConfig();

        // Update size based on expansion state
        width = isExpanded ? SETTINGS_EXPANDED_WIDTH : (TITLE_BAR_HEIGHT + CONTENT_MARGIN * 2 + 16);
        // Collapsed size is 12 + 4*2 + 16 = 36 on both axes. Expanded height comes from
        // calculateExpandedHeight, for example 168 in display mode 0.
        height = isExpanded ? Math.max(SETTINGS_EXPANDED_HEIGHT, calculateExpandedHeight())
                : (TITLE_BAR_HEIGHT + CONTENT_MARGIN * 2 + 16);
    }

    // Config helper methods
    private void savePositionToConfig() {
        // Don't save during initialization to prevent overwriting loaded values
        if (isInitializing) {
            return;
        }

        try {
            // Any exception from setting or saving is swallowed, so the widget still moves even if
            // the stored position is not updated.
            OverlayConfig.SETTINGS_X.set(getX());
            OverlayConfig.SETTINGS_Y.set(getY());
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {
        }
    }

    private void savePinStateToConfig() {
        // Don't save during initialization to prevent overwriting loaded values
        if (isInitializing) {
            return;
        }

        try {
            // Same save pattern as the position: write, save the spec, and ignore failures.
            OverlayConfig.SETTINGS_PINNED.set(isPinned);
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {
        }
    }

    private void saveExpandedStateToConfig() {
        // Don't save during initialization to prevent overwriting loaded values
        if (isInitializing) {
            return;
        }

        try {
            // Stores the expansion flag so the constructor can reopen the widget in the same
            // state.
            OverlayConfig.SETTINGS_EXPANDED.set(isExpanded);
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {
        }
    }

    public SettingsWidget(int x, int y, Font font, IShellMenu menu, OverlayManager overlayManager) {
        // The saved position replaces x or y unless it is 0 on that axis. Pin and expansion are
        // read from config before the size is set, and updateCurrentDimensions runs once so the
        // first frame has shell limits. isInitializing is cleared last, so none of these steps
        // writes back to config.
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.settings"), font);
        this.menu = menu;
        this.overlayManager = overlayManager;

        // Enable expansion for this widget
        this.canExpand = true;

        // Load saved state from config
        this.isPinned = OverlayConfig.SETTINGS_PINNED.get();
        this.isExpanded = OverlayConfig.SETTINGS_EXPANDED.get();

        // Set initial size based on expansion state
        width = isExpanded ? SETTINGS_EXPANDED_WIDTH : (TITLE_BAR_HEIGHT + CONTENT_MARGIN * 2 + 16);
        height = isExpanded ? Math.max(SETTINGS_EXPANDED_HEIGHT, calculateExpandedHeight())
                : (TITLE_BAR_HEIGHT + CONTENT_MARGIN * 2 + 16);

        updateCurrentDimensions();

        // Mark initialization as complete
        this.isInitializing = false;
    }

    /**
     * Left empty because the title bar and panel backgrounds are painted inside renderMainContent
     * and renderExpandedContent.
     */
    @Override
    protected void drawWidgetBackground(GuiGraphics guiGraphics, int currentWidth, int currentHeight) {
    }

    /**
     * Calculates the dynamic height needed for expanded content
     *
     * @return Height in pixels needed for expanded content
     */
    private int calculateExpandedHeight() {
        // Calculate the actual height needed based on content layout
        int contentTop = TITLE_BAR_HEIGHT;

        // All settings button
        int lineY = contentTop + 10;
        // Rows mirror renderExpandedContent. Relative to the widget top, the buttons sit at 22,
        // 40, 58 and 76, width at 94, height at 114 (20 below), and mode at 132, then one more 18
        // px step to 150. Each lastBottom is that row's y plus 10.
        int lastBottom = lineY + 10; // Add some padding after button

        // Memorize button
        lineY += 18;
        lastBottom = lineY + 10;

        // Tooltip button
        lineY += 18;
        lastBottom = lineY + 10;

        // Item throwing button
        lineY += 18;
        lastBottom = lineY + 10;

        // Width controls
        lineY += 18;
        lastBottom = lineY + 10;
        lineY += 20; // Height controls
        lastBottom = lineY + 10;
        lineY += 18; // Mode selector
        lastBottom = lineY + 10;
        lineY += 18; // Spacing below mode selector
        lastBottom = lineY + 10;

        // Modes 1 and 3 add the visible-rows line, and modes 2 and 3 add the tabs line. So mode 0
        // gives 160 + 8 = 168, mode 1 or 2 gives 186, and mode 3 gives 204; any other value sizes
        // like mode 0.
        int mode = OverlayConfig.getDisplayMode();
        if (mode == 1 || mode == 3) {
            lineY += 18; // Rows controls
            lastBottom = lineY + 10;
        }
        if (mode == 2 || mode == 3) {
            lineY += 18; // Tabs controls
            lastBottom = lineY + 10;
        }

        // Add bottom padding
        int bottomPadding = 8;
        return lastBottom + bottomPadding;
    }

    /**
     * Called from renderExpandedContent, mouseClicked, changeDimension and the adjust methods
     * before they read the size. With a shell stack, width and height come from the item, and the
     * cached pair wins only while a change is pending. Example: the stack says 5 and the user
     * clicks +, so the cache holds 6 and is pending. Frames show 6 until the stack reports 6,
     * which clears the flag. Without a stack it falls back to a 9x6 shell with 9x6 limits and
     * drops any pending change.
     */
    private void updateCurrentDimensions() {
        if (menu.getshellStack() != null && !menu.getshellStack().isEmpty()) {
            ShellItem shell = (ShellItem) menu.getshellStack().getItem();
            int actualWidth = shell.getWidth(menu.getshellStack());
            int actualHeight = shell.getHeight(menu.getshellStack());

            // Only use cached values if we have pending changes and they match what we expect
            if (hasPendingChanges && cachedWidth == actualWidth && cachedHeight == actualHeight) {
                // Server has confirmed our change, clear pending flag
                hasPendingChanges = false;
            }

            // Use cached dimensions if we have pending changes, otherwise use actual
            if (hasPendingChanges && cachedWidth != -1 && cachedHeight != -1) {
                shellWidth = cachedWidth;
                shellHeight = cachedHeight;
            } else {
                shellWidth = actualWidth;
                shellHeight = actualHeight;

                // Initialize cache if needed
                if (cachedWidth == -1 || cachedHeight == -1) {
                    // Only the first read seeds the cache. Later reads leave it at the last
                    // requested size, so the confirmation check above can compare against it.
                    cachedWidth = shellWidth;
                    cachedHeight = shellHeight;
                }
            }
            ShellTier tier = shell.getTier();
            // Limits come from the server config for the shell's tier, so the + buttons stop at
            // that tier's maximum.
            maxWidth = ShellConfig.SERVER.getWidth(tier);
            maxHeight = ShellConfig.SERVER.getHeight(tier);
        } else {
            shellWidth = 9;
            shellHeight = 6;
            maxWidth = 9;
            maxHeight = 6;
            cachedWidth = shellWidth;
            cachedHeight = shellHeight;
            hasPendingChanges = false;
        }
    }

    /**
     * Recomputes the size from isExpanded every frame and writes it to width and height, which
     * mouseReleased, mouseDragged and mouseScrolled use for their hit tests. The title bar and the
     * panel each get a border by filling a rectangle one pixel larger in the border colour and
     * then repainting the inside, so the order of those fills matters.
     */
    @Override
    protected void renderMainContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();

        animationTime += partialTick;

        // Determine current width based on expansion state
        int currentWidth = isExpanded ? SETTINGS_EXPANDED_WIDTH : (TITLE_BAR_HEIGHT + CONTENT_MARGIN * 2 + 16);
        int dynamicExpandedHeight = Math.max(SETTINGS_EXPANDED_HEIGHT, calculateExpandedHeight());
        int currentHeight = isExpanded ? dynamicExpandedHeight : (TITLE_BAR_HEIGHT + CONTENT_MARGIN * 2 + 16);

        // Update instance fields to reflect current rendering state
        this.width = currentWidth;
        this.height = currentHeight;

        // Title bar with border
        guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());
        guiGraphics.fill(x - 1, y - 1, x + currentWidth + 1, y + TITLE_BAR_HEIGHT, Theme.panelBorder());
        guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());

        // Title bar hover/dragging highlight (only covering title bar)
        boolean titleBarHovered = mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
        // isDragging keeps the highlight on while a drag carries the cursor off the title bar.
        if (titleBarHovered || isDragging) {
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, hoverOverlay);
        }

        // Pin button (8x8)
        int pinX = x + currentWidth - 8 - BUTTON_SPACING;
        int pinY = y + BUTTON_SPACING;
        boolean pinHovered = mouseX >= pinX && mouseX <= pinX + 8 && mouseY >= pinY && mouseY <= pinY + 8;
        guiGraphics.fill(pinX, pinY, pinX + 8, pinY + 8, Theme.buttonBg(pinHovered));

        // Pin icon: filled when pinned, outline when unpinned
        if (isPinned) {
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 6, 0xFFFFFFFF);
            guiGraphics.fill(pinX + 2, pinY + 2, pinX + 6, pinY + 3, 0xFFFFFFFF);
        } else {
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 2, 0xFFAAAAAA);
            guiGraphics.fill(pinX + 3, pinY + 5, pinX + 5, pinY + 6, 0xFFAAAAAA);
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 3, pinY + 6, 0xFFAAAAAA);
            guiGraphics.fill(pinX + 5, pinY + 2, pinX + 5, pinY + 6, 0xFFAAAAAA);
        }

        // Expand/collapse button (8x8)
        int expandX = x + currentWidth - 8 - BUTTON_SPACING - 8 - BUTTON_SPACING;
        int expandY = y + BUTTON_SPACING;
        boolean expandHovered = mouseX >= expandX && mouseX <= expandX + 8 && mouseY >= expandY && mouseY <= expandY + 8;
        guiGraphics.fill(expandX, expandY, expandX + 8, expandY + 8, Theme.buttonBg(expandHovered));

        // The 16x16 texture is drawn at 0.5 scale so it fills the 8x8 button; with drawSize 8 the
        // centring offset (8 - 8) / 2 is 0. Push and pop keep the scale from leaking into later
        // draws.
        PoseStack pose = guiGraphics.pose();
        pose.pushPose();
        float scale = 0.5f;
        int drawSize = 8; // 16px icon drawn at half scale
        int iconX = expandX + (8 - drawSize) / 2;
        int iconY = expandY + (8 - drawSize) / 2;
        pose.translate(iconX, iconY, 0);
        pose.scale(scale, scale, 1f);
        ResourceLocation expandIcon = Theme.icon(isExpanded ? "collapse" : "expand");
        guiGraphics.blit(expandIcon, 0, 0, 0.0f, 0.0f, 16, 16, 16, 16);
        pose.popPose();

        // Content area (below title bar)
        int contentY = y + TITLE_BAR_HEIGHT;
        int contentHeight = currentHeight - TITLE_BAR_HEIGHT;
        guiGraphics.fill(x, contentY, x + currentWidth, contentY + contentHeight, Theme.panelBg());
        guiGraphics.fill(x - 1, contentY - 1, x + currentWidth + 1, contentY + contentHeight + 1, Theme.panelBorder());
        guiGraphics.fill(x, contentY, x + currentWidth, contentY + contentHeight, Theme.panelBg());


        // Collapsed, the content area is 36 - 12 = 24 px tall, so the 16 px icon lands at x + 10
        // and contentY + 4.
        if (!isExpanded) {
            // Render settings icon centered in content area when collapsed
            renderSettingsIcon(guiGraphics, x + currentWidth / 2 - 8, contentY + contentHeight / 2 - 8);
        } else {
            // Expanded: show interactive controls
            renderExpandedContent(guiGraphics, mouseX, mouseY, partialTick);
        }

        // Stored for updateWidgetNarration and used just below for the collapsed hover overlay.
        isHovering = isMouseOver(mouseX, mouseY);

        // Hover effect for content area
        if (isHovering && !isExpanded) {
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            guiGraphics.fill(x, contentY, x + currentWidth, contentY + contentHeight, hoverOverlay);
        }
    }

    @Override
    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        // No additional control buttons for settings widget (pin and expand are handled in main render)
    }

    private void renderSettingsIcon(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.blit(Theme.icon("setting"), x, y, 0.0f, 0.0f, 16, 16, 16, 16);
    }

    /**
     * Handles mouse click events
     *
     * @param mouseX Mouse X coordinate
     * @param mouseY Mouse Y coordinate
     * @param button Mouse button
     * @return true if click was handled
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A hidden or inactive widget returns false so the click can go to whatever is behind it.
        if (!visible || !isActive()) {
            return false;
        }

        int x = getX();
        int y = getY();

        // Determine current dimensions based on expansion state (same as render method)
        int currentWidth = isExpanded ? SETTINGS_EXPANDED_WIDTH : (TITLE_BAR_HEIGHT + CONTENT_MARGIN * 2 + 16);
        // The size is recomputed from isExpanded rather than read from width and height, so the
        // hit areas are correct even before the next frame updates those fields.
        int currentHeight = isExpanded ? Math.max(SETTINGS_EXPANDED_HEIGHT, calculateExpandedHeight()) : (TITLE_BAR_HEIGHT + CONTENT_MARGIN * 2 + 16);

        // Pin button (top-right of title bar)
        int pinX = x + currentWidth - 8 - BUTTON_SPACING;
        int pinY = y + BUTTON_SPACING;
        // Pin and expand are tested first, with inclusive edges and for any mouse button, so they
        // win over the content-area and title-drag checks below.
        if (mouseX >= pinX && mouseX <= pinX + 8 && mouseY >= pinY && mouseY <= pinY + 8) {
            togglePin();
            return true;
        }

        // Expand button (left of pin button)
        int expandX = x + currentWidth - 8 - BUTTON_SPACING - 8 - BUTTON_SPACING;
        int expandY = y + BUTTON_SPACING;
        if (mouseX >= expandX && mouseX <= expandX + 8 && mouseY >= expandY && mouseY <= expandY + 8) {
            toggleExpansion();
            playDownSound(Minecraft.getInstance().getSoundManager());
            return true;
        }

        // If expanded, check for clicks on the expanded controls
        if (isExpanded && button == 0) {
            int contentY = y + TITLE_BAR_HEIGHT;
            int lineY = contentY + 10;

            // All settings button
            int allBtnX = x + CONTENT_MARGIN + 6;
            int allBtnY = lineY - 2;
            int allBtnW = MEM_BTN_W;
            int allBtnH = MEM_BTN_H;
            if (isMouseOver((int) mouseX, (int) mouseY, allBtnX, allBtnY, allBtnW, allBtnH)) {
                openAllSettingsScreen();
                playDownSound(Minecraft.getInstance().getSoundManager());
                return true;
            }


            // Memorize toggle button
            int memBtnX = x + CONTENT_MARGIN + 6;
            int memBtnY = lineY + 18 - 2;

            if (isMouseOver((int) mouseX, (int) mouseY, memBtnX, memBtnY, MEM_BTN_W, MEM_BTN_H)) {
                // Toggle memorize mode via overlay manager
                if (overlayManager != null) {
                    // Memorize mode lives in the overlay manager, not in config. Without a manager
                    // the click still plays the sound and is consumed.
                    overlayManager.setMemorizeMode(!overlayManager.isMemorizeModeActive());
                }
                playDownSound(Minecraft.getInstance().getSoundManager());
                return true;
            }

            // Slot tooltips toggle button
            int tooltipBtnX = x + CONTENT_MARGIN + 6;
            int tooltipBtnY = lineY + 36 - 2;

            if (isMouseOver((int) mouseX, (int) mouseY, tooltipBtnX, tooltipBtnY, MEM_BTN_W, MEM_BTN_H)) {
                // Toggle tooltip showing
                boolean currentValue = OverlayConfig.MEMORIZE_SLOT_SHOW_TOOLTIPS.get();
                OverlayConfig.MEMORIZE_SLOT_SHOW_TOOLTIPS.set(!currentValue);
                OverlayConfig.SPEC.save();
                playDownSound(Minecraft.getInstance().getSoundManager());
                return true;
            }

            // Item throwing toggle button
            int throwBtnX = x + CONTENT_MARGIN + 6;
            int throwBtnY = lineY + 54 - 2;

            if (isMouseOver((int) mouseX, (int) mouseY, throwBtnX, throwBtnY, MEM_BTN_W, MEM_BTN_H)) {
                // Toggle item throwing
                boolean currentValue = OverlayConfig.ENABLE_ITEM_THROWING.get();
                OverlayConfig.ENABLE_ITEM_THROWING.set(!currentValue);
                OverlayConfig.SPEC.save();
                playDownSound(Minecraft.getInstance().getSoundManager());
                return true;
            }

            // Width row comes after the four toggle buttons
            lineY += 72;
            int heightLineY = lineY + 20;

            // Get current shell dimensions
            updateCurrentDimensions();

            // Width controls (current: lineY position)
            int widthDecX = x + 60;
            int widthDecY = lineY - 2;
            if (isMouseOver((int) mouseX, (int) mouseY, widthDecX, widthDecY, BUTTON_SIZE, BUTTON_SIZE)) {
                // At the limit the click is not handled here. It falls through to the content-area
                // check further down, which still consumes it.
                if (shellWidth > MIN_WIDTH) {
                    changeDimension(shellWidth - 1, shellHeight);
                    playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
            }
            int widthIncX = x + 120;
            int widthIncY = lineY - 2;
            if (isMouseOver((int) mouseX, (int) mouseY, widthIncX, widthIncY, BUTTON_SIZE, BUTTON_SIZE)) {
                if (shellWidth < maxWidth) {
                    changeDimension(shellWidth + 1, shellHeight);
                    playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
            }

            // Height controls (positioned after width)
            int heightDecX = x + 60;
            int heightDecY = heightLineY - 2;
            if (isMouseOver((int) mouseX, (int) mouseY, heightDecX, heightDecY, BUTTON_SIZE, BUTTON_SIZE)) {
                if (shellHeight > MIN_HEIGHT) {
                    changeDimension(shellWidth, shellHeight - 1);
                    playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
            }
            int heightIncX = x + 120;
            int heightIncY = heightLineY - 2;
            if (isMouseOver((int) mouseX, (int) mouseY, heightIncX, heightIncY, BUTTON_SIZE, BUTTON_SIZE)) {
                if (shellHeight < maxHeight) {
                    changeDimension(shellWidth, shellHeight + 1);
                    playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
            }

            // Mode selector (cycle on click)
            int modeLineY = heightLineY + 18;
            int modeBtnX = x + 60;
            int modeBtnY = modeLineY - 2;
            int modeBtnW = 74;
            int modeBtnH = BUTTON_SIZE;
            if (isMouseOver((int) mouseX, (int) mouseY, modeBtnX, modeBtnY, modeBtnW, modeBtnH)) {
                cycleDisplayMode();
                playDownSound(Minecraft.getInstance().getSoundManager());
                return true;
            }

            // Mode-specific controls
            int mode = OverlayConfig.getDisplayMode();
            int nextLineY = modeLineY + 18;

            if (mode == 1 || mode == 3) { // ScrollBar or Both: height control
                int rowsDecX = x + 60;
                int rowsDecY = nextLineY - 2;
                int rowsIncX = x + 120;
                int rowsIncY = nextLineY - 2;
                if (isMouseOver((int) mouseX, (int) mouseY, rowsDecX, rowsDecY, BUTTON_SIZE, BUTTON_SIZE)) {
                    adjustVisibleHeight(-1);
                    playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
                if (isMouseOver((int) mouseX, (int) mouseY, rowsIncX, rowsIncY, BUTTON_SIZE, BUTTON_SIZE)) {
                    adjustVisibleHeight(1);
                    playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
                nextLineY += 18;
            }
            if (mode == 2 || mode == 3) { // Tabs or Both: tab count control
                int tabsDecX = x + 60;
                int tabsDecY = nextLineY - 2;
                int tabsIncX = x + 120;
                int tabsIncY = nextLineY - 2;
                if (isMouseOver((int) mouseX, (int) mouseY, tabsDecX, tabsDecY, BUTTON_SIZE, BUTTON_SIZE)) {
                    adjustTabCount(-1);
                    playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
                if (isMouseOver((int) mouseX, (int) mouseY, tabsIncX, tabsIncY, BUTTON_SIZE, BUTTON_SIZE)) {
                    adjustTabCount(1);
                    playDownSound(Minecraft.getInstance().getSoundManager());
                    return true;
                }
            }
        }

        // Content area click - expand if collapsed, otherwise just consume it
        int contentY = y + TITLE_BAR_HEIGHT;
        int contentHeight = currentHeight - TITLE_BAR_HEIGHT;
        if (mouseX >= x && mouseX <= x + currentWidth &&
                mouseY >= contentY && mouseY <= contentY + contentHeight) {
            if (!isExpanded) {
                toggleExpansion();
                playDownSound(Minecraft.getInstance().getSoundManager());
                return true;
            } // Content area clicked (expanded state)
            return true;
        }

        // Title area is draggable (but exclude button areas)
        if (mouseX >= x && mouseX <= x + currentWidth &&
                mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && button == 0) {

            // Check if we're not clicking on buttons (pin/expand buttons)
            int buttonAreaWidth = 20;

            if (mouseX <= x + currentWidth - buttonAreaWidth) { // Not clicking on buttons
                startDragging((int) mouseX, (int) mouseY);
                return true;
            }
        }

        // Call parent for default behavior
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Handles mouse release to end dragging
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // An inactive widget returns false without forwarding the release.
        if (!isActive()) {
            return false;
        }

        // Releases fall into three zones, using the width and height set during rendering. In the
        // 12 px title bar they go to the base class so a drag can end, inside the rest of the
        // panel they are swallowed, and outside they go to the base class.
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;

        // Releases in title bar area go to the parent (drag handling)
        if (mouseY >= y && mouseY <= y + 12 &&
            mouseX >= x && mouseX <= x + w) {
            return super.mouseReleased(mouseX, mouseY, button);
        }

        // Block releases inside content area to prevent passthrough
        if (mouseX >= x && mouseX <= x + w &&
                mouseY >= y && mouseY <= y + h) {
            return true; // Consume the release event
        }

        // Let the parent handle all other releases
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Handles mouse drag to move the widget
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // An inactive widget ignores drags entirely.
        if (!isActive()) {
            return false;
        }

        int x = getX();
        int y = getY();
        int w = width;
        int h = height;

        // Allow drags in title bar area only (for dragging the widget)
        if (isDragging() || (mouseY >= y && mouseY <= y + 12 &&
            mouseX >= x && mouseX <= x + w)) {
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }

        // Block drags inside content area to prevent passthrough
        if (mouseX >= x && mouseX <= x + w &&
                mouseY >= y && mouseY <= y + h) {
            return true; // Consume the drag event
        }

        // Let the parent handle all other drags
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Handles mouse scroll events
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Inactive widgets let scrolls through.
        if (!isActive()) {
            return false;
        }

        // Check if mouse is over widget
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;

        // Scrolls over the panel are consumed whatever their direction, and scrolls outside return
        // false; the base class is not consulted in either case.
        boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        if (!inside) {
            return false;
        }

        // Scroll events are blocked in the widget area
        return true;
    }

    /**
     * Change both dimensions and send to server
     */
    private void changeDimension(int newWidth, int newHeight) {
        // Order matters. Limits are refreshed and the request is bounds-checked (maxWidth 9 and
        // newWidth 10 return with nothing changed). The new pair is cached and flagged pending
        // before it is shown, the overlay is recalculated, the menu is resized locally, and only
        // then is the packet sent. The pending flag stops updateCurrentDimensions from snapping
        // back to the stack's old size before the server's change arrives.
        updateCurrentDimensions();

        // Check bounds
        if (newWidth < MIN_WIDTH || newWidth > maxWidth) return;
        if (newHeight < MIN_HEIGHT || newHeight > maxHeight) return;

        // Cache the expected values
        cachedWidth = newWidth;
        cachedHeight = newHeight;
        hasPendingChanges = true;

        // Update immediately for instant visual feedback
        this.shellWidth = newWidth;
        this.shellHeight = newHeight;

        // Trigger screen recalculation to update position during resize
        if (overlayManager != null) {
            overlayManager.triggerScreenRecalculation();
        }

        // Apply locally, then send to server
        try {
            // A failed local apply is ignored, so the packet is still sent.
            menu.applyDimensions(newWidth, newHeight);
        } catch (Exception ignored) {
        }

        // If sending throws, the shown size and the cache are reset from the stack and the pending
        // flag is dropped. Without a stack only the flag is cleared.
        try {
            PacketDistributor.sendToServer(new UpdateShellDimensionsPacket(newWidth, newHeight));
        } catch (Exception e) {
            // If packet sending fails, use server values as fallback and clear cache
            if (menu.getshellStack() != null && !menu.getshellStack().isEmpty()) {
                ShellItem shell = (ShellItem) menu.getshellStack().getItem();
                cachedWidth = shell.getWidth(menu.getshellStack());
                cachedHeight = shell.getHeight(menu.getshellStack());
                shellWidth = cachedWidth;
                shellHeight = cachedHeight;
            }
            hasPendingChanges = false;
        }
    }

    /**
     * Get cached dimensions for other components to use
     */
    public int[] getCachedDimensions() {
        // Returns the shown pair, which may be a pending request rather than the stack's value. A
        // new array is built on each call.
        return new int[]{shellWidth, shellHeight};
    }

    /**
     * No-op.
     */
    public static void updateDimensions(int width, int height) {
    }

    /**
     * Helper: UI click sound used by this widget
     */
    public void playDownSound(SoundManager soundManager) {
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
    }

    /**
     * Renders the expanded content area with interactive settings controls
     *
     * @param mouseX       Mouse X coordinate
     * @param mouseY       Mouse Y coordinate
     * @param partialTick  Partial tick time
     */
    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Called from renderMainContent after the panel is already filled. It repaints the panel
        // from contentY down to y + expandedHeight with the same border-then-interior order.
        int x = getX();
        int y = getY();
        int expandedWidth = SETTINGS_EXPANDED_WIDTH;
        int expandedHeight = Math.max(SETTINGS_EXPANDED_HEIGHT, calculateExpandedHeight());

        // Content area (same as collapsed mode)
        int contentY = y + TITLE_BAR_HEIGHT;
        guiGraphics.fill(x, contentY, x + expandedWidth, y + expandedHeight, Theme.panelBg());
        guiGraphics.fill(x - 1, contentY - 1, x + expandedWidth + 1, y + expandedHeight + 1, Theme.panelBorder());
        guiGraphics.fill(x, contentY, x + expandedWidth, y + expandedHeight, Theme.panelBg());

        // Get current shell dimensions
        updateCurrentDimensions();

        // The updateCurrentDimensions call just above runs on every expanded frame, which is where
        // a pending size gets confirmed once the stack catches up.
        int lineY = contentY + 10; // First row below the title bar

        // All settings button
        int allBtnX = x + CONTENT_MARGIN + 6;
        int allBtnY = lineY - 2;
        int allBtnW = MEM_BTN_W;
        int allBtnH = MEM_BTN_H;
        boolean allBtnHover = isMouseOver(mouseX, mouseY, allBtnX, allBtnY, allBtnW, allBtnH);
        guiGraphics.fill(allBtnX, allBtnY, allBtnX + allBtnW, allBtnY + allBtnH, Theme.buttonBg(allBtnHover));
        guiGraphics.drawString(font, Component.translatable("nomadsshell.settings.all_setting").getString(), allBtnX + 4, lineY, Theme.textOnPanel());
        lineY += 18; // Move to memorize button

        // Memorize Mode toggle button
        int memBtnX = x + CONTENT_MARGIN + 6;
        int memBtnY = lineY - 2;
        int memBtnW = MEM_BTN_W;
        int memBtnH = MEM_BTN_H;
        boolean memActive = overlayManager != null && overlayManager.isMemorizeModeActive();
        boolean memBtnHover = isMouseOver(mouseX, mouseY, memBtnX, memBtnY, memBtnW, memBtnH);
        guiGraphics.fill(memBtnX, memBtnY, memBtnX + memBtnW, memBtnY + memBtnH, Theme.buttonBg(memBtnHover));
        // An active toggle is shown by wrapping its translated label in square brackets; the
        // tooltip and item-throwing buttons use the same pattern.
        String memLabel = (memActive ? "[" : "") + Component.translatable("nomadsshell.settings.memorize").getString() + (memActive ? "]" : "");
        guiGraphics.drawString(font, memLabel, memBtnX + 4, lineY, Theme.textOnPanel());
        lineY += 18; // Move to slot tooltip button

        // Slot tooltip toggle button
        int tooltipBtnX = x + CONTENT_MARGIN + 6;
        int tooltipBtnY = lineY - 2;
        int tooltipBtnW = MEM_BTN_W;
        int tooltipBtnH = MEM_BTN_H;
        boolean tooltipActive = OverlayConfig.MEMORIZE_SLOT_SHOW_TOOLTIPS.get();
        boolean tooltipBtnHover = isMouseOver(mouseX, mouseY, tooltipBtnX, tooltipBtnY, tooltipBtnW, tooltipBtnH);
        guiGraphics.fill(tooltipBtnX, tooltipBtnY, tooltipBtnX + tooltipBtnW, tooltipBtnY + tooltipBtnH, Theme.buttonBg(tooltipBtnHover));
        String tooltipLabel = (tooltipActive ? "[" : "") + Component.translatable("nomadsshell.settings.tooltips").getString() + (tooltipActive ? "]" : "");
        guiGraphics.drawString(font, tooltipLabel, tooltipBtnX + 4, lineY, Theme.textOnPanel());
        lineY += 18; // Move to item throwing button

        // Item throwing toggle button
        int throwBtnX = x + CONTENT_MARGIN + 6;
        int throwBtnY = lineY - 2;
        int throwBtnW = MEM_BTN_W;
        int throwBtnH = MEM_BTN_H;
        boolean throwActive = OverlayConfig.ENABLE_ITEM_THROWING.get();
        boolean throwBtnHover = isMouseOver(mouseX, mouseY, throwBtnX, throwBtnY, throwBtnW, throwBtnH);
        guiGraphics.fill(throwBtnX, throwBtnY, throwBtnX + throwBtnW, throwBtnY + throwBtnH, Theme.buttonBg(throwBtnHover));
        String throwLabel = (throwActive ? "[" : "") + Component.translatable("nomadsshell.settings.item_throwing").getString() + (throwActive ? "]" : "");
        guiGraphics.drawString(font, throwLabel, throwBtnX + 4, lineY, Theme.textOnPanel());
        lineY += 18; // Move to width controls

        // Width controls
        guiGraphics.drawString(font, Component.translatable("nomadsshell.settings.width").getString(), x + CONTENT_MARGIN + 6, lineY, Theme.textOnPanel());

        int widthDecX = x + 60;
        int widthDecY = lineY - 2;
        boolean widthDecHover = isMouseOver(mouseX, mouseY, widthDecX, widthDecY, BUTTON_SIZE, BUTTON_SIZE);
        // At a limit the button turns dark grey and its sign grey, and mouseClicked ignores clicks
        // there. The text between the buttons shows current/max, for example 5/9.
        boolean canDecreaseWidth = shellWidth > MIN_WIDTH;
        int widthDecColor = canDecreaseWidth ?
                Theme.buttonBg(widthDecHover) :
                0xFF222222;
        guiGraphics.fill(widthDecX, widthDecY, widthDecX + BUTTON_SIZE, widthDecY + BUTTON_SIZE, widthDecColor);
        guiGraphics.drawString(font, "-", widthDecX + 4, lineY, canDecreaseWidth ? Theme.textOnPanel() : 0xFF666666);

        String widthText = shellWidth + "/" + maxWidth;
        guiGraphics.drawString(font, widthText, x + 80, lineY, Theme.textOnPanel());

        int widthIncX = x + 120;
        int widthIncY = lineY - 2;
        boolean widthIncHover = isMouseOver(mouseX, mouseY, widthIncX, widthIncY, BUTTON_SIZE, BUTTON_SIZE);
        boolean canIncreaseWidth = shellWidth < maxWidth;
        int widthIncColor = canIncreaseWidth ?
                Theme.buttonBg(widthIncHover) :
                0xFF222222;
        guiGraphics.fill(widthIncX, widthIncY, widthIncX + BUTTON_SIZE, widthIncY + BUTTON_SIZE, widthIncColor);
        guiGraphics.drawString(font, "+", widthIncX + 4, lineY, canIncreaseWidth ? Theme.textOnPanel() : 0xFF666666);
        // The height row is 20 px below the width row, the only 20 px step in the column;
        // mouseClicked and calculateExpandedHeight use the same gap.
        lineY += 20;

        // Height controls
        guiGraphics.drawString(font, Component.translatable("nomadsshell.settings.height").getString(), x + CONTENT_MARGIN + 6, lineY, Theme.textOnPanel());

        int heightDecX = x + 60;
        int heightDecY = lineY - 2;
        boolean heightDecHover = isMouseOver(mouseX, mouseY, heightDecX, heightDecY, BUTTON_SIZE, BUTTON_SIZE);
        boolean canDecreaseHeight = shellHeight > MIN_HEIGHT;
        int heightDecColor = canDecreaseHeight ?
                Theme.buttonBg(heightDecHover) :
                0xFF222222;
        guiGraphics.fill(heightDecX, heightDecY, heightDecX + BUTTON_SIZE, heightDecY + BUTTON_SIZE, heightDecColor);
        guiGraphics.drawString(font, "-", heightDecX + 4, lineY, canDecreaseHeight ? Theme.textOnPanel() : 0xFF666666);

        String heightText = shellHeight + "/" + maxHeight;
        guiGraphics.drawString(font, heightText, x + 80, lineY, Theme.textOnPanel());

        int heightIncX = x + 120;
        int heightIncY = lineY - 2;
        boolean heightIncHover = isMouseOver(mouseX, mouseY, heightIncX, heightIncY, BUTTON_SIZE, BUTTON_SIZE);
        boolean canIncreaseHeight = shellHeight < maxHeight;
        int heightIncColor = canIncreaseHeight ?
                Theme.buttonBg(heightIncHover) :
                0xFF222222;
        guiGraphics.fill(heightIncX, heightIncY, heightIncX + BUTTON_SIZE, heightIncY + BUTTON_SIZE, heightIncColor);
        guiGraphics.drawString(font, "+", heightIncX + 4, lineY, canIncreaseHeight ? Theme.textOnPanel() : 0xFF666666);
        lineY += 18;

        // Mode selector
        int mode = OverlayConfig.getDisplayMode();
        // A mode outside 1 to 3 falls under default, so it is labelled and laid out like mode 0.
        String modeText = switch (mode) {
            case 1 -> Component.translatable("nomadsshell.settings.mode.scroll_bar").getString();
            case 2 -> Component.translatable("nomadsshell.settings.mode.tabs").getString();
            case 3 -> Component.translatable("nomadsshell.settings.mode.both").getString();
            default -> Component.translatable("nomadsshell.settings.mode.default").getString();
        };
        guiGraphics.drawString(font, Component.translatable("nomadsshell.settings.mode").getString(), x + CONTENT_MARGIN + 6, lineY, Theme.textOnPanel());
        int modeBtnX = x + 60;
        int modeBtnY = lineY - 2;
        int modeBtnW = 74;
        int modeBtnH = BUTTON_SIZE;
        boolean modeHover = isMouseOver(mouseX, mouseY, modeBtnX, modeBtnY, modeBtnW, modeBtnH);
        guiGraphics.fill(modeBtnX, modeBtnY, modeBtnX + modeBtnW, modeBtnY + modeBtnH, Theme.buttonBg(modeHover));
        guiGraphics.drawString(font, modeText, modeBtnX + 4, lineY, Theme.textOnPanel());
        int nextLineY = lineY + 18;

        if (mode == 1 || mode == 3) {
            // ScrollBar (1) or Both (3): Visible Rows control
            guiGraphics.drawString(font, Component.translatable("nomadsshell.settings.visible_height").getString(), x + CONTENT_MARGIN + 6, nextLineY, Theme.textOnPanel());

            int rowsDecX = x + 60;
            int rowsDecY = nextLineY - 2;
            boolean rowsDecHover = isMouseOver(mouseX, mouseY, rowsDecX, rowsDecY, BUTTON_SIZE, BUTTON_SIZE);
            guiGraphics.fill(rowsDecX, rowsDecY, rowsDecX + BUTTON_SIZE, rowsDecY + BUTTON_SIZE, Theme.buttonBg(rowsDecHover));
            guiGraphics.drawString(font, "-", rowsDecX + 4, nextLineY, Theme.textOnPanel());

            // A stored value of 0 or less means automatic: the shell height capped at 25, so a
            // 30-row shell shows 25/30. adjustVisibleHeight uses the same fallback.
            int visibleH = OverlayConfig.SETTINGS_VISIBLE_HEIGHT.get();
            int currentVisible = visibleH > 0 ? visibleH : Math.min(shellHeight, 25);
            guiGraphics.drawString(font, currentVisible + "/" + shellHeight, x + 80, nextLineY, Theme.textOnPanel());

            int rowsIncX = x + 120;
            int rowsIncY = nextLineY - 2;
            boolean rowsIncHover = isMouseOver(mouseX, mouseY, rowsIncX, rowsIncY, BUTTON_SIZE, BUTTON_SIZE);
            guiGraphics.fill(rowsIncX, rowsIncY, rowsIncX + BUTTON_SIZE, rowsIncY + BUTTON_SIZE, Theme.buttonBg(rowsIncHover));
            guiGraphics.drawString(font, "+", rowsIncX + 4, nextLineY, Theme.textOnPanel());
            nextLineY += 18;
        }
        if (mode == 2 || mode == 3) {
            // Tabs (2) or Both (3): Tab count control
            guiGraphics.drawString(font, Component.translatable("nomadsshell.settings.tabs").getString(), x + CONTENT_MARGIN + 6, nextLineY, Theme.textOnPanel());

            int tabsDecX = x + 60;
            int tabsDecY = nextLineY - 2;
            boolean tabsDecHover = isMouseOver(mouseX, mouseY, tabsDecX, tabsDecY, BUTTON_SIZE, BUTTON_SIZE);
            guiGraphics.fill(tabsDecX, tabsDecY, tabsDecX + BUTTON_SIZE, tabsDecY + BUTTON_SIZE, Theme.buttonBg(tabsDecHover));
            guiGraphics.drawString(font, "-", tabsDecX + 4, nextLineY, Theme.textOnPanel());

            // The tab count is clamped for display only, to 1..max(1, shellWidth). With 12 stored
            // and a 9-wide shell it reads 9/9 while the config still holds 12.
            int tabCount = OverlayConfig.SETTINGS_TAB_COUNT.get();
            int maxTabs = Math.max(1, shellWidth);
            tabCount = Math.max(1, Math.min(tabCount, maxTabs));
            guiGraphics.drawString(font, tabCount + "/" + maxTabs, x + 80, nextLineY, Theme.textOnPanel());

            int tabsIncX = x + 120;
            int tabsIncY = nextLineY - 2;
            boolean tabsIncHover = isMouseOver(mouseX, mouseY, tabsIncX, tabsIncY, BUTTON_SIZE, BUTTON_SIZE);
            guiGraphics.fill(tabsIncX, tabsIncY, tabsIncX + BUTTON_SIZE, tabsIncY + BUTTON_SIZE, Theme.buttonBg(tabsIncHover));
            guiGraphics.drawString(font, "+", tabsIncX + 4, nextLineY, Theme.textOnPanel());
        }
    }

    /**
     * Helper method to check if mouse is over a region
     */
    private boolean isMouseOver(int mouseX, int mouseY, int x, int y, int width, int height) {
        // Half-open test: the right and bottom edges are outside, so a 12 px button at x + 60
        // covers x + 60 to x + 71. The title and pin tests elsewhere include their far edge.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        // The title is fixed English text. The usage hint is added only when the last rendered
        // frame had the cursor over the widget.
        narrationElementOutput.add(NarratedElementType.TITLE, "Settings Widget");
        if (isHovering) {
            narrationElementOutput.add(NarratedElementType.USAGE, "Click to open settings");
        }
    }

    /**
     * Adjust shell height and send to server
     */
    public boolean adjustHeight(int delta) {
        // Public resize by a delta. It checks the bounds itself, so callers get false, with no
        // click sound, at a limit; otherwise it goes through changeDimension. Example: height 6,
        // maxHeight 6 and delta 1 return false.
        updateCurrentDimensions();

        int newHeight = shellHeight + delta;
        if (newHeight < MIN_HEIGHT) {
            return false;
        } // Check bounds
        if (newHeight > maxHeight) {
            return false;
        } // Use the dimension changing system
        changeDimension(shellWidth, newHeight);

        playDownSound(Minecraft.getInstance().getSoundManager());

        return true;
    }

    /**
     * Adjust shell width and send to server
     */
    public boolean adjustWidth(int delta) {
        // Same as adjustHeight on the other axis. Example: width 1 and delta -1 give 0, below
        // MIN_WIDTH, so it returns false.
        updateCurrentDimensions();

        int newWidth = shellWidth + delta;
        if (newWidth < MIN_WIDTH) {
            return false;
        } // Check bounds
        if (newWidth > maxWidth) {
            return false;
        } // Use the dimension changing system
        changeDimension(newWidth, shellHeight);

        playDownSound(Minecraft.getInstance().getSoundManager());

        return true;
    }

    private void openAllSettingsScreen() {
        // Any Throwable from building or showing AllSettingsScreen is swallowed. The current
        // screen then stays open, and mouseClicked still plays its sound.
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) {
                mc.setScreen(new AllSettingsScreen());
            }
        } catch (Throwable ignored) {
        }
    }

    private void cycleDisplayMode() {
        int mode = OverlayConfig.getDisplayMode();
        // Wraps through four modes, so 3 goes back to 0.
        mode = (mode + 1) % 4;
        try {
            OverlayConfig.SETTINGS_DISPLAY_MODE.set(mode);
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {
        }

        // If tabs become needed, clamp current tab
        if (mode == 2 || mode == 3) {
            // Entering a tab mode clamps the current tab to the last valid index. For example, a
            // tab count of 3 with current tab 5 gives 2, and a count of 0 or less caps it at 0.
            OverlayConfig.SETTINGS_CURRENT_TAB.set(Math.min(OverlayConfig.SETTINGS_CURRENT_TAB.get(),
                    Math.max(0, OverlayConfig.SETTINGS_TAB_COUNT.get() - 1)));
        }
        // Re-layout overlay
        menu.requestLayoutRefresh();
        // After the menu refresh, the overlay manager, if there is one, recalculates the screen so
        // it picks up the new mode.
        if (overlayManager != null) {
            overlayManager.triggerScreenRecalculation();
        }
    }

    private void adjustVisibleHeight(int delta) {
        // Starts from the stored value or, when that is 0 or less, from the automatic
        // min(shellHeight, 25), then clamps to 1..shellHeight. Example: stored 0, a 6-row shell
        // and delta -1 give 5. That value is then stored, so the setting stops being automatic.
        int visible = OverlayConfig.SETTINGS_VISIBLE_HEIGHT.get();
        if (visible <= 0) {
            visible = Math.min(shellHeight, 25);
        }
        int newVal = Math.max(1, Math.min(shellHeight, visible + delta));
        try {
            OverlayConfig.SETTINGS_VISIBLE_HEIGHT.set(newVal);
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {
        }
        menu.requestLayoutRefresh();
        if (overlayManager != null) {
            overlayManager.triggerScreenRecalculation();
        }
    }

    private void adjustTabCount(int delta) {
        // Bounds are 1..max(1, shellWidth), using the width last read by updateCurrentDimensions;
        // stored 9, width 9 and delta 1 stay at 9. The current tab is pulled down to newTabs - 1
        // so it is not left past the last tab, and both values are saved together.
        int maxTabs = Math.max(1, shellWidth);
        int newTabs = Math.max(1, Math.min(maxTabs, OverlayConfig.SETTINGS_TAB_COUNT.get() + delta));
        try {
            OverlayConfig.SETTINGS_TAB_COUNT.set(newTabs);
            OverlayConfig.SETTINGS_CURRENT_TAB.set(Math.min(OverlayConfig.SETTINGS_CURRENT_TAB.get(), newTabs - 1));
            OverlayConfig.SPEC.save();
        } catch (Exception ignored) {
        }
        menu.requestLayoutRefresh();
        if (overlayManager != null) {
            overlayManager.triggerScreenRecalculation();
        }
    }
}
