package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.ClearTrashPacket;
import com.gallefen.nomadsshell.network.MoveItemToShellPacket;
import com.gallefen.nomadsshell.network.RetrieveFromTrashPacket;
import com.gallefen.nomadsshell.network.TrashItemPacket;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import java.util.Base64;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Trash bin widget.
 * Allows users to trash items by clicking, hovering to delete, and recovering trashed items.
 */
public class TrashBinWidget extends LockableWidget {

    // ==================== Configuration Constants ====================
    
    /**
     * Duration in ticks before trashed item is auto-deleted.
     * Configurable via OverlayConfig.
     */
    private int getDeleteDelay() {
        return OverlayConfig.TRASH_DELETE_DELAY.get();
    }

    // ==================== State ====================
    
    /** Currently held item in the trash bin */
    private ItemStack heldItem = ItemStack.EMPTY;
    
    /** Whether the player is currently hovering over the widget content */
    private boolean isHovering = false;
    
    /** Current delete timer for auto-deletion (in ticks) */
    private int deleteTimer = 0;
    
    /** Animation time for visual effects */
    private float animationTime = 0.0f;
    
    /** Track if delete is in progress */
    private boolean isDeleting = false;
    
    /** 
     * Flag to suppress client-side widget changes while waiting for server sync.
     * Used during click operations to prevent desync.
     */
    private boolean waitingForServerSync = false;
    
    /**
     * Expected server item state after the current operation.
     * Used to determine when server sync is complete.
     */
    private ItemStack expectedServerItem = ItemStack.EMPTY;

    /** Image mode: show logo overlay. */
    private boolean logoMode = false;

    // ==================== Layout Constants ====================

    private static final int TITLE_BAR_HEIGHT = 12;
    private static final int CONTENT_MARGIN = 4;
    private static final int SLOT_SIZE = 16;

    @Override
    protected String getContextMenuLabel() {
        boolean enabled = OverlayConfig.TRASH_BIN_USE_IMAGE_MODE.get();
        return enabled
                ? Component.translatable("nomadsshell.ui.disable_image_mode").getString()
                : Component.translatable("nomadsshell.ui.enable_image_mode").getString();
    }

    @Override
    protected void handleContextMenuAction() {
        boolean enabled = OverlayConfig.TRASH_BIN_USE_IMAGE_MODE.get();
        OverlayConfig.TRASH_BIN_USE_IMAGE_MODE.set(!enabled);
        OverlayConfig.SPEC.save();
    }

    /**
     * Load position X from config or use default
     */
    private static int loadPositionX(int defaultX) {
        int configX = OverlayConfig.TRASH_BIN_X.get();
        // A stored 0 counts as unset, so a saved coordinate of exactly 0 falls back to the given
        // default.
        return configX != 0 ? configX : defaultX;
    }
    
    /**
     * Load position Y from config or use default
     */
    private static int loadPositionY(int defaultY) {
        int configY = OverlayConfig.TRASH_BIN_Y.get();
        return configY != 0 ? configY : defaultY;
    }
    
    /**
     * Load held item from shellInventoryData (authoritative source)
     */
    private ItemStack loadHeldItemFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            return WidgetDataHelper.getTrashBinItem(mc.player);
        }
        return ItemStack.EMPTY;
    }
    
    /**
     * Legacy method for loading the held item from config.
     */
    private ItemStack loadHeldItemFromConfig() {
        // Legacy: Check config for any remaining data
        try {
            String nbtString = OverlayConfig.TRASH_BIN_ITEM_NBT.get();
            int count = OverlayConfig.TRASH_BIN_ITEM_COUNT.get();

            // Only a non-empty string with a positive count is read; the string is Base64 text
            // holding the item as NBT.
            if (!nbtString.isEmpty() && count > 0) {
                // Decode and parse ItemStack
                byte[] nbtBytes = Base64.getDecoder().decode(nbtString);
                String nbtJson = new String(nbtBytes);
                CompoundTag nbt = TagParser.parseTag(nbtJson);

                ItemStack stack = ItemStack.parseOptional(Minecraft.getInstance().level.registryAccess(), nbt);
                // The stored count overrides whatever count the parsed stack carried.
                stack.setCount(count);
                return stack;
            }
        } catch (Exception e) {
            // Clear invalid data
            OverlayConfig.TRASH_BIN_ITEM_NBT.set("");
            OverlayConfig.TRASH_BIN_ITEM_COUNT.set(0);
        }
        return ItemStack.EMPTY;
    }
    
    /**
     * No-op: Trash item is now saved to shell data via server packets
     */
    private void saveHeldItemToConfig() {
    }
    
    /**
     * Save widget position to config
     */
    private void savePositionToConfig() {
        OverlayConfig.TRASH_BIN_X.set(getX());
        OverlayConfig.TRASH_BIN_Y.set(getY());
        OverlayConfig.SPEC.save();
    }
    
    /**
     * Save pin state to config
     */
    private void savePinStateToConfig() {
        OverlayConfig.TRASH_BIN_PINNED.set(isPinned);
        OverlayConfig.SPEC.save();
    }

    /**
     * Create a new trash bin widget at the specified position.
     *
     * @param x the initial X position
     * @param y the initial Y position
     * @param font the font renderer
     * @param menu the shell menu
     */
    public TrashBinWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.trash_bin"), font, WidgetUnlockSystem.WidgetType.TRASH_BIN, menu);
        // The initial item comes from the player data, not from the legacy config.
        this.heldItem = loadHeldItemFromshell();
        this.isPinned = OverlayConfig.TRASH_BIN_PINNED.get();
    }

    // ==================== Layout Override ====================

    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Trash bin is minimal - no expanded content
    }

    @Override
    protected void renderMainContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Read image mode from config
        boolean imageEnabled = OverlayConfig.TRASH_BIN_USE_IMAGE_MODE.get();
        // Only show logo in image mode when idle
        logoMode = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.TRASH_BIN);

        int x = getX();
        int y = getY();
        animationTime += partialTick;

        // Widget is 36x36: 12px title bar plus 24px content
        int currentWidth = 36;

        // Draw title bar
        guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());

        // Draw panel border
        guiGraphics.fill(x - 1, y - 1, x + currentWidth + 1, y + TITLE_BAR_HEIGHT, Theme.panelBorder());

        // Redraw title bar (to overwrite border from the extra outline)
        guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());

        // Highlight title bar on hover or drag
        boolean titleBarHovered = mouseX >= x && mouseX <= x + currentWidth &&
                                  mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
        if (titleBarHovered || isDragging) {
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            guiGraphics.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, hoverOverlay);
        }

        // Draw content background
        int contentY = y + TITLE_BAR_HEIGHT;
        int contentHeight = 24; // 36 - 12 (title bar)

        // Draw panel border for content
        guiGraphics.fill(x, contentY, x + currentWidth, contentY + contentHeight, Theme.panelBg());
        guiGraphics.fill(x - 1, contentY - 1, x + currentWidth + 1, contentY + contentHeight + 1, Theme.panelBorder());

        // Redraw content background
        guiGraphics.fill(x, contentY, x + currentWidth, contentY + contentHeight, Theme.panelBg());

        // Determine hover state for hiding logo
        boolean hoveredWidget = mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + 36;
        boolean showLogo = logoMode && !hoveredWidget;

        // Draw trash bin icon (vanilla styled) or themed texture when in image mode
        int slotX1 = x + 10;
        int slotY1 = contentY + CONTENT_MARGIN;

        if (showLogo) {
            renderLogoIcon(guiGraphics, slotX1, slotY1);
        } else {
            drawTrashBinIcon(guiGraphics, slotX1, slotY1, SLOT_SIZE, SLOT_SIZE);
        }

        // Fill the slot with red if timer is running
        drawDeleteProgressBackground(guiGraphics, x, contentY, 36, contentHeight);

        // Draw held item over the icon if present (suppress in logo mode)
        if (!logoMode && !heldItem.isEmpty()) {
            int slotX2 = x + 10;
            int slotY2 = contentY + CONTENT_MARGIN;
            guiGraphics.renderItem(heldItem, slotX2, slotY2);
            if (heldItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(font, heldItem, slotX2, slotY2);
            }
        }

        // Draw delete glow above content (suppress in logo mode)
        if (!logoMode && isDeleting) {
            // The sine is mapped from -1..1 to 0..1 and scaled to at most 0.3, so alpha pulses
            // between 0 and about 76 out of 255.
            float glowAlpha = (float) (Math.sin(animationTime * 0.3f) * 0.5 + 0.5) * 0.3f;
            guiGraphics.fill(x + 2, contentY + 2, x + 36 - 2, contentY + contentHeight - 2,
                (int)(glowAlpha * 255) << 24 | 0xFF5555);
        }

        // Render context menu
        if (showContextMenu) {
            renderContextMenu(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * Renders the themed trash texture as a 16x16 icon.
     */
    private void renderLogoIcon(GuiGraphics guiGraphics, int iconX, int iconY) {
        ResourceLocation tex = Theme.icon("trash");
        try {
            // The texture is drawn as a 16x16 region of a 16x16 image, so it is shown whole
            // without scaling.
            guiGraphics.blit(tex, iconX, iconY, 0.0f, 0.0f, SLOT_SIZE, SLOT_SIZE, 16, 16);
        } catch (Throwable ignored) {
            // Fallback: draw vanilla-like icon if texture fails to load
            drawTrashBinIcon(guiGraphics, iconX, iconY, 16, 16);
        }
    }

    @Override
    protected boolean hasSideEars() {
        return true;
    }

    /**
     * Draw top-down view of a trash bin (vanilla-styled).
     */
    private void drawTrashBinIcon(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        // Vanilla-style trash bin icon (top-down view):

        // Color scheme: red when hovered, gray otherwise
        int binColor = isHovering ? 0xFFFF5555 : 0xFFAAAAAA;

        // Draw rounded top rim (wider)
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + 4, binColor);
        guiGraphics.fill(x + 4, y + 1, x + width - 4, y + 2, binColor);

        // Draw main body
        guiGraphics.fill(x + 3, y + 4, x + width - 3, y + height - 1, binColor);

        // Draw small handle on top (top-down view)
        guiGraphics.fill(x + 6, y, x + width - 6, y + 1, binColor);

        // Draw vertical lines (for depth perception)
        if (width >= 12) {
            int lineColor = Theme.textSecondary();
            guiGraphics.fill(x + 5, y + 6, x + 6, y + height - 3, lineColor);
            guiGraphics.fill(x + 8, y + 6, x + 9, y + height - 3, lineColor);
            guiGraphics.fill(x + 11, y + 6, x + 12, y + height - 3, lineColor);
        }
    }

    /**
     * Fills the content area in red proportionally to the delete timer progress.
     */
    private void drawDeleteProgressBackground(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        float progressPercent = 0.0f;

        if (isHovering && deleteTimer > 0) {
            // Progress is the fraction of the delay already elapsed, e.g. timer 10 of a 40-tick
            // delay gives 0.25.
            progressPercent = (float) deleteTimer / getDeleteDelay();
        }

        if (progressPercent > 0) {
            // At 0.25 progress the red fill covers (int)(36 * 0.25) = 9 of the 36 pixels, growing
            // left to right.
            int fillWidth = (int) (width * progressPercent);
            int redColor = 0xFFFF3333; // Red
            guiGraphics.fill(x, y, x + fillWidth, y + height, redColor);
        }
    }

    // ==================== Tick ====================

    /**
     * Update widget state each tick.
     */
    public void tick() {
        if (!isUnlocked() || !OverlayConfig.TRASH_BIN_ENABLED.get()) {
            return;
        }

        // Sync held item from shell data
        syncWithshellData();

        // Check idle timeout
        if (OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.TRASH_BIN)) {
            isHovering = false;
            deleteTimer = 0;
            isDeleting = false;
            return;
        }

        // Update delete timer if hovering and has item
        if (isHovering && !heldItem.isEmpty()) {
            deleteTimer++;

            // Auto-delete when timer reaches threshold
            if (deleteTimer >= getDeleteDelay()) {
                deleteItem();
            }
        } else {
            deleteTimer = 0;
            isDeleting = false;
        }

        // Track hover state
        Minecraft mc = Minecraft.getInstance();
        if (mc.mouseHandler != null) {
            // Converts raw window pixels to GUI-scaled coordinates, e.g. x = 960 on a 1920-wide
            // window with a scaled width of 480 gives 240.
            double mouseX = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
            double mouseY = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();

            boolean wasHovering = isHovering;
            boolean currentlyHoveringContent = isMouseOverContent(mouseX, mouseY);

            isHovering = currentlyHoveringContent;

            // Trigger state change on hover change
            if (wasHovering != isHovering) {
                onHoverStateChanged(isHovering);
            }
        }
    }

    /**
     * Synchronize widget state with authoritative shell data from server.
     * Uses single source of truth to eliminate dual-storage sync issues.
     */
    private void syncWithshellData() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }

        // Get authoritative data from server
        ItemStack shellTrashItem = WidgetDataHelper.getTrashBinItem(mc.player);

        // If we're waiting for server sync, check if server state matches expected
        if (waitingForServerSync) {
            // Server has confirmed our action - sync is complete
            if (ItemStack.matches(shellTrashItem, expectedServerItem)) {
                this.heldItem = shellTrashItem.copy();
                waitingForServerSync = false;
                expectedServerItem = ItemStack.EMPTY;
            }
            // If not matching yet, don't update - server hasn't confirmed
            return;
        }

        // Normal sync - only update if server data differs
        if (!ItemStack.matches(this.heldItem, shellTrashItem)) {
            // A copy is stored so later setCount calls on heldItem never modify the stack owned by
            // the player data.
            this.heldItem = shellTrashItem.copy();
        }
    }

    // ==================== Mouse Interaction ====================

    /**
     * Handle mouse click on the widget.
     *
     * @param mouseX mouse X position
     * @param mouseY mouse Y position
     * @param button mouse button (0=left, 1=right)
     * @return true if click was handled
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = getX();
        int y = getY();
        int currentWidth = 36;
        int currentHeight = 36;

        // Right-click on title bar opens the context menu
        if (button == 1) {
            // Right-clicks on the title bar open the context menu before the lock check, so the
            // menu is reachable on a locked widget too.
            boolean inTitle = mouseX >= x && mouseX <= x + currentWidth &&
                              mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
            if (inTitle) {
                showContextMenu = true;
                contextMenuX = (int)mouseX;
                contextMenuY = (int)mouseY;
                return true;
            }
        }

        // Left-click context menu check (Actions)
        if (button == 0 && showContextMenu) {
            // A left click outside the open menu closes it and continues, so that same click can
            // still act on the widget.
            if (handleContextMenuClick(mouseX, mouseY)) {
                return true;
            } else {
                showContextMenu = false;
            }
        }

        // Record interaction if in idle timeout mode
        if (OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.TRASH_BIN) &&
            mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight) {
            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TRASH_BIN);
        }

        // Lockable: If locked, check for unlock interaction and block everything else
        if (!isUnlocked()) {
            boolean handled = super.mouseClicked(mouseX, mouseY, button);
            if (handled) return true;
            // Absorb click if over widget
            int lx = getX(); int ly = getY(); int lwidth = 36; int lheight = 36;
            if (mouseX >= lx && mouseX <= lx + lwidth &&
                mouseY >= ly && mouseY <= ly + lheight) {
                return true;
            }
            return false;
        }

        // Re-read current position
        x = getX();
        y = getY();
        currentWidth = 36;
        currentHeight = 36;

        // Check if click is within widget bounds
        if (mouseX < x || mouseX > x + currentWidth || mouseY < y || mouseY > y + currentHeight) {
            return false;
        }

        // Check for enable/disable button click (top-right of title bar)
        int trashX = x + currentWidth - SLOT_SIZE - 4;
        int trashY = y + 2;

        if (mouseX >= trashX && mouseX <= trashX + 8 &&
            mouseY >= trashY && mouseY <= trashY + 8) {

            // Toggle feature enabled state
            boolean currentState = OverlayConfig.TRASH_BIN_ENABLED.get();
            OverlayConfig.TRASH_BIN_ENABLED.set(!currentState);
            try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TRASH_BIN);
            return true;
        }

        // Check for pin button click (top-right of title bar)
        int pinX = x + currentWidth - 8 - 2;
        int pinY = y + 2;

        if (mouseX >= pinX && mouseX <= pinX + 8 &&
            mouseY >= pinY && mouseY <= pinY + 8) {
            // Click to toggle pin
            togglePin();
            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TRASH_BIN);
            return true;
        }

        // Check if click is in title bar (not on the buttons) - start drag
        int titleBarEndX = x + currentWidth - 16 - 6;
        if (mouseX >= x && mouseX <= titleBarEndX &&
            mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT) {
            if (button == 0) {
                startDragging((int) mouseX, (int) mouseY);
                OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TRASH_BIN);
                return true;
            }
        }

        // Check if click is in content area
        int contentY = y + TITLE_BAR_HEIGHT;
        int contentHeight = 24;

        if (mouseX >= x && mouseX <= x + currentWidth &&
            mouseY >= contentY && mouseY <= contentY + contentHeight) {

        Minecraft mc = Minecraft.getInstance();
        // Content clicks need a player and a game mode; without them the click is still absorbed
        // by the return below.
        if (mc.player != null && mc.gameMode != null) {
            if (button == 0) { // Left click
                // Shift-click moves the trashed item into the shell
                if (Screen.hasShiftDown() && !heldItem.isEmpty()) {
                    PacketDistributor.sendToServer(
                        new MoveItemToShellPacket(
                            MoveItemToShellPacket.WidgetType.TRASH_BIN,
                            MoveItemToShellPacket.SlotType.HELD_ITEM
                        ),
                        new CustomPacketPayload[0]
                    );
                    OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TRASH_BIN);
                    return true;
                }

                ItemStack carried = mc.player.containerMenu.getCarried();
                if (!carried.isEmpty()) {
                    // Add to bin
                    handleLeftClick(carried);
                    OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TRASH_BIN);
                    return true;
                } else if (!heldItem.isEmpty()) {
                    // Retrieve to cursor
                    handleLeftClickRetrieve();
                    OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TRASH_BIN);
                    return true;
                }
            } else if (button == 1) { // Right click
                // Transfer items from trash bin to cursor
                if (!heldItem.isEmpty()) {
                    handleRightClick();
                    OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TRASH_BIN);
                    return true;
                }
            }
        }

            return true;
        }

        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Lockable check
        if (OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.TRASH_BIN) &&
            !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        if (!isUnlocked()) {
            boolean handled = super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
            if (handled) return true;
            int x = getX(); int y = getY(); int currentWidth = 36; int currentHeight = 36;
            if (mouseX >= x && mouseX <= x + currentWidth &&
                mouseY >= y && mouseY <= y + currentHeight) return true;
            return false;
        }
        if (isDragging && button == 0) {
            // The stored drag offsets keep the grab point under the cursor while moving.
            setPosition((int) mouseX - dragOffsetX, (int) mouseY - dragOffsetY);
            return true;
        }

        int x = getX();
        int y = getY();
        int currentWidth = 36;
        int currentHeight = 36;
        if (mouseX >= x && mouseX <= x + currentWidth &&
            mouseY >= y && mouseY <= y + currentHeight) {
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Lockable check
        if (OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.TRASH_BIN) &&
            !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        if (!isUnlocked()) {
            boolean handled = super.mouseReleased(mouseX, mouseY, button);
            if (handled) return true;
            int x = getX(); int y = getY(); int currentWidth = 36; int currentHeight = 36;
            if (mouseX >= x && mouseX <= x + currentWidth &&
                mouseY >= y && mouseY <= y + currentHeight) return true;
            return false;
        }
        if (isDragging && button == 0) {
            stopDragging();
            return true;
        }

        int x = getX();
        int y = getY();
            int currentWidth = 36;
            int currentHeight = 36;
            if (mouseX >= x && mouseX <= x + currentWidth &&
                mouseY >= y && mouseY <= y + currentHeight) {
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Lockable check
        if (OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.TRASH_BIN) &&
            !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        if (!isUnlocked()) {
            boolean handled = super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
            if (handled) return true;
            int x = getX(); int y = getY(); int currentWidth = 36; int currentHeight = 36;
            if (mouseX >= x && mouseX <= x + currentWidth &&
                mouseY >= y && mouseY <= y + currentHeight) return true;
            return false;
        }
        int x = getX();
        int y = getY();
        int currentWidth = 36;
        int currentHeight = 36;
        if (mouseX >= x && mouseX <= x + currentWidth &&
            mouseY >= y && mouseY <= y + currentHeight) {
            return true;
        }

        return false;
    }

    /**
     * Handle key press on the widget.
     * Absorbs the Q key while hovered to prevent the vanilla item drop.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isUnlocked()) {
            // Lockable: Intercept Q key over locked widget to prevent vanilla item drop
            if (isHovered() && keyCode == GLFW.GLFW_KEY_Q) {
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        // Absorb Q key when hovering over an unlocked widget to prevent vanilla drop
        if (isHovered() && keyCode == GLFW.GLFW_KEY_Q) {
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // ==================== Left Click Handling ====================

    /**
     * Handle left-click with an item from cursor.
     * Adds the item to the trash bin if it matches, or replaces if different.
     *
     * @param carried the item on cursor
     */
    private void handleLeftClick(ItemStack carried) {
        // Each branch updates heldItem locally first, sends the packet, then records the stack the
        // server should end up holding; syncWithshellData compares against that value.
        if (heldItem.isEmpty()) {
            // Replace empty slot
            setHeldItem(carried.copy());
            PacketDistributor.sendToServer(new TrashItemPacket(), new CustomPacketPayload[0]);
            waitingForServerSync = true;
            expectedServerItem = carried.copy();
        } else if (ItemStack.isSameItemSameComponents(carried, heldItem)) {
            // Stack matching items together
            int maxStackSize = heldItem.getMaxStackSize();
            int currentCount = heldItem.getCount();
            int carriedCount = carried.getCount();
            // Example: 40 held plus 30 carried with a maximum of 64 gives 70, so the bin is capped
            // at 64 and the other 6 stay on the cursor.
            int totalCount = currentCount + carriedCount;

            if (totalCount <= maxStackSize) {
                // All can fit
                heldItem.setCount(totalCount);
                // The packet carries the resulting stack and the maximum stack size.
                PacketDistributor.sendToServer(new TrashItemPacket(heldItem.copy(), maxStackSize), new CustomPacketPayload[0]);
                waitingForServerSync = true;
                expectedServerItem = heldItem.copy();
            } else {
                // Fill to max stack, leave rest on cursor
                heldItem.setCount(maxStackSize);
                PacketDistributor.sendToServer(new TrashItemPacket(heldItem.copy(), maxStackSize), new CustomPacketPayload[0]);
                waitingForServerSync = true;
                expectedServerItem = heldItem.copy();
            }
        } else {
            // Different item - replace with the new one
            setHeldItem(carried.copy());
            PacketDistributor.sendToServer(new TrashItemPacket(), new CustomPacketPayload[0]);
            waitingForServerSync = true;
            expectedServerItem = carried.copy();
        }

        // Reset delete timer
        deleteTimer = 0;
        isDeleting = false;
    }

    /**
     * Handle left-click when cursor is empty.
     * Retrieves the whole stack from the trash bin.
     */
    private void handleLeftClickRetrieve() {
        // RetrieveFromTrashPacket handles both giving item to player AND clearing trash bin
        PacketDistributor.sendToServer(new RetrieveFromTrashPacket(heldItem.copy(), heldItem.getCount()), new CustomPacketPayload[0]);
        clearHeldItem();
        waitingForServerSync = true;
        expectedServerItem = ItemStack.EMPTY;
    }

    // ==================== Right Click Handling ====================

    /**
     * Handle right-click on the trash bin.
     * Transfers as many items as fit from the trash bin to the cursor.
     */
    private void handleRightClick() {
        Minecraft mc = Minecraft.getInstance();
        ItemStack currentCarried = mc.player.containerMenu.getCarried();

        if (currentCarried.isEmpty()) {
            // Pick up ALL items from trash bin to cursor
            // RetrieveFromTrashPacket handles both giving item to player AND clearing trash bin
            PacketDistributor.sendToServer(new RetrieveFromTrashPacket(heldItem.copy(), heldItem.getCount()), new CustomPacketPayload[0]);
            clearHeldItem();
            waitingForServerSync = true;
            expectedServerItem = ItemStack.EMPTY;
        } else if (ItemStack.isSameItemSameComponents(currentCarried, heldItem)) {
            // Merge as many as possible from trash bin into cursor stack
            int maxStackSize = currentCarried.getMaxStackSize();
            int currentCount = currentCarried.getCount();
            int trashCount = heldItem.getCount();
            int totalCount = currentCount + trashCount;

            // Example: cursor 60 and bin 10 with a maximum of 64 gives 70, so only 4 are taken and
            // 6 remain in the bin.
            if (totalCount <= maxStackSize) {
                // Can fit all items from trash bin
                PacketDistributor.sendToServer(new RetrieveFromTrashPacket(heldItem.copy(), trashCount), new CustomPacketPayload[0]);
                clearHeldItem();
                waitingForServerSync = true;
                expectedServerItem = ItemStack.EMPTY; // Trash is now empty
            } else {
                // Fill cursor to max stack, leave rest in trash bin
                int amountToTake = maxStackSize - currentCount;
                PacketDistributor.sendToServer(new RetrieveFromTrashPacket(heldItem.copy(), amountToTake), new CustomPacketPayload[0]);
                heldItem.setCount(trashCount - amountToTake);
                waitingForServerSync = true;
                // The expected value is the remaining stack, e.g. 6 items, not empty, so the wait
                // ends only when the server reports the reduced count.
                expectedServerItem = heldItem.copy(); // Remaining items in trash
            }
        }
        // If different items, do nothing
    }

    /**
     * Handle hover state change.
     *
     * @param hovered whether the widget is now hovered
     */
    @Override
    public void onHoverStateChanged(boolean hovered) {
        // Calculate hover state for the slot area
        int x = getX();
        int y = getY();
        int contentY = y + TITLE_BAR_HEIGHT;
        int contentHeight = 24;

        Minecraft mc = Minecraft.getInstance();
        if (mc.mouseHandler != null) {
            double mouseX = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth();
            double mouseY = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight();

            boolean hoveringContent = mouseX >= x && mouseX <= x + 36 &&
                                     mouseY >= contentY && mouseY <= contentY + contentHeight;
            // Hover counts only when the caller reports hover and the cursor is over the content
            // area, not the title bar.
            isHovering = hovered && hoveringContent;
        } else {
            isHovering = false;
        }

        if (!isHovering) {
            deleteTimer = 0;
            isDeleting = false;
        }
    }

    /**
     * Set the held item in the trash bin (for external sync).
     *
     * @param item the item stack to set
     */
    public void setHeldItem(ItemStack item) {
        // setHeldItem always stores a copy, so callers may keep modifying their own stack.
        this.heldItem = item.copy();
        this.deleteTimer = 0;
        this.isDeleting = false;
    }
    
    @Override
    protected void stopDragging() {
        super.stopDragging();
        // Position is written to the config only once a drag ends, not on every move.
        savePositionToConfig();
        OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.TRASH_BIN);
    }
    
    @Override
    protected void togglePin() {
        super.togglePin();
        savePinStateToConfig();
    }
    
    /**
     * Delete the held item (called when the delete timer reaches the delay).
     */
    private void deleteItem() {
        if (!heldItem.isEmpty()) {
            // Play trash sound effect (fire extinguish sound)
            Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.LAVA_EXTINGUISH, 1.0f, 1.5f)
            );
            
            // The sound plays and the bin empties locally before the server confirms; waiting for
            // an empty server value stops the old item from briefly reappearing.
            PacketDistributor.sendToServer(new ClearTrashPacket(), new CustomPacketPayload[0]);
            heldItem = ItemStack.EMPTY;
            deleteTimer = 0;
            isDeleting = false;
            waitingForServerSync = true;
            expectedServerItem = ItemStack.EMPTY;
        }
    }

    /**
     * Get the currently held item.
     *
     * @return the held item stack (may be empty)
     */
    public ItemStack getHeldItem() {
        return heldItem;
    }

    /**
     * Check if the trash bin has an item.
     *
     * @return true if holding an item
     */
    public boolean hasHeldItem() {
        return !heldItem.isEmpty();
    }

    /**
     * Clear the held item.
     */
    public void clearHeldItem() {
        heldItem = ItemStack.EMPTY;
        deleteTimer = 0;
        isDeleting = false;
    }

    /**
     * Check if mouse is over the widget.
     *
     * @param mouseX mouse X position
     * @param mouseY mouse Y position
     * @return true if mouse is over the widget
     */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        int x = getX();
        int y = getY();
        int currentWidth = 36;
        int currentHeight = 36;
        return mouseX >= x && mouseX <= x + currentWidth &&
               mouseY >= y && mouseY <= y + currentHeight;
    }

    /**
     * Check if mouse is over the content area.
     *
     * @param mouseX mouse X position
     * @param mouseY mouse Y position
     * @return true if mouse is over the content area
     */
    public boolean isMouseOverContent(double mouseX, double mouseY) {
        int x = getX();
        int y = getY();
        int contentY = y + TITLE_BAR_HEIGHT;
        int contentHeight = 24;

        return mouseX >= x && mouseX <= x + 36 &&
               mouseY >= contentY && mouseY <= contentY + contentHeight;
    }

    @Override
    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        int x = getX(); int y = getY();
        guiGraphics.pose().pushPose();
        // The buttons are pushed forward by 500 so they draw on top of items rendered in the
        // widget.
        guiGraphics.pose().translate(0.0f, 0.0f, 500.0f);

        // Draw Enable/Disable button
        int trashX = x + currentWidth - SLOT_SIZE - 4;
        int trashY = y + 2;
        boolean trashHovered = mouseX >= trashX && mouseX <= trashX + 8 &&
                               mouseY >= trashY && mouseY <= trashY + 8;
        boolean trashEnabled = OverlayConfig.TRASH_BIN_ENABLED.get();
        int buttonColor = trashEnabled ? 0xFF4CAF50 : 0xFFF44336;
        if (trashHovered) buttonColor = trashEnabled ? 0xFF66BB6A : 0xFFFF6B6B;
        guiGraphics.fill(trashX, trashY, trashX + 8, trashY + 8, buttonColor);

        // Draw Pin button
        int pinX = x + currentWidth - 8 - 2;
        int pinY = y + 2;
        boolean pinHovered = mouseX >= pinX && mouseX <= pinX + 8 &&
                             mouseY >= pinY && mouseY <= pinY + 8;
        
        guiGraphics.fill(pinX, pinY, pinX + 8, pinY + 8, Theme.buttonBg(pinHovered));
        
        // Draw pin icon
        if (isPinned) {
            // Active pin (vertical line)
                int pinColor = Theme.textOnPanel();
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 6, pinColor);
            guiGraphics.fill(pinX + 2, pinY + 2, pinX + 6, pinY + 3, pinColor);
        } else {
            // Inactive pin (outline style)
                int pinColor = Theme.textOnPanel();
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 5, pinY + 2, pinColor);
            guiGraphics.fill(pinX + 3, pinY + 5, pinX + 5, pinY + 6, pinColor);
            guiGraphics.fill(pinX + 3, pinY + 2, pinX + 3, pinY + 6, pinColor);
            guiGraphics.fill(pinX + 5, pinY + 2, pinX + 5, pinY + 6, pinColor);
        }
        
        guiGraphics.pose().popPose();
    }

    @Override
    protected void drawWidgetBackground(GuiGraphics guiGraphics, int currentWidth, int currentHeight) {
        super.drawWidgetBackground(guiGraphics, currentWidth, currentHeight);
    }
}
