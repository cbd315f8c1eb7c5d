/*
 * Builds a client-side admin screen with three tabs: per-tier shell sizes, pocket dimension
 * settings and credits. Edited values go to the server as packets. init lays out the tab
 * rectangles and the close button, and builds widgets for the current tab only; switchTab rebuilds
 * the screen through init, which first clears the old widgets. render draws the title bar, tabs
 * and per-tab labels by hand, then draws the widgets on top, and mouseClicked tests the same
 * stored rectangles. The apply handlers parse the text boxes, check them and send a packet, while
 * reset only rewrites the boxes and the pocket fields on the client.
 */
package com.gallefen.nomadsshell.client.screen;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.ShellConfig;
import com.gallefen.nomadsshell.item.ShellTier;
import com.gallefen.nomadsshell.network.ConfigUpdatePacket;
import com.gallefen.nomadsshell.network.UpdatePocketSettingsPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class AdminConfigScreen extends Screen {
    /**
     * Selects which tab's widgets init builds and which labels render draws; init, render and
     * renderTabs each branch on it in the same order.
     */
    private enum Tab { TIER_DIMENSIONS, POCKET_DIMENSION, CREDITS }
    private Tab currentTab = Tab.TIER_DIMENSIONS;
    private static final int TITLE_BAR_HEIGHT = 16;
    private static final int CLOSE_BTN_SIZE = 12;
    private static final int CONTENT_MARGIN = 12;
    private static final int TAB_HEIGHT = 18;
    
    // Button dimensions
    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;
    private static final int FIELD_WIDTH = 60;
    private static final int FIELD_HEIGHT = 18;
    private static final int ROW_HEIGHT = 25;
    
    /**
     * Set in init and read by renderCloseButton and mouseClicked, which use the same
     * CLOSE_BTN_SIZE square, so the drawn button and its hit area always match.
     */
    private int closeBtnX, closeBtnY;
    /**
     * Filled by calculateTabPositions; drawTab and mouseClicked both count the right and bottom
     * edges as inside a tab.
     */
    private int tierTabX, tierTabY, tierTabW, tierTabH;
    private int pocketTabX, pocketTabY, pocketTabW, pocketTabH;
    private int creditsTabX, creditsTabY, creditsTabW, creditsTabH;
    
    // Tier dimensions
    private final Map<ShellTier, EditBox> widthFields = new HashMap<>();
    private final Map<ShellTier, EditBox> heightFields = new HashMap<>();
    private Button applyTierDimensionsBtn;
    private Button resetToDefaultsBtn;
    
    // Pocket dimension
    private EditBox pocketWidthField;
    private EditBox pocketLengthField; 
    private EditBox pocketHeightField;
    private Button pocketBackgroundBtn;
    private Button applyPocketBtn;
    /**
     * These values outlive the widgets: the pocket tab fills its boxes from them on every build,
     * so text that was typed but not applied is lost when the tab is rebuilt. pocketBackground
     * only ever holds 0 or 1 through the toggle.
     */
    private int pocketWidth = 17, pocketLength = 17, pocketHeight = 25, pocketBackground = 0;
    
    public AdminConfigScreen() {
        super(Component.translatable("nomadsshell.admin.title"));
        
        // Load current values
        pocketWidth = ShellConfig.SERVER.teleporterPocketWidth.get();
        pocketLength = ShellConfig.SERVER.teleporterPocketLength.get();
        pocketHeight = ShellConfig.SERVER.teleporterPocketHeight.get();
        pocketBackground = ShellConfig.SERVER.teleporterPocketBackground.get();
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Clear existing widgets
        clearWidgets();
        
        // Calculate positions
        calculateTabPositions();
        
        // Initialize tab content based on current tab
        int contentX = CONTENT_MARGIN;
        // Widget layout origin is x 12, y 54 (16 + 38); each tab builder adds its own row offsets
        // to it.
        int contentY = TITLE_BAR_HEIGHT + 38;
        
        if (currentTab == Tab.TIER_DIMENSIONS) {
            initTierDimensionsTab(contentX, contentY);
        } else if (currentTab == Tab.POCKET_DIMENSION) {
            initPocketDimensionTab(contentX, contentY);
        } else {
            initCreditsTab(contentX, contentY);
        }
        
        // Close button
        closeBtnX = width - CONTENT_MARGIN - CLOSE_BTN_SIZE/2;
        closeBtnY = (TITLE_BAR_HEIGHT - CLOSE_BTN_SIZE) / 2;
    }
    
    private void calculateTabPositions() {
        int sw = this.width;
        int tabY = TITLE_BAR_HEIGHT + 6;
        // Each tab takes a quarter of the inner width, but at least 120 px. At width 480, (480 -
        // 24) / 4 = 114, so 120 is used and the tabs start at x 12, 140 and 268; width 800 gives
        // 194 and starts at 12, 214 and 416.
        int tabWidth = Math.max(120, (sw - CONTENT_MARGIN * 2) / 4);
        int tabSpacing = 8;
        
        tierTabX = CONTENT_MARGIN;
        tierTabY = tabY;
        tierTabW = tabWidth;
        tierTabH = TAB_HEIGHT;
        
        pocketTabX = tierTabX + tabWidth + tabSpacing;
        pocketTabY = tabY;
        pocketTabW = tabWidth;
        pocketTabH = TAB_HEIGHT;
        
        creditsTabX = pocketTabX + tabWidth + tabSpacing;
        creditsTabY = tabY;
        creditsTabW = tabWidth;
        creditsTabH = TAB_HEIGHT;
    }
    
    private void switchTab(Tab tab) {
        // Skips the rebuild when the tab is already open, so clicking the active tab keeps any
        // typed text.
        if (currentTab != tab) {
            currentTab = tab;
            init(); // Re-initialize widgets
        }
    }
    
    private void initTierDimensionsTab(int contentX, int contentY) {
        int startY = contentY + 30;
        int labelWidth = 100;
        int fieldSpacing = 15;
        
        ShellTier[] tiers = ShellTier.values();
        
        // Input fields for each shell tier, filled with current values
        initializeTierWidgets(contentX, startY, labelWidth, fieldSpacing);
        
        // Control buttons
        int buttonY = startY + (tiers.length * 25) + 20;
        applyTierDimensionsBtn = Button.builder(
            Component.translatable("nomadsshell.admin.apply_tier_dimensions"), 
            this::applyTierDimensions)
            .bounds(contentX + 20, buttonY, 120, 20)
            .build();
        addRenderableWidget(applyTierDimensionsBtn);
        
        // The reset button sits 10 px to the right of the 120 px apply button.
        resetToDefaultsBtn = Button.builder(
            Component.translatable("nomadsshell.admin.reset_to_defaults"),
            this::resetToDefaults)
            .bounds(contentX + 20 + 120 + 10, buttonY, 120, 20)
            .build();
        addRenderableWidget(resetToDefaultsBtn);
    }
    
    private void initializeTierWidgets(int contentX, int startY, int labelWidth, int fieldSpacing) {
        ShellTier[] tiers = ShellTier.values();
        
        // One row per tier, 25 px apart, with width and height boxes 15 px apart after a 100 px
        // label column.
        for (int i = 0; i < tiers.length; i++) {
            ShellTier tier = tiers[i];
            int x = contentX + 20;
            int y = startY + (i * 25);
            
            // Width field
            EditBox widthField = new EditBox(font, x + labelWidth, y, 60, 18, 
                Component.literal("Width"));
            // Five characters fit the largest value the filter allows, 10000. The filter is
            // attached after setValue, so it governs later typing; empty text passes it so the box
            // can be cleared while editing.
            widthField.setMaxLength(5);
            widthField.setValue(String.valueOf(ShellConfig.SERVER.getWidth(tier)));
            widthField.setFilter(this::isValidNumber);
            addRenderableWidget(widthField);
            widthFields.put(tier, widthField);
            
            // Height field
            EditBox heightField = new EditBox(font, x + labelWidth + 60 + fieldSpacing, y, 60, 18, 
                Component.literal("Height"));
            heightField.setMaxLength(5);
            heightField.setValue(String.valueOf(ShellConfig.SERVER.getHeight(tier)));
            heightField.setFilter(this::isValidNumber);
            addRenderableWidget(heightField);
            heightFields.put(tier, heightField);
        }
    }
    
    private void initPocketDimensionTab(int contentX, int contentY) {
        // Three numeric rows 25 px apart, then the background toggle, then the apply button 35 px
        // lower.
        int y = contentY + 30;
        int x = contentX + 20;
        int labelWidth = 120;
        
        // Pocket width
        pocketWidthField = new EditBox(font, x + labelWidth, y, 60, 18, 
            Component.literal("Width"));
        pocketWidthField.setMaxLength(5);
        pocketWidthField.setValue(String.valueOf(pocketWidth));
        pocketWidthField.setFilter(this::isValidNumber);
        addRenderableWidget(pocketWidthField);
        y += 25;
        
        // Pocket length
        pocketLengthField = new EditBox(font, x + labelWidth, y, 60, 18, 
            Component.literal("Length"));
        pocketLengthField.setMaxLength(5);
        pocketLengthField.setValue(String.valueOf(pocketLength));
        pocketLengthField.setFilter(this::isValidNumber);
        addRenderableWidget(pocketLengthField);
        y += 25;
        
        // Pocket height
        pocketHeightField = new EditBox(font, x + labelWidth, y, 60, 18, 
            Component.literal("Height"));
        pocketHeightField.setMaxLength(5);
        pocketHeightField.setValue(String.valueOf(pocketHeight));
        pocketHeightField.setFilter(this::isValidNumber);
        addRenderableWidget(pocketHeightField);
        y += 25;
        
        // Background selection
        pocketBackgroundBtn = Button.builder(Component.literal(pocketBackgroundLabel()), b -> {
            // Cycles between 0 and 1 and rebuilds the label at once, so the button shows the new
            // choice; nothing is sent until Apply is pressed.
            pocketBackground = (pocketBackground + 1) % 2;
            pocketBackgroundBtn.setMessage(Component.literal(pocketBackgroundLabel()));
        }).bounds(x + labelWidth, y, 150, 20).build();
        addRenderableWidget(pocketBackgroundBtn);
        y += 35;
        
        // Apply button
        applyPocketBtn = Button.builder(
            Component.translatable("nomadsshell.admin.apply_pocket_settings"),
            this::applyPocketSettings)
            .bounds(x + labelWidth, y, 120, 20)
            .build();
        addRenderableWidget(applyPocketBtn);
    }
    
    private void initCreditsTab(int contentX, int contentY) {
        // Credits tab has no interactive elements, just display information
    }
    
    private void applyTierDimensions(Button button) {
        try {
            // Every tier is checked before anything is sent: the first empty or non-positive value
            // shows an error and returns, so no partial update reaches the server.
            Map<ShellTier, ConfigUpdatePacket.ConfigData> tierConfigs = new HashMap<>();
            
            for (ShellTier tier : ShellTier.values()) {
                String widthText = widthFields.get(tier).getValue();
                String heightText = heightFields.get(tier).getValue();
                
                if (widthText.isEmpty() || heightText.isEmpty()) {
                    sendErrorMessage("nomadsshell.admin.error.empty_fields");
                    return;
                }
                
                // Any text that fails to parse here lands in the catch below and shows the
                // invalid-numbers message.
                int width = Integer.parseInt(widthText);
                int height = Integer.parseInt(heightText);
                
                if (width <= 0 || height <= 0) {
                    sendErrorMessage("nomadsshell.admin.error.invalid_values");
                    return;
                }
                
                tierConfigs.put(tier, new ConfigUpdatePacket.ConfigData(width, height));
            }
            
            // Send packet to server
            PacketDistributor.sendToServer(new ConfigUpdatePacket(tierConfigs));
            
            sendSuccessMessage("nomadsshell.admin.success.tier_dimensions");
            
        } catch (NumberFormatException e) {
            sendErrorMessage("nomadsshell.admin.error.invalid_numbers");
        }
    }
    
    private void applyPocketSettings(Button button) {
        try {
            // Values are clamped, not rejected: width and length are at least 1 and height at
            // least 3, so a typed 2 becomes 3. The clamped value is stored in the field while the
            // box still shows the typed text. An empty box throws and reaches the catch.
            pocketWidth = Math.max(1, Integer.parseInt(pocketWidthField.getValue()));
            pocketLength = Math.max(1, Integer.parseInt(pocketLengthField.getValue()));
            pocketHeight = Math.max(3, Integer.parseInt(pocketHeightField.getValue()));
            
            // The background is sent as last toggled, 0 or 1.
            PacketDistributor.sendToServer(new UpdatePocketSettingsPacket(pocketWidth, pocketLength, pocketHeight, pocketBackground));
            
            sendSuccessMessage("nomadsshell.admin.success.pocket_settings");
            
        } catch (NumberFormatException e) {
            sendErrorMessage("nomadsshell.admin.error.invalid_pocket_values");
        }
    }
    
    private void resetToDefaults(Button button) {
        // Reset tier dimensions to default values
        for (ShellTier tier : ShellTier.values()) {
            EditBox widthField = widthFields.get(tier);
            EditBox heightField = heightFields.get(tier);
            
            if (widthField != null && heightField != null) {
                // Use built-in default values
                int defaultWidth = getDefaultWidth(tier);
                int defaultHeight = getDefaultHeight(tier);
                
                widthField.setValue(String.valueOf(defaultWidth));
                heightField.setValue(String.valueOf(defaultHeight));
            }
        }
        
        // Reset pocket settings
        pocketWidth = 17;
        pocketLength = 17;
        pocketHeight = 25;
        pocketBackground = 0;
        
        if (pocketWidthField != null) pocketWidthField.setValue(String.valueOf(pocketWidth));
        if (pocketLengthField != null) pocketLengthField.setValue(String.valueOf(pocketLength));
        if (pocketHeightField != null) pocketHeightField.setValue(String.valueOf(pocketHeight));
        if (pocketBackgroundBtn != null) pocketBackgroundBtn.setMessage(Component.literal(pocketBackgroundLabel()));
        
        sendSuccessMessage("nomadsshell.admin.success.reset_to_defaults");
    }
    
    /**
     * Defaults are fixed per tier here, not read from config. The switch has no default branch, so
     * it must list every ShellTier.
     */
    private int getDefaultWidth(ShellTier tier) {
        return switch (tier) {
            case LEATHER -> 8;
            case COPPER -> 8;
            case IRON -> 10;
            case GOLD -> 10;
            case EMERALD -> 10;
            case DIAMOND -> 10;
            case DIAMOND_BLOCK -> 12;
            case NETHERITE -> 14;
        };
    }
    
    /**
     * Together with the widths, NETHERITE resets to 14 by 20, which is 280 slots, and LEATHER to 8
     * by 4, which is 32.
     */
    private int getDefaultHeight(ShellTier tier) {
        return switch (tier) {
            case LEATHER -> 4;
            case COPPER -> 6;
            case IRON -> 8;
            case GOLD -> 10;
            case EMERALD -> 11;
            case DIAMOND -> 12;
            case DIAMOND_BLOCK -> 16;
            case NETHERITE -> 20;
        };
    }
    
    /**
     * Both message helpers write to chat, not the action bar (false), and do nothing when there is
     * no client player.
     */
    private void sendSuccessMessage(String key) {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable(key), false);
        }
    }
    
    private void sendErrorMessage(String key) {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), false);
        }
    }
    
    /**
     * Used as the EditBox filter: an edit is kept only if the whole new text is empty or an
     * integer from 1 to 10000. Inputs such as 0, -5, 10001 or 12a are refused, and the box keeps
     * its old text.
     */
    private boolean isValidNumber(String text) {
        if (text.isEmpty()) return true;
        try {
            int value = Integer.parseInt(text);
            return value > 0 && value <= 10000;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    private String pocketBackgroundLabel() {
        // A value of 1 shows the overworld label; any other value, including the default 0, shows
        // the end label.
        return pocketBackground == 1 ? Component.translatable("nomadsshell.admin.pocket_background.overworld").getString() :
                Component.translatable("nomadsshell.admin.pocket_background.end").getString();
    }
    
    /**
     * Replaces the default background with a flat dim fill; render calls it itself as its first
     * step.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Fill with a dim overlay
        g.fill(0, 0, this.width, this.height, Theme.overlayDim());
    }
    
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // First render our background
        renderBackground(g, mouseX, mouseY, partialTick);
        
        // Drawing order matters: the background, title bar, content fill, tabs and labels come
        // first, and the widgets come last so nothing painted here covers them.
        int sw = this.width;
        int sh = this.height;

        // Title bar
        g.fill(0, 0, sw, TITLE_BAR_HEIGHT, Theme.titleBarBg());
        g.fill(0, TITLE_BAR_HEIGHT - 1, sw, TITLE_BAR_HEIGHT, Theme.titleBarBorder());

        // Left: icon - using command block as admin icon
        g.renderItem(new ItemStack(Items.COMMAND_BLOCK), CONTENT_MARGIN / 2, 2);

        // Title
        g.drawString(this.font, Component.translatable("nomadsshell.admin.title").getString(), 
            CONTENT_MARGIN * 2 + 2, 4, Theme.titleText());
        
        // Right: Close hint
        int rightAnchor = sw - CONTENT_MARGIN * 2;
        // The hint text starts 46 px left of a point 24 px in from the right edge.
        g.drawString(this.font, Component.translatable("nomadsshell.admin.close_hint").getString(), 
            rightAnchor - 46, 4, Theme.hintText());

        // Close button
        renderCloseButton(g);

        // Content area
        int contentTop = TITLE_BAR_HEIGHT;
        // The content fill starts below the title bar, so it leaves the bar intact; the 1 px line
        // marks the border between them.
        g.fill(0, contentTop, sw, sh, Theme.contentBg());
        g.fill(0, contentTop, sw, contentTop + 1, Theme.contentTopLine());

        // Tab row
        renderTabs(g, mouseX, mouseY);

        // Content area title
        int titleY = contentTop + 30;
        // The switch over Tab is exhaustive, so a new tab value also needs a title here.
        String title = switch (currentTab) {
            case TIER_DIMENSIONS -> Component.translatable("nomadsshell.admin.tier_dimensions").getString();
            case POCKET_DIMENSION -> Component.translatable("nomadsshell.admin.pocket_dimension").getString();
            case CREDITS -> Component.translatable("nomadsshell.admin.credits").getString();
        };
        g.drawCenteredString(this.font, title, sw / 2, titleY, Theme.textPrimary());

        // Render tab content
        int contentX = CONTENT_MARGIN;
        int contentY = contentTop + 28;
        
        if (currentTab == Tab.TIER_DIMENSIONS) {
            renderTierDimensionsTab(g, contentX, contentY);
        } else if (currentTab == Tab.POCKET_DIMENSION) {
            renderPocketDimensionTab(g, contentX, contentY);
        } else {
            renderCreditsTab(g, contentX, contentY);
        }
        
        // Render widgets AFTER background
        for (Renderable widget : this.renderables) {
            widget.render(g, mouseX, mouseY, partialTick);
        }
    }
    
    private void renderCloseButton(GuiGraphics g) {
        int closeX = closeBtnX;
        int closeY = closeBtnY;
        
        // Close button background
        g.fill(closeX, closeY, closeX + CLOSE_BTN_SIZE, closeY + CLOSE_BTN_SIZE, Theme.panelBg());
        // Four 1 px strips form a border just outside the square.
        g.fill(closeX - 1, closeY - 1, closeX + CLOSE_BTN_SIZE + 1, closeY, Theme.titleBarBorder()); // top
        g.fill(closeX - 1, closeY + CLOSE_BTN_SIZE, closeX + CLOSE_BTN_SIZE + 1, closeY + CLOSE_BTN_SIZE + 1, Theme.titleBarBorder()); // bottom
        g.fill(closeX - 1, closeY, closeX, closeY + CLOSE_BTN_SIZE, Theme.titleBarBorder()); // left
        g.fill(closeX + CLOSE_BTN_SIZE, closeY, closeX + CLOSE_BTN_SIZE + 1, closeY + CLOSE_BTN_SIZE, Theme.titleBarBorder()); // right
        
        // Inner square icon
        g.fill(closeX + 3, closeY + 3, closeX + CLOSE_BTN_SIZE - 3, closeY + 4, 0xFFE2E2E2);
        g.fill(closeX + 3, closeY + CLOSE_BTN_SIZE - 4, closeX + CLOSE_BTN_SIZE - 3, closeY + CLOSE_BTN_SIZE - 3, 0xFFE2E2E2);
        g.fill(closeX + 3, closeY + 3, closeX + 4, closeY + CLOSE_BTN_SIZE - 3, 0xFFE2E2E2);
        g.fill(closeX + CLOSE_BTN_SIZE - 4, closeY + 3, closeX + CLOSE_BTN_SIZE - 3, closeY + CLOSE_BTN_SIZE - 3, 0xFFE2E2E2);
    }
    
    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        // The separator runs from the first tab's left edge to the last tab's right edge, 2 px
        // below the tabs.
        int sepY = tierTabY + TAB_HEIGHT + 2;
        g.fill(tierTabX, sepY, creditsTabX + creditsTabW, sepY + 1, Theme.contentTopLine());
        
        drawTab(g, mouseX, mouseY, tierTabX, tierTabY, tierTabW, tierTabH, 
            Component.translatable("nomadsshell.admin.tier_dimensions").getString(), currentTab == Tab.TIER_DIMENSIONS);
        drawTab(g, mouseX, mouseY, pocketTabX, pocketTabY, pocketTabW, pocketTabH, 
            Component.translatable("nomadsshell.admin.pocket_dimension").getString(), currentTab == Tab.POCKET_DIMENSION);
        drawTab(g, mouseX, mouseY, creditsTabX, creditsTabY, creditsTabW, creditsTabH, 
            Component.translatable("nomadsshell.admin.credits").getString(), currentTab == Tab.CREDITS);
    }
    
    private void drawTab(GuiGraphics g, int mouseX, int mouseY, int x, int y, int w, int h, String label, boolean active) {
        // Edges count as inside, matching the hit test in mouseClicked.
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        
        // Hover effect
        if (hovered && !active) {
            // Faint overlay depending on theme brightness
            int hoverOverlay = Theme.isLight() ? 0x14000000 : 0x14FFFFFF;
            g.fill(x, y, x + w, y + h, hoverOverlay);
        }
        
        int tw = this.font.width(label);
        int tx = x + (w - tw) / 2;
        // Centers the text vertically for 8 px glyphs: with a tab height of 18, the text starts 5
        // px down.
        int ty = y + (h - 8) / 2;
        
        // Use brighter color for active tabs
        g.drawString(this.font, label, tx, ty, active ? Theme.textPrimary() : Theme.textSecondary());
        
        if (active) {
            // The underline is the text width plus 6 px on each side, kept at least 6 px from the
            // tab edges. For a 120 px tab and 60 px of text, ux = x + 24 and uw = 72, spanning x +
            // 24 to x + 96 around text at x + 30 to x + 90. It sits 1 px below the tab, over the
            // separator line.
            int ux = x + Math.max(6, (w - tw) / 2 - 6);
            int uw = Math.min(w - 12, tw + 12);
            int uy = y + h + 1;
            g.fill(ux, uy, ux + uw, uy + 2, Theme.titleBarBorder());
        }
    }
    
    private void renderTierDimensionsTab(GuiGraphics g, int contentX, int contentY) {
        int startY = contentY + 50;
        int x = contentX + 20;
        int labelWidth = 100;
        int fieldSpacing = 15;
        
        // Headers
        g.drawString(this.font, Component.translatable("nomadsshell.admin.tier").getString(), x, startY - 20, Theme.textPrimary());
        g.drawString(this.font, Component.translatable("nomadsshell.admin.width").getString(), x + labelWidth, startY - 20, Theme.textPrimary());
        g.drawString(this.font, Component.translatable("nomadsshell.admin.height").getString(), x + labelWidth + 60 + fieldSpacing, startY - 20, Theme.textPrimary());
        // The total-slots column starts 100 + 120 + 30 + 10 = 260 px past x, to the right of both
        // boxes.
        g.drawString(this.font, Component.translatable("nomadsshell.admin.total_slots").getString(), x + labelWidth + 120 + fieldSpacing * 2 + 10, startY - 20, Theme.textPrimary());
        
        // Render each tier
        ShellTier[] tiers = ShellTier.values();
        for (int i = 0; i < tiers.length; i++) {
            ShellTier tier = tiers[i];
            int y = startY + (i * 25);
            
            // Tier name
            String tierName = tier.getName().replace("_", " ").toLowerCase();
            tierName = tierName.substring(0, 1).toUpperCase() + tierName.substring(1);
            g.drawString(this.font, tierName, x, y + 5, Theme.textPrimary());
            
            // Calculate and show total slots
            EditBox widthField = widthFields.get(tier);
            EditBox heightField = heightFields.get(tier);
            if (widthField != null && heightField != null) {
                String widthText = widthField.getValue();
                String heightText = heightField.getValue();
                // Totals are drawn only when both boxes hold text; an empty box leaves the cell
                // blank.
                if (!widthText.isEmpty() && !heightText.isEmpty()) {
                    try {
                        int width = Integer.parseInt(widthText);
                        int height = Integer.parseInt(heightText);
                        int totalSlots = width * height;
                        
                        // Color based on slot count
                        int color = totalSlots <= 256 ? 0x55FF55 : totalSlots <= 1000 ? 0xFFAA00 : 0xFF5555;
                        int slotsX = x + labelWidth + 120 + fieldSpacing * 2 + 10;
                        g.drawString(this.font, String.valueOf(totalSlots), slotsX, y + 5, color);
                    } catch (NumberFormatException e) {
                        int slotsX = x + labelWidth + 120 + fieldSpacing * 2 + 10;
                        g.drawString(this.font, "Invalid", slotsX, y + 5, 0xFF5555);
                    }
                }
            }
        }
        
        // Buttons are rendered by the widget system
    }
    
    private void renderPocketDimensionTab(GuiGraphics g, int contentX, int contentY) {
        int y = contentY + 50;
        int x = contentX + 20;
        
        // Labels only, spaced 25 px apart like the boxes built in initPocketDimensionTab.
        g.drawString(this.font, Component.translatable("nomadsshell.admin.pocket_width").getString(), x, y, Theme.textPrimary());
        y += 25;
        
        g.drawString(this.font, Component.translatable("nomadsshell.admin.pocket_length").getString(), x, y, Theme.textPrimary());
        y += 25;
        
        g.drawString(this.font, Component.translatable("nomadsshell.admin.pocket_height").getString(), x, y, Theme.textPrimary());
        y += 25;
        
        g.drawString(this.font, Component.translatable("nomadsshell.admin.pocket_background").getString(), x, y, Theme.textPrimary());
        
        // Fields and buttons are rendered by the widget system
    }
    
    private void renderCreditsTab(GuiGraphics g, int contentX, int contentY) {
        int y = contentY + 50;
        int x = contentX + 20;
        int lineHeight = 12;
        
        // Mod credits
        String[] credits = {
            Component.translatable("nomadsshell.admin.credits.mod_name").getString(),
            "",
            Component.translatable("nomadsshell.admin.credits.created_by").getString(),
            "",
            Component.translatable("nomadsshell.admin.credits.special_thanks").getString(),
            Component.translatable("nomadsshell.admin.credits.neoforge_team").getString(),
            Component.translatable("nomadsshell.admin.credits.minecraft_community").getString(),
            "",
            Component.translatable("nomadsshell.admin.credits.translations").getString(),
            Component.translatable("nomadsshell.admin.credits.translation_english").getString(),
            Component.translatable("nomadsshell.admin.credits.translation_more").getString()
        };
        
        for (String line : credits) {
            // An empty entry adds half a line (6 px) of space instead of drawing anything.
            if (line.isEmpty()) {
                y += lineHeight / 2;
                continue;
            }
            
            // Lines that begin with a bullet character use the secondary text color, so listed
            // names read as sub-items under their heading.
            int color = line.startsWith("\u2022") ? Theme.textSecondary() : Theme.textPrimary();
            g.drawString(this.font, line, x, y, color);
            y += lineHeight;
        }
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind this screen in single-player.
        return false;
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handles the left button only. The close button and the tabs are tested before super, so
        // a click on them never reaches a widget; other clicks fall through to the boxes and
        // buttons.
        if (button == 0) {
            // Close button
            if (mouseX >= closeBtnX && mouseX <= closeBtnX + CLOSE_BTN_SIZE && 
                mouseY >= closeBtnY && mouseY <= closeBtnY + CLOSE_BTN_SIZE) {
                this.onClose();
                return true;
            }
            
            // Tab clicks
            if (mouseX >= tierTabX && mouseX <= tierTabX + tierTabW && 
                mouseY >= tierTabY && mouseY <= tierTabY + tierTabH) {
                switchTab(Tab.TIER_DIMENSIONS);
                return true;
            }
            
            if (mouseX >= pocketTabX && mouseX <= pocketTabX + pocketTabW && 
                mouseY >= pocketTabY && mouseY <= pocketTabY + pocketTabH) {
                switchTab(Tab.POCKET_DIMENSION);
                return true;
            }
            
            if (mouseX >= creditsTabX && mouseX <= creditsTabX + creditsTabW && 
                mouseY >= creditsTabY && mouseY <= creditsTabY + creditsTabH) {
                switchTab(Tab.CREDITS);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape or F8 closes the screen and consumes the key.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_F8) {
            // Handled before super, so a focused text box never receives these two keys.
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
