package com.gallefen.nomadsshell.client.screen.overlay;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.init.ModFluids;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.menu.IShellMenu;
import com.gallefen.nomadsshell.util.FluidStackData;
import com.gallefen.nomadsshell.util.WidgetDataHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidTankWidget extends LockableWidget {

    // UI Constants
    private static final int TANK_BAR_WIDTH = 14; // Fluid tank visual width
    private static final int INTERACTION_BOX_SIZE = 16; // Standard Minecraft slot size
    private static final int MILK_COLOR = 0xFFFFFFFF; // Milk - white
    private static final int POWDER_SNOW_COLOR = 0xFFE6F3FF; // Powder snow - light blue
    private static final int HONEY_COLOR = 0xFFD4A017; // Honey - golden

    private static final int TITLE_BAR_HEIGHT = 12;
    private static final int PANEL_GAP = 8; // Spacing between tank panels

    // Panel sizing constants
    private static final int BASE_PANEL_HEIGHT = 45; // Base height per tank panel
    private static final int MIN_PANEL_HEIGHT = 45;
    private static final int MAX_PANEL_HEIGHT = 45;

    // Widget dimensions
    private static final int DEFAULT_WIDTH = 180; // Width of the expanded widget
    private static final int DEFAULT_HEIGHT = 120; // Fallback height for expanded state - normally set dynamically
    private static final int DRAIN_BUTTON_SIZE = 12; // Small drain button size

    // Drain confirmation state
    private int pendingDrainTankIndex = -1; // -1 means no pending drain confirmation
    private int drainWarningTimer = 0;
    private static final int DRAIN_WARNING_TIMEOUT_TICKS = 60; // 3 seconds

    private boolean isExpanded = false;

    // Adaptive sizing and navigation
    private boolean logoMode = false; // Logo display during idle
    /**
     * The index is 1-based to match the WidgetDataHelper tank accessors and the data component
     * switch in setTankFluidClientSide.
     */
    private int currentTankIndex = 1; // Current tank being displayed (1-based)

    private int previousTankCount = 1; // Track previous tank count for height updates

    // Navigation constants
    private static final int COLLAPSED_WIDTH = 160;
    private static final int COLLAPSED_HEIGHT = 50;
    private static final int COLLAPSED_PANEL_HEIGHT = 35; // Single tank panel height
    // Expanded widget dimensions
    private static final int EXPANDED_WIDTH = DEFAULT_WIDTH; // Width for expanded widget
    private static final int EXPANDED_HEIGHT = DEFAULT_HEIGHT; // Fallback; dynamic height is calculated based on tank count
    private static final int NAV_BUTTON_SIZE = 8;
    private static final int NAV_BUTTON_SPACING = 2;
    /**
     * NAV_OUTER_GAP is NAV_BUTTON_SIZE - 2, which is 6.
     */
    private static final int NAV_OUTER_GAP = NAV_BUTTON_SIZE - 2;

    private static int loadPositionX(int defaultX) {
        int cx = OverlayConfig.FLUID_TANK_X.get();
        // A stored value of 0 counts as "not set", so a widget dragged to exactly x = 0 reopens at
        // the default x.
        return (cx != 0) ? cx : defaultX;
    }
    private static int loadPositionY(int defaultY) {
        int cy = OverlayConfig.FLUID_TANK_Y.get();
        // As with X, a stored 0 falls back to the caller's default.
        return (cy != 0) ? cy : defaultY;
    }

    public FluidTankWidget(int x, int y, Font font, IShellMenu menu) {
        super(loadPositionX(x), loadPositionY(y),
              Component.translatable("nomadsshell.widget.fluid_tank"), font, WidgetUnlockSystem.WidgetType.FLUID_TANK, menu);
        this.canExpand = true; // Fluid tank can be expanded/collapsed
        // The expanded state is restored from config before sizing, so the first frame already has
        // the right width and height.
        this.isExpanded = OverlayConfig.FLUID_TANK_EXPANDED.get();
        // Adjust initial size based on expanded state and tank count
        if (isExpanded) {
            this.width = EXPANDED_WIDTH;
            // Calculate height dynamically based on available tanks
            Minecraft mc = Minecraft.getInstance();
            Player player = mc.player;
            // Without a player yet, for example while still loading, the tier cannot be read. The
            // fixed fallback height is used until renderMainContent recomputes it.
            if (player != null) {
                ItemStack shellItem = ShellItem.findWornshell(player);
                WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellItem);
                // The tier-to-tank-count mapping is repeated in toggleExpansion, renderMainContent
                // and mouseClicked. All copies must agree, or the stored height, the panels drawn
                // and the click hit-tests will disagree.
                int tankCount = switch (tier) {
                    case TIER_I -> 1;
                    case TIER_II, TIER_III -> 2;
                    case TIER_IV, TIER_V -> 3;
                    case TIER_VI, TIER_VII -> 4;
                    case TIER_VIII, TIER_IX, TIER_X -> 5;
                    default -> 1;
                };

                // Use same panel height calculation as drawExpandedInterface
                int panelHeight = calculateOptimalPanelHeight(tankCount);
                // Expanded height is the title bar, a 2px top inset, every tank panel, the gaps
                // between panels and a 2px bottom inset. With 3 tanks at 45px that is 12 + 2 + 135
                // + 16 + 2 = 167. With 1 tank it is 12 + 2 + 45 + 0 + 2 = 61.
                int requiredHeight = TITLE_BAR_HEIGHT + 2 + (tankCount * panelHeight) + (Math.max(0, tankCount - 1) * PANEL_GAP) + 2;
                this.height = requiredHeight;
            } else {
                this.height = EXPANDED_HEIGHT;
            }
        } else {
            this.width = COLLAPSED_WIDTH;
            this.height = COLLAPSED_HEIGHT;
        }
        this.isPinned = OverlayConfig.FLUID_TANK_PINNED.get();
    }

    /**
     * Calculate panel height based on number of tanks.
     */
    private int calculateOptimalPanelHeight(int tankCount) {
        // Standard panel height for all tank configurations
        if (tankCount == 1) {
            return BASE_PANEL_HEIGHT; // 1 tank: Standard height
        } else if (tankCount == 2) {
            return BASE_PANEL_HEIGHT; // 2 tanks: Standard height
        } else if (tankCount <= 4) {
            // Math.min(49, 45) always yields 45, so every branch returns BASE_PANEL_HEIGHT.
            return Math.min(49, BASE_PANEL_HEIGHT);  // 3-4 tanks
        } else {
            return BASE_PANEL_HEIGHT; // 5 tanks: Standard height
        }
    }

    // --- Override setters to persist widget state ---
    @Override
    public void setX(int x) {
        super.setX(x);
        // Every position change is written to config immediately, including each intermediate
        // setX/setY made while dragging.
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
        // Save pin state to config
        try {
            // The pin state is written after super.togglePin() so that the new value of isPinned
            // is saved. Save failures are swallowed, so the toggle still applies for this session.
            OverlayConfig.FLUID_TANK_PINNED.set(this.isPinned);
            OverlayConfig.SPEC.save();
        } catch (Exception e) {
            // Ignore errors
        }
    }
    
    @Override
    protected void toggleExpansion() {
        // Toggle expansion state and update size dynamically
        isExpanded = !isExpanded;

        // Adjust size based on new expansion state and tank count
        if (isExpanded) {
            this.width = EXPANDED_WIDTH;
            // Calculate height dynamically based on available tanks
            Minecraft mc = Minecraft.getInstance();
            Player player = mc.player;
            if (player != null) {
                ItemStack shellItem = ShellItem.findWornshell(player);
                WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellItem);
                int tankCount = switch (tier) {
                    case TIER_I -> 1;
                    case TIER_II, TIER_III -> 2;
                    case TIER_IV, TIER_V -> 3;
                    case TIER_VI, TIER_VII -> 4;
                    case TIER_VIII, TIER_IX, TIER_X -> 5;
                    default -> 1;
                };

                // Use same panel height calculation as drawExpandedInterface
                int panelHeight = calculateOptimalPanelHeight(tankCount);
                // This uses the same height formula as the constructor and renderMainContent. If
                // it differs, the widget resizes on the next frame after toggling.
                int requiredHeight = TITLE_BAR_HEIGHT + 2 + (tankCount * panelHeight) + (Math.max(0, tankCount - 1) * PANEL_GAP) + 2;
                this.height = requiredHeight;
            } else {
                this.height = EXPANDED_HEIGHT;
            }
        } else {
            this.width = COLLAPSED_WIDTH;
            this.height = COLLAPSED_HEIGHT;
        }

        // Save expansion state to config for persistence
        try {
            // Persisted after resizing; a failed save leaves the in-memory state toggled.
            OverlayConfig.FLUID_TANK_EXPANDED.set(this.isExpanded);
            OverlayConfig.SPEC.save();
        } catch (Exception e) {
            // Ignore errors
        }
    }
    
    private void savePositionToConfig() {
        // Save widget position to config
        try {
            OverlayConfig.FLUID_TANK_X.set(this.getX());
            OverlayConfig.FLUID_TANK_Y.set(this.getY());
            OverlayConfig.SPEC.save();
        } catch (Exception e) {
            // Ignore config save errors
        }
    }

    @Override
    protected String getContextMenuLabel() {
        // Check if image mode is enabled
        boolean imageEnabled = OverlayConfig.FLUID_TANK_USE_IMAGE_MODE.get();
        // The label text depends on the current image-mode flag. Index 1 in
        // handleContextMenuAction flips that same flag.
        return imageEnabled ? Component.translatable("nomadsshell.ui.reset_position_disable").getString()
                           : Component.translatable("nomadsshell.ui.reset_position_enable").getString();
    }

    @Override
    protected void handleContextMenuAction(int index) {
        // Index 0 resets the position and index 1 toggles image mode. Any other index does
        // nothing.
        if (index == 0) {
            resetPosition();
        } else if (index == 1) {
            // Toggle image mode
            boolean imageEnabled = OverlayConfig.FLUID_TANK_USE_IMAGE_MODE.get();
            OverlayConfig.FLUID_TANK_USE_IMAGE_MODE.set(!imageEnabled);
            try {
                OverlayConfig.SPEC.save();
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void renderExpandedContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The main expanded interface is handled in renderMainContent via drawExpandedInterface
        // No additional content needed here for fluid tank widget
    }

    @Override
    protected void renderMainContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only render if unlocked
        if (!isUnlocked()) {
            return;
        }

        int x = getX();
        int y = getY();

        // Get local player
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return;

        // Get tank count based on widget tier
        ItemStack shellStack = ShellItem.findWornshell(player);
        WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
        int maxTanks = switch (tier) {
            case TIER_I -> 1;  // 1 tank
            case TIER_II, TIER_III -> 2;  // 2 tanks
            case TIER_IV, TIER_V -> 3;  // 3 tanks
            case TIER_VI, TIER_VII -> 4;  // 4 tanks
            case TIER_VIII, TIER_IX, TIER_X -> 5;  // 5 tanks
            default -> 1;
        };

        // Dynamic height update based on available tanks (expanded state only)
        if (isExpanded) {
            // Use same panel height calculation as drawExpandedInterface
            int panelHeight = calculateOptimalPanelHeight(maxTanks);
            // The height is recomputed every frame, so a tier change while expanded grows or
            // shrinks the widget without a toggle. For example, going from 2 to 4 tanks changes
            // the height from 12+2+90+8+2 = 114 to 12+2+180+24+2 = 220.
            int requiredHeight = TITLE_BAR_HEIGHT + 2 + (maxTanks * panelHeight) + (Math.max(0, maxTanks - 1) * PANEL_GAP) + 2;
            // Only update if height or tank count actually changed
            if (this.height != requiredHeight || maxTanks != previousTankCount) {
                this.height = requiredHeight;
                // Reset current tank index if out of bounds
                if (currentTankIndex > maxTanks) {
                    currentTankIndex = maxTanks;
                }
            }
        }

        // Track tank count changes
        previousTankCount = maxTanks;

        // Respect configuration: only use logo mode when enabled and widget has timed out
        boolean imageEnabled = OverlayConfig.FLUID_TANK_USE_IMAGE_MODE.get();
        // Logo mode needs both the config flag and the idle timeout. Hovering the widget still
        // shows the full content, see below.
        boolean widgetTimedOut = OverlayIdleState.isTimedOut(WidgetUnlockSystem.WidgetType.FLUID_TANK);
        logoMode = imageEnabled && widgetTimedOut;

        // Render main title bar
        int currentWidth = this.width;
        int currentHeight = this.height;
        g.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, Theme.titleBarBg());
        g.fill(x, y + TITLE_BAR_HEIGHT - 1, x + currentWidth, y + TITLE_BAR_HEIGHT, Theme.titleBarBorder());
        
        // Title bar hover effect (works even when dragging)
        boolean titleBarHovered = mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + TITLE_BAR_HEIGHT;
        if (titleBarHovered || isDragging()) {
            // Light overlay for better readability
            int hoverOverlay = Theme.isLight() ? (0x30 << 24) : ((0x30 << 24) | 0x00FFFFFF);
            g.fill(x, y, x + currentWidth, y + TITLE_BAR_HEIGHT, hoverOverlay);
        }

        // Draw control buttons
        drawControlButtons(g, x, y, currentWidth, mouseX, mouseY);

        // Render logo while idle and not hovered
        boolean isHoveringWidget = (mouseX >= x && mouseX <= x + currentWidth && mouseY >= y && mouseY <= y + currentHeight);

        // This returns before the drain confirmation overlay is drawn. A pending drain therefore
        // stays invisible while the logo is showing, although the timer in tick() keeps running.
        if (logoMode && !isHoveringWidget) {
            renderLogoIcon(g, x, y + TITLE_BAR_HEIGHT, currentWidth, currentHeight - TITLE_BAR_HEIGHT);
            return;
        }

        if (isExpanded) {
            // Draw expanded state to show all tanks vertically
            drawExpandedInterface(g, x, y + TITLE_BAR_HEIGHT, maxTanks, mouseX, mouseY);
        } else {
            // Draw collapsed state with single tank (optional arrows only if >1 tanks)
            drawCollapsedInterface(g, x, y + TITLE_BAR_HEIGHT, maxTanks, mouseX, mouseY);
        }

        // Draw confirmation overlay if pending drain
        if (pendingDrainTankIndex >= 0) {
            String msg = "Really drain tank? Click drain button again to confirm, or click title to cancel";

            // Render with reduced scale
            com.mojang.blaze3d.vertex.PoseStack pose = g.pose();
            pose.pushPose();
            
            // The width is scaled by 0.8 to match the pose scale applied below.
            int msgWidth = (int)(font.width(msg) * 0.8f);
            int msgX = x + (currentWidth - msgWidth) / 2;
            int msgY = y + currentHeight - 15;
            pose.translate(msgX, msgY, 400);
            pose.scale(0.8f, 0.8f, 1.0f);
            int textWidth = font.width(msg);
            g.fill(-2, -2, textWidth + 2, 10, Theme.overlayDim());
            g.renderOutline(-2, -2, textWidth + 4, 12, 0xFFFF6666); // Warning border
            g.drawString(font, msg, 0, 0, 0xFFFFFFFF, false);
            
            pose.popPose();
        }
    }

    private void drawCollapsedInterface(GuiGraphics g, int x, int y, int tankCount, int mouseX, int mouseY) {
        // Obtain local player for unlock checks
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return;

        // Render background panel for collapsed widget
        g.fill(x, y, x + COLLAPSED_WIDTH, y + (COLLAPSED_HEIGHT - TITLE_BAR_HEIGHT), Theme.panelBg());

        // Validate current tank index
        if (currentTankIndex > tankCount) currentTankIndex = tankCount;
        if (currentTankIndex < 1) currentTankIndex = 1;

        // Single panel; no status panel in collapsed
        int panelHeight = COLLAPSED_PANEL_HEIGHT;
        // 160 - 22 = 138px of panel width, leaving room for the 8px navigation column plus
        // padding.
        int tankPanelWidth = COLLAPSED_WIDTH - 22; // content width, leaving room for the arrows

        int startX = x + 2;
        int startY = y + 2;

        drawCollapsedPanel(g, currentTankIndex, startX, startY, tankPanelWidth, panelHeight, mouseX, mouseY);

        // Draw vertical navigation only if multiple tanks currently available
        if (tankCount > 1) {
            int navX = x + tankPanelWidth + 4;
            drawVerticalNavigationArrows(g, navX, y, tankCount, mouseX, mouseY);
        }
    }
    
    private void drawExpandedInterface(GuiGraphics g, int x, int y, int tankCount, int mouseX, int mouseY) {
        int panelHeight = calculateOptimalPanelHeight(tankCount);

        int requiredHeight = 2 + (tankCount * panelHeight) + (Math.max(0, tankCount - 1) * PANEL_GAP) + 2;
        // The background uses the stored height rather than requiredHeight, so it always matches
        // the area that the hover and click tests cover.
        int actualContentHeight = this.height - TITLE_BAR_HEIGHT;
        
        // Draw main container background
        g.fill(x, y, x + EXPANDED_WIDTH, y + actualContentHeight, Theme.panelBg());
        
        // Draw each tank panel
        for (int i = 1; i <= tankCount; i++) {
            // Panels are stacked with PANEL_GAP between them, starting 2px below the title bar.
            // Tank 3 at 45px starts at y + 2 + 2 * 53 = y + 108.
            int panelY = y + 2 + (i - 1) * (panelHeight + PANEL_GAP);
            drawPanel(g, i, x + 4, panelY, EXPANDED_WIDTH - 8, panelHeight, mouseX, mouseY);
        }
    }
    
    private void drawVerticalNavigationArrows(GuiGraphics g, int navX, int y, int tankCount, int mouseX, int mouseY) {
        // Up arrow
        int upArrowY = y + 4; // Start 4px under header to use content area
        boolean upHovered = mouseX >= navX && mouseX <= navX + NAV_BUTTON_SIZE && 
                           mouseY >= upArrowY && mouseY <= upArrowY + NAV_BUTTON_SIZE;
        int upColor = upHovered ? Theme.slotHoverFill() : Theme.slotFill();
        g.fill(navX, upArrowY, navX + NAV_BUTTON_SIZE, upArrowY + NAV_BUTTON_SIZE, upColor);
        g.renderOutline(navX, upArrowY, NAV_BUTTON_SIZE, NAV_BUTTON_SIZE, Theme.slotBorder());
        
        // Draw up arrow icon
        int iconUpX = navX + NAV_BUTTON_SIZE / 2;
        int iconUpY = upArrowY + 2;
        g.fill(iconUpX - 2, iconUpY + 3, iconUpX + 3, iconUpY + 3, Theme.textOnPanel()); // Bottom
        g.fill(iconUpX - 1, iconUpY + 2, iconUpX + 2, iconUpY + 2, Theme.textOnPanel()); // Middle
        g.fill(iconUpX, iconUpY + 1, iconUpX + 1, iconUpY + 1, Theme.textOnPanel());     // Top

        // Down arrow
        int downArrowY = y + COLLAPSED_PANEL_HEIGHT - NAV_BUTTON_SIZE - 4; // End 4px above bottom to use content area
        boolean downHovered = mouseX >= navX && mouseX <= navX + NAV_BUTTON_SIZE && 
                             mouseY >= downArrowY && mouseY <= downArrowY + NAV_BUTTON_SIZE;
        int downColor = downHovered ? Theme.slotHoverFill() : Theme.slotFill();
        g.fill(navX, downArrowY, navX + NAV_BUTTON_SIZE, downArrowY + NAV_BUTTON_SIZE, downColor);
        g.renderOutline(navX, downArrowY, NAV_BUTTON_SIZE, NAV_BUTTON_SIZE, Theme.slotBorder());
        
        // Draw down arrow icon
        int iconDownX = navX + NAV_BUTTON_SIZE / 2;
        int iconDownY = downArrowY + 2;
        g.fill(iconDownX - 2, iconDownY + 1, iconDownX + 3, iconDownY + 1, Theme.textOnPanel()); // Top
        g.fill(iconDownX - 1, iconDownY + 2, iconDownX + 2, iconDownY + 2, Theme.textOnPanel()); // Middle
        g.fill(iconDownX, iconDownY + 3, iconDownX + 1, iconDownY + 3, Theme.textOnPanel());     // Bottom
        
        // Tank indicator in the middle
        if (tankCount > 1) {
            String indicator = String.valueOf(currentTankIndex);
            int indicatorX = navX + (NAV_BUTTON_SIZE - font.width(indicator)) / 2;
            // The index digit is centred vertically between the bottom of the up button and the
            // top of the down button.
            int indicatorY = (upArrowY + NAV_BUTTON_SIZE + downArrowY) / 2 - 3;
            g.drawString(font, indicator, indicatorX, indicatorY, Theme.textOnPanel());
        }
        
        // Tooltips
        if (upHovered && currentTankIndex > 1) {
            g.fill(mouseX + 6, mouseY - 10, mouseX + 6 + font.width("Previous tank"), mouseY + 2, Theme.overlayDim());
            g.drawString(font, "Previous tank", mouseX + 6, mouseY - 8, 0xFFFFFFFF, false);
        }
        if (downHovered && currentTankIndex < tankCount) {
            g.fill(mouseX + 6, mouseY - 10, mouseX + 6 + font.width("Next tank"), mouseY + 2, Theme.overlayDim());
            g.drawString(font, "Next tank", mouseX + 6, mouseY - 8, 0xFFFFFFFF, false);
        }
    }
    
    private void drawCollapsedPanel(GuiGraphics g, int tankIndex, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Obtain local player for unlock checks
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return;

        // Draw panel background and border
        g.fill(x, y, x + w, y + h, Theme.panelBg());
        g.renderOutline(x, y, w, h, Theme.panelBorder());

        // Retrieve tank data
        int cap = WidgetDataHelper.getTankCapacity(player, tankIndex);
        FluidStackData fs = WidgetDataHelper.getTankFluid(player, tankIndex);
        int amt = fs.amount();

        // Fluid bar on the left
        final int barX = x + 2;
        final int barY = y + 2;
        final int barW = TANK_BAR_WIDTH;
        final int barH = h - 4;

        g.fill(barX, barY, barX + barW, barY + barH, Theme.slotFill());
        g.renderOutline(barX, barY, barW, barH, Theme.slotBorder());

        // A fill is only drawn when the tank holds fluid and has a positive capacity, which also
        // avoids dividing by zero.
        if (!fs.isEmpty() && cap > 0 && amt > 0) {
            double pct = (double) amt / (double) cap;
            // Ensure minimal visible fill and clamp within the bar
            int minFill = Math.max(2, barH / 8);
            int maxFill = barH - 2;
            int fill = Math.max(minFill, (int) Math.round(pct * maxFill));
            fill = Math.min(fill, maxFill);
            // The fill grows upward from the bar's inner bottom edge, which is 1px above the
            // outline.
            int by = barY + barH - 1 - fill;

            int fluidColor = getFluidColor(fs);
            g.fill(barX + 1, by, barX + barW - 1, barY + barH - 1, fluidColor);
        }

        // Tank title with word wrapping for long fluid names
        String title;
        if (fs.isEmpty()) {
            title = Component.translatable("nomadsshell.ui.empty").getString();
        } else {
            // The stack amount is capped at 1000 only for building the name. The displayed mB
            // figure still uses the full amount.
            FluidStack display = new FluidStack(fs.fluid(), Math.min(amt, 1000));
            // For potions, show the stored potion's name
            if (display.getFluid() == ModFluids.POTION.get()) {
                // Potion fluid carries no effect in the fluid itself, so the name comes from a
                // potion item built from the tank's stored PotionContents. With no contents it
                // shows the plain potion name.
                PotionContents contents = WidgetDataHelper.getTankPotionContents(player, tankIndex);
                ItemStack displayItem = new ItemStack(Items.POTION);
                if (contents != null && contents != PotionContents.EMPTY) {
                    displayItem.set(net.minecraft.core.component.DataComponents.POTION_CONTENTS, contents);
                }
                String potionName = displayItem.getHoverName().getString();
                title = amt + " mB of " + potionName;
            } else {
                title = amt + " mB of " + display.getHoverName().getString();
            }
        }
        // Wrap text to multiple lines if too long
        int availableWidth = w - barW - 8; // Account for bar width and some padding
        
        drawWrappedText(g, title, barX + barW + 6, y + 4, Theme.textOnPanel(), availableWidth);

        // Drain button (same as expanded mode)
        if (!fs.isEmpty()) {
            int drainButtonX = x + w - DRAIN_BUTTON_SIZE - 2;
            int drainButtonY = y + 2;
            
            boolean drainHovered = isPointIn(drainButtonX, drainButtonY, DRAIN_BUTTON_SIZE, DRAIN_BUTTON_SIZE, mouseX, mouseY);
            int drainColor = drainHovered ? Theme.slotHoverFill() : Theme.slotFill();
            
            g.fill(drainButtonX, drainButtonY, drainButtonX + DRAIN_BUTTON_SIZE, drainButtonY + DRAIN_BUTTON_SIZE, drainColor);
            g.renderOutline(drainButtonX, drainButtonY, DRAIN_BUTTON_SIZE, DRAIN_BUTTON_SIZE, Theme.slotBorder());
            
            // Drain icon
            int iconCenterX = drainButtonX + DRAIN_BUTTON_SIZE / 2;
            int iconCenterY = drainButtonY + DRAIN_BUTTON_SIZE / 2;
            int drainIconColor = Theme.textOnPanel();
            
            g.fill(iconCenterX - 3, iconCenterY - 1, iconCenterX + 4, iconCenterY + 1, drainIconColor); // horizontal center
            g.fill(iconCenterX - 1, iconCenterY - 3, iconCenterX + 1, iconCenterY + 4, drainIconColor); // vertical center  
            g.fill(iconCenterX - 2, iconCenterY - 2, iconCenterX + 3, iconCenterY - 1, drainIconColor); // top
            g.fill(iconCenterX - 2, iconCenterY + 2, iconCenterX + 3, iconCenterY + 3, drainIconColor); // bottom
            g.fill(iconCenterX - 3, iconCenterY + 1, iconCenterX - 2, iconCenterY + 2, drainIconColor); // left
            g.fill(iconCenterX + 2, iconCenterY - 2, iconCenterX + 3, iconCenterY - 1, drainIconColor); // right
        }

        // Tier/lock overlay if tank not unlocked at this tier
        if (tankIndex > 1) {
            // Determine allowed tanks by tier
            ItemStack shellStack = ShellItem.findWornshell(player);
            WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
            final boolean unlocked = switch (tier) {
                case TIER_I -> false; // only tank 1 is unlocked; others locked
                case TIER_II, TIER_III -> tankIndex <= 2;
                case TIER_IV, TIER_V -> tankIndex <= 3;
                case TIER_VI, TIER_VII -> tankIndex <= 4;
                case TIER_VIII, TIER_IX, TIER_X -> tankIndex <= 5;
                default -> false;
            };

            if (!unlocked) {
                g.fill(x, y, x + w, y + h, Theme.overlayDim());
                String msg = switch (tier) {
                    case TIER_I -> Component.translatable("nomadsshell.fluid_tank.unlock_tier2").getString();
                    case TIER_II, TIER_III -> Component.translatable("nomadsshell.fluid_tank.unlock_tier4").getString();
                    case TIER_IV, TIER_V -> Component.translatable("nomadsshell.fluid_tank.unlock_tier6").getString();
                    case TIER_VI, TIER_VII -> Component.translatable("nomadsshell.fluid_tank.unlock_tier8").getString();
                    default -> Component.translatable("nomadsshell.fluid_tank.unlock_upgrades").getString();
                };
                g.drawString(font, msg, x + 10, y + h / 2 - 4, Theme.textOnPanel());
            }
        }

        // Tooltip for tank bar
        if (isPointIn(barX, barY, barW, barH, mouseX, mouseY)) {
            // Show cursor item context (if any)
            ItemStack carried = (mc.player != null) ? mc.player.containerMenu.getCarried() : ItemStack.EMPTY;
            // The bar doubles as the interaction area in collapsed mode, so show interaction guidance
            String shown = getTooltipText(carried, fs);
            g.fill(mouseX + 6, mouseY - 10, mouseX + 6 + font.width(shown), mouseY + 2, Theme.overlayDim());
            g.drawString(font, shown, mouseX + 6, mouseY - 8, 0xFFFFFFFF, false);
        }
    }
    
    /**
     * Renders the cauldron icon shown while the widget is idle.
     */
    private void renderLogoIcon(GuiGraphics g, int x, int y, int width, int height) {
        // Cauldron icon from theme system
        try {
            var iconLoc = Theme.icon("cauldron");
            int iconSize = 32; // 32x32 icon
            int iconX = x + (width - iconSize) / 2; // Center horizontally
            int iconY = y + (height - iconSize) / 2; // Center vertically
            // The texture is blitted at its full 32x32 size and centred in the content area below
            // the title bar.
            g.blit(iconLoc, iconX, iconY, 0f, 0f, iconSize, iconSize, iconSize, iconSize);
        } catch (Throwable t) {
            // Fallback simple cauldron outline if icon fails
            int centerX = x + width / 2;
            int centerY = y + height / 2;
            
            // Simple cauldron: legs + body + rim
            int cauldronColor = 0xFF8B4513; // Brown
            
            // Body (main cauldron shape)
            g.fill(centerX - 12, centerY - 8, centerX + 12, centerY + 8, cauldronColor);
            
            // Rim
            g.fill(centerX - 14, centerY - 10, centerX + 14, centerY - 8, cauldronColor); // Top rim
            g.fill(centerX - 14, centerY + 8, centerX + 14, centerY + 10, cauldronColor); // Bottom rim
            
            // Legs
            g.fill(centerX - 10, centerY + 10, centerX - 8, centerY + 14, cauldronColor); // Left leg
            g.fill(centerX + 8, centerY + 10, centerX + 10, centerY + 14, cauldronColor);  // Right leg
        }
    }
    
    /**
     * Draws control buttons (pin and expand/collapse)
     */
    private void drawControlButtons(GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        int buttonSize = 8;
        int margin = 2;
        // The pin button sits at the far right, with the expand button one button width plus
        // margin to its left. mouseClicked computes expandX with the same offsets.
        int startX = x + width - buttonSize - margin;
        int buttonY = y + margin;
        
        // Pin button (rightmost)
        int pinX = startX;
        boolean pinHovered = mouseX >= pinX && mouseX <= pinX + buttonSize && 
                           mouseY >= buttonY && mouseY <= buttonY + buttonSize;
        
        g.fill(pinX, buttonY, pinX + buttonSize, buttonY + buttonSize, Theme.buttonBg(pinHovered));
        
        // Draw pin icon
        if (isPinned) {
            // Filled pin (white when pinned)
            g.fill(pinX + 3, buttonY + 2, pinX + 5, buttonY + 6, 0xFFFFFFFF); // Vertical line
            g.fill(pinX + 2, buttonY + 2, pinX + 6, buttonY + 3, 0xFFFFFFFF);  // Top horizontal
        } else {
            // Outline pin (gray when unpinned)
            g.fill(pinX + 3, buttonY + 2, pinX + 5, buttonY + 2, 0xFFAAAAAA); // Top
            g.fill(pinX + 3, buttonY + 5, pinX + 5, buttonY + 6, 0xFFAAAAAA); // Bottom
            g.fill(pinX + 3, buttonY + 2, pinX + 3, buttonY + 6, 0xFFAAAAAA); // Left
            g.fill(pinX + 5, buttonY + 2, pinX + 5, buttonY + 6, 0xFFAAAAAA); // Right
        }
        
        // Expand/Collapse button
        int expandX = startX - buttonSize - margin;
        boolean expandHovered = mouseX >= expandX && mouseX <= expandX + buttonSize && 
                              mouseY >= buttonY && mouseY <= buttonY + buttonSize;
        
        g.fill(expandX, buttonY, expandX + buttonSize, buttonY + buttonSize, Theme.buttonBg(expandHovered));
        
        // Draw icon inside the button; scale 50%
        g.pose().pushPose();
        g.pose().translate(expandX, buttonY, 0);
        g.pose().scale(0.5f, 0.5f, 1f);
        try {
            var icon = Theme.icon(isExpanded ? "collapse" : "expand");
            int texSize = 16;
            g.blit(icon, 0, 0, 0, 0, texSize, texSize, texSize, texSize);
        } catch (Throwable t) {
            // Fallback: draw simple triangle arrows
        if (isExpanded) {
                // Up-pointing chevron (collapse)
                g.fill(expandX + 2, buttonY + 2, expandX + 6, buttonY + 2, 0xFFFFFFFF);
                g.fill(expandX + 3, buttonY + 1, expandX + 5, buttonY + 1, 0xFFFFFFFF);
                g.fill(expandX + 4, buttonY + 0, expandX + 4, buttonY + 0, 0xFFFFFFFF);
        } else {
                // Down-pointing chevron (expand)
                g.fill(expandX + 2, buttonY + 5, expandX + 6, buttonY + 5, 0xFFFFFFFF);
                g.fill(expandX + 3, buttonY + 6, expandX + 5, buttonY + 6, 0xFFFFFFFF);
                g.fill(expandX + 4, buttonY + 7, expandX + 4, buttonY + 7, 0xFFFFFFFF);
            }
        }
        g.pose().popPose();
    }
    
    /**
     * This draws one full expanded panel: fluid bar, name, a 16x16 interaction box, the action
     * hint, the drain button, and the tier lock overlay drawn last so it covers everything else.
     */
    private void drawPanel(GuiGraphics g, int tankIndex, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Always render a theme-aware panel background and border
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        g.fill(x, y, x + w, y + h, Theme.panelBg());
        g.renderOutline(x, y, w, h, Theme.panelBorder());
        // The empty panel frame is drawn before this player check, so the layout stays visible
        // without a player.
        if (player == null) return;

        // Fluid bar
        int barX = x + 2;
        int barY = y + 2;
        int barW = TANK_BAR_WIDTH;
        int barH = h - 4;
        g.fill(barX, barY, barX + barW, barY + barH, Theme.slotFill());
        g.renderOutline(barX, barY, barW, barH, Theme.slotBorder());
        
        // Check if tank is locked before rendering fluid
        boolean isLocked = tankIndex == 2 && !WidgetDataHelper.isTank2Unlocked(player);
        
        // Get tank data directly from player data
        int cap = WidgetDataHelper.getTankCapacity(player, tankIndex);
        FluidStackData fs = WidgetDataHelper.getTankFluid(player, tankIndex);
        int amt = fs.amount();
        
        // Fill level relative to capacity, clamped to stay inside the bar
        if (!fs.isEmpty() && cap > 0 && amt > 0) {
            double pct = (double) amt / (double) cap;
            int minFill = Math.max(2, barH / 8);
            int maxFill = barH - 2; // 1px inset top+bottom
            int fill = Math.max(minFill, (int) Math.round(pct * maxFill));
            fill = Math.min(fill, maxFill);
            int by = barY + barH - 1 - fill;
            int fluidColor = getFluidColor(fs);
            g.fill(barX + 1, by, barX + barW - 1, barY + barH - 1, fluidColor);
        }

        // Draw fluid name with word wrapping
        String title;
        if (fs.isEmpty()) {
            title = Component.translatable("nomadsshell.ui.empty").getString();
        } else {
            FluidStack display = new FluidStack(fs.fluid(), Math.min(amt, 1000));
            // For potions, show the stored potion's name
            if (display.getFluid() == ModFluids.POTION.get()) {
                PotionContents contents = WidgetDataHelper.getTankPotionContents(player, tankIndex);
                ItemStack displayItem = new ItemStack(Items.POTION);
                if (contents != null && contents != PotionContents.EMPTY) {
                    displayItem.set(net.minecraft.core.component.DataComponents.POTION_CONTENTS, contents);
                }
                String potionName = displayItem.getHoverName().getString();
                title = amt + " mB of " + potionName;
            } else {
                title = amt + " mB of " + display.getHoverName().getString();
            }
        }
        // Wrap text to multiple lines if too long
        int availableWidth = w - barW - 10; // Account for bar width and some padding
        
        drawWrappedText(g, title, barX + barW + 8, y + 4, Theme.textOnPanel(), availableWidth);

        // Interaction box (vanilla-sized 16x16) – leave space for 2 lines
        int boxX = barX + barW + 8;
        // The box top sits below one text line (4px margin + 12px). It is then drawn a further
        // 12px down, at y + 28, which leaves room for a second line of a wrapped name.
        // mouseClicked tests panelY + 16 + 12 to match.
        int boxY = y + 16; // 4px margin + 12px text height
        
        // Action text next to interaction box - get dynamic text and color based on context
        ItemStack carried = mc.player != null ? mc.player.containerMenu.getCarried() : ItemStack.EMPTY;
        String actionText = getActionText(carried, fs);
        int textColor = getActionColor(carried, fs, tankIndex);
        // The action text is vertically aligned with the middle of the interaction box.
        g.drawString(font, actionText, boxX + INTERACTION_BOX_SIZE + 6, boxY + 12 + 4 - 2, textColor);
        
        boolean boxHover = isPointIn(boxX, boxY + 12, INTERACTION_BOX_SIZE, INTERACTION_BOX_SIZE, mouseX, mouseY);
        int boxColor = boxHover ? Theme.slotHoverFill() : Theme.slotFill();
        
        // Interaction box (shifted down for tooltip/action space)
        g.fill(boxX, boxY + 12, boxX + INTERACTION_BOX_SIZE, boxY + 12 + INTERACTION_BOX_SIZE, boxColor);
        g.renderOutline(boxX, boxY + 12, INTERACTION_BOX_SIZE, INTERACTION_BOX_SIZE, Theme.slotBorder());

        // Drain button - only visible when tank is not empty
        if (!fs.isEmpty()) {
            int drainButtonX = x + w - DRAIN_BUTTON_SIZE - 2;
            int drainButtonY = y + 2;
            
            boolean drainHovered = isPointIn(drainButtonX, drainButtonY, DRAIN_BUTTON_SIZE, DRAIN_BUTTON_SIZE, mouseX, mouseY);
            int drainColor = drainHovered ? Theme.slotHoverFill() : Theme.slotFill();
            
            g.fill(drainButtonX, drainButtonY, drainButtonX + DRAIN_BUTTON_SIZE, drainButtonY + DRAIN_BUTTON_SIZE, drainColor);
            g.renderOutline(drainButtonX, drainButtonY, DRAIN_BUTTON_SIZE, DRAIN_BUTTON_SIZE, Theme.slotBorder());
            
            // Drain icon
            int iconCenterX = drainButtonX + DRAIN_BUTTON_SIZE / 2;
            int iconCenterY = drainButtonY + DRAIN_BUTTON_SIZE / 2;
            int drainIconColor = Theme.textOnPanel();
            
            g.fill(iconCenterX - 3, iconCenterY - 1, iconCenterX + 4, iconCenterY + 1, drainIconColor); // horizontal center
            g.fill(iconCenterX - 1, iconCenterY - 3, iconCenterX + 1, iconCenterY + 4, drainIconColor); // vertical center  
            g.fill(iconCenterX - 2, iconCenterY - 2, iconCenterX + 3, iconCenterY - 1, drainIconColor); // top
            g.fill(iconCenterX - 2, iconCenterY + 2, iconCenterX + 3, iconCenterY + 3, drainIconColor); // bottom
            g.fill(iconCenterX - 3, iconCenterY + 1, iconCenterX - 2, iconCenterY + 2, drainIconColor); // left
            g.fill(iconCenterX + 2, iconCenterY - 2, iconCenterX + 3, iconCenterY - 1, drainIconColor); // right
            
            // Show drain tooltip
            if (drainHovered) {
                String drainTooltip = Component.translatable("nomadsshell.fluid.tooltip.drain_liquid").getString();
                drawWrappedTooltip(g, drainTooltip, mouseX, mouseY);
            }
        }

        // Tier/lock overlay if tank not unlocked at this tier - LAST
        if (tankIndex > 1) {
            // Determine allowed tanks by tier
            ItemStack shellStack = ShellItem.findWornshell(player);
            WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
            // Only tank 1 is always unlocked. The mapping mirrors the tier-to-count switch, so any
            // tank beyond the tier's count is overlaid.
            final boolean unlocked = switch (tier) {
                case TIER_I -> tankIndex == 1;
                case TIER_II, TIER_III -> tankIndex <= 2;
                case TIER_IV, TIER_V -> tankIndex <= 3;
                case TIER_VI, TIER_VII -> tankIndex <= 4;
                case TIER_VIII, TIER_IX, TIER_X -> tankIndex <= 5;
                default -> tankIndex == 1;
            };

            if (!unlocked) {
                // Draw a semi-transparent overlay over the whole panel
                g.fill(x, y, x + w, y + h, Theme.overlayDim());
                String msg = switch (tier) {
                    case TIER_I -> Component.translatable("nomadsshell.fluid_tank.unlock_tier2").getString();
                    case TIER_II, TIER_III -> Component.translatable("nomadsshell.fluid_tank.unlock_tier4").getString();
                    case TIER_IV, TIER_V -> Component.translatable("nomadsshell.fluid_tank.unlock_tier6").getString();
                    case TIER_VI, TIER_VII -> Component.translatable("nomadsshell.fluid_tank.unlock_tier8").getString();
                    default -> Component.translatable("nomadsshell.fluid_tank.unlock_upgrades").getString();
                };
                g.drawString(font, msg, x + 10, y + h / 2 - 4, Theme.textOnPanel());
            }
        }

        // Tooltips – always show contextual guidance on hover regardless of item presence
        if (isPointIn(barX, barY, barW, barH, mouseX, mouseY)) {
            // The bar tooltip shows amount/capacity regardless of the carried item. The box
            // tooltip below gives the interaction hint.
            String text = fs.isEmpty() ? Component.translatable("nomadsshell.ui.empty").getString() : (amt + "/" + cap + " mB");
            int tx = mouseX + 6;
            int ty = mouseY - 10;
            g.fill(tx - 2, ty - 2, tx + font.width(text) + 2, ty + 10, Theme.overlayDim());
            g.drawString(font, text, tx, ty, 0xFFFFFFFF, false);
        }
        if (boxHover) {
            String tip = getTooltipText(carried, fs);
            drawWrappedTooltip(g, tip, mouseX, mouseY);
        }
    }
    
    /**
     * Gets action text for next to interaction box based on cursor item and tank fluid.
     */
    private String getActionText(ItemStack carried, FluidStackData tankFluid) {
        // With an empty cursor, the hint names the container needed to take fluid out. Honey and
        // potion fluids need a bottle; everything else needs a bucket.
        if (carried.isEmpty()) {
            // Check what user might be missing for potions/honey
            if (!tankFluid.isEmpty()) {
                String fluidId = tankFluid.fluid().builtInRegistryHolder().key().location().getPath();
                if (fluidId.contains("honey") || fluidId.contains("potion")) {
                    return Component.translatable("nomadsshell.fluid.action.need_bottle").getString();
                }
            }
            return Component.translatable("nomadsshell.fluid.action.need_bucket").getString();
        }
        // Filled containers are checked before the tank contents, so holding one always shows the
        // "put" hint.
        if (isLiquidLikeBucket(carried)) {
            return Component.translatable("nomadsshell.fluid.action.put_liquid").getString();
        }
        if (!tankFluid.isEmpty()) {
            // Check specific container type for better messaging
            String fluidId = tankFluid.fluid().builtInRegistryHolder().key().location().getPath();
            if (fluidId.contains("honey")) {
                return Component.translatable("nomadsshell.fluid.action.take_honey").getString();
            } else if (fluidId.contains("potion")) {
                return Component.translatable("nomadsshell.fluid.action.take_potion").getString();
            }
        }
        // Generic fallback for non-potion/honey containers
        return Component.translatable("nomadsshell.fluid.action.take_liquid").getString();
    }
    
    /**
     * Gets action text color based on container and fluid matching state.
     */
    private int getActionColor(ItemStack carried, FluidStackData tankFluid, int tankIndex) {
        // Colour legend: green means the fluid can be added, red means it would mix with a
        // different fluid, blue means fluid can be taken out, and the theme text colour means
        // there is no action.
        if (carried.isEmpty()) return Theme.textOnPanel(); // Default for empty cursor
        
        if (isLiquidLikeBucket(carried)) {
            // If carried contains a fluid
            var opt = net.neoforged.neoforge.fluids.FluidUtil.getFluidContained(carried);
            // When NeoForge reports a contained fluid, the match test is plain fluid identity. The
            // item-specific rules below are not reached in that case.
            if (opt.isPresent()) {
                FluidStack fluidStack = opt.orElse(null);
                // Check if fluid matches tank
                if (fluidStack != null && (tankFluid.isEmpty() || fluidStack.getFluid() == tankFluid.fluid())) {
                    return 0xFF4CAF50; // Green - can add
                } else {
                    return 0xFFF44336; // Red - different fluid
                }
            }
            
            // Handle basic liquid containers like milk bucket, powder snow bucket, honey and potions
            boolean isMilk = carried.getItem() == Items.MILK_BUCKET;
            boolean isPowder = carried.getItem() == Items.POWDER_SNOW_BUCKET;
            boolean carriedIsHoney = carried.getItem() == Items.HONEY_BOTTLE;
            boolean carriedIsPotion = carried.getItem() == Items.POTION;
            
            if (isMilk || isPowder || carriedIsHoney || carriedIsPotion) {
                // Check what's actually in the tank for specific fluid types
                boolean tankIsPotion = tankFluid.fluid().builtInRegistryHolder().key().location().getPath().contains("potion");
                boolean tankIsWater = isWaterRelatedFluid(tankFluid);
                
                // Special handling for potions - they can be both water and actual potions
                if (carriedIsPotion) {
                    PotionContents carriedPotion = carried.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
                    // A potion with no contents, or the water potion, counts as water. Any other
                    // potion may only join an empty tank or a tank holding equal PotionContents.
                    boolean carriedIsWaterPotion = carriedPotion.equals(PotionContents.EMPTY) || 
                        (carriedPotion.potion().isPresent() && carriedPotion.potion().get() == Potions.WATER);
                    
                    if (carriedIsWaterPotion) {
                        // Empty or water potion - behaves like water
                        if (tankFluid.isEmpty() || tankIsWater) {
                            return 0xFF4CAF50; // Green - can add
                        } else {
                            return 0xFFF44336; // Red - cannot mix
                        }
                    } else {
                        // Actual potion - behaves like regular potion
                        if (tankFluid.isEmpty()) {
                            return 0xFF4CAF50; // Green - can add
                        } else if (!tankIsPotion) {
                            return 0xFFF44336; // Red - cannot mix with non-potions
                        } else {
                            // Check if potions match
                            PotionContents tankContents = WidgetDataHelper.getTankPotionContents(Minecraft.getInstance().player, tankIndex);
                            return tankContents.equals(carriedPotion) ? 0xFF4CAF50 : 0xFFF44336;
                        }
                    }
                }
                
                // Milk, powder snow and honey can only be added to an empty tank or the same fluid
                boolean tankEmpty = tankFluid.isEmpty();
                // Fluid types are recognised by substrings of the registry path. Any fluid whose
                // path contains "milk", "powder_snow" or "honey" counts as that type.
                boolean tankCompatible = (isMilk && tankFluid.fluid().builtInRegistryHolder().key().location().getPath().contains("milk")) ||
                                       (isPowder && tankFluid.fluid().builtInRegistryHolder().key().location().getPath().contains("powder_snow")) ||
                                       (carriedIsHoney && tankFluid.fluid().builtInRegistryHolder().key().location().getPath().contains("honey"));
                
                if (tankEmpty || tankCompatible) {
                    return 0xFF4CAF50; // Green - can add
                } else {
                    return 0xFFF44336; // Red - cannot mix different fluids
                }
            }
            
            // Water bucket special handling
            if (carried.getItem() == Items.WATER_BUCKET) {
                boolean tankWater = isWaterRelatedFluid(tankFluid);
                if (tankFluid.isEmpty() || tankWater) {
                    return 0xFF4CAF50; // Green - can add water
                } else {
                    return 0xFFF44336; // Red - cannot mix different fluids
                }
            }
            
            // Other filled buckets
            if (tankFluid.isEmpty()) {
                return 0xFF4CAF50; // Green - can place
            }
            
            return 0xFFF44336; // Red - cannot mix different fluids
            
        } else {
            // Cursor has an empty container - check if it can be filled
            if (!tankFluid.isEmpty()) {
                // Special case for ominous bottle - cannot be filled
                if (carried.getItem() == Items.OMINOUS_BOTTLE) {
                    return Theme.textOnPanel();
                }
                // Can take fluid from tank
                return 0xFF2196F3; // Blue
            } else {
                // Tank is empty, nothing to take
                return Theme.textOnPanel(); // Default
            }
        }
    }
    
    /**
     * Gets dynamic tooltip text based on carried container and tank fluid state.
     */
    private String getTooltipText(ItemStack carried, FluidStackData tankFluid) {
        if (carried.isEmpty()) return Component.translatable("nomadsshell.fluid.tooltip.need_container").getString();
        
        // Special handling for Ominous Bottle - cannot be filled from tank
        if (carried.getItem() == Items.OMINOUS_BOTTLE) {
            return tankFluid.isEmpty() ?
                Component.translatable("nomadsshell.fluid.tooltip.cannot_fill_ominous").getString() :
                Component.translatable("nomadsshell.fluid.tooltip.cannot_fill_ominous_from_tank").getString();
        }
        
        if (isLiquidLikeBucket(carried)) {
            // If carried contains a fluid
            var opt = net.neoforged.neoforge.fluids.FluidUtil.getFluidContained(carried);
            if (opt.isPresent()) {
                FluidStack fluidStack = opt.orElse(null);
                // A present Optional cannot yield null here. The empty branch simply falls through
                // to the item-based checks.
                if (fluidStack == null) {
                    // Continue with fallback logic
                } else if (tankFluid.isEmpty()) {
                    String fluidName = fluidStack.getHoverName().getString();
                    return Component.translatable("nomadsshell.fluid.tooltip.pour_into_tank", fluidName).getString();
                } else if (fluidStack.getFluid() == tankFluid.fluid()) {
                    String fluidName = fluidStack.getHoverName().getString();
                    return Component.translatable("nomadsshell.fluid.tooltip.pour_into_tank", fluidName).getString();
                } else {
                    String tankFluidName = new FluidStack(tankFluid.fluid(), 1).getHoverName().getString();
                    return Component.translatable("nomadsshell.fluid.tooltip.cannot_mix_fluids", tankFluidName).getString();
                }
            }
            
            // Handle basic liquid containers - need to check pure fluid types
            boolean isMilk = carried.getItem() == Items.MILK_BUCKET;
            boolean isPowder = carried.getItem() == Items.POWDER_SNOW_BUCKET;
            boolean isHoney = carried.getItem() == Items.HONEY_BOTTLE;
            boolean isPotion = carried.getItem() == Items.POTION;
            boolean isWater = carried.getItem() == Items.WATER_BUCKET;
            
            if (tankFluid.isEmpty()) {
                // Return specific liquid name for empty tank cases
                if (isMilk) return Component.translatable("nomadsshell.fluid.tooltip.pour_milk").getString();
                if (isPowder) return Component.translatable("nomadsshell.fluid.tooltip.pour_powder_snow").getString();
                if (isHoney) return Component.translatable("nomadsshell.fluid.tooltip.pour_honey").getString();
                if (isPotion) {
                    PotionContents carriedPotion = carried.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
                    boolean isWaterPotion = carriedPotion.equals(PotionContents.EMPTY) || 
                        (carriedPotion.potion().isPresent() && carriedPotion.potion().get() == Potions.WATER);
                    return isWaterPotion ?
                        Component.translatable("nomadsshell.fluid.tooltip.pour_water").getString() :
                        Component.translatable("nomadsshell.fluid.tooltip.pour_potion").getString();
                }
                if (isWater) return Component.translatable("nomadsshell.fluid.tooltip.pour_water").getString();
                return Component.translatable("nomadsshell.fluid.tooltip.pour_from_bucket").getString();
            }
            
            boolean tankIsMilk = tankFluid.fluid().builtInRegistryHolder().key().location().getPath().contains("milk");
            boolean tankIsPowder = tankFluid.fluid().builtInRegistryHolder().key().location().getPath().contains("powder_snow");
            boolean tankIsHoney = tankFluid.fluid().builtInRegistryHolder().key().location().getPath().contains("honey");
            boolean tankIsPotion = tankFluid.fluid().builtInRegistryHolder().key().location().getPath().contains("potion");
            boolean tankIsWater = isWaterRelatedFluid(tankFluid); // Handles both still and flowing water
            
            // Show specific fluid names for same types
            if (isMilk && tankIsMilk) return Component.translatable("nomadsshell.fluid.tooltip.pour_milk").getString();
            if (isPowder && tankIsPowder) return Component.translatable("nomadsshell.fluid.tooltip.pour_powder_snow").getString();
            if (isHoney && tankIsHoney) return Component.translatable("nomadsshell.fluid.tooltip.pour_honey").getString();
            
            // Potions: water bottles behave like water, other potions need a potion tank
            if (isPotion) {
                PotionContents carriedPotion = carried.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
                boolean isWaterPotion = carriedPotion.equals(PotionContents.EMPTY) || 
                    (carriedPotion.potion().isPresent() && carriedPotion.potion().get() == Potions.WATER);
                
                // I) Water bottles: treat same as water buckets
                if (isWaterPotion && tankIsWater) {
                    return Component.translatable("nomadsshell.fluid.tooltip.pour_water").getString();
                }
                
                // II) Other potions: need potion in tank
                if (!isWaterPotion && tankIsPotion) {
                    return Component.translatable("nomadsshell.fluid.tooltip.pour_potion").getString();
                }
            }
            
            // Show fluid names for matching types
            if (isWater && tankIsWater) return Component.translatable("nomadsshell.fluid.tooltip.pour_water").getString();
            if (isPotion && isWaterPotion(carried) && tankIsWater) return Component.translatable("nomadsshell.fluid.tooltip.pour_water").getString();
            
            // This is reached when the carried fluid does not match the tank's type. The user has
            // to empty the tank first.
            return Component.translatable("nomadsshell.fluid.tooltip.cannot_mix_empty_first").getString();
        }
        
        if (tankFluid.isEmpty()) return Component.translatable("nomadsshell.fluid.tooltip.tank_empty").getString();
        
        // If carried is GLASS_BOTTLE, only honey, potion and water can be bottled
        if (carried.getItem() == Items.GLASS_BOTTLE) {
            FluidStack prev = new FluidStack(tankFluid.fluid(), 1);
            String fluidId = tankFluid.fluid().builtInRegistryHolder().key().location().getPath();
            // Bottles can only take fluids whose path contains honey, potion or water. Any other
            // fluid asks for a bucket.
            if (fluidId.contains("honey") || fluidId.contains("potion") || fluidId.contains("water")) {
                return Component.translatable("nomadsshell.fluid.tooltip.fill_bottle", prev.getHoverName().getString()).getString();
            } else {
                return Component.translatable("nomadsshell.fluid.tooltip.cannot_fill_bottle", prev.getHoverName().getString()).getString();
            }
        }

        FluidStack prev = new FluidStack(tankFluid.fluid(), 1);
        String fluidId2 = tankFluid.fluid().builtInRegistryHolder().key().location().getPath();
        // The suggested container follows the same honey/potion/water-to-bottle rule as the glass
        // bottle check above.
        String containerType = (fluidId2.contains("honey") || fluidId2.contains("potion") || fluidId2.contains("water")) ? "bottle" : "bucket";
        return Component.translatable("nomadsshell.fluid.tooltip.fill_container", containerType, prev.getHoverName().getString()).getString();
    }

    private void drawWrappedTooltip(GuiGraphics g, String text, int mouseX, int mouseY) {
        int maxW = 200; // Maximum tooltip width
        int paddingX = 4;
        int paddingY = 4;
        java.util.List<FormattedText> lines = font.getSplitter().splitLines(text, maxW, Style.EMPTY);
        if (lines.isEmpty()) return;
        int width = 0;
        for (FormattedText line : lines) width = Math.max(width, font.width(line));
        width += paddingX * 2;
        // The height is the number of lines times the font line height, plus 4px padding above and
        // below.
        int height = lines.size() * font.lineHeight + paddingY * 2; // include padding
        int x = mouseX + 6;
        int y = mouseY - height - 2;
        // The tooltip flips to the left of the cursor if it would run past the right edge of the
        // screen, and below the cursor if it would go above the top.
        if (x + width > g.guiWidth()) x = mouseX - width - 6;
        if (y < 0) y = mouseY + 6;
        // Draw dark background
        g.fill(x, y, x + width, y + height, Theme.overlayDim());
        int oy = y + paddingY; // text start with padding
        for (FormattedText line : lines) {
            g.drawString(font, line.getString(), x + paddingX, oy, 0xFFFFFFFF, false);
            oy += font.lineHeight;
        }
    }
    
    private void drawWrappedText(GuiGraphics g, String text, int x, int y, int color, int maxWidth) {
        // Split text into multiple lines if needed
        java.util.List<FormattedText> lines = font.getSplitter().splitLines(text, maxWidth, Style.EMPTY);
        if (lines.isEmpty()) return;
        
        int currentY = y;
        for (FormattedText line : lines) {
            g.drawString(font, line.getString(), x, currentY, color, false);
            currentY += font.lineHeight;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only handle interactions if widget is unlocked
        if (!isUnlocked()) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        
        int x = getX();
        int y = getY();
        int currentWidth = this.width;
        int currentHeight = this.height;
        
        // Check click anywhere in widget area
        boolean withinWidget = mouseX >= x && mouseX <= x + currentWidth && 
                             mouseY >= y && mouseY <= y + currentHeight;
        
        // Clicks outside the bounds return false without recording an interaction, so they do not
        // reset the idle timer.
        if (!withinWidget) {
            return false;
        }

        // Record interaction for idle timer
        OverlayIdleState.recordInteraction(WidgetUnlockSystem.WidgetType.FLUID_TANK);

        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return false;

        x = getX();
        y = getY();

        // Calculate current number of tanks based on widget tier
        // (needed for drain button and other interactions)
        ItemStack shellStack = ShellItem.findWornshell(player);
        WidgetUnlockSystem.WidgetTier tier = WidgetUnlockSystem.getWidgetTier(WidgetUnlockSystem.WidgetType.FLUID_TANK, shellStack);
        int tankCount = switch (tier) {
            case TIER_I -> 1;
            case TIER_II, TIER_III -> 2;
            case TIER_IV, TIER_V -> 3;
            case TIER_VI, TIER_VII -> 4;
            case TIER_VIII, TIER_IX, TIER_X -> 5;
            default -> 1;
        };
        
        // Pending drain confirmation: check for second click on drain button first
        if (pendingDrainTankIndex >= 0) {
            int tankIndex = pendingDrainTankIndex;
            int drainW = this.width;

            // Check if clicking on header (cancel drain)
            if (isPointIn(x, y, drainW, TITLE_BAR_HEIGHT, (int) mouseX, (int) mouseY)) {
                pendingDrainTankIndex = -1;
                return true;
            }

            // Check if clicking on drain button for this tank
            int contentY = y + TITLE_BAR_HEIGHT + 1; // Content area start
            int optimalPanelHeight = isExpanded ? calculateOptimalPanelHeight(tankCount) : COLLAPSED_PANEL_HEIGHT;
            int panelY = -1;

            if (isExpanded) {
                panelY = contentY + (tankIndex - 1) * (optimalPanelHeight + PANEL_GAP);
            } else {
                // Collapsed mode: only show the current tank
                if (tankIndex == currentTankIndex) {
                    panelY = y + TITLE_BAR_HEIGHT + 2;
                }
            }

            if (panelY >= 0) {
                FluidStackData tankFluid = WidgetDataHelper.getTankFluid(player, tankIndex);
                if (!tankFluid.isEmpty()) {
                    int panelX = x + 4;
                    int panelW = isExpanded ? (drainW - 8) : COLLAPSED_WIDTH - 28;

                    int drainButtonX = panelX + panelW - DRAIN_BUTTON_SIZE - 2;
                    int drainButtonY = panelY + 2;

                    if (isPointIn(drainButtonX, drainButtonY, DRAIN_BUTTON_SIZE, DRAIN_BUTTON_SIZE, (int) mouseX, (int) mouseY)) {
                        // Second drain click executes the drain
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.gallefen.nomadsshell.network.DrainTankPacket(tankIndex));
                        // Also perform client-side drain immediately
                        executeDrainClientSide(tankIndex, player);
                        pendingDrainTankIndex = -1;
                        return true;
                    }
                }
            }

            // Swallow other clicks in the content area while a drain is pending
            if (isPointIn(x, y + TITLE_BAR_HEIGHT, drainW, (this.height - TITLE_BAR_HEIGHT), (int) mouseX, (int) mouseY)) {
                return true;
            }
        }

        // Check expand/collapse button first
        int buttonSize = 8;
        int buttonMargin = 2;
        // This mirrors drawControlButtons: the right edge minus pin width and margin, minus expand
        // width and margin. For the 180px expanded widget that is x + 160.
        int expandX = x + currentWidth - buttonSize - buttonMargin - buttonSize - buttonMargin;
        int expandY = y + 2;
        // The expand button is tested before the tank areas, so it wins wherever it overlaps them.
        if (mouseX >= expandX && mouseX <= expandX + buttonSize && 
            mouseY >= expandY && mouseY <= expandY + buttonSize) {
            toggleExpansion();
            return true;
        }

        // Tank navigation arrows in collapsed mode
        if (!isExpanded && tankCount > 1) {
            // Up arrow click
            int tankPanelWidth = COLLAPSED_WIDTH - 22;
            int navX = x + tankPanelWidth + 4;
            int contentY = y + TITLE_BAR_HEIGHT;
            int upArrowY = contentY + 4;
            
            if (isPointIn(navX, upArrowY, NAV_BUTTON_SIZE, NAV_BUTTON_SIZE, (int)mouseX, (int)mouseY)) {
                // Clicks at the first or last tank are not consumed here. They fall through to the
                // tank checks and finally to super.
                if (currentTankIndex > 1) {
                    currentTankIndex--;
                    return true;
                }
            }
            
            // Down arrow click  
            int downArrowY = contentY + COLLAPSED_PANEL_HEIGHT - NAV_BUTTON_SIZE - 4;
            if (isPointIn(navX, downArrowY, NAV_BUTTON_SIZE, NAV_BUTTON_SIZE, (int)mouseX, (int)mouseY)) {
                if (currentTankIndex < tankCount) {
                    currentTankIndex++;
                    return true;
                }
            }
        }

        // Calculate panel positions and sizes relative to current dimensions
        int contentX = x + 4;   // Panel margin from edge
        int tankPanelWidth = isExpanded ? (currentWidth - 8) : (COLLAPSED_WIDTH - 22);
        int barX = contentX + 2;  // Bar inside panel
        int barW = TANK_BAR_WIDTH;
        
        if (isExpanded) {
            // Expanded mode: check all visible tanks
            int optimalPanelHeight = calculateOptimalPanelHeight(tankCount);
            
            int contentY = y + TITLE_BAR_HEIGHT + 1;
            int boxX = barX + barW + 8; // Match drawPanel method
            
            for (int i = 1; i <= tankCount; i++) {
                int panelY = contentY + (i - 1) * (optimalPanelHeight + PANEL_GAP);
                // This must equal the drawn box position in drawPanel (panel top + 16 + 12) for
                // clicks to land on the visible box.
                int boxY = panelY + 16 + 12; // Match drawPanel method
                
                // Check interaction box
                if (isPointIn(boxX, boxY, INTERACTION_BOX_SIZE, INTERACTION_BOX_SIZE, (int) mouseX, (int) mouseY)) {
                    // Handle interaction
                    handleTankInteraction(i, player);
                    return true;
                }
                
                // Check if clicking drain button
                FluidStackData tankFluid = WidgetDataHelper.getTankFluid(player, i);
                if (!tankFluid.isEmpty()) {
                    int drainButtonX = contentX + (tankPanelWidth) - DRAIN_BUTTON_SIZE - 2;
                    int drainButtonY = panelY + 2;
                    if (isPointIn(drainButtonX, drainButtonY, DRAIN_BUTTON_SIZE, DRAIN_BUTTON_SIZE, (int) mouseX, (int) mouseY)) {
                        // The first drain click only arms the confirmation. The drain itself
                        // happens on the second click, inside the pending block above.
                        openConfirmDrain(i);
                        return true;
                    }
                }
            }
        } else {
            // Collapsed mode: only check current tank
            int panelY = y + TITLE_BAR_HEIGHT + 2;
            
            int barY = panelY + 2;
            int barH = COLLAPSED_PANEL_HEIGHT - 4;
            
            // The tank bar is the interaction area in collapsed mode
            if (isPointIn(barX, barY, barW, barH, (int) mouseX, (int) mouseY)) {
                handleTankInteraction(currentTankIndex, player);
                return true;
            }
            
            // Check if clicking drain button in collapsed mode
            FluidStackData tankFluid = WidgetDataHelper.getTankFluid(player, currentTankIndex);
            if (!tankFluid.isEmpty()) {
                int drainButtonX = contentX + tankPanelWidth - DRAIN_BUTTON_SIZE - 2;
                int drainButtonY = panelY + 2;
                if (isPointIn(drainButtonX, drainButtonY, DRAIN_BUTTON_SIZE, DRAIN_BUTTON_SIZE, (int) mouseX, (int) mouseY)) {
                    openConfirmDrain(currentTankIndex);
                    return true;
                }
            }
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    private void handleTankInteraction(int tankIndex, Player player) {
        ItemStack carried = player.containerMenu.getCarried();
        FluidStackData tankFluid = WidgetDataHelper.getTankFluid(player, tankIndex);
        
        // Early validation
        if (carried.isEmpty()) return;

        // Determine action based on carried item
        if (isEmptyContainer(carried)) {
            // Taking fluid from tank
            if (tankFluid.isEmpty()) return; // Nothing to take
            
            // Skip unsupported fluids
            if (carried.getItem() == Items.OMINOUS_BOTTLE) return; // Cannot be filled
            if (carried.getItem() == Items.GLASS_BOTTLE && isLavaFluid(tankFluid.fluid())) return; // Cannot fill bottle with lava
            
            // Check if we have minimum required amount
            int requiredAmount = getContainerCapacity(carried);
            // Only a full container's worth is dispensed. A bucket needs at least 1000 mB and a
            // bottle at least 250 mB, otherwise nothing is sent.
            if (tankFluid.amount() < requiredAmount) return;
            
            // Use packet for proper sync
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.gallefen.nomadsshell.network.FluidTankInteractionPacket(
                    tankIndex, 
                    com.gallefen.nomadsshell.network.FluidTankInteractionPacket.Action.DRAIN_TO_CONTAINER
                )
            );
            
            // Execute client-side prediction for immediate feedback
            executeFluidInteractionClientSide(tankIndex, 
                com.gallefen.nomadsshell.network.FluidTankInteractionPacket.Action.DRAIN_TO_CONTAINER, 
                player);
        } else if (isLiquidLikeBucket(carried)) {
            // Putting fluid into tank - use packet for proper sync
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.gallefen.nomadsshell.network.FluidTankInteractionPacket(
                    tankIndex, 
                    com.gallefen.nomadsshell.network.FluidTankInteractionPacket.Action.FILL_FROM_CONTAINER
                )
            );
            
            // Execute client-side prediction for immediate feedback
            executeFluidInteractionClientSide(tankIndex, 
                com.gallefen.nomadsshell.network.FluidTankInteractionPacket.Action.FILL_FROM_CONTAINER, 
                player);
        }
    }
    
    private void executeDrainClientSide(int tankIndex, Player player) {
        // Execute drain client-side for immediate feedback - ALWAYS fully drain
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        // Clear the entire tank
        setTankFluidClientSide(shell, tankIndex, FluidStackData.EMPTY);
    }
    
    private void executeFluidInteractionClientSide(int tankIndex, 
            com.gallefen.nomadsshell.network.FluidTankInteractionPacket.Action action, 
            Player player) {
        
        ItemStack shell = ShellItem.findWornshell(player);
        if (shell.isEmpty()) return;
        
        ItemStack carriedItem = player.containerMenu.getCarried();
        if (carriedItem.isEmpty()) return;
        
        FluidStackData currentFluid = WidgetDataHelper.getTankFluid(player, tankIndex);
        int maxCapacity = WidgetDataHelper.getTankCapacity(player, tankIndex);
        
        if (action == com.gallefen.nomadsshell.network.FluidTankInteractionPacket.Action.FILL_FROM_CONTAINER) {
            // Filling tank from container
            if (!currentFluid.isEmpty() && currentFluid.fluid() != getFluidFromContainer(carriedItem)) {
                // Different fluid - should be handled by server
                return;
            }
            
            int fluidAmount = getContainerFluidAmount(carriedItem);
            // The amount is clamped to capacity, so filling 3800 mB with a bucket in a 4000 mB
            // tank predicts 4000, not 4800.
            int newAmount = Math.min(maxCapacity, currentFluid.amount() + fluidAmount);
            FluidStackData newFluid = new FluidStackData(getFluidFromContainer(carriedItem), newAmount);
            
            setTankFluidClientSide(shell, tankIndex, newFluid);
            
            // Auto-consume/empty container for honey and potions
            if (carriedItem.getItem() == Items.POTION) {
                if (carriedItem.getCount() > 1) {
                    carriedItem.shrink(1);
                    player.containerMenu.setCarried(carriedItem);
                } else {
                    player.containerMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE));
                }
                player.containerMenu.broadcastChanges();
            } else if (carriedItem.getItem() == Items.HONEY_BOTTLE) {
                if (carriedItem.getCount() > 1) {
                    carriedItem.shrink(1);
                    player.containerMenu.setCarried(carriedItem);
                } else {
                    player.containerMenu.setCarried(new ItemStack(Items.GLASS_BOTTLE));
                }
                player.containerMenu.broadcastChanges();
            } else if (carriedItem.getItem() instanceof net.minecraft.world.item.BucketItem) {
                // Handle bucket containers too
                if (carriedItem.getCount() > 1) {
                    carriedItem.shrink(1);
                    player.containerMenu.setCarried(carriedItem);
                } else {
                    player.containerMenu.setCarried(new ItemStack(Items.BUCKET));
                }
                player.containerMenu.broadcastChanges();
            }
        } else if (action == com.gallefen.nomadsshell.network.FluidTankInteractionPacket.Action.DRAIN_TO_CONTAINER) {
            // Draining tank to container
            if (currentFluid.isEmpty()) return;
            
            // Block lava to glass bottle
            if (carriedItem.getItem() == Items.GLASS_BOTTLE && isLavaFluid(currentFluid.fluid())) {
                return;
            }
            
            int requiredAmount = getContainerCapacity(carriedItem);
            if (currentFluid.amount() < requiredAmount) return;
            
            // Remove one container's worth; clear the tank when nothing is left
            int newAmount = Math.max(0, currentFluid.amount() - requiredAmount);
            if (newAmount > 0) {
                FluidStackData newFluid = new FluidStackData(currentFluid.fluid(), newAmount);
                setTankFluidClientSide(shell, tankIndex, newFluid);
            } else {
                setTankFluidClientSide(shell, tankIndex, FluidStackData.EMPTY);
            }
            
            // Transform carried empty container
            if (carriedItem.getItem() == Items.GLASS_BOTTLE) {
                // Convert GLASS_BOTTLE to filled container based on fluid type
                net.minecraft.world.item.ItemStack filled = null;
                String fluidId = currentFluid.fluid().builtInRegistryHolder().key().location().getPath();
                
                // Only water turns a glass bottle into a potion in the prediction. Other fluids
                // leave the bottle unchanged here, even though the tank amount was already reduced
                // locally.
                if (fluidId.contains("water")) {
                    filled = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.POTION);
                }
                
                if (filled != null) {
                    if (carriedItem.getCount() > 1) {
                        carriedItem.shrink(1);
                        player.containerMenu.setCarried(carriedItem);
                        // When more than one empty container is held, the filled one goes into the
                        // inventory and the remaining stack stays on the cursor.
                        player.getInventory().add(filled);
                    } else {
                        player.containerMenu.setCarried(filled);
                    }
                    player.containerMenu.broadcastChanges();
                }
            } else if (carriedItem.getItem() == Items.BUCKET) {
                // Convert BUCKET to filled bucket based on fluid type
                net.minecraft.world.item.ItemStack filled = null;
                String fluidId = currentFluid.fluid().builtInRegistryHolder().key().location().getPath();
                
                if (fluidId.contains("water")) {
                    filled = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WATER_BUCKET);
                } else if (fluidId.contains("powder_snow")) {
                    filled = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.POWDER_SNOW_BUCKET);
                }
                // Other fluids leave the carried bucket unchanged
                
                if (filled != null) {
                    if (carriedItem.getCount() > 1) {
                        carriedItem.shrink(1);
                        player.containerMenu.setCarried(carriedItem);
                        player.getInventory().add(filled);
                    } else {
                        player.containerMenu.setCarried(filled);
                    }
                    player.containerMenu.broadcastChanges();
                }
            }
        }
    }
    
    private void setTankFluidClientSide(ItemStack shell, int tankIndex, FluidStackData fluid) {
        // Only tank indices 1 to 5 map to a data component. Any other index is ignored.
        switch (tankIndex) {
            case 1 -> shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK1_FLUID.get(), fluid);
            case 2 -> shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK2_FLUID.get(), fluid);
            case 3 -> shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK3_FLUID.get(), fluid);
            case 4 -> shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK4_FLUID.get(), fluid);
            case 5 -> shell.set(com.gallefen.nomadsshell.init.ModDataComponents.TANK5_FLUID.get(), fluid);
        }
    }
    
    private boolean isLavaFluid(net.minecraft.world.level.material.Fluid fluid) {
        String fluidId = fluid.builtInRegistryHolder().key().location().getPath();
        return fluidId.contains("lava") || fluidId.contains("flowing_lava");
    }
    
    private net.minecraft.world.level.material.Fluid getFluidFromContainer(ItemStack container) {
        // A glass bottle always maps to water, before any fluid handler is consulted.
        if (container.getItem() == Items.GLASS_BOTTLE) return net.minecraft.world.level.material.Fluids.WATER;

        // Try FluidUtil for containers with a fluid handler
        var handler = net.neoforged.neoforge.fluids.FluidUtil.getFluidHandler(container);
        if (handler.isPresent()) {
            var cap = handler.get();
            var fs = cap.getFluidInTank(0);
            if (!fs.isEmpty()) {
                return fs.getFluid();
            }
        }
        
        // Fallback to manual detection
        if (container.getItem() == Items.POTION) {
            // Check if it's a water potion or other potion type
            if (isWaterPotion(container)) {
                return net.minecraft.world.level.material.Fluids.WATER;
            }
            return ModFluids.POTION.get(); // Other potion types
        }
        if (container.getItem() == Items.HONEY_BOTTLE) return ModFluids.HONEY.get();
        // Any container with neither a handler fluid nor a known item type is treated as water.
        return net.minecraft.world.level.material.Fluids.WATER; // Default to water
    }
    
    private int getContainerFluidAmount(ItemStack container) {
        if (container.getItem() instanceof net.minecraft.world.item.BucketItem) return 1000; // 1 bucket
        // Bottles hold 250 mB and buckets 1000 mB. Everything else is also taken as 1000.
        if (container.getItem() == Items.POTION || container.getItem() == Items.HONEY_BOTTLE) return 250; // 1 bottle = 250mB
        return 1000; // Default
    }
    
    private int getContainerCapacity(ItemStack container) {
        if (container.getItem() instanceof net.minecraft.world.item.BucketItem) return 1000; // Bucket = 1000mB
        if (container.getItem() == Items.GLASS_BOTTLE) return 250; // Bottle = 250mB
        return 1000; // Default
    }
    
    private ItemStack getEmptyContainerForFluid(FluidStackData fluidData) {
        if (fluidData == null || fluidData.isEmpty()) return null;
        
        // Determine appropriate container based on fluid type
        String fluidId = fluidData.fluid().builtInRegistryHolder().key().location().getPath();
        if (fluidId.contains("honey") || fluidId.contains("potion")) {
            return new ItemStack(Items.GLASS_BOTTLE);
        } else if (fluidId.contains("water")) {
            return new ItemStack(Items.GLASS_BOTTLE);
        } else {
            return new ItemStack(Items.BUCKET);
        }
    }
    
    private boolean isEmptyContainer(ItemStack item) {
        return item.getItem() == Items.BUCKET || 
               item.getItem() == Items.GLASS_BOTTLE ||
               item.getItem() == Items.OMINOUS_BOTTLE;
    }
    
    private boolean isLiquidLikeBucket(ItemStack st) {
        // The NeoForge fluid check runs first, so any modded container exposing a fluid counts as
        // filled before the item list below is consulted.
        if (st.isEmpty()) return false;
        
        // FluidUtil approach first
        if (net.neoforged.neoforge.fluids.FluidUtil.getFluidContained(st).isPresent()) return true;
        
        Item item = st.getItem();
        if (item == Items.BUCKET) return false; // Empty bucket
        if (item == Items.GLASS_BOTTLE) return false; // Empty bottle  
        if (item == Items.MILK_BUCKET) return true;
        if (item == Items.POWDER_SNOW_BUCKET) return true;
        if (item == Items.HONEY_BOTTLE) return true;
        if (item == Items.POTION) return true;
        if (item == Items.OMINOUS_BOTTLE) return false; // Cannot be poured into tank
        return item instanceof net.minecraft.world.item.BucketItem;
    }
    
    /**
     * Colours are chosen by the first matching substring in this order. A path containing both
     * "potion" and "water" gets the potion colour.
     */
    private int getFluidColor(FluidStackData fluidData) {
        if (fluidData == null || fluidData.isEmpty()) return 0xFF666666;
        
        String fluidId = fluidData.fluid().builtInRegistryHolder().key().location().getPath();
        
        // Always a flat fill colour (no texture)
        if (fluidId.contains("milk")) return MILK_COLOR;
        if (fluidId.contains("powder_snow")) return POWDER_SNOW_COLOR;
        if (fluidId.contains("honey")) return HONEY_COLOR;
        if (fluidId.contains("potion")) {
            return 0xFF8B5CF6; // Purple for potions in general
        }
        if (fluidId.contains("water")) return 0xFF5EA2E2; // Water blue
        if (fluidId.contains("lava")) return 0xFFE67A1E; // Lava orange
        
        return 0xFF666666; // Dark gray for unknown fluids
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Let the parent finish a drag in progress
        if (isDragging) {
            return super.mouseReleased(mouseX, mouseY, button);
        }
        
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;

        // Check if the mouse is within the widget's bounds on release
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
             return true; // Consume click if released on widget
        }
        
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    private static boolean isPointIn(int x, int y, int w, int h, int mx, int my) {
        // The bounds are inclusive on both edges, so the hit area is w+1 by h+1 pixels. A 12px
        // drain button accepts 13 columns.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private static boolean isLava(FluidStackData fs) {
        if (fs.isEmpty()) return false;
        String id = fs.fluid().builtInRegistryHolder().key().location().getPath();
        return id.contains("lava");
    }

    private static boolean isWaterRelatedFluid(FluidStackData fs) {
        if (fs == null || fs.isEmpty()) return false;
        net.minecraft.world.level.material.Fluid fluid = fs.fluid();
        String fluidId = fluid.builtInRegistryHolder().key().location().getPath();
        return fluidId.contains("water") || fluidId.contains("flowing_water");
    }

    private static boolean isWaterPotion(ItemStack stack) {
        if (stack.getItem() != Items.POTION) return false;
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return contents.equals(PotionContents.EMPTY) || 
               (contents.potion().isPresent() && contents.potion().get() == Potions.WATER);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Let the parent handle dragging the widget first
        if (super.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        
        int x = getX();
        int y = getY();
        int w = width;
        int h = height;
        
        // If not dragging the widget, still consume the event when the mouse is over the widget
        if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
             return true; // Consume drag event if over the widget
        }
        
        return false;
    }

    public void tick() {
        if (!isUnlocked()) return;
        
        // Sync from shell data
        syncFromshellData();
        
        // Handle drain confirmation timeout
        if (pendingDrainTankIndex >= 0) {
            // The timer only advances while a drain is pending. At 20 ticks per second, 60 ticks
            // cancels the confirmation after 3 seconds.
            drainWarningTimer++;
            if (drainWarningTimer >= DRAIN_WARNING_TIMEOUT_TICKS) {
                pendingDrainTankIndex = -1; // Cancel confirmation after timeout
                drainWarningTimer = 0;
            }
        }
    }
    
    private void syncFromshellData() {
        // No cached state to sync - all data is read directly from player
    }

    private void openConfirmDrain(int tankIndex) {
        // Arming a drain resets the timer, so clicking another tank's drain button restarts the
        // 3-second window for that tank.
        pendingDrainTankIndex = tankIndex;
        drainWarningTimer = 0;
    }

    @SuppressWarnings("unused")
    private void drawDrainConfirmation(GuiGraphics g, int mouseX, int mouseY) {
        String msg = "Really drain tank? Click drain button again to confirm, or click title to cancel";
        
        // Render with reduced scale
        com.mojang.blaze3d.vertex.PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(0, 0, 400);
        pose.scale(0.8f, 0.8f, 1.0f);
        int msgWidth = (int)(font.width(msg) * 0.8f);
        int msgHeight = 10;
        int msgX = getX() + (getWidth() - msgWidth) / 2;
        int msgY = getY() + getHeight() - 15;
        g.fill(msgX - 2, msgY - 2, msgX + msgWidth + 2, msgY + msgHeight, Theme.overlayDim());
        g.renderOutline(msgX - 2, msgY - 2, msgWidth + 4, msgHeight + 2, 0xFFFF6666); // Warning border
        g.drawString(font, msg, msgX, msgY, 0xFFFFFFFF, false);
        pose.popPose();
    }

    private void drawPinButton(GuiGraphics g, int x, int y) {
        int color = isPinned ? 0xFF00FF00 : 0xFFFFFFFF;
        g.fill(x, y, x + 16, y + 16, color);
        g.renderOutline(x, y, 16, 16, 0xFF000000);
    }
}
