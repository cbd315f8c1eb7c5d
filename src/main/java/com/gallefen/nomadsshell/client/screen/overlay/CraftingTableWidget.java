package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket;
import com.gallefen.nomadsshell.util.AutoCraftRecipe;
import com.gallefen.nomadsshell.util.ItemStackData;
import com.gallefen.nomadsshell.util.WidgetDataHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class CraftingTableWidget extends LockableWidget {

    // Mockup dimensions
    private static final int TITLE_BAR_HEIGHT = 12;

    private List<ItemStack> craftingGrid = getEmptyGrid();
    private ItemStack resultItem = ItemStack.EMPTY;
    private float animationTime = 0;

    // Click & Paint state
    private boolean paintingActive = false;
    private int paintingButton = -1; // 0=Left, 1=Right
    private final java.util.LinkedHashSet<Integer> visitedSlots = new java.util.LinkedHashSet<>();
    private int paintingFirstSlot = -1;               // the slot clicked first when drag started
    private boolean leftInitialApplied = false;       // whether the first slot already received an item
    private boolean leftSplitMode = false;            // whether current left interaction distributes and prevents usual left behavior
    private ItemStack paintingCarriedItem = ItemStack.EMPTY; // carried snapshot taken when painting starts

    // Client-side transient preview (used so UI can show distributed results immediately)
    private java.util.Map<Integer, ItemStack> lastPreview = java.util.Collections.emptyMap();
    private long lastPreviewUntilMs = 0L;

    // Double-click tracking (client-side)
    private long lastClickTimeMs = 0L;
    private int lastClickedSlot = -1;

    // Sync throttle for server -> client grid updates
    private static final long SYNC_INTERVAL_MS = 75L;
    private long nextSyncAllowedAtMs = 0L;

    // Slot and panel layout constants - similar to mockup
    private static final int SLOT_SIZE = 16;
    private static final int SLOT_STEP = 18; // includes 2px spacing
    private static final int PANEL_PADDING = 6;

    // Gap tunables
    private static final int GAP_GRID_TO_ARROW = 8;
    private static final int GAP_ARROW_TO_RESULT = 8;
    private static final int ARROW_WIDTH = 18; // includes glyph

    // Logo interface state
    private boolean logoMode = false;

    // Collapse state
    private boolean collapsed = false;
    private boolean tempExpanded = false;

    // Recipe bar scroll offset
    private int recipeScrollOffset = 0;

    /**
     * Loads the position of the widget's panel from the config file.
     * If the config values are 0 (uninitialized), it returns the default position.
     */
    private static int loadPositionX(int defaultX) {
        // A stored coordinate of 0 means unset, so a widget placed exactly at x or y 0 goes back
        // to the default position.
        int configX = OverlayConfig.CRAFTING_TABLE_X.get();
        return configX != 0 ? configX : defaultX;
    }

    private static int loadPositionY(int defaultY) {
        int configY = OverlayConfig.CRAFTING_TABLE_Y.get();
        return configY != 0 ? configY : defaultY;
    }

    @Override
    protected String getContextMenuLabel() {
        boolean imageEnabled = OverlayConfig.CRAFTING_TABLE_USE_IMAGE_MODE.get();
        return imageEnabled
            ? net.minecraft.network.chat.Component.translatable("nomadsshell.ui.move_all_disable").getString()
            : net.minecraft.network.chat.Component.translatable("nomadsshell.ui.move_all_enable").getString();
    }

    @Override
    protected void handleContextMenuAction(int index) {
        // Index 0 sends the result first, then each non-empty grid slot, using one
        // MoveItemToShellPacket for each.
        if (index == 0) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null) return;

            // Move result first
            if (!this.resultItem.isEmpty()) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.MoveItemToShellPacket(
                    com.gallefen.nomadsshell.network.MoveItemToShellPacket.WidgetType.CRAFTING_TABLE,
                    com.gallefen.nomadsshell.network.MoveItemToShellPacket.SlotType.RESULT));
            }
            // Move grid items
            int limit = Math.min(9, this.craftingGrid.size());
            for (int i = 0; i < limit; i++) {
                net.minecraft.world.item.ItemStack s = this.craftingGrid.get(i);
                if (s != null && !s.isEmpty()) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.MoveItemToShellPacket(
                        com.gallefen.nomadsshell.network.MoveItemToShellPacket.WidgetType.CRAFTING_TABLE,
                        com.gallefen.nomadsshell.network.MoveItemToShellPacket.SlotType.GRID,
                        i));
                }
            }
        } else if (index == 1) {
            // Toggle image/logo mode
            boolean enabled = OverlayConfig.CRAFTING_TABLE_USE_IMAGE_MODE.get();
            OverlayConfig.CRAFTING_TABLE_USE_IMAGE_MODE.set(!enabled);
            OverlayConfig.SPEC.save();
        }
    }

    /**
     * Loads the current crafting grid data from the wornshell.
     * @return The crafting grid list, or an empty grid if there is no player.
     */
    private List<ItemStack> loadGridFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return getEmptyGrid();
        return WidgetDataHelper.getCraftingTableGrid(mc.player);
    }

    /**
     * Loads the current crafting result data from the wornshell.
     * @return The result item stack, or empty if there is no player.
     */
    private ItemStack loadResultFromshell() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return ItemStack.EMPTY;
        return WidgetDataHelper.getCraftingTableResult(mc.player);
    }

    /**
     * Saves the widget's current position to the config file.
     */
    private void savePositionToConfig() {
        OverlayConfig.CRAFTING_TABLE_X.set(getX());
        OverlayConfig.CRAFTING_TABLE_Y.set(getY());
        OverlayConfig.SPEC.save();
    }

    /**
     * Saves the widget's pinned state to the config file.
     */
    private void savePinStateToConfig() {
        OverlayConfig.CRAFTING_TABLE_PINNED.set(isPinned());
        OverlayConfig.SPEC.save();
    }

    /**
     * Saves the config file.
     */
    private void saveExpandedStateToConfig() {
        OverlayConfig.SPEC.save();
    }

    public CraftingTableWidget(int x, int y, Font font, IShellMenu shellMenu) {
        super(loadPositionX(x), loadPositionY(y), Component.translatable("nomadsshell.widget.crafting_table"), font, WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shellMenu);
        this.craftingGrid = new ArrayList<>(loadGridFromshell());
        this.resultItem = loadResultFromshell();
        this.isPinned = OverlayConfig.CRAFTING_TABLE_PINNED.get();
        this.collapsed = OverlayConfig.CRAFTING_TABLE_COLLAPSED.get();
    }

    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Render the main widget content
        renderMainContent(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderMainContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        animationTime += partialTick;
        
        int x = getX();
        int y = getY();
        
        // Robust tier detection - check the actual shell data at render time
        WidgetUnlockSystem.WidgetTier currentTier = getCurrentTier();

        // Determine logo interface state (uses configured idle timeout)
        boolean imageEnabled = OverlayConfig.CRAFTING_TABLE_USE_IMAGE_MODE.get();
    // Logo mode needs both image mode and an idle timeout. Once it starts, any temporary expand is
    // cancelled, so a collapsed widget goes back to compact.
    boolean timedOutLogo = imageEnabled && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE);
    // Only show logo mode when both image mode is enabled AND the widget is actually timed out
    this.logoMode = timedOutLogo;
        // If we're collapsed and switch to logo mode, clear any temporary expanded state
        if (collapsed && this.logoMode) tempExpanded = false;

        // Use compact (collapsed) layout only when both collapsed and not temporarily expanded
        boolean compact = isCompactActive();
        // Draw the crafting panel background with border, responsive to title bar visibility
        guiGraphics.pose().pushPose();
        // Renders the widget at z 80 so it sits above the screen's darkening overlay. The push
        // here is matched by a pop on each of the three return paths.
        guiGraphics.pose().translate(0.0F, 0.0F, 80.0F); // Ensure widget renders above overlay darkening
    if (compact) {
            // Small collapsed panel: show only a logo and a compact top bar for dragging
            this.width = 36;
            this.height = 36;
            // Title/top bar
            drawTopBar(guiGraphics, x, y, this.width);

            // Content area for logo
            int contentX = x;
            int contentY = y + TITLE_BAR_HEIGHT;
            int contentW = this.width;
            int contentH = this.height - TITLE_BAR_HEIGHT;
            guiGraphics.fill(contentX, contentY, contentX + contentW, contentY + contentH, Theme.panelBg());

            // Title hover
            boolean titleBarHovered = mouseX >= x && mouseX <= x + this.width && mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
            if (titleBarHovered || isDragging()) {
                int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
                guiGraphics.fill(x, y, x + this.width, y + TITLE_BAR_HEIGHT, hoverOverlay);
            }

            // Render crafting logo centered in the icon area
            int iconX = x + (this.width - 16) / 2;
            int iconY = y + TITLE_BAR_HEIGHT + (contentH - 16) / 2;
            renderLogoIcon(guiGraphics, iconX, iconY);

            // Context menu
            if (this.showContextMenu) renderContextMenu(guiGraphics, mouseX, mouseY);
            guiGraphics.pose().popPose();
            return;
    	}

    // Always use the full expanded layout coordinates and sizes when drawing content
    	Layout l = computeLayout(x, y, currentTier);

    // Title bar background
        drawTopBar(guiGraphics, x, y, l.panelW);

        // Title bar hover
        boolean titleBarHovered = mouseX >= x && mouseX <= x + l.panelW && mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
        if (titleBarHovered || isDragging()) {
            int hoverOverlay = Theme.isLight() ? 0x30000000 : 0x30FFFFFF;
            guiGraphics.fill(x, y, x + l.panelW, y + TITLE_BAR_HEIGHT, hoverOverlay);
        }

    // Main content area
    this.width = l.panelW;
    this.height = l.panelH;

    // Determine whether the mouse is actually hovering the widget panel
    boolean hoveredPanel = mouseX >= x && mouseX <= x + l.panelW && mouseY >= y && mouseY <= y + l.panelH;

    // In logo mode the logo stays up only while the mouse is outside the panel. Hovering shows the
    // real content.
    if (this.logoMode && !hoveredPanel) {
            // Draw logo image covering the content area under the title bar
            int contentX = x;
            int contentY = y + TITLE_BAR_HEIGHT;
            int contentW = l.panelW;
            int contentH = l.panelH - TITLE_BAR_HEIGHT;
            guiGraphics.fill(contentX, contentY, contentX + contentW, contentY + contentH, Theme.panelBg());
            // Center the logo icon in the content area
            int iconX = x + (l.panelW - 16) / 2;
            int iconY = y + TITLE_BAR_HEIGHT + (contentH - 16) / 2;
            renderLogoIcon(guiGraphics, iconX, iconY);
            // Context menu
            if (this.showContextMenu) renderContextMenu(guiGraphics, mouseX, mouseY);
            guiGraphics.pose().popPose();
            return;
        }
    // Normal content rendering below
    int contentX = x;
    int contentY = y + TITLE_BAR_HEIGHT;
    int contentW = l.panelW;
    int contentH = l.panelH - TITLE_BAR_HEIGHT;
    guiGraphics.fill(contentX, contentY, contentX + contentW, contentY + contentH, Theme.panelBg());
    // Subtle light tint over the content in dark mode for better contrast
    if (!Theme.isLight()) guiGraphics.fill(contentX, contentY, contentX + contentW, contentY + contentH, 0x12FFFFFF);

    // Tier-specific interface layouts
    if (currentTier == WidgetUnlockSystem.WidgetTier.TIER_II) {
    	drawTierTwoInterface(guiGraphics, l, mouseX, mouseY);
    } else {
    	drawTierOneInterface(guiGraphics, l, mouseX, mouseY);
        }

        // Context menu
        if (this.showContextMenu) renderContextMenu(guiGraphics, mouseX, mouseY);
    guiGraphics.pose().popPose();
    }

    /**
     * Render the widget logo icon at the given position.
     * Extracted so we can reuse it for collapsed and logo images.
     */
    private void renderLogoIcon(GuiGraphics guiGraphics, int iconX, int iconY) {
        // Use theme-provided icon for crafting table
        ResourceLocation tex = com.gallefen.nomadsshell.client.screen.theme.Theme.icon("crafting");
        try {
            guiGraphics.blit(tex, iconX, iconY, 0.0f, 0.0f, 16, 16, 16, 16);
        } catch (Throwable t) {
            // Fallback: draw a 3x3 crafting grid icon using flat colors
            int color = 0xFFAAAAAA;
            int slotS = 5; // slot size
            int gap = 1;   // gap between slots
            int x = iconX;
            int y = iconY;
                for (int yy = 0; yy < 3; yy++) {
                for (int xx = 0; xx < 3; xx++) {
                    int sx = x + xx * (slotS + gap);
                    int sy = y + yy * (slotS + gap);
                    guiGraphics.fill(sx, sy, sx + slotS - 0, sy + slotS - 0, Theme.panelBg());
                    guiGraphics.fill(sx - 1, sy - 1, sx + slotS + 1, sy + slotS + 1, color);
                }
            }
        }
    }

    private WidgetUnlockSystem.WidgetTier getCurrentTier() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            ItemStack shellStack = ShellItem.findWornshell(mc.player);
            return WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shellStack);
        }
        return WidgetUnlockSystem.WidgetTier.TIER_I;
    }

    private void drawTierOneInterface(GuiGraphics guiGraphics, Layout l, int mouseX, int mouseY) {
    // 2x2 grid layout (compact)
        
    // Determine if we need to show a transient drag preview: either an active
        // paint while carrying, or a recent preview that hasn't expired yet.
        java.util.Map<Integer, ItemStack> preview = java.util.Collections.emptyMap();
        if (this.paintingActive && isCarryingItem()) {
            if (this.leftSplitMode) preview = computeLeftDragPreview();
            else preview = computeRightDragPreview();
        } else if (System.currentTimeMillis() < this.lastPreviewUntilMs) {
            preview = this.lastPreview;
        }

        // slots: (0,0)=0 , (1,0)=1 , (0,1)=3 , (1,1)=4
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                // The grid is stored as 3x3 in row-major order even in tier I. The 2x2 view uses
                // indices 0, 1, 3 and 4, so rows step by 3.
                int slotIndex = row * 3 + col;
                int slotX = l.gridStartX + col * SLOT_STEP;
                int slotY = l.gridStartY + row * SLOT_STEP;
                drawSlotBackground(guiGraphics, slotX, slotY);
                
                if (slotIndex < this.craftingGrid.size() && !this.craftingGrid.get(slotIndex).isEmpty()) {
                    ItemStack item = this.craftingGrid.get(slotIndex);
                    guiGraphics.renderItem(item, slotX, slotY);
                    if (item.getCount() > 1) {
                        guiGraphics.renderItemDecorations(this.font, item, slotX, slotY);
                    }
                }

                // If there's a transient preview for this slot and it differs from the current stack, draw it on top
                if (preview.containsKey(slotIndex)) {
                    ItemStack ghost = preview.get(slotIndex);
                    if (!ghost.isEmpty()) {
                        ItemStack base = slotIndex < this.craftingGrid.size() ? this.craftingGrid.get(slotIndex) : ItemStack.EMPTY;
                        // The ghost is skipped when the real stack already matches it and has at
                        // least as many items. This hides the preview once the server's update has
                        // arrived.
                        boolean sameOrBetter = !base.isEmpty() && ItemStack.isSameItemSameComponents(base, ghost) && base.getCount() >= ghost.getCount();
                        if (!sameOrBetter) {
                            guiGraphics.renderItem(ghost, slotX, slotY);
                            if (ghost.getCount() > 1) guiGraphics.renderItemDecorations(this.font, ghost, slotX, slotY);
                        }
                    }
                }
            }
        }
        
        // Auto-crafter save button (right side, above crafting arrow)
        boolean autoCrafterUnlocked = Minecraft.getInstance().player != null && WidgetDataHelper.isAutoCrafterUnlocked(Minecraft.getInstance().player);
        if (autoCrafterUnlocked) {
            int buttonY = l.arrowY - 18;
            int buttonSize = 12;
            int saveX = l.arrowX + 3; // slightly right of arrow center
            // Draw a small square button without border (solid fill only)
            guiGraphics.fill(saveX, buttonY, saveX + buttonSize, buttonY + buttonSize, 0xFF4A8A4A);
            // Draw a plus (+) icon inside the 12x12 button
            int plusCx = saveX + 4; // center horizontally inside 12px button
            int plusCy = buttonY + 3; // center vertically
            int plusColor = Theme.isLight() ? 0xFF111111 : 0xFFEDEDED;
            // Horizontal bar
            guiGraphics.fill(plusCx, plusCy + 2, plusCx + 3, plusCy + 4, plusColor);
            // Vertical bar
            guiGraphics.fill(plusCx + 1, plusCy + 1, plusCx + 2, plusCy + 5, plusColor);
        }
        
        // Single crafting arrow and result slot (Tier I - 2x2)
        drawCraftingArrow(guiGraphics, l.arrowX, l.arrowY);
        drawSlotBackground(guiGraphics, l.resultX, l.resultY);
        if (!this.resultItem.isEmpty()) {
            guiGraphics.renderItem(this.resultItem, l.resultX, l.resultY);
            if (this.resultItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(this.font, this.resultItem, l.resultX, l.resultY);
            }
        }
        // Draw inline recipe bar (bottom) if auto-crafter is unlocked
        if (autoCrafterUnlocked) {
            drawInlineRecipeBar(guiGraphics, l, mouseX, mouseY);
        }
    }
    
    private void drawTierTwoInterface(GuiGraphics guiGraphics, Layout l, int mouseX, int mouseY) {
            // 3x3 grid layout (full crafting table)
        
    // Determine preview like tier one
        java.util.Map<Integer, ItemStack> preview = java.util.Collections.emptyMap();
        if (this.paintingActive && isCarryingItem()) {
            if (this.leftSplitMode) preview = computeLeftDragPreview();
            else preview = computeRightDragPreview();
        } else if (System.currentTimeMillis() < this.lastPreviewUntilMs) {
            preview = this.lastPreview;
        }

        // slots indices 0..8 in row-major order
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int slotIndex = row * 3 + col;
                int slotX = l.gridStartX + col * SLOT_STEP;
                int slotY = l.gridStartY + row * SLOT_STEP;
                drawSlotBackground(guiGraphics, slotX, slotY);
                
                if (slotIndex < this.craftingGrid.size() && !this.craftingGrid.get(slotIndex).isEmpty()) {
                    ItemStack item = this.craftingGrid.get(slotIndex);
                    guiGraphics.renderItem(item, slotX, slotY);
                    if (item.getCount() > 1) {
                        guiGraphics.renderItemDecorations(this.font, item, slotX, slotY);
                    }
                }

                // Transient preview overlay
                if (preview.containsKey(slotIndex)) {
                    ItemStack ghost = preview.get(slotIndex);
                    if (!ghost.isEmpty()) {
                        ItemStack base = slotIndex < this.craftingGrid.size() ? this.craftingGrid.get(slotIndex) : ItemStack.EMPTY;
                        boolean sameOrBetter = !base.isEmpty() && ItemStack.isSameItemSameComponents(base, ghost) && base.getCount() >= ghost.getCount();
                        if (!sameOrBetter) {
                            guiGraphics.renderItem(ghost, slotX, slotY);
                            if (ghost.getCount() > 1) guiGraphics.renderItemDecorations(this.font, ghost, slotX, slotY);
                        }
                    }
                }
            }
        }
        
        // Auto-crafter save button (right side, above crafting arrow)
        boolean autoCrafterUnlocked = Minecraft.getInstance().player != null && WidgetDataHelper.isAutoCrafterUnlocked(Minecraft.getInstance().player);
        if (autoCrafterUnlocked) {
            int buttonY = l.arrowY - 18;
            int buttonSize = 12;
            int saveX = l.arrowX + 3; // slightly right of arrow center
            // Draw a small square button without border (solid fill only)
            guiGraphics.fill(saveX, buttonY, saveX + buttonSize, buttonY + buttonSize, 0xFF4A8A4A);
            // Draw a plus (+) icon inside the 12x12 button
            int plusCx = saveX + 4; // center horizontally inside 12px button
            int plusCy = buttonY + 3; // center vertically
            int plusColor = Theme.isLight() ? 0xFF111111 : 0xFFEDEDED;
            // Horizontal bar
            guiGraphics.fill(plusCx, plusCy + 2, plusCx + 3, plusCy + 4, plusColor);
            // Vertical bar
            guiGraphics.fill(plusCx + 1, plusCy + 1, plusCx + 2, plusCy + 5, plusColor);
        }
        
        // Single crafting arrow and result slot (Tier II - 3x3 crafting table)
        drawCraftingArrow(guiGraphics, l.arrowX, l.arrowY);
        drawSlotBackground(guiGraphics, l.resultX, l.resultY);
        if (!this.resultItem.isEmpty()) {
            guiGraphics.renderItem(this.resultItem, l.resultX, l.resultY);
            if (this.resultItem.getCount() > 1) {
                guiGraphics.renderItemDecorations(this.font, this.resultItem, l.resultX, l.resultY);
            }
        }
        // Draw inline recipe bar (bottom) if auto-crafter is unlocked
        if (autoCrafterUnlocked) {
            drawInlineRecipeBar(guiGraphics, l, mouseX, mouseY);
        }
    }
    
    private void drawSlotBackground(GuiGraphics guiGraphics, int x, int y) {
        int slotBorder = Theme.slotBorder();
        int slotFill = Theme.slotFill();
        guiGraphics.fill(x - 1, y - 1, x + SLOT_SIZE + 1, y + SLOT_SIZE + 1, slotBorder);
        guiGraphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, slotFill);
    }

    private void drawCraftingArrow(GuiGraphics guiGraphics, int x, int y) {
        // Small pixel arrow using fills (similar to mockup)
        int arrowColor = Theme.textOnPanel();
        guiGraphics.fill(x, y + 3, x + 12, y + 5, arrowColor); // shaft
        guiGraphics.fill(x + 12, y + 0, x + 12, y + 1, arrowColor);
        guiGraphics.fill(x + 12, y + 1, x + 13, y + 2, arrowColor);
        guiGraphics.fill(x + 12, y + 2, x + 14, y + 3, arrowColor);
        guiGraphics.fill(x + 12, y + 3, x + 15, y + 4, arrowColor);
        guiGraphics.fill(x + 12, y + 4, x + 15, y + 5, arrowColor);
        guiGraphics.fill(x + 12, y + 5, x + 14, y + 6, arrowColor);
        guiGraphics.fill(x + 12, y + 6, x + 13, y + 7, arrowColor);
        guiGraphics.fill(x + 12, y + 7, x + 12, y + 8, arrowColor);
    }

    private void drawTopBar(GuiGraphics g, int x, int y, int w) {
    g.fill(x, y, x + w, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());
     // Keep a bright outline so the overlay stands out above other elements
    g.fill(x, y + TITLE_BAR_HEIGHT - 1, x + w, y + TITLE_BAR_HEIGHT, Theme.titleBarBorder());
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isActive()) return false;

        // If context menu is open, let parent handle and consume the click
        if (button == 0 && this.showContextMenu) {
            boolean handled = super.mouseClicked(mouseX, mouseY, button);
            if (handled) return true; // prevent underlying widget interactions
            // If click is outside the menu, let parent close it and continue processing underlying click
        }
        
        ItemStack shellStack = getshellStack();
        if (!WidgetUnlockSystem.isUnlocked(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE, shellStack)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        
        int x = getX(), y = getY();
        int w = getWidth(), h = getHeight();

    // Autocraft toggle button: placed to the left of the collapse and pin buttons
    int craftingX = x + w - 24 - 6;
    int craftingY = y + 2;
        if (mouseX >= craftingX && mouseX <= craftingX + 8 &&
            mouseY >= craftingY && mouseY <= craftingY + 8) {
            
            // Toggle auto-crafter state
            if (Minecraft.getInstance().player != null) {
                boolean currentState = WidgetDataHelper.isAutoCrafterEnabled(Minecraft.getInstance().player);
                // Notify the server of the new state
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.gallefen.nomadsshell.network.ToggleAutoCrafterPacket(!currentState));
                // Also update the client-side state immediately
                WidgetDataHelper.setAutoCrafterEnabled(Minecraft.getInstance().player, !currentState);
            }
            return true;
        }

        // Save recipe button (when auto-crafter is unlocked)
        if (Minecraft.getInstance().player != null && !isCompactActive() &&
            WidgetDataHelper.isAutoCrafterUnlocked(Minecraft.getInstance().player)) {
            
            // Compute layout to get button position
            Layout l = computeLayout(x, y, getCurrentTier());
            int buttonY = l.arrowY - 18;
            int buttonSize = 12;
            // These offsets must match the render code in the tier interfaces so the button is hit
            // where it is drawn.
            int saveX = l.arrowX + 3; // match render position (a bit right of arrow)
            
            if (mouseX >= saveX && mouseX <= saveX + buttonSize &&
                mouseY >= buttonY && mouseY <= buttonY + buttonSize &&
                button == 0) { // Left click
                
                saveCurrentRecipe();
                return true;
            }

            // Check recipe bar clicks (remove buttons)
            if (handleRecipeBarClick(l, mouseX, mouseY, button)) {
                return true;
            }
        }

        // Pin button: top-right of the entire widget
        int pinX = x + w - 8 - 2;
        int pinY = y + 2;
        // Collapse button sits immediately to the left of the pin button
        int collapseX = pinX - 8 - 2; // 2px gap
        int collapseY = pinY;
        boolean overCollapse = mouseX >= collapseX && mouseX <= collapseX + 8 &&
                               mouseY >= collapseY && mouseY <= collapseY + 8;

        // If clicking the collapse button toggle collapsed state
        if (overCollapse && button == 0) {
            toggleCollapsed();
            return true;
        }

        // While the overlay is in collapsed mode the whole widget should be clickable.
        // If collapsed and currently displayed compact, treat a left-click anywhere inside
        // the compact widget area as a request to expand (and show the timeout UI).
        if (this.collapsed && isCompactActive()) {
            boolean inside = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
            if (inside && button == 0) {
                // Show interface: record interaction so logo hides while expanded
                OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE);
                this.tempExpanded = true;
                return true;
            }
        }

        // Compute layout for the current content (even if full panel isn't drawn)
        WidgetUnlockSystem.WidgetTier currentTier = getCurrentTier();
        Layout l = computeLayout(x, y, currentTier);

        // If timed out, any click inside the widget resets the idle timer
        if (OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE)) {
            if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
                OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE);
            }
        }

        // Title bar should allow dragging only in the top bar area
        if (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // In logo-only mode, absorb clicks inside the widget's logo area so they don't interact with slots
        boolean panelHoveredForLogo = mouseX >= x && mouseX <= x + l.panelW && mouseY >= y && mouseY <= y + l.panelH;
        // In logo mode, clicks inside the panel are swallowed so they cannot reach the hidden
        // slots.
        if (this.logoMode && panelHoveredForLogo) {
            // Click inside the widget logo area: reset idle timer and absorb the event
            OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE);
            return true;
        }

        // Double-click collection detection (client-side): quickly double-left-click on a grid slot collects all matching items
        int slotUnderMouse = findGridSlotIndexUnderMouse(mouseX, mouseY, l, currentTier);
        if (button == 0 && slotUnderMouse != -1) {
            long now = System.currentTimeMillis();
            // Two left clicks on the same slot within 250 ms count as a double-click and trigger
            // collect. The click timer is then reset, so a third quick click starts a new pair
            // instead of collecting again.
            if (lastClickedSlot == slotUnderMouse && now - lastClickTimeMs <= 250) {
                // Double-click on same slot quickly: perform collect
                handleDoubleClickCollect(slotUnderMouse);
                lastClickTimeMs = 0L;
                lastClickedSlot = -1;
                return true;
            }
            lastClickTimeMs = now;
            lastClickedSlot = slotUnderMouse;
        } else {
            // Any other button, or a click off the grid, breaks the double-click chain.
            lastClickedSlot = -1;
        }

        if (currentTier == WidgetUnlockSystem.WidgetTier.TIER_II) {
            // 3x3 grid slots: (0,1,2; 3,4,5; 6,7,8)
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int slotIndex = row * 3 + col;
                    int slotX = l.gridStartX + col * SLOT_STEP;
                    int slotY = l.gridStartY + row * SLOT_STEP;
                    if (isMouseOverSlot(mouseX, mouseY, slotX, slotY)) {
                        boolean shiftDown = (net.minecraft.client.gui.screens.Screen.hasShiftDown());
                        // First-click left drag support: if carrying and this is left click without shift, begin painting
                        if (button == 0 && isCarryingItem() && !shiftDown) {
                            // Placement happens on release
                            startPainting(button, slotIndex);
                            // Track that this paint operation should distribute on release
                            this.leftSplitMode = true;
                            return true;
                        }
                        handleGridSlotClick(slotIndex, button, shiftDown);
                        // Right-click and shift-left have already placed one item in
                        // handleGridSlotClick. Painting starts after that, so dragging places one
                        // item on each new slot.
                        if (isCarryingItem() && (button == 1 || (button == 0 && shiftDown))) {
                            startPainting(button, slotIndex);
                            if (button == 0) this.leftInitialApplied = true;
                            this.leftSplitMode = false;
                        }
                        return true;
                    }
                }
            }
            if (isMouseOverSlot(mouseX, mouseY, l.resultX, l.resultY)) {
                handleResultSlotClick(button, Screen.hasShiftDown());
                return true;
            }
        } else {
            // 2x2 grid at indices 0,1,3,4
            int[] slotMapping = {0,1,3,4};
            for (int i = 0; i < 4; i++) {
                int row = i / 2;
                int col = i % 2;
                int slotIndex = slotMapping[i];
                int slotX = l.gridStartX + col * SLOT_STEP;
                int slotY = l.gridStartY + row * SLOT_STEP;
                if (isMouseOverSlot(mouseX, mouseY, slotX, slotY)) {
                    boolean shiftDown = (net.minecraft.client.gui.screens.Screen.hasShiftDown());
                    if (button == 0 && isCarryingItem() && !shiftDown) {
                        startPainting(button, slotIndex);
                        this.leftSplitMode = true;
                        return true;
                    }
                    handleGridSlotClick(slotIndex, button, shiftDown);
                    if (isCarryingItem() && (button == 1 || (button == 0 && shiftDown))) {
                        startPainting(button, slotIndex);
                        if (button == 0) this.leftInitialApplied = true;
                        this.leftSplitMode = false;
                    }
                    return true;
                }
            }
            // Result slot
            if (isMouseOverSlot(mouseX, mouseY, l.resultX, l.resultY)) {
                handleResultSlotClick(button, Screen.hasShiftDown());
                return true;
            }
        }
        // Absorb remaining clicks inside the panel
    if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            // Do not reset timing here; timing resets only on explicit UI interactions above
            return true; // swallow clicks inside widget to avoid clicking through
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    private boolean isMouseOverSlot(double mouseX, double mouseY, int slotX, int slotY) {
        return mouseX >= slotX && mouseX <= slotX + SLOT_SIZE && 
               mouseY >= slotY && mouseY <= slotY + SLOT_SIZE;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        int x = getX(), y = getY();
        int w = getWidth(), h = getHeight();

        // Title bar drag only
        if (isDragging() || (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w)) {
            return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
        }

    // Handle painting drag
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            if (paintingActive && (paintingButton == 0 || paintingButton == 1) && isCarryingItem()) {
                WidgetUnlockSystem.WidgetTier tier = getCurrentTier();
                Layout l = computeLayout(x, y, tier);
                int slot = findGridSlotIndexUnderMouse(mouseX, mouseY, l, tier);
                if (slot != -1 && !visitedSlots.contains(slot)) {
                    boolean shiftDown = (net.minecraft.client.gui.screens.Screen.hasShiftDown());
                    // A plain left drag only records the visited slots, and the split happens on
                    // release. Right-drag and shift-left drag place one item on each new slot as
                    // it is entered.
                    if (paintingButton == 0 && !shiftDown) {
                        // Don't place on drag; record visited slot and enable left-split behavior
                        visitedSlots.add(slot);
                        this.leftSplitMode = true;
                    } else {
                        // Right-drag or shift-left behavior: place one and continue painting
                        paintOntoSlot(slot);
                        visitedSlots.add(slot);
                        this.leftSplitMode = false;
                    }
                }
                return true;
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        int x = getX(), y = getY();
        int w = getWidth(), h = getHeight();

        if (mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT && mouseX >= x && mouseX <= x + w) {
            return super.mouseReleased(mouseX, mouseY, button);
        }

    if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
            // If left-split mode was used and we actually painted (multiple slots), distribute
            if (paintingActive && paintingButton == 0 && isCarryingItem() && paintingFirstSlot != -1) {
                boolean shiftDown = (net.minecraft.client.gui.screens.Screen.hasShiftDown());
                if (!shiftDown) {
                    // If only one slot visited (a single left click), put the carried stack into that slot
                    if (this.visitedSlots.size() <= 1) {
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                        if (mc.player != null) {
                            net.minecraft.world.item.ItemStack carried = mc.player.containerMenu.getCarried();
                            if (!carried.isEmpty()) {
                                // Compute expected stack for that single slot and update client grid visually
                                net.minecraft.world.item.ItemStack base = paintingFirstSlot >= 0 && paintingFirstSlot < this.craftingGrid.size() ? this.craftingGrid.get(paintingFirstSlot) : net.minecraft.world.item.ItemStack.EMPTY;
                                net.minecraft.world.item.ItemStack ghost;
                                if (base.isEmpty()) {
                                    ghost = carried.copy(); ghost.setCount(Math.min(ghost.getCount(), ghost.getMaxStackSize()));
                                } else if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(base, carried)) {
                                    // When the items match, the merge is capped at the smaller of
                                    // the two max stack sizes. Example: 50 in the slot plus 30
                                    // carried with a max of 64 previews 64.
                                    ghost = base.copy(); int max = Math.min(base.getMaxStackSize(), carried.getMaxStackSize()); ghost.setCount(Math.min(max, base.getCount() + carried.getCount()));
                                } else {
                                    ghost = carried.copy(); ghost.setCount(Math.min(ghost.getCount(), ghost.getMaxStackSize()));
                                }
                                updateClientGridSlot(paintingFirstSlot, ghost);
                            }
                            // Let server put the stack into that slot (server enforces stacking rules). Do not clear local carried yet.
                            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket(
                                CraftingTableSlotInteractionPacket.SlotType.GRID,
                                CraftingTableSlotInteractionPacket.ActionType.PUT_ITEM,
                                paintingFirstSlot,
                                carried
                            ));
                        }
                    } else {
                        // Multiple slots: compute preview and apply authoritative distributions
                        this.lastPreview = computeLeftDragPreview();
                        // The preview stays on screen for 200 ms after release to cover the delay
                        // before the server's grid update arrives.
                        this.lastPreviewUntilMs = System.currentTimeMillis() + 200;

                        // Also apply the authoritative distribution (will visually update based on server sync)
                        distributeLeftDragAcrossVisited();
                    }
                }
                // if shift was used we already placed per-paint
            }
            stopPainting();
            return true;
        }
        // If released outside, ensure we stop painting so state isn't stuck
        stopPainting();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Handle scrolling for auto-crafter recipe bar
        if (Minecraft.getInstance().player != null && 
            WidgetDataHelper.isAutoCrafterUnlocked(Minecraft.getInstance().player)) {
            
            Layout l = computeLayout(getX(), getY(), getCurrentTier());
            if (mouseY >= l.recipeBarY && mouseY <= l.recipeBarY + l.recipeBarH &&
                mouseX >= l.recipeBarX && mouseX <= l.recipeBarX + l.recipeBarW) {
                
                List<AutoCraftRecipe> recipes = WidgetDataHelper.getAutoCrafterRecipes(Minecraft.getInstance().player);
                int itemSpacing = 20;
                int maxVisible = (l.recipeBarW - 8) / itemSpacing;
                
                if (recipes.size() > maxVisible) {
                    // Scroll the recipe list
                    int delta = scrollY > 0 ? -1 : 1;
                    int maxScroll = recipes.size() - maxVisible;
                    recipeScrollOffset = Math.max(0, Math.min(recipeScrollOffset + delta, maxScroll));
                    return true;
                }
            }
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // Distribute the carried stack evenly across visited slots (first slot first, capped per-slot by the item's max stack)
    private void distributeLeftDragAcrossVisited() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        net.minecraft.world.item.ItemStack carried = mc.player.containerMenu.getCarried();
        if (carried.isEmpty()) return;
        List<Integer> order = new ArrayList<>(this.visitedSlots);
        // Ensure the first slot (paint start) is first in the list to receive priority
        if (order.isEmpty() || order.get(0) != this.paintingFirstSlot) {
            order.remove((Integer) this.paintingFirstSlot);
            order.add(0, this.paintingFirstSlot);
        }
        int maxPerStack = carried.getMaxStackSize();
        // Build list of eligible slots (empty or same item with space)
        List<Integer> eligible = new ArrayList<>();
        // A slot qualifies only if it is empty or holds the same item and components with room
        // left. Slots that hold a different item are skipped, so they never take part in the
        // split.
        for (int idx : order) {
            if (idx < 0 || idx >= this.craftingGrid.size()) continue;
            net.minecraft.world.item.ItemStack s = this.craftingGrid.get(idx);
            if (s.isEmpty() || (net.minecraft.world.item.ItemStack.isSameItemSameComponents(s, carried) && s.getCount() < maxPerStack)) {
                eligible.add(idx);
            }
        }
        if (eligible.isEmpty()) return;

        // Compute equal share
        int totalSlots = eligible.size();
        int totalItems = carried.getCount();
        int itemsPerSlot = totalItems / totalSlots;
        // If we have at least one item per slot, place equal amounts
        if (itemsPerSlot > 0) {
            for (int idx : eligible) {
                net.minecraft.world.item.ItemStack s = this.craftingGrid.get(idx);
                int currentCount = s.isEmpty() ? 0 : s.getCount();
                // The share is capped at the max stack size, so a nearly full slot takes fewer
                // items. Example: 60 in a slot with a max of 64 and a share of 10 adds only 4.
                int targetCount = Math.min(currentCount + itemsPerSlot, maxPerStack);
                int itemsToAdd = targetCount - currentCount;
                // Place items using PUT_ONE for server-side synchronization
                for (int i = 0; i < itemsToAdd; i++) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket(
                        CraftingTableSlotInteractionPacket.SlotType.GRID,
                        CraftingTableSlotInteractionPacket.ActionType.PUT_ONE,
                        idx,
                        carried
                    ));
                }
            }
        }
        // The remainder stays on the cursor
    }

    // Compute a client-side visual preview mapping slotIndex -> ghost ItemStack (either a new stack or existing with adjusted count)
    // Compute preview for left-split (equal distribution across visited slots).
    private java.util.Map<Integer, net.minecraft.world.item.ItemStack> computeLeftDragPreview() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        java.util.Map<Integer, net.minecraft.world.item.ItemStack> out = new java.util.HashMap<>();
        if (mc.player == null) return out;
        // Reads the snapshot taken when painting started, not the live cursor. The server may
        // already have changed the cursor during the drag, and reading it live would make the
        // preview flicker.
        net.minecraft.world.item.ItemStack carried = this.paintingCarriedItem;
        if (carried.isEmpty()) return out;
        
        List<Integer> order = new ArrayList<>(this.visitedSlots);
        if (order.isEmpty()) return out;
        
        // Ensure the first clicked slot is first in the order for priority distribution
        if (order.get(0) != this.paintingFirstSlot) {
            order.remove((Integer) this.paintingFirstSlot);
            order.add(0, this.paintingFirstSlot);
        }
        
        int maxPerStack = carried.getMaxStackSize();
        // Build a list of eligible slots (empty or same item below maxPerStack)
        List<Integer> eligible = new ArrayList<>();
        for (int idx : order) {
            if (idx < 0 || idx >= this.craftingGrid.size()) continue;
            net.minecraft.world.item.ItemStack s = this.craftingGrid.get(idx);
            if (s.isEmpty() || (net.minecraft.world.item.ItemStack.isSameItemSameComponents(s, carried) && s.getCount() < maxPerStack)) {
                eligible.add(idx);
            }
        }
        if (eligible.isEmpty()) return out;
        
        // Compute equal share
        int totalSlots = eligible.size();
        int totalItems = carried.getCount();
        int itemsPerSlot = totalItems / totalSlots;
        // remainder kept on cursor (don't distribute)
        
        // Allocate starting from each eligible slot's current content
        if (itemsPerSlot > 0) {
            for (int idx : eligible) {
                net.minecraft.world.item.ItemStack base = this.craftingGrid.get(idx);
                // An empty slot previews exactly the share. A matching slot previews its count
                // plus the share, capped at the max stack size, and appears only if the count
                // would grow.
                int targetCount = itemsPerSlot;
                if (base.isEmpty()) {
                    net.minecraft.world.item.ItemStack ghost = carried.copy();
                    ghost.setCount(targetCount); out.put(idx, ghost);
                } else if (ItemStack.isSameItemSameComponents(base, carried)) {
                    int newCount = Math.min(base.getCount() + targetCount, maxPerStack);
                    if (newCount > base.getCount()) {
                        net.minecraft.world.item.ItemStack ghost = base.copy();
                        ghost.setCount(newCount);
                        out.put(idx, ghost);
                    }
                }
            }
        }
        // remainder stays on cursor; no extra preview applied
        return out;
    }

    // Compute preview for right-split (place exactly 1 per slot), skipping the first slot if it already received an item.
    private java.util.Map<Integer, net.minecraft.world.item.ItemStack> computeRightDragPreview() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        java.util.Map<Integer, ItemStack> out = new java.util.HashMap<>();
        if (mc.player == null) return out;
        net.minecraft.world.item.ItemStack carried = this.paintingCarriedItem;
        if (carried.isEmpty()) return out;
        
        int remainingItems = carried.getCount();
        // When the first slot already got its item at mouse-down, it is skipped and one item is
        // taken off the budget, so the preview does not count that slot twice. Example: carrying 5
        // after placing 1 leaves a budget of 4 for the other visited slots.
        boolean initialApplied = this.leftInitialApplied;
        if (initialApplied) remainingItems = Math.max(0, remainingItems - 1);
        
        // For right drag, show 1 item per slot
        for (int slotIndex : visitedSlots) {
            if (initialApplied && slotIndex == this.paintingFirstSlot) continue;
            if (slotIndex < 0 || slotIndex >= this.craftingGrid.size()) continue;
            // Stops once the carried count is used up, so slots visited after that show no ghost.
            if (remainingItems <= 0) break;
            
            net.minecraft.world.item.ItemStack base = this.craftingGrid.get(slotIndex);
            net.minecraft.world.item.ItemStack ghost = ItemStack.EMPTY;
            if (base.isEmpty()) {
                ghost = carried.copy(); 
                ghost.setCount(1); 
                remainingItems--;
            } else if (ItemStack.isSameItemSameComponents(base, carried) && base.getCount() < base.getMaxStackSize()) {
                ghost = base.copy(); 
                ghost.setCount(base.getCount() + 1); 
                remainingItems--;
            }
            if (!ghost.isEmpty()) out.put(slotIndex, ghost);
        }
        
        return out;
    }

    private void startPainting(int button, int firstSlot) {
        this.paintingActive = true;
        this.paintingButton = button;
        this.visitedSlots.clear();
        this.visitedSlots.add(firstSlot);
    this.paintingFirstSlot = firstSlot;
    // Non-left drags start after handleGridSlotClick already placed into the first slot
    this.leftInitialApplied = (button != 0);
        // Snapshot carried item for deterministic client-side preview while painting
        Minecraft mc = Minecraft.getInstance();
    // Takes a copy so that later changes to the cursor stack cannot alter the snapshot used by the
    // previews and by isCarryingItem.
    if (mc.player != null) this.paintingCarriedItem = mc.player.containerMenu.getCarried().copy();
        else this.paintingCarriedItem = ItemStack.EMPTY;
    }

    private void stopPainting() {
        this.paintingActive = false;
        this.paintingButton = -1;
        this.visitedSlots.clear();
    this.paintingFirstSlot = -1;
    this.leftInitialApplied = false;
    this.leftSplitMode = false;
    this.paintingCarriedItem = ItemStack.EMPTY;
    }

    // Set a short-lived transient preview for a slot; this lets the client immediately reflect authoritative-looking results
    private void setTransientPreview(int slotIndex, net.minecraft.world.item.ItemStack ghost, long durationMs) {
        // Only grid indices 0 to 8 are accepted. Empty or null ghosts are ignored, and the
        // lifetime is at least 50 ms.
        if (slotIndex < 0 || slotIndex >= 9) return;
        if (ghost == null || ghost.isEmpty()) return;
        java.util.Map<Integer, net.minecraft.world.item.ItemStack> np = new java.util.HashMap<>();
        np.put(slotIndex, ghost);
        this.lastPreview = np;
        this.lastPreviewUntilMs = System.currentTimeMillis() + Math.max(50, durationMs);
    }

    // Update client grid slot immediately for client-side feedback
    private void updateClientGridSlot(int slotIndex, net.minecraft.world.item.ItemStack newItem) {
        if (slotIndex < 0 || slotIndex >= 9) return;
        // The grid may be a fixed-size list from Arrays.asList or from WidgetDataHelper, so it is
        // copied into an ArrayList before set or add is called. Short lists are padded to 9 so any
        // index from 0 to 8 can be written.
        if (!(this.craftingGrid instanceof ArrayList)) this.craftingGrid = new ArrayList<>(this.craftingGrid);
        // Ensure grid has 9 slots
        while (this.craftingGrid.size() < 9) this.craftingGrid.add(ItemStack.EMPTY);
        this.craftingGrid.set(slotIndex, newItem != null ? newItem : net.minecraft.world.item.ItemStack.EMPTY);
        
        // Force immediate crafting result recalculation when grid changes
        updateCraftingResultImmediate();
    }
    
    // Immediately recalculate the crafting result when the grid changes
    private void updateCraftingResultImmediate() {
        // Builds a throwaway 3x3 container tied to a dummy menu. The lookup below uses the
        // CraftingInput built from the grid, not this container.
        net.minecraft.world.inventory.CraftingContainer craftingContainer = 
            new net.minecraft.world.inventory.TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
                @Override
                public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
                    return ItemStack.EMPTY;
                }
                @Override
                public boolean stillValid(net.minecraft.world.entity.player.Player player) {
                    return true;
                }
            }, 3, 3);
        
        // Copy our current grid to the crafting container
        for (int i = 0; i < 9 && i < craftingGrid.size(); i++) {
            craftingContainer.setItem(i, craftingGrid.get(i));
        }
        
        // Calculate the result
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.level != null) {
            net.minecraft.world.item.crafting.RecipeManager recipeManager = mc.level.getRecipeManager();
            net.minecraft.world.item.crafting.CraftingInput recipeInput = 
                net.minecraft.world.item.crafting.CraftingInput.of(3, 3, java.util.stream.IntStream.range(0, 9)
                    .mapToObj(slot -> slot < craftingGrid.size() ? craftingGrid.get(slot) : ItemStack.EMPTY)
                    .toList());
            net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe> recipe = 
                recipeManager.getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, recipeInput, mc.level).orElse(null);
                
            // If no recipe matches, the result is cleared rather than left stale. When there is no
            // player or level, the previous result stays unchanged.
            ItemStack result = recipe != null ? recipe.value().assemble(recipeInput, mc.level.registryAccess()) : ItemStack.EMPTY;
            this.resultItem = result;
        }
    }

    private boolean isCarryingItem() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        // While painting, this reports on the snapshot rather than the live cursor. A drag
        // therefore keeps going even after the server has emptied the cursor partway through.
        return this.paintingActive ? !this.paintingCarriedItem.isEmpty() : !mc.player.containerMenu.getCarried().isEmpty();
    }

    private int findGridSlotIndexUnderMouse(double mouseX, double mouseY, Layout l, WidgetUnlockSystem.WidgetTier tier) {
        if (tier == WidgetUnlockSystem.WidgetTier.TIER_II) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int slotIndex = row * 3 + col;
                    int slotX = l.gridStartX + col * SLOT_STEP;
                    int slotY = l.gridStartY + row * SLOT_STEP;
                    if (isMouseOverSlot(mouseX, mouseY, slotX, slotY)) return slotIndex;
                }
            }
        } else {
            int[] map = {0,1,3,4};
            for (int i = 0; i < 4; i++) {
                int row = i / 2; int col = i % 2; int slotIndex = map[i];
                int slotX = l.gridStartX + col * SLOT_STEP;
                int slotY = l.gridStartY + row * SLOT_STEP;
                if (isMouseOverSlot(mouseX, mouseY, slotX, slotY)) return slotIndex;
            }
        }
        return -1;
    }

    private void paintOntoSlot(int slotIndex) {
        if (!isCarryingItem()) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket(
            CraftingTableSlotInteractionPacket.SlotType.GRID,
            CraftingTableSlotInteractionPacket.ActionType.PUT_ONE,
            slotIndex,
            Minecraft.getInstance().player != null ? Minecraft.getInstance().player.containerMenu.getCarried() : ItemStack.EMPTY
        ));
    }

    private void handleDoubleClickCollect(int originSlot) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ItemStack carried = mc.player.containerMenu.getCarried();
        ItemStack origin = ItemStack.EMPTY;
        java.util.List<ItemStack> grid = this.craftingGrid;
        if (originSlot >= 0 && originSlot < grid.size()) origin = grid.get(originSlot);
        ItemStack target = !carried.isEmpty() ? carried : origin;
        // Collect matches the cursor stack, or the clicked slot's stack if the cursor is empty. It
        // sends TAKE_ITEM for every slot holding the same item and components.
        if (target.isEmpty()) return;

        // Send TAKE_ITEM to the server for every grid stack matching the target
        for (int i = 0; i < Math.min(9, grid.size()); i++) {
            ItemStack s = grid.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, target)) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket(
                    CraftingTableSlotInteractionPacket.SlotType.GRID,
                    CraftingTableSlotInteractionPacket.ActionType.TAKE_ITEM,
                    i,
                    ItemStack.EMPTY
                ));
            }
        }
    }

    private void handleGridSlotClick(int slotIndex, int button, boolean isShiftDown) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        
    // Reset any transient client preview when the user performs a direct interaction
    this.lastPreview = java.util.Collections.emptyMap();
    this.lastPreviewUntilMs = 0L;

        ItemStack carried = mc.player.containerMenu.getCarried();
        
        if (button == 0) { // Left click
            // Left-button presses on the slot that starts a left drag are settled in
            // mouseReleased. Handling them here would place the item twice.
            if (!carried.isEmpty() && !isShiftDown && this.paintingActive && this.paintingButton == 0 && slotIndex == this.paintingFirstSlot) {
                // This was the slot used to start a left-drag; it is handled on release.
                return;
            }
            if (!carried.isEmpty()) { // Carrying item
                if (isShiftDown) {
                    // Shift-left while carrying: place one item, show it on the client and notify server for authoritative update
                    ItemStack base = slotIndex >= 0 && slotIndex < this.craftingGrid.size() ? this.craftingGrid.get(slotIndex) : ItemStack.EMPTY;
                    ItemStack ghost = ItemStack.EMPTY;
                    if (base.isEmpty()) {
                        ghost = carried.copy(); ghost.setCount(1);
                        updateClientGridSlot(slotIndex, ghost);
                    } else if (ItemStack.isSameItemSameComponents(base, carried) && base.getCount() < base.getMaxStackSize()) {
                        ghost = base.copy(); ghost.setCount(base.getCount() + 1);
                        updateClientGridSlot(slotIndex, ghost);
                    }
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket(
                        CraftingTableSlotInteractionPacket.SlotType.GRID,
                        CraftingTableSlotInteractionPacket.ActionType.PUT_ONE,
                        slotIndex,
                        carried
                    ));
                } else {
                    // Put the full stack: update the client grid optimistically, then notify the server
                    ItemStack base = slotIndex >= 0 && slotIndex < this.craftingGrid.size() ? this.craftingGrid.get(slotIndex) : ItemStack.EMPTY;
                    if (base.isEmpty()) {
                        ItemStack ghost = carried.copy(); ghost.setCount(Math.min(ghost.getCount(), ghost.getMaxStackSize()));
                        updateClientGridSlot(slotIndex, ghost);
                    } else if (ItemStack.isSameItemSameComponents(base, carried)) {
                        ItemStack ghost = base.copy(); int max = Math.min(base.getMaxStackSize(), carried.getMaxStackSize()); ghost.setCount(Math.min(max, base.getCount() + carried.getCount()));
                        updateClientGridSlot(slotIndex, ghost);
                    } else {
                        ItemStack ghost = carried.copy(); ghost.setCount(Math.min(ghost.getCount(), ghost.getMaxStackSize()));
                        updateClientGridSlot(slotIndex, ghost);
                    }
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket(
                        CraftingTableSlotInteractionPacket.SlotType.GRID,
                        CraftingTableSlotInteractionPacket.ActionType.PUT_ITEM,
                        slotIndex,
                        carried
                    ));
                }
            } else {
                if (isShiftDown) {
                    // Shift pick up item, send directly to shell
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.MoveItemToShellPacket(
                        com.gallefen.nomadsshell.network.MoveItemToShellPacket.WidgetType.CRAFTING_TABLE,
                        com.gallefen.nomadsshell.network.MoveItemToShellPacket.SlotType.GRID,
                        slotIndex));
                } else {
                    // Pick up full stack normally
                    ItemStack currentItem = slotIndex >= 0 && slotIndex < this.craftingGrid.size() ? this.craftingGrid.get(slotIndex) : ItemStack.EMPTY;
                    // Optimistically remove from display immediately for responsive pickup
                    updateClientGridSlot(slotIndex, ItemStack.EMPTY);
                    
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket(
                        CraftingTableSlotInteractionPacket.SlotType.GRID,
                        CraftingTableSlotInteractionPacket.ActionType.TAKE_ITEM,
                        slotIndex,
                        ItemStack.EMPTY
                    ));
                }
            }
        } else if (button == 1) { // Right click
            // If we're carrying a stack, send PUT_ONE so the server places a single item
            if (!carried.isEmpty()) {
                ItemStack base = slotIndex >= 0 && slotIndex < this.craftingGrid.size() ? this.craftingGrid.get(slotIndex) : ItemStack.EMPTY;
                ItemStack ghost = ItemStack.EMPTY;
                if (base.isEmpty()) {
                    ghost = carried.copy(); ghost.setCount(1);
                    updateClientGridSlot(slotIndex, ghost);
                } else if (ItemStack.isSameItemSameComponents(base, carried) && base.getCount() < base.getMaxStackSize()) {
                    ghost = base.copy(); ghost.setCount(base.getCount() + 1);
                    updateClientGridSlot(slotIndex, ghost);
                }
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket(
                    CraftingTableSlotInteractionPacket.SlotType.GRID,
                    CraftingTableSlotInteractionPacket.ActionType.PUT_ONE,
                    slotIndex,
                    carried
                ));
            } else {
                // Not carrying: pick up half (TAKE_HALF). Optimistically split locally for responsive UI
                ItemStack currentItem = slotIndex >= 0 && slotIndex < this.craftingGrid.size() ? this.craftingGrid.get(slotIndex) : ItemStack.EMPTY;
                if (!currentItem.isEmpty()) {
                    ItemStack halfItem = currentItem.copy();
                    // The preview keeps the larger half in the slot, which is what the TAKE_HALF
                    // packet asks the server to pick up. Example: 7 becomes 4 left in the slot and
                    // 3 taken. A single item leaves the slot empty.
                    halfItem.setCount(currentItem.getCount() / 2);
                    ItemStack remainingItem = currentItem.copy();
                    remainingItem.setCount(currentItem.getCount() - halfItem.getCount());
                    updateClientGridSlot(slotIndex, remainingItem.isEmpty() ? ItemStack.EMPTY : remainingItem);
                }
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket(
                    CraftingTableSlotInteractionPacket.SlotType.GRID,
                    CraftingTableSlotInteractionPacket.ActionType.TAKE_HALF,
                    slotIndex,
                    ItemStack.EMPTY
                ));
            }
        }
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 1.0F));
    }

    private void handleResultSlotClick(int button, boolean isShiftDown) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        
        if (button == 0) { // Left click
            if (isShiftDown) {
                // Shift pick up, send directly to shell
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.MoveItemToShellPacket(
                    com.gallefen.nomadsshell.network.MoveItemToShellPacket.WidgetType.CRAFTING_TABLE,
                    com.gallefen.nomadsshell.network.MoveItemToShellPacket.SlotType.RESULT));
            } else {
                // A plain left click on the result sends TAKE_ITEM for slot 0. Shift-left moves
                // the result straight into the shell instead.
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.CraftingTableSlotInteractionPacket(
                    CraftingTableSlotInteractionPacket.SlotType.RESULT,
                    CraftingTableSlotInteractionPacket.ActionType.TAKE_ITEM,
                    0,
                    ItemStack.EMPTY
                ));
            }
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 1.0F));
        }
        // Other buttons are ignored on the result slot
    }
    
    public void tick() {
        // Only tick if unlocked
        if (!isUnlocked()) return;
        
        // While actively painting, do not resync to preserve previews/state
        if (!this.paintingActive) {
            syncFromshellData();
        }
        
        // Update size based on current tier
        if (isCompactActive()) {
            this.width = 36;
            this.height = 36;
        } else {
            WidgetUnlockSystem.WidgetTier currentTier = getCurrentTier();
            this.width = computePanelWidth(currentTier);
            this.height = computePanelHeight(currentTier);
        }
    }
    
    private void syncFromshellData() {
        long now = System.currentTimeMillis();
        // Reads the grid from the shell at most once every 75 ms. The time window advances even
        // when there is no player.
        if (now < this.nextSyncAllowedAtMs) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            List<ItemStack> newGrid = loadGridFromshell();
            ItemStack newResult = loadResultFromshell();
            boolean gridChanged = false;
            // Ensure local list is mutable & sized 9
            if (!(this.craftingGrid instanceof ArrayList)) this.craftingGrid = new ArrayList<>(this.craftingGrid);
            while (this.craftingGrid.size() < 9) this.craftingGrid.add(ItemStack.EMPTY);
            // Writes only the slots that differ, so unchanged stacks keep their identity.
            for (int i = 0; i < Math.min(9, newGrid.size()); i++) {
                ItemStack oldS = this.craftingGrid.get(i);
                ItemStack newS = newGrid.get(i);
                if (!itemStacksEqual(oldS, newS)) {
                    this.craftingGrid.set(i, newS);
                    gridChanged = true;
                    // If we had a transient preview for this slot and the new authoritative stack matches it, clear the preview so we don't double-render
                    if (!this.lastPreview.isEmpty()) {
                        ItemStack ghost = this.lastPreview.getOrDefault(i, ItemStack.EMPTY);
                        if (!ghost.isEmpty() && itemStacksEqual(newS, ghost)) {
                            java.util.Map<Integer, ItemStack> np = new java.util.HashMap<>(this.lastPreview);
                            np.remove(i);
                            this.lastPreview = np;
                            if (this.lastPreview.isEmpty()) this.lastPreviewUntilMs = 0L;
                        }
                    }
                }
            }
            if (!itemStacksEqual(this.resultItem, newResult)) {
                this.resultItem = newResult;
            }
        }
        this.nextSyncAllowedAtMs = now + SYNC_INTERVAL_MS;
    }

    private static boolean itemStacksEqual(ItemStack a, ItemStack b) {
        // Two nulls compare equal, and so do two empty stacks. A non-empty stack matches only one
        // with the same item, the same components and the same count.
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        if (a.isEmpty() || b.isEmpty()) return false;
        return ItemStack.isSameItemSameComponents(a, b) && a.getCount() == b.getCount();
    }

    @Override
    protected void stopDragging() {
        super.stopDragging();
        // Save the new position to config
        savePositionToConfig();
    }

    @Override
    protected void togglePin() {
        super.togglePin();
        // Save the pinned state to config
        savePinStateToConfig();
    }
    
    private static List<ItemStack> getEmptyGrid() {
        return Arrays.asList(
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
            ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY
        );
    }

    // Helper to compute the current width/height of the widget based on tier
    public int getCurrentWidth() {
        if (isCompactActive()) return 36;
        WidgetUnlockSystem.WidgetTier currentTier = getCurrentTier();
        return computePanelWidth(currentTier);
    }

    public int getCurrentHeight() {
        if (isCompactActive()) return 36;
        WidgetUnlockSystem.WidgetTier currentTier = getCurrentTier();
        return computePanelHeight(currentTier);
    }

    @Override
    public int getWidth() {
        return getCurrentWidth();
    }

    @Override
    public int getHeight() {
        return getCurrentHeight();
    }

    // Layout data holder
    private static class Layout {
        int panelX, panelY, panelW, panelH;
        int gridStartX, gridStartY;
        int arrowX, arrowY;
        int resultX, resultY;
        int recipeBarX, recipeBarY, recipeBarW, recipeBarH;
    }

    private Layout computeLayout(int x, int y, WidgetUnlockSystem.WidgetTier tier) {
        Layout l = new Layout();
        l.panelX = x; l.panelY = y;

        // Grid pixel size for rendering background slots (16 + 2 spacing)
        int cols = (tier == WidgetUnlockSystem.WidgetTier.TIER_II) ? 3 : 2;
        int rows = (tier == WidgetUnlockSystem.WidgetTier.TIER_II) ? 3 : 2;
        // Slot widths add up to 16 each plus 2 px between slots. Example: tier II gives 3*16+2*2 =
        // 52 wide, and the panel is 6+52+8+18+8+16+6 = 114 wide.
        int gridW = cols * SLOT_SIZE + (cols - 1) * 2;
        int gridH = rows * SLOT_SIZE + (rows - 1) * 2;

    // Panel metrics (matching mockup widths) grid + arrow + result + padding
    	l.panelW = PANEL_PADDING + gridW + GAP_GRID_TO_ARROW + ARROW_WIDTH + GAP_ARROW_TO_RESULT + 16 + PANEL_PADDING;

        // Check if recipe bar should be shown
        boolean autoCrafterUnlocked = Minecraft.getInstance().player != null && 
            WidgetDataHelper.isAutoCrafterUnlocked(Minecraft.getInstance().player);
        
        // Showing the recipe bar adds 22 px to the height. computePanelHeight must stay in step
        // with this value.
        int recipeBarHeight = autoCrafterUnlocked ? 22 : 0; // 16px icons + 6px padding
        l.panelH = TITLE_BAR_HEIGHT + PANEL_PADDING + gridH + PANEL_PADDING + recipeBarHeight;

        // Content origin
        l.gridStartX = x + PANEL_PADDING;
        l.gridStartY = y + TITLE_BAR_HEIGHT + PANEL_PADDING;

        int gridCenterY = l.gridStartY + gridH / 2;
        l.arrowX = l.gridStartX + gridW + GAP_GRID_TO_ARROW;
        // The arrow is 8 px tall, so it is shifted up 4 px to centre it on the grid. The 16 px
        // result slot is shifted up 8 px for the same reason.
        l.arrowY = gridCenterY - 4; // 12x8

        l.resultX = l.arrowX + ARROW_WIDTH + GAP_ARROW_TO_RESULT;
        l.resultY = gridCenterY - 8; // 16x16
        
        // Recipe bar positioning
        l.recipeBarX = x + PANEL_PADDING;
        l.recipeBarY = y + TITLE_BAR_HEIGHT + PANEL_PADDING + gridH + PANEL_PADDING;
        l.recipeBarW = l.panelW - 2 * PANEL_PADDING;
        l.recipeBarH = recipeBarHeight;
        
        return l;
    }

    private int computePanelWidth(WidgetUnlockSystem.WidgetTier tier) {
        int cols = (tier == WidgetUnlockSystem.WidgetTier.TIER_II) ? 3 : 2;
        int gridW = cols * SLOT_SIZE + (cols - 1) * 2;
        return PANEL_PADDING + gridW + GAP_GRID_TO_ARROW + ARROW_WIDTH + GAP_ARROW_TO_RESULT + 16 + PANEL_PADDING;
    }

    private int computePanelHeight(WidgetUnlockSystem.WidgetTier tier) {
        int rows = (tier == WidgetUnlockSystem.WidgetTier.TIER_II) ? 3 : 2;
        int gridH = rows * SLOT_SIZE + (rows - 1) * 2;
        
        // Check if recipe bar should be shown
        boolean autoCrafterUnlocked = Minecraft.getInstance().player != null && 
            WidgetDataHelper.isAutoCrafterUnlocked(Minecraft.getInstance().player);
        
        int recipeBarHeight = autoCrafterUnlocked ? 22 : 0;
        return TITLE_BAR_HEIGHT + PANEL_PADDING + gridH + PANEL_PADDING + recipeBarHeight;
    }

    private void saveCurrentRecipe() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        // Get current crafting grid (normalize to 9 slots)
    List<ItemStack> grid = new ArrayList<>(this.craftingGrid);
        while (grid.size() < 9) grid.add(ItemStack.EMPTY);
        
        // Find matching recipe
        net.minecraft.world.level.Level level = mc.player.level();
        net.minecraft.world.item.crafting.RecipeManager recipeManager = level.getRecipeManager();
        net.minecraft.world.item.crafting.CraftingInput recipeInput = 
            net.minecraft.world.item.crafting.CraftingInput.of(3, 3, grid);
        
        Optional<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe>> opt = 
            recipeManager.getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, recipeInput, level);
        
        if (opt.isEmpty()) return; // No valid recipe
        
        net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe> holder = opt.get();
        net.minecraft.world.item.crafting.CraftingRecipe recipe = holder.value();
        
    // Create template data (normalize to ItemStackData)
    List<ItemStackData> templateData = grid.stream()
        .map(stack -> stack.isEmpty() ? ItemStackData.EMPTY : ItemStackData.of(stack))
        .collect(java.util.stream.Collectors.toList());
        
    // Create result data
    ItemStack result = recipe.assemble(recipeInput, level.registryAccess());
    String displayName = result.getHoverName().getString();
    AutoCraftRecipe autoRecipe = new AutoCraftRecipe(templateData, ItemStackData.of(result), holder.id(), displayName);
        
        // Check if this recipe already exists to avoid duplicates
        List<AutoCraftRecipe> existingRecipes = WidgetDataHelper.getAutoCrafterRecipes(mc.player);
        for (AutoCraftRecipe existing : existingRecipes) {
            // Saved recipes are kept unique by recipe id, so a second save of the same recipe does
            // nothing even if its layout differs.
            if (existing.recipeId().equals(holder.id())) {
                return; // Recipe already exists
            }
        }
        
    // Add to local data
    WidgetDataHelper.addAutoCrafterRecipe(mc.player, autoRecipe);
        // Also notify server so persistent/network state is updated
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
            new com.gallefen.nomadsshell.network.AddAutoCrafterRecipePacket(autoRecipe));
    }
    
    private boolean handleRecipeBarClick(Layout l, double mouseX, double mouseY, int button) {
        if (button != 0) return false; // Only handle left clicks
        if (Minecraft.getInstance().player == null) return false;
        if (l.recipeBarH <= 0) return false;
        
        List<AutoCraftRecipe> recipes = WidgetDataHelper.getAutoCrafterRecipes(Minecraft.getInstance().player);
        if (recipes.isEmpty()) return false;
        
        // Check if click is in the recipe bar area
        if (mouseY < l.recipeBarY || mouseY > l.recipeBarY + l.recipeBarH) return false;
        if (mouseX < l.recipeBarX || mouseX > l.recipeBarX + l.recipeBarW) return false;
        
        int iconSize = 16;
        int itemSpacing = 20;
        // The scroll arrows, remove buttons and icon spacing must match drawInlineRecipeBar so
        // clicks line up with what is drawn.
        int maxVisible = (l.recipeBarW - 8) / itemSpacing;
        boolean needsScroll = recipes.size() > maxVisible;
        
        int displayStart = needsScroll ? recipeScrollOffset : 0;
        int displayEnd = Math.min(displayStart + maxVisible, recipes.size());
        
        // Check scroll arrow clicks first
        if (needsScroll && recipeScrollOffset > 0) {
            int btnX = l.recipeBarX + 2;
            int btnY = l.recipeBarY + 3;
            if (mouseX >= btnX && mouseX <= btnX + 10 &&
                mouseY >= btnY && mouseY <= btnY + 16) {
                recipeScrollOffset = Math.max(0, recipeScrollOffset - 1);
                return true;
            }
        }
        
        if (needsScroll && displayEnd < recipes.size()) {
            int btnX = l.recipeBarX + l.recipeBarW - 12;
            int btnY = l.recipeBarY + 3;
            if (mouseX >= btnX && mouseX <= btnX + 10 &&
                mouseY >= btnY && mouseY <= btnY + 16) {
                recipeScrollOffset = Math.min(recipes.size() - maxVisible, recipeScrollOffset + 1);
                return true;
            }
        }
        
        // Check the remove buttons of the visible recipes
        int startX = l.recipeBarX + (needsScroll ? 14 : 4);
        for (int i = displayStart; i < displayEnd; i++) {
            int itemX = startX + (i - displayStart) * itemSpacing;
            int itemY = l.recipeBarY + 3;
            
            // Remove button (small red square) - positioned at top-right corner of icon
            int removeX = itemX + 14; // Position to peek outside the icon
            int removeY = itemY - 1; // Position at top corner
            int removeSize = 5;
            
            if (mouseX >= removeX && mouseX <= removeX + removeSize &&
                mouseY >= removeY && mouseY <= removeY + removeSize) {
                
                // The index i is the absolute position in the recipe list, not the position within
                // the visible window, so scrolling does not change which recipe gets removed.
                WidgetDataHelper.removeAutoCrafterRecipe(Minecraft.getInstance().player, i);
                // Sync removal to server
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.gallefen.nomadsshell.network.RemoveAutoCrafterRecipePacket(i));
                return true;
            }
        }
        
        // Clicks anywhere else in the recipe bar are swallowed so they cannot fall through to the
        // slots.
        return true; // Absorb any other clicks in recipe bar area
    }
    
    private void drawInlineRecipeBar(GuiGraphics g, Layout l, int mouseX, int mouseY) {
        if (Minecraft.getInstance().player == null) return;
        if (l.recipeBarH <= 0) return;
        
        List<AutoCraftRecipe> recipes = WidgetDataHelper.getAutoCrafterRecipes(Minecraft.getInstance().player);
        
        // Draw background matching overlay theme
    g.fill(l.recipeBarX, l.recipeBarY - 1, l.recipeBarX + l.recipeBarW, l.recipeBarY, Theme.panelBorder());
    int barBg = Theme.isLight() ? 0xFFD0D0D0 : 0xFF252525;
    g.fill(l.recipeBarX, l.recipeBarY, l.recipeBarX + l.recipeBarW, l.recipeBarY + l.recipeBarH, barBg);
        
        if (recipes.isEmpty()) {
            // Draw "No recipes" text
            String msg = net.minecraft.network.chat.Component.translatable("nomadsshell.crafting.no_recipes").getString();
            int textColor = Theme.isLight() ? 0xFF666666 : 0xFF888888;
            g.drawString(this.font, msg, l.recipeBarX + 4, l.recipeBarY + 7, textColor);
            return;
        }
        
        int iconSize = 16;
        int itemSpacing = 20;
        int maxVisible = (l.recipeBarW - 8) / itemSpacing;
        boolean needsScroll = recipes.size() > maxVisible;
        
        // Handle scrolling offset
        int displayStart = needsScroll ? recipeScrollOffset : 0;
        int displayEnd = Math.min(displayStart + maxVisible, recipes.size());
        
        // Draw scroll arrows if needed
        if (needsScroll && recipeScrollOffset > 0) {
            // Left arrow
            int btnX = l.recipeBarX + 2;
            int btnY = l.recipeBarY + 3;
            g.fill(btnX, btnY, btnX + 10, btnY + 16, 0xFF555555);
            int arrowColor = Theme.textOnPanel();
            g.fill(btnX + 2, btnY + 7, btnX + 3, btnY + 9, arrowColor);
            g.fill(btnX + 3, btnY + 6, btnX + 4, btnY + 10, arrowColor);
            g.fill(btnX + 4, btnY + 5, btnX + 5, btnY + 11, arrowColor);
            g.fill(btnX + 5, btnY + 4, btnX + 6, btnY + 12, arrowColor);
        }
        
        if (needsScroll && displayEnd < recipes.size()) {
            // Right arrow
            int btnX = l.recipeBarX + l.recipeBarW - 12;
            int btnY = l.recipeBarY + 3;
            g.fill(btnX, btnY, btnX + 10, btnY + 16, 0xFF555555);
            int arrowColor = Theme.textOnPanel();
            g.fill(btnX + 7, btnY + 7, btnX + 8, btnY + 9, arrowColor);
            g.fill(btnX + 6, btnY + 6, btnX + 7, btnY + 10, arrowColor);
            g.fill(btnX + 5, btnY + 5, btnX + 6, btnY + 11, arrowColor);
            g.fill(btnX + 4, btnY + 4, btnX + 5, btnY + 12, arrowColor);
        }
        
        // Draw recipe items
        int startX = l.recipeBarX + (needsScroll ? 14 : 4);
        for (int i = displayStart; i < displayEnd; i++) {
            AutoCraftRecipe recipe = recipes.get(i);
            int itemX = startX + (i - displayStart) * itemSpacing;
            int itemY = l.recipeBarY + 3;
            
            // Draw recipe result item
            ItemStack resultStack = recipe.resultItem().toItemStack();
            if (!resultStack.isEmpty()) {
                g.renderItem(resultStack, itemX, itemY);
                
                // Highlight effect on hover
                if (mouseX >= itemX && mouseX <= itemX + iconSize &&
                    mouseY >= itemY && mouseY <= itemY + iconSize) {
                    g.fill(itemX, itemY, itemX + iconSize, itemY + iconSize, 0x80FFFFFF);
                }
            }
            
            // Draw small remove button at top-right corner of icon, peeking from the square
            int removeX = itemX + 14; // Position to peek outside the icon
            int removeY = itemY - 1; // Position at top corner
            int removeSize = 5;
            
            boolean hoverRemove = mouseX >= removeX && mouseX <= removeX + removeSize &&
                                mouseY >= removeY && mouseY <= removeY + removeSize;
            
            // Draw small red square button
            int btnColor = hoverRemove ? 0xFFFF0000 : 0xFFAA0000;
            g.fill(removeX, removeY, removeX + removeSize, removeY + removeSize, btnColor);
            
            // Draw small white box outline
            int xColor = 0xFFFFFFFF;
            g.fill(removeX + 1, removeY + 1, removeX + 4, removeY + 2, xColor); // top
            g.fill(removeX + 1, removeY + 3, removeX + 4, removeY + 4, xColor); // bottom
            g.fill(removeX + 1, removeY + 1, removeX + 2, removeY + 4, xColor); // side
            g.fill(removeX + 3, removeY + 1, removeX + 4, removeY + 4, xColor); // side
        }
    }

    /**
     * Collapsed state logic:
     * - If not collapsed => never compact.
     * - If collapsed => compact unless tempExpanded is true AND idle timeout did NOT occur.
     *   (i.e., compact returns when timed out even if overlay temporarily expanded.)
     */
    private boolean isCompactActive() {
        // Compact mode requires the widget to be collapsed. A temporary expand holds only until
        // the idle timeout fires, and only when image mode is on.
        if (!this.collapsed) return false;
        boolean idle = OverlayConfig.CRAFTING_TABLE_USE_IMAGE_MODE.get()
            && OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.CRAFTING_TABLE);
        if (tempExpanded) {
            // While temporarily expanded, remain visible unless idle timeout has activated
            if (idle) return true; // show compact if timed out
            return false;
        }
        return true; // collapsed & not temp expanded => compact
    }


    private void toggleCollapsed() {
        this.collapsed = !this.collapsed;
        OverlayConfig.CRAFTING_TABLE_COLLAPSED.set(this.collapsed);
        // Save failures are ignored here. The collapsed state has already changed in memory and in
        // the config value.
        try { OverlayConfig.SPEC.save(); } catch (Exception ignored) {}
    }

    @Override
    protected void renderControlButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, int currentWidth, int currentHeight) {
        // Draw pin via base (keeps existing pin behavior)
        super.renderControlButtons(guiGraphics, mouseX, mouseY, currentWidth, currentHeight);

        int x = getX();
        int y = getY();
        PoseStack ps = guiGraphics.pose();

        // Ensure our custom buttons are drawn on top of any panels
        ps.pushPose();
        // The control buttons are raised in z so they draw above the panel, which is itself raised
        // by 80.
        ps.translate(0.0F, 0.0F, 500.0F);

        // Auto-crafter toggle button
        int craftingX = x + currentWidth - 24 - 6; // same layout as mouse-click
        int craftingY = y + 2;
        boolean craftingHovered = mouseX >= craftingX && mouseX <= craftingX + 8 &&
                                  mouseY >= craftingY && mouseY <= craftingY + 8;
        // Green when enabled, red when disabled
        boolean autocraftEnabled = Minecraft.getInstance().player != null && WidgetDataHelper.isAutoCrafterEnabled(Minecraft.getInstance().player);
        int buttonColor = autocraftEnabled ? 0xFF4CAF50 : 0xFFF44336; // Material green / red
        if (craftingHovered) buttonColor = autocraftEnabled ? 0xFF66BB6A : 0xFFFF6B6B; // lighter on hover
        // No border/outline: draw only a solid filled square
        guiGraphics.fill(craftingX, craftingY, craftingX + 8, craftingY + 8, buttonColor);

    // Compute positions for pin (right) and collapse (to its left)
    int pinX = x + currentWidth - 8 - 2;   // pin button area
    int pinY = y + 2;
    int collapseX = pinX - 8 - 2;         // place collapse 8px wide square left of pin with 2px gap
    int collapseY = pinY;

    // Background for collapse button
    boolean hovered = mouseX >= collapseX && mouseX <= collapseX + 8 && mouseY >= collapseY && mouseY <= collapseY + 8;
    ps.pushPose();
    ps.translate(0.0F, 0.0F, 100.0F);
	guiGraphics.fill(collapseX, collapseY, collapseX + 8, collapseY + 8, Theme.buttonBg(hovered));

    // Draw icon (prefer texture, fallback to a filled square)
    ResourceLocation icon = Theme.icon(this.collapsed ? "expand" : "collapse");
        try {
            ps.pushPose();
            ps.translate(collapseX, collapseY, 0.0F);
            // The 16x16 icon is drawn at half scale so it fits the 8x8 button. If blit throws, a
            // filled square is drawn instead.
            ps.scale(0.5f, 0.5f, 1.0f);
            guiGraphics.blit(icon, 0, 0, 0.0f, 0.0f, 16, 16, 16, 16);
            ps.popPose();
        } catch (Throwable t) {
            int fg = Theme.isLight() ? 0xFF000000 : 0xFFFFFFFF;
            guiGraphics.fill(collapseX + 2, collapseY + 2, collapseX + 8 - 2, collapseY + 8 - 2, fg);
        }
        ps.popPose();

        ps.popPose();
    }

    @Override
    protected void drawWidgetBackground(GuiGraphics guiGraphics, int currentWidth, int currentHeight) {
        int x = getX();
        int y = getY();
    guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, Theme.contentBg());
    // Border
    guiGraphics.fill(x - 1, y - 1, x + currentWidth + 1, y + currentHeight + 1, Theme.panelBorder());
    // Content fill over the border area
    guiGraphics.fill(x, y, x + currentWidth, y + currentHeight, Theme.contentBg());
    }

    // Expose a cursor count override when we are in left-split drag mode. Returns -1 when no override is needed.
    public int getCursorCountOverride() {
        // Returns the count left on the cursor after an even left-drag split, or -1 when no split
        // is in progress. Example: 10 carried over 3 eligible slots gives 10 % 3 = 1. Eligibility
        // must stay identical to distributeLeftDragAcrossVisited and computeLeftDragPreview or the
        // cursor count will disagree with what lands in the grid.
        if (!this.paintingActive || !this.leftSplitMode || !isCarryingItem()) return -1;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return -1;
        net.minecraft.world.item.ItemStack carried = mc.player.containerMenu.getCarried();
        if (carried.isEmpty()) return -1;
        java.util.List<Integer> order = new java.util.ArrayList<>(this.visitedSlots);
        if (order.isEmpty()) return -1;
        // Build eligible slots same as distribute logic
        java.util.List<Integer> eligible = new java.util.ArrayList<>();
        for (int idx : order) {
            if (idx < 0 || idx >= this.craftingGrid.size()) continue;
            net.minecraft.world.item.ItemStack s = this.craftingGrid.get(idx);
            if (s.isEmpty() || (net.minecraft.world.item.ItemStack.isSameItemSameComponents(s, carried) && s.getCount() < carried.getMaxStackSize())) {
                eligible.add(idx);
            }
        }
        if (eligible.isEmpty()) return -1;
        int totalSlots = eligible.size();
        int totalItems = carried.getCount();
        int remainder = totalItems % totalSlots;
        // The remainder is what stays on the cursor
        return remainder;
    }
}
