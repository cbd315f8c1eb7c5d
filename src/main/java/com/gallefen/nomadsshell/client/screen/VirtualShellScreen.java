package com.gallefen.nomadsshell.client.screen;

import com.gallefen.nomadsshell.client.screen.overlay.OverlayManager;
import com.gallefen.nomadsshell.client.screen.overlay.TrashBinWidget;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem;
import com.gallefen.nomadsshell.client.screen.overlay.WidgetUnlockSystem.WidgetType;
import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.init.ModKeyBindings;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.menu.VirtualShellMenu;
import com.gallefen.nomadsshell.network.ThrowItemPacket;
import com.gallefen.nomadsshell.network.UpdateMemorizedSlotPacket;
import com.gallefen.nomadsshell.util.WidgetDataHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * GUI screen for the VirtualShell
 * Handles rendering and interaction for the virtual shell interface
 */
public class VirtualShellScreen extends AbstractContainerScreen<VirtualShellMenu> {
    
    /**
     * Texture location for the shell background; the background in renderBg is drawn with fills
     * from the Theme colours.
     */
    private static final ResourceLocation BACKGROUND_TEXTURE = ResourceLocation.fromNamespaceAndPath("nomadsshell", "textures/gui/shell_background.png");
    
    /**
     * Dimensions captured from the menu at construction; once the overlay manager reports cached
     * dimensions, those take precedence.
     */
    private final int shellWidth;
    private final int shellHeight;
    private final int visibleRows;
    private final boolean needsScrolling;
    
    // Scrolling state
    private int scrollOffset = 0;
    /**
     * Set only by a left click inside the scrollbar track and cleared on every left-button
     * release.
     */
    private boolean isDraggingScrollbar = false;
    private int scrollbarHeight;
    private int scrollbarTop;
    
    // Dynamic GUI scaling
    private float guiScale = 1.0f;
    
    // Overlay system
    private OverlayManager overlayManager;
    private TrashBinWidget trashBin;
    // Vanilla-like slot paint (drag distribution)
    private int cachedshellLeft;
    private int cachedshellTop;
    /**
     * Visible window of the shell grid as computed by calculateScreenDimensions: rows, columns and
     * the first column of the current tab.
     */
    private int cachedVisibleRows;
    private int cachedVisibleCols;
    private int cachedStartCol;
    /**
     * Client-side drag-paint tracking, used only to preview the cursor count during a left-button
     * split; the slot contents themselves are still changed through super's handlers.
     */
    private boolean vrPaintingActive = false;
    private boolean vrLeftSplitMode = false; // left button -> split across slots
    private int vrPaintingButton = -1;
    private int vrFirstSlotIndex = -1; // Track first slot
    /**
     * Carried count captured when painting starts, so the preview keeps splitting the original
     * amount as the real carried stack shrinks.
     */
    private int vrInitialCarriedCount = -1; // Track initial carried count for split preview
    /**
     * Insertion-ordered and duplicate-free, so dragging back over a slot does not count it twice.
     */
    private final LinkedHashSet<Integer> vrVisitedshellSlots = new LinkedHashSet<>();
    
    // Track last mouse position for keyboard input
    private double lastMouseX = 0;
    private double lastMouseY = 0;

    public VirtualShellScreen(VirtualShellMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.shellWidth = menu.getshellWidth();
        this.shellHeight = menu.getshellHeight();
        this.visibleRows = menu.getVisibleRows();
        this.needsScrolling = menu.needsScrolling();
    }
    
    /**
     * Public method to refresh dimensions and layout
     */
    public void refreshDimensions() {
        // Dimensions must be recomputed before centring, because leftPos and topPos are derived
        // from the new imageWidth and imageHeight.
        calculateScreenDimensions();
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
        
        // Update overlay positions after dimension changes
        updateOverlayPositions();
    }
    
    
    /**
     * Calculate maximum visible rows based on screen height to prevent GUI overflow
     */
    private int calculateMaxVisibleRows(int shellHeight) {
        // Base maximum rows
        int baseMax = Math.min(25, shellHeight);
        
        // Adjust for extreme screen heights
        if (this.height < 600) {
            // For very small screens, limit based on available height
            int availableHeight = (int)(this.height * 0.8);
            int rowHeight = 18;
            int maxRowsByHeight = Math.max(3, availableHeight / rowHeight);
            baseMax = Math.min(baseMax, maxRowsByHeight);
        }
        
        // For medium-small screens, apply more conservative limit
        if (this.height < 480) {
            // Applies after the height-based limit, so screens under 480 px never show more than 8
            // rows.
            baseMax = Math.min(baseMax, 8);
        }
        
        // Ensure minimum visibility
        return Math.max(3, baseMax);
    }
    
    /**
     * Calculate dimensions based on overlay settings and display modes
     */
    private void calculateScreenDimensions() {
        // Get current dimensions from overlay manager
        int currentshellWidth = this.shellWidth;
        int currentshellHeight = this.shellHeight;
        int currentVisibleRows = this.visibleRows;
        boolean currentNeedsScrolling = this.needsScrolling;
        
        // If overlay manager exists, use its dimensions
        if (overlayManager != null) {
            int[] cachedDims = overlayManager.getCachedDimensions();
            if (cachedDims != null) {
                currentshellWidth = cachedDims[0];
                currentshellHeight = cachedDims[1];
                
                // Recalculate visible rows with new dimensions
                int maxVisibleRows = calculateMaxVisibleRows(currentshellHeight);
                currentVisibleRows = Math.min(currentshellHeight, maxVisibleRows);
                currentNeedsScrolling = currentshellHeight > maxVisibleRows;
            }
        }
        
        final int displayMode = OverlayConfig.getDisplayMode();
        final int userVisibleHeight = OverlayConfig.SETTINGS_VISIBLE_HEIGHT.get();
        final int autoVisibleRows = Math.min(25, currentshellHeight);
         
        // Apply additional constraints for vertical/tabbed modes to respect user input (1..internal height)
        if (displayMode == 1 || displayMode == 3) {
            final int desired = userVisibleHeight > 0 ? userVisibleHeight : autoVisibleRows;
            currentVisibleRows = Math.max(1, Math.min(desired, currentshellHeight));
            currentNeedsScrolling = currentshellHeight > currentVisibleRows;
        } else {
            // Modes without vertical scrolling (horizontal) just override visible height
            currentVisibleRows = Math.min(currentshellHeight, Math.min(25, currentshellHeight));
            currentNeedsScrolling = currentshellHeight > currentVisibleRows;
        }
        
        // Compute horizontal visible columns for tabbed layouts
        int startCol = 0;
        int visibleCols = currentshellWidth;
        // Modes 2 and 3 split the columns into tabs; the first "rem" tabs get one extra column.
        if (displayMode == 2 || displayMode == 3) {
            // The tab count is clamped to 1..width so no tab is left with zero columns, and the
            // current tab is clamped to a valid index.
            int tabCount = Math.max(1, Math.min(OverlayConfig.SETTINGS_TAB_COUNT.get(), Math.max(1, currentshellWidth)));
            int currentTab = Math.min(Math.max(0, OverlayConfig.SETTINGS_CURRENT_TAB.get()), tabCount - 1);
            // Example: 10 columns over 3 tabs gives base 3 and rem 1, so tab 0 shows columns 0-3,
            // tab 1 columns 4-6 and tab 2 columns 7-9.
            int base = currentshellWidth / tabCount;
            int rem = currentshellWidth % tabCount;
            visibleCols = base + (currentTab < rem ? 1 : 0);
            startCol = currentTab * base + Math.min(currentTab, rem);
            visibleCols = Math.max(1, Math.min(visibleCols, currentshellWidth));
        }
        
        // Cache values
        this.cachedVisibleRows = currentVisibleRows;
        this.cachedVisibleCols = visibleCols;
        this.cachedStartCol = startCol;
        
        // Base dimensions from which everything else will be derived
        final int baseshellWidth = Math.max(visibleCols * 18, 9 * 18); // ensure at least vanilla inventory width
        final int baseWidth = baseshellWidth + 16; // Left and right padding (16 total)
        
        // Reserve room for scrollbar if needed
        final int scrollbarSpace = currentNeedsScrolling ? 16 : 0; // Space for scrollbar + gap (12+4)
        // Shell rows + player inventory + hotbar + gaps + padding
        final int baseHeight = currentVisibleRows * 18 + 54 + 18 + 18 + 25;

        this.imageWidth = baseWidth + scrollbarSpace;
        this.imageHeight = baseHeight;
        
        // Scrollbar properties (position near the right, leaving gap from container edge)
        if (currentNeedsScrolling) {
            // Example: 6 rows give a 76 px track; the scrollbar fields keep their old values when
            // no scrolling is needed.
            this.scrollbarHeight = currentVisibleRows * 18 - 32;
            this.scrollbarTop = 18; // Below title
        }
    }
    

    @Override
    protected void init() {
        // Must run before super.init, which centres the screen using imageWidth and imageHeight.
        calculateScreenDimensions();
        super.init();
        
        
        // Initialize overlay system if enabled
        if (OverlayConfig.ENABLE_OVERLAY_FEATURES.get()) {
            // The manager is created after the first dimension pass; later passes pick up its
            // cached dimensions.
            overlayManager = new OverlayManager(this, this.font, (IShellMenu) this.menu);
            
            // Check if shell item has widget unlocks (for new overlay widgets)
            ItemStack shellStack = this.menu.getshellStack();
            
            // Add trash bin widget if enabled AND unlocked
            if (OverlayConfig.ENABLE_TRASH_BIN.get() && WidgetUnlockSystem.isUnlocked(WidgetType.TRASH_BIN, shellStack)) {
                this.trashBin = overlayManager.createTrashBin();
            }
            
            // Add furnace widget if enabled AND unlocked
            if (OverlayConfig.ENABLE_FURNACE.get() && WidgetUnlockSystem.isUnlocked(WidgetType.FURNACE, shellStack)) {
                overlayManager.createFurnace();
            }
            
            // Add crafting table widget if enabled AND unlocked
            if (OverlayConfig.ENABLE_CRAFTING_TABLE.get() && WidgetUnlockSystem.isUnlocked(WidgetType.CRAFTING_TABLE, shellStack)) {
                overlayManager.createCraftingTable();
            }
            
            // Add fluid tank widget if ENABLED AND unlocked
            boolean enableFluid = true;
            if (enableFluid && WidgetUnlockSystem.isUnlocked(WidgetType.FLUID_TANK, shellStack)) {
                overlayManager.createFluidTank();
            }
            
            // Add dripstone farm widget if ENABLED AND unlocked
            boolean enableDripstone = true;
            if (enableDripstone && WidgetUnlockSystem.isUnlocked(WidgetType.DRIPSTONE_FARM, shellStack)) {
                overlayManager.createDripstoneFarm();
            }

            // Add Traveler's Garden widget if mod loaded AND unlocked
            try {
                if (ModList.get().isLoaded("travelersgarden") &&
                    WidgetUnlockSystem.isUnlocked(WidgetType.TRAVELERS_GARDEN, shellStack)) {
                    overlayManager.createTravelersGarden();
                }
            } catch (Throwable ignored) {}
            
            // Add teleporter widget if ENABLED AND unlocked
            boolean enableTeleporter = true;
            if (enableTeleporter && WidgetUnlockSystem.isUnlocked(WidgetType.TELEPORTER, shellStack)) {
                overlayManager.createTeleporter();
            }
            
            // Add collector widget if ENABLED AND unlocked
            boolean enableCollector = true;
            if (enableCollector && WidgetUnlockSystem.isUnlocked(WidgetType.COLLECTOR, shellStack)) {
                overlayManager.createCollector();
            }
            
            // Add magnet widget if ENABLED AND unlocked
            boolean enableMagnet = true;
            if (enableMagnet && WidgetUnlockSystem.isUnlocked(WidgetType.MAGNET, shellStack)) {
                overlayManager.createMagnet();
            }
            
            // Add compass widget if ENABLED AND unlocked
            boolean enableCompass = true;
            if (enableCompass && WidgetUnlockSystem.isUnlocked(WidgetType.COMPASS, shellStack)) {
                overlayManager.createCompass();
            }
            
            // Add guardian widget if ENABLED AND unlocked
            boolean enableGuardian = true;
            if (enableGuardian && WidgetUnlockSystem.isUnlocked(WidgetType.GUARDIAN, shellStack)) {
                overlayManager.createGuardian();
            }
            
            // Add anvil widget if ENABLED AND unlocked
            boolean enableAnvil = true;
            if (enableAnvil && WidgetUnlockSystem.isUnlocked(WidgetType.ANVIL, shellStack)) {
                overlayManager.createAnvil();
            }
            
            // Add auto feeder widget if ENABLED AND unlocked
            boolean enableAutoFeeder = true;
            if (enableAutoFeeder && WidgetUnlockSystem.isUnlocked(WidgetType.AUTO_FEEDER, shellStack)) {
                overlayManager.createAutoFeeder();
            }
            
            // Add settings widget if enabled (always available)
            if (OverlayConfig.ENABLE_SETTINGS.get()) {
                overlayManager.createSettings();
            }
            if (OverlayConfig.ENABLE_UPGRADE.get()) {
                overlayManager.createUpgrade();
            }
            
            // Update positions after creating widgets
            updateOverlayPositions();
        }
    }
    
    /**
     * Update overlay positions with main GUI bounds
     */
    private void updateOverlayPositions() {
        if (overlayManager != null) {
            overlayManager.updateMainGuiBounds(this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        }
    }
    
    /**
     * Get the overlay manager for external access
     */
    public OverlayManager getOverlayManager() {
        return overlayManager;
    }
    

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Get current dimensions from overlay manager or fall back to original
        int currentshellWidth = overlayManager != null && overlayManager.getCachedDimensions() != null ? 
                               overlayManager.getCachedDimensions()[0] : this.shellWidth;
        final int currentVisibleRows = cachedVisibleRows;
        final int visibleCols = cachedVisibleCols;
        final int startCol = cachedStartCol;
        

        // Modern background with theme colors
        final int bgColor = Theme.contentBg();
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, bgColor);
        
        // Draw shell background area
        final int shellBgColor = Theme.contentBg();
        // 8 px left padding and 18 px for the title row; these match the constants in
        // calculateScreenDimensions.
        final int shellLeft = this.leftPos + 8; // Left padding
        final int shellTop = this.topPos + 18; // Below title
        final int shellPixelWidth = visibleCols * 18;
        final int shellPixelHeight = currentVisibleRows * 18;
        
        // shell area with border - use full available width
        guiGraphics.fill(shellLeft - 1, shellTop - 1, shellLeft + shellPixelWidth + 1, shellTop + shellPixelHeight + 1, Theme.panelBorder());
        guiGraphics.fill(shellLeft, shellTop, shellLeft + shellPixelWidth, shellTop + shellPixelHeight, shellBgColor);
        
        // Draw slot grid backgrounds
        drawSlotGrid(guiGraphics, shellLeft, shellTop, visibleCols, currentVisibleRows);
        // Cache shell origin for paint distribution
        cachedshellLeft = shellLeft;
        cachedshellTop = shellTop;
        
        // Player inventory area - 9x3 grid (like vanilla Minecraft)
        final int playerInvWidth = 9 * 18;
        final int playerInvHeight = 3 * 18 + 4 + 18; // Inventory + gap + hotbar
        // Center player inventory under the shell grid
        final int playerInvOffset = Math.max(0, (shellPixelWidth - playerInvWidth) / 2);
        final int playerInvLeft = shellLeft + playerInvOffset;
        // 14 px gap between the shell grid and the player inventory.
        final int playerInvTop = shellTop + shellPixelHeight + 14;

        // Player inventory background - 9x3 grid
        guiGraphics.fill(playerInvLeft - 1, playerInvTop - 1,
                        playerInvLeft + playerInvWidth + 1, playerInvTop + playerInvHeight + 1, Theme.panelBorder());
        guiGraphics.fill(playerInvLeft, playerInvTop,
                        playerInvLeft + playerInvWidth, playerInvTop + playerInvHeight, shellBgColor);

        // Draw player inventory (9x3 grid)
        drawSlotGrid(guiGraphics, playerInvLeft, playerInvTop, 9, 3);

        // Draw hotbar (9x1 at bottom)
        drawSlotGrid(guiGraphics, playerInvLeft, playerInvTop + 3 * 18 + 4, 9, 1);
        
        // Scrollbar (if needed)
        final int displayMode = OverlayConfig.getDisplayMode();
        // Same condition as in render, mouseClicked, mouseDragged and mouseScrolled; the scrollbar
        // only exists in modes 1 and 3.
        final boolean showScrollbar = ((displayMode == 1 || displayMode == 3) && getCurrentshellHeight() > currentVisibleRows);
        if (showScrollbar) {
            drawScrollbar(guiGraphics, mouseX, mouseY);
        }
        
        // Draw tabs for tabbed modes
        if (displayMode == 2 || displayMode == 3) {
            // Tabs are drawn 14 px above the shell grid, in the title row; handleTabClick uses the
            // same offset.
            drawTabs(guiGraphics, shellLeft, shellTop - 14, currentshellWidth);
        }
    }
    
    /**
     * Each cell is 18 px: a 17 px border square with a 15 px fill inside, leaving a 1 px gap to
     * the next cell.
     */
    private void drawSlotGrid(GuiGraphics guiGraphics, int startX, int startY, int columns, int rows) {
        final int slotSize = 18; // 16px slot + 2px border
        
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int slotX = startX + col * slotSize;
                int slotY = startY + row * slotSize;
                
                // Slot border
                final int slotBorder = Theme.slotBorder();
                final int slotFill = Theme.slotFill();
                guiGraphics.fill(slotX, slotY, slotX + slotSize - 1, slotY + slotSize - 1, slotBorder);
                guiGraphics.fill(slotX + 1, slotY + 1, slotX + slotSize - 2, slotY + slotSize - 2, slotFill);
            }
        }
    }
    
    private void drawScrollbar(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Sits 16 px in from the right edge, inside the space reserved by scrollbarSpace.
        final int scrollbarX = this.leftPos + this.imageWidth - 16; // Move left to avoid edge overlap (16 from right edge)
        final int scrollbarY = this.topPos + scrollbarTop;
        final int scrollbarWidth = 12;
        
        // Scrollbar background
        final int trackColor = Theme.isLight() ? 0xFFE0E0E0 : 0xFF565656;
        guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + scrollbarWidth, scrollbarY + scrollbarHeight, trackColor);
        
        // Scrollbar thumb
        int maxScrollOffset = this.menu.getMaxScrollOffset();
        // With no scroll range there is no thumb, which also avoids dividing by zero below.
        if (maxScrollOffset > 0) {
            final int currentshellHeight = getCurrentshellHeight();
            final int currentVisibleRows = cachedVisibleRows;
            // Thumb size matches the visible fraction, at least 12 px; example: 76 px track, 6 of
            // 24 rows gives 19 px.
            int thumbHeight = Math.max(12, (scrollbarHeight * currentVisibleRows) / currentshellHeight);
            // Example: 76 px track, 19 px thumb, offset 9 of 18 moves the thumb 28 px down.
            int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * scrollOffset) / maxScrollOffset;
            
            final int thumbColor = mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && 
                                 mouseY >= thumbY && mouseY <= thumbY + thumbHeight ? 
                                 (Theme.isLight() ? 0xFFB0B0B0 : 0xFFAAAAAA) : (Theme.isLight() ? 0xFF9E9E9E : 0xFF888888);
            guiGraphics.fill(scrollbarX + 1, thumbY, scrollbarX + scrollbarWidth - 1, thumbY + thumbHeight, thumbColor);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Track mouse position for keyboard input
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;
        
        // Background and slots are drawn directly instead of through super.render, so that
        // renderVisibleSlots controls which slots appear.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        this.renderBg(guiGraphics, partialTick, mouseX, mouseY);
        
        
        // Render all slots manually (including memorized slot markers), instead of vanilla loop
        this.renderVisibleSlots(guiGraphics, mouseX, mouseY);
        
        // Render overlay content if enabled
        if (overlayManager != null) {
            overlayManager.render(guiGraphics, mouseX, mouseY, partialTick);
        }
        
        // Make sure tooltips are rendered after all slots
        this.renderTooltip(guiGraphics, mouseX, mouseY);
        
        // Build the title text
        String titleText = this.title.getString();
        
        // Add scroll indicator if needed  
        final int currentshellHeight = getCurrentshellHeight();
        final int currentVisibleRows = cachedVisibleRows;
        final boolean currentNeedsScrolling = (OverlayConfig.getDisplayMode() == 1 || OverlayConfig.getDisplayMode() == 3) && currentshellHeight > currentVisibleRows;
        if (currentNeedsScrolling) {
            // Example: offset 4 with 6 visible rows of 24 appends " (Scrollable: 5-10/24)".
            titleText += " (Scrollable: " + (scrollOffset + 1) + "-" + (scrollOffset + currentVisibleRows) + "/" + currentshellHeight + ")";
        }
        
        guiGraphics.drawString(this.font, titleText, this.leftPos + 8, this.topPos + 6, Theme.textSecondary(), false);
        
        // Render carried item in front of all UI elements to ensure it stays on top
        renderCarriedItemInFront(guiGraphics, mouseX, mouseY);
    }
    
    /**
     * Render our own tooltips for slots when memorize tooltips are enabled
     */
    @Override
    protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Check if memorize tooltips are enabled
        if (!OverlayConfig.MEMORIZE_SLOT_SHOW_TOOLTIPS.get()) {
            return;
        }
        
        // Check if we're hovering over a slot
        // First try direct slot detection
        int slotIndex = findshellSlotIndexUnderMouse(mouseX, mouseY);
        if (slotIndex != -1 && slotIndex < this.menu.slots.size()) {
            Slot hoveredSlot = this.menu.slots.get(slotIndex);
            if (hoveredSlot != null && hoveredSlot.hasItem()) {
                ItemStack hoveredItem = hoveredSlot.getItem();
                if (!hoveredItem.isEmpty()) {
                    // Render our own tooltip at mouse position for better accuracy
                    guiGraphics.renderTooltip(this.font, hoveredItem, mouseX, mouseY);
                    return;
                }
            }
        }
        
        // Also try to find tooltip by manual slot position checking
        for (Slot slot : this.menu.slots) {
            if (slot != null && slot.hasItem()) {
                int slotX = this.leftPos + slot.x;
                int slotY = this.topPos + slot.y;
                
                if (mouseX >= slotX && mouseX < slotX + 16 && 
                    mouseY >= slotY && mouseY < slotY + 16) {
                    ItemStack hoveredItem = slot.getItem();
                    if (!hoveredItem.isEmpty()) {
                        guiGraphics.renderTooltip(this.font, hoveredItem, mouseX, mouseY);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Render the carried item in a separate pass to ensure it appears in front of all UI elements
     */
    private void renderCarriedItemInFront(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (this.menu.getCarried().isEmpty()) {
            return;
        }

        // Smart cursor override:
        // - If slot-level override is active, use it
        // - Else determine VR cursor override from visited slots
        int override = overlayManager != null ? overlayManager.getCursorCountOverride() : -1;
        if (override < 0) {
            override = getshellCursorCountOverride();
        }
        // Hide cursor item when override computes 0
        if (override == 0) {
            return;
        }

        // Push pose to ensure we render on the very top layer
        PoseStack poseStack = guiGraphics.pose();
        poseStack.pushPose();
        // Large z offset so the item renders above tooltips and overlay widgets drawn at lower
        // depth.
        poseStack.translate(0.0f, 0.0f, 1000.0f); // Move to very front

        // Calculate the drawing position (vanilla uses mouse position minus 8 for centering)
        int carriedX = mouseX - 8;
        int carriedY = mouseY - 8;

        // Render the item
        guiGraphics.renderItem(this.menu.getCarried(), carriedX, carriedY);

        // Render GUI overrides if override count exists; else standard decorations
        if (override >= 0) {
            drawItemCountOverride(guiGraphics, this.menu.getCarried(), carriedX, carriedY, override);
        } else {
            guiGraphics.renderItemDecorations(this.font, this.menu.getCarried(), carriedX, carriedY);
        }

        poseStack.popPose();
    }

    /**
     * Draw item count override using vanilla semantics (bottom-right, fixed position)
     */
    private void drawItemCountOverride(GuiGraphics guiGraphics, ItemStack stack, int x, int y, int count) {
        if (!stack.isEmpty()) {
            String countText = String.valueOf(count);
            // Right-aligned: the text ends 17 px from x, and sits 9 px below y.
            int textX = x + 19 - 2 - this.font.width(countText);
            int textY = y + 6 + 3;

            PoseStack poseStack = guiGraphics.pose();
            poseStack.pushPose();
            // Lifts the count above the item model so the number is not hidden by it.
            poseStack.translate(0.0f, 0.0f, 200.0f);
            guiGraphics.drawString(this.font, countText, textX, textY, 0xFFFFFF, true);
            poseStack.popPose();
        }
    }
    

    private int getCurrentshellHeight() {
        return overlayManager != null && overlayManager.getCachedDimensions() != null ? 
               overlayManager.getCachedDimensions()[1] : this.shellHeight;
    }

    private boolean isCarryingItem() {
        return !this.menu.getCarried().isEmpty();
    }

    /**
     * Returns the menu slot index of a visible shell slot under the cursor, or -1; scrolled-out or
     * other-tab slots are skipped by the grid bounds check.
     */
    private int findshellSlotIndexUnderMouse(double mouseX, double mouseY) {
        final int rLeft = cachedshellLeft;
        final int rTop = cachedshellTop;
        final int rRight = rLeft + cachedVisibleCols * 18;
        final int rBottom = rTop + cachedVisibleRows * 18;
        
        for (int i = 0; i < this.menu.slots.size(); i++) {
            Slot slot = this.menu.slots.get(i);
            boolean isshellSlot = (slot instanceof VirtualShellMenu.VirtualshellSlot);
            if (isshellSlot) {
                int sxAbs = this.leftPos + slot.x;
                int syAbs = this.topPos + slot.y;
                
                // Check if slot is within shell region
                if (sxAbs >= rLeft && sxAbs < rRight && syAbs >= rTop && syAbs < rBottom) {
                    // Inclusive bounds make the hit box 17 px, one wider than the 16 px item area.
                    if (mouseX >= sxAbs && mouseX <= sxAbs + 16 && 
                        mouseY >= syAbs && mouseY <= syAbs + 16) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the number to show on the cursor during a left-button split paint, or -1 when no
     * preview applies.
     */
    private int getshellCursorCountOverride() {
        // Minecraft-like split logic for preview
        if (vrPaintingActive && vrLeftSplitMode && isCarryingItem()) {
            ItemStack carried = this.menu.getCarried();
            final int maxPerStack = carried.getMaxStackSize();
            
            // Build eligible slots list (same criteria as distribution logic)
            List<Integer> eligible = new ArrayList<>();
            for (Integer idx : vrVisitedshellSlots) {
                if (idx < 0 || idx >= this.menu.slots.size()) continue;
                Slot slot = this.menu.slots.get(idx);
                if (!(slot instanceof VirtualShellMenu.VirtualshellSlot)) continue;
                ItemStack inSlot = slot.getItem();
                // A visited slot counts only when it is empty or holds the same item and
                // components with room for more.
                if (!inSlot.isEmpty() && !(ItemStack.isSameItemSameComponents(inSlot, carried) && inSlot.getCount() < maxPerStack)) continue;
                eligible.add(idx);
            }
            
            // Need at least 2 slots for split to work
            if (eligible.size() < 2) return -1;
            
            // Emulate Minecraft split
            int totalSlots = eligible.size();
            int totalItems = vrInitialCarriedCount >= 0 ? vrInitialCarriedCount : carried.getCount();
            
            // Cursor shows remainder (items left after distribution)
            return totalItems % totalSlots;
        }
        return -1;
    }

    /**
     * Draws shell slots that fall inside the visible window plus all non-shell slots, with
     * memorized-slot markers on shell slots.
     */
    private void renderVisibleSlots(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Cached shell bounds
        final int rLeft = cachedshellLeft;
        final int rTop = cachedshellTop;
        final int rRight = rLeft + cachedVisibleCols * 18;
        final int rBottom = rTop + cachedVisibleRows * 18;

        final int startCol = cachedStartCol;
        final int visibleCols = cachedVisibleCols;
        final int scroll = this.menu.getScrollOffset();
        final int visibleRows = cachedVisibleRows;
        
        // Slot coordinates are relative to the GUI origin
        PoseStack pose = guiGraphics.pose();
        pose.pushPose();
        // After this translation slot.x and slot.y are drawn as local coordinates, while the
        // bounds check still uses absolute ones.
        pose.translate(this.leftPos, this.topPos, 0.0f);
        
        for (int i = 0; i < this.menu.slots.size(); i++) {
            Slot slot = this.menu.slots.get(i);
            int sxAbs = this.leftPos + slot.x;
            int syAbs = this.topPos + slot.y;
            boolean isshellSlot = (slot instanceof VirtualShellMenu.VirtualshellSlot);
            if (isshellSlot) {
                if (sxAbs >= rLeft && sxAbs < rRight && syAbs >= rTop && syAbs < rBottom) {
                    // Always render the actual slot
                    renderSlot(guiGraphics, slot);
                    
                    // Render memorized slot border/ghost icon (for empty slots)
                    int virtualIdx = ((VirtualShellMenu.VirtualshellSlot) slot).getVirtualSlotIndex();
                    // Memorized templates are keyed by the virtual slot index as a string, not by
                    // the menu slot index.
                    Map<String, ItemStack> memMap = WidgetDataHelper.getMemorizedSlots(this.minecraft.player);
                    ItemStack tpl = memMap.getOrDefault(String.valueOf(virtualIdx), ItemStack.EMPTY);
                    if (!tpl.isEmpty()) {
                        int x0 = slot.x;
                        int y0 = slot.y;
                        int c = 0xFFFF4444; // corner color
                        // Draw four corner L-shapes (5px long, 1px thick)
                        guiGraphics.fill(x0 - 1, y0 - 1, x0 + 4, y0, c);   // top-left
                        guiGraphics.fill(x0 - 1, y0 - 1, x0, y0 + 4, c);
                        guiGraphics.fill(x0 + 16 - 4, y0 - 1, x0 + 17, y0, c); // top-right
                        guiGraphics.fill(x0 + 16, y0 - 1, x0 + 17, y0 + 4, c);
                        guiGraphics.fill(x0 - 1, y0 + 16, x0 + 4, y0 + 17, c); // bottom-left
                        guiGraphics.fill(x0 - 1, y0 + 16 - 4, x0, y0 + 17, c);
                        guiGraphics.fill(x0 + 16 - 4, y0 + 16, x0 + 17, y0 + 17, c); // bottom-right
                        guiGraphics.fill(x0 + 16, y0 + 16 - 4, x0 + 17, y0 + 17, c);

                        // Render ghost icon ONLY if slot is empty
                        if (!slot.hasItem()) {
                            guiGraphics.pose().pushPose();
                            // Raised and drawn at half alpha so the ghost stays visible over the
                            // slot background; the colour is reset afterwards so later draws are
                            // not faded.
                            guiGraphics.pose().translate(0, 0, 400);
                            guiGraphics.setColor(1.0f, 1.0f, 1.0f, 0.5f);
                            guiGraphics.renderItem(tpl, x0, y0);
                            guiGraphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                            guiGraphics.pose().popPose();
                        }
                    }
                }
            } else {
                // Always draw non-shell slots (player inventory/hotbar)
                renderSlot(guiGraphics, slot);
            }
        }
        
        pose.popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Check tab clicks for tabbed display modes
        if (button == 0 && (OverlayConfig.getDisplayMode() == 2 || OverlayConfig.getDisplayMode() == 3)) {
            if (handleTabClick(mouseX, mouseY)) {
                return true;
            }
        }
        
        // Let overlays handle the click first
        if (overlayManager != null && overlayManager.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        
        // Memorize slot click handling
        if ((button == 0 || button == 1) && overlayManager != null && overlayManager.isMemorizeModeActive()) {
            int slotIndex = findshellSlotIndexUnderMouse(mouseX, mouseY);
            if (slotIndex != -1 && this.menu.slots.get(slotIndex) instanceof VirtualShellMenu.VirtualshellSlot vrs) {
                final var s = vrs;
                int vIdx = s.getVirtualSlotIndex();
                if (button == 1) {
                    // Right click - unmemorize
                    PacketDistributor.sendToServer(new UpdateMemorizedSlotPacket(vIdx, true, ItemStack.EMPTY));
                } else {
                    // Left click - toggle memorize. If already memorized, erase it.
                    var existingTpl = WidgetDataHelper.getMemorizedItemAt(this.minecraft.player, vIdx);
                    if (existingTpl != null && !existingTpl.isEmpty()) {
                        PacketDistributor.sendToServer(new UpdateMemorizedSlotPacket(vIdx, true, ItemStack.EMPTY));
                    } else {
                        // The template comes from the carried stack, else the slot's own item; if
                        // both are empty nothing is sent.
                        ItemStack src = this.menu.getCarried();
                        if (src.isEmpty()) src = ((Slot) this.menu.slots.get(slotIndex)).getItem();
                        if (!src.isEmpty()) {
                            PacketDistributor.sendToServer(new UpdateMemorizedSlotPacket(vIdx, false, src.copy()));
                        }
                    }
                }
                return true;
            }
        }
        
        // Handle scrollbar clicking
        boolean showScrollbar = ((OverlayConfig.getDisplayMode() == 1 || OverlayConfig.getDisplayMode() == 3) && getCurrentshellHeight() > cachedVisibleRows);
        if (showScrollbar && button == 0) {
            final int scrollbarX = this.leftPos + this.imageWidth - 16;
            final int scrollbarY = this.topPos + scrollbarTop;
            final int scrollbarWidth = 12;
            
            if (mouseX >= scrollbarX && mouseX <= scrollbarX + scrollbarWidth && 
                mouseY >= scrollbarY && mouseY <= scrollbarY + scrollbarHeight) {
                isDraggingScrollbar = true;
                return true;
            }
        }
        // Start VR paint if clicking on a slot with item on cursor (non-shift)
        if (button == 0 && isCarryingItem() && !Screen.hasShiftDown()) {
            int slotIndex = findshellSlotIndexUnderMouse(mouseX, mouseY);
            if (slotIndex != -1) {
                this.vrPaintingActive = true;
                this.vrLeftSplitMode = true;
                this.vrPaintingButton = button;
                this.vrFirstSlotIndex = slotIndex; // Store first slot
                this.vrInitialCarriedCount = this.menu.getCarried().getCount(); // Store for split preview
                this.vrVisitedshellSlots.clear();
                this.vrVisitedshellSlots.add(slotIndex);
            }
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (overlayManager != null && overlayManager.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        
        // Finish scrollbar drag and clear local VR paint state
        if (button == 0) {
            isDraggingScrollbar = false;
            this.vrPaintingActive = false;
            this.vrLeftSplitMode = false;
            this.vrPaintingButton = -1;
            this.vrFirstSlotIndex = -1; // Reset first slot
            this.vrInitialCarriedCount = -1; // Reset split preview count
            this.vrVisitedshellSlots.clear();
        }
        
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (overlayManager != null && overlayManager.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }

        boolean showScrollbar = ((OverlayConfig.getDisplayMode() == 1 || OverlayConfig.getDisplayMode() == 3) && getCurrentshellHeight() > cachedVisibleRows);
        
        if (isDraggingScrollbar && showScrollbar) {
            final int scrollbarY = this.topPos + scrollbarTop;
            final int relativeY = (int) (mouseY - scrollbarY);
            
            // Calculate new scroll offset based on drag position
            int maxScrollOffset = this.menu.getMaxScrollOffset();
            if (maxScrollOffset > 0) {
                // Example: 76 px track and a range of 18, a drag 38 px down gives offset 9; the
                // result is clamped to 0..range.
                int newScrollOffset = (relativeY * maxScrollOffset) / scrollbarHeight;
                newScrollOffset = Math.max(0, Math.min(newScrollOffset, maxScrollOffset));
                
                if (newScrollOffset != scrollOffset) {
                    int delta = newScrollOffset - scrollOffset;
                    scrollOffset = newScrollOffset;
                    this.menu.scroll(delta);
                }
            }
            
            return true;
        }
        
        // Begin VR paint on drag start if carrying item and no active paint
        if (button == 0 && isCarryingItem() && !Screen.hasShiftDown()) {
            if (!this.vrPaintingActive) {
                int startIdx = findshellSlotIndexUnderMouse(mouseX, mouseY);
                if (startIdx != -1) {
                    this.vrPaintingActive = true;
                    this.vrLeftSplitMode = true;
                    this.vrPaintingButton = button;
                    this.vrFirstSlotIndex = startIdx; // Store first slot
                    this.vrInitialCarriedCount = this.menu.getCarried().getCount(); // Store for split preview
                    this.vrVisitedshellSlots.clear();
                    this.vrVisitedshellSlots.add(startIdx);
                }
            } else {
                int slotIndex = findshellSlotIndexUnderMouse(mouseX, mouseY);
                if (slotIndex != -1) {
                    this.vrVisitedshellSlots.add(slotIndex);
                }
            }
        }
        
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Check if overlay manager consumed the scroll
        if (overlayManager != null && overlayManager.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        
        // Handle container scrolling
        boolean showScrollbar = ((OverlayConfig.getDisplayMode() == 1 || OverlayConfig.getDisplayMode() == 3) && getCurrentshellHeight() > cachedVisibleRows);
        
        if (showScrollbar) {
            // Wheel up scrolls one row toward the top and wheel down one row toward the bottom.
            int delta = scrollY > 0 ? -1 : 1;
            scrollOffset = Math.max(0, Math.min(scrollOffset + delta, this.menu.getMaxScrollOffset()));
            this.menu.scroll(delta);
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        
        // Update overlay positions on resize
        updateOverlayPositions();
    }
    
    @Override
    public void onClose() {
        // Reset any unpinned widgets state when screen closes
        if (overlayManager != null) {
            // Run before super.onClose while the manager is still reachable.
            overlayManager.resetUnpinnedWidgets();
        }
        super.onClose();
    }

    
    @Override
    public void containerTick() {
        super.containerTick();
        
        // Tick overlay system for animations and updates
        if (overlayManager != null) {
            overlayManager.tick();
        }
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Check overlay manager first
        if (overlayManager != null && overlayManager.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        
        // Q key - throw item partial stack
        if (keyCode == GLFW.GLFW_KEY_Q && OverlayConfig.ENABLE_ITEM_THROWING.get()) {
            // Find which slot is being hovered
            for (int i = 0; i < this.menu.slots.size(); i++) {
                Slot slot = this.menu.slots.get(i);
                if (slot == null || !slot.hasItem()) continue;
                
                int slotX = this.leftPos + slot.x;
                int slotY = this.topPos + slot.y;
                
                // Check if mouse is over this slot
                if (lastMouseX >= slotX && lastMouseX < slotX + 16 && 
                    lastMouseY >= slotY && lastMouseY < slotY + 16) {
                    // Send throw packet with Ctrl modifier state
                    boolean throwAll = Screen.hasControlDown();
                    PacketDistributor.sendToServer(
                        new ThrowItemPacket(i, throwAll)
                    );
                    return true;
                }
            }
        }
        
        // Tabbed switching via Page Up / Page Down when in tab modes
        if ((OverlayConfig.getDisplayMode() == 2 || OverlayConfig.getDisplayMode() == 3) &&
            (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN)) {
            int totalCols = overlayManager != null && overlayManager.getCachedDimensions() != null ?
                            overlayManager.getCachedDimensions()[0] : this.shellWidth;
            final int tabCount = Math.max(1, Math.min(OverlayConfig.SETTINGS_TAB_COUNT.get(), Math.max(1, totalCols)));
            final int currentTab = Math.min(Math.max(0, OverlayConfig.SETTINGS_CURRENT_TAB.get()), tabCount - 1);
            final int next = currentTab + (keyCode == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1);
            // Page Up on the first tab and Page Down on the last do nothing, but the key is still
            // consumed.
            final int clamped = Math.max(0, Math.min(next, tabCount - 1));
            if (clamped != currentTab) {
                OverlayConfig.SETTINGS_CURRENT_TAB.set(clamped);
                // Save failures are ignored; the new tab is kept in memory for this session.
                try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
                // Local layout refresh
                calculateScreenDimensions(); // Recalculate dimensions for tab change
                this.menu.requestLayoutRefresh();
            }
            return true;
        }
        
        // B key - close container
        if (keyCode == GLFW.GLFW_KEY_B) {
            this.onClose();
            return true;
        }
        
        // Handle keybind to close the shell screen
        if (ModKeyBindings.OPEN_shell.matches(keyCode, scanCode)) {
            this.onClose();
            return true;
        }
        
        // Keyboard hotkeys for quick dimension adjustments
        if (handleDimensionKeys(keyCode, scanCode)) {
            return true;
        }
        
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Check overlay manager first
        if (overlayManager != null && overlayManager.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }
    
    /**
     * Handle keyboard shortcuts for quick dimension adjustments
     */
    private boolean handleDimensionKeys(int keyCode, int scanCode) {
        // Size adjustment goes through the overlay manager, so without overlays these keys pass
        // through.
        if (overlayManager == null) return false;
        
        // Check for dimension adjustment keys first
        if (ModKeyBindings.INCREASE_HEIGHT.matches(keyCode, scanCode)) {
            return overlayManager.adjustHeight(1);
        } else if (ModKeyBindings.DECREASE_HEIGHT.matches(keyCode, scanCode)) {
            return overlayManager.adjustHeight(-1);
        } else if (ModKeyBindings.INCREASE_WIDTH.matches(keyCode, scanCode)) {
            return overlayManager.adjustWidth(1);
        } else if (ModKeyBindings.DECREASE_WIDTH.matches(keyCode, scanCode)) {
            return overlayManager.adjustWidth(-1);
        }
        
        return false;
    }
    
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Disable built-in labels; the title is drawn in render()
    }
    
    @Override
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        // Check if mouse is over the main GUI area first
        boolean baseWithin = mouseX >= x + this.leftPos && mouseX < x + this.leftPos + width &&
                             mouseY >= y + this.topPos && mouseY < y + this.topPos + height;
        
        if (!baseWithin) {
            return false;
        }
        
        // Cached shell bounds
        final int rLeft = cachedshellLeft;
        final int rTop = cachedshellTop;
        final int rRight = rLeft + cachedVisibleCols * 18;
        final int rBottom = rTop + cachedVisibleRows * 18;
        
        // Check if the slot being tested is within shell area
        // Only apply shell bounds restriction for slots that are actually in the shell grid
        boolean slotInshellRegion = (y + this.topPos >= rTop && y + this.topPos < rBottom &&
                               x + this.leftPos >= this.leftPos + 8
                               && x + this.leftPos < rRight + this.menu.getshellWidth() * 18);
        
        if (slotInshellRegion) {
            // This slot is in shell region, check shell bounds
            return x + this.leftPos >= rLeft && x + this.leftPos < rRight && 
                   y + this.topPos >= rTop && y + this.topPos < rBottom;
        }
        
        // For player inventory slots and hotbar, no restriction needed
        return true;
    }

    // ==== Tabs UI for tabbed modes ====
    private void drawTabs(GuiGraphics guiGraphics, int x, int y, int totalWidthColumns) {
        final int tabCount = Math.max(1, Math.min(OverlayConfig.SETTINGS_TAB_COUNT.get(), Math.max(1, totalWidthColumns)));
        final int currentTab = Math.min(Math.max(0, OverlayConfig.SETTINGS_CURRENT_TAB.get()), tabCount - 1);
        final int tabWidth = 24;
        final int spacing = 4;
        // Example: 3 tabs give 3*24 + 2*4 = 80 px, centred over the visible columns, or
        // left-aligned when wider.
        final int totalWidth = tabCount * tabWidth + (tabCount - 1) * spacing;
        final int startX = x + Math.max(0, ((cachedVisibleCols * 18) - totalWidth) / 2);

        for (int i = 0; i < tabCount; i++) {
            final int tx = startX + i * (tabWidth + spacing);
            final int ty = y;
            final int bg = Theme.buttonBg(i == currentTab);
            guiGraphics.fill(tx, ty, tx + tabWidth, ty + 12, bg);
            guiGraphics.fill(tx, ty, tx + tabWidth, ty + 12, Theme.panelBorder());
            String label = String.valueOf(i + 1);
            int lw = this.font.width(label);
            guiGraphics.drawString(this.font, label, tx + (tabWidth - lw) / 2, ty + 2, Theme.textPrimary());
        }
    }

    /**
     * Returns true when the click landed on any tab, including the current one, so the click goes
     * no further.
     */
    private boolean handleTabClick(double mouseX, double mouseY) {
        final int x = cachedshellLeft;
        final int y = cachedshellTop - 14;
        final int tabCount = Math.max(1, Math.min(OverlayConfig.SETTINGS_TAB_COUNT.get(), Math.max(1,
                overlayManager != null && overlayManager.getCachedDimensions() != null ? overlayManager.getCachedDimensions()[0] : this.shellWidth)));
        final int currentTab = Math.min(Math.max(0, OverlayConfig.SETTINGS_CURRENT_TAB.get()), tabCount - 1);
        final int tabWidth = 24;
        final int spacing = 4;
        final int totalWidth = tabCount * tabWidth + (tabCount - 1) * spacing;
        final int startX = x + Math.max(0, ((cachedVisibleCols * 18) - totalWidth) / 2);

        for (int i = 0; i < tabCount; i++) {
            final int tx = startX + i * (tabWidth + spacing);
            final int ty = y;
            if (mouseX >= tx && mouseX <= tx + tabWidth && mouseY >= ty && mouseY <= ty + 12) {
                if (i != currentTab) {
                    OverlayConfig.SETTINGS_CURRENT_TAB.set(i);
                    try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
                    // Local layout refresh
                    calculateScreenDimensions(); // Recalculate dimensions for tab change
                    this.menu.requestLayoutRefresh();
                }
                return true;
            }
        }
        return false;
    }

}
