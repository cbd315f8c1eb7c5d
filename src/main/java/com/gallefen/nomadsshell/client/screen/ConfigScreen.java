package com.gallefen.nomadsshell.client.screen;

import com.gallefen.nomadsshell.client.screen.theme.Theme;
import com.gallefen.nomadsshell.config.ShellConfig;
import com.gallefen.nomadsshell.item.ShellTier;
import com.gallefen.nomadsshell.network.ConfigUpdatePacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * GUI Screen for configuring shell dimensions
 * Allows players to configure width and height for each shell tier
 */
public class ConfigScreen extends Screen {

    // Panel dimensions - scalable for different resolutions
    private static final int BASE_PANEL_WIDTH = 500;      // Base width before scaling
    private static final int BASE_PANEL_HEIGHT = 280;     // Base height before scaling
    private static final int MIN_PANEL_WIDTH = 400;       // Minimum panel width
    private static final int MIN_PANEL_HEIGHT = 220;      // Minimum panel height
    
    // Button dimensions - keep these consistent
    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;
    
    // Layout constants - scalable
    private static final int ROW_HEIGHT = 30;
    
    // Current sizes (calculated in init())
    private int panelWidth;
    private int panelHeight;
    private int colSpacing;
    private int fieldWidth;
    private boolean useCompactLayout;
    
    // Input fields for each tier
    private final Map<ShellTier, EditBox> widthFields = new HashMap<>();
    private final Map<ShellTier, EditBox> heightFields = new HashMap<>();
    
    
    public ConfigScreen() {
        super(Component.literal("shell Configuration"));
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Calculate responsive layout dimensions
        calculateLayout();
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        // Calculate starting positions with responsive spacing
        int startX = centerX - panelWidth / 2 + 20;
        int startY = centerY - panelHeight / 2 + 40;
        
        ShellTier[] tiers = ShellTier.values();
        
        // Layout based on whether we should use compact mode or not
        if (useCompactLayout) {
            // Single column compact layout for small screens
            createSingleColumnLayout(startX, startY, tiers);
        } else {
            // Two-column layout for larger screens
            createTwoColumnLayout(startX, startY, tiers);
        }
        
        // Calculate button positions - ensure they fit and are visible
        int buttonY = centerY + panelHeight / 2 - 35; // 35 pixels from bottom of panel
        int totalButtonWidth = BUTTON_WIDTH * 2 + 20;
        
        // Ensure buttons don't exceed panel width
        if (totalButtonWidth > panelWidth - 40) {
            // Stack buttons vertically if they don't fit
            int buttonX = centerX - BUTTON_WIDTH / 2;
            
            Button saveButton = Button.builder(Component.literal("Save"), this::saveConfig)
                    .bounds(buttonX, buttonY - 12, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build();
            this.addRenderableWidget(saveButton);
            
            Button cancelButton = Button.builder(Component.literal("Cancel"), btn -> onClose())
                    .bounds(buttonX, buttonY + 12, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build();
            this.addRenderableWidget(cancelButton);
        } else {
            // Place buttons side by side
            int buttonStartX = centerX - totalButtonWidth / 2;
            
            Button saveButton = Button.builder(Component.literal("Save"), this::saveConfig)
                    .bounds(buttonStartX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build();
            this.addRenderableWidget(saveButton);
            
            Button cancelButton = Button.builder(Component.literal("Cancel"), btn -> onClose())
                    .bounds(buttonStartX + BUTTON_WIDTH + 20, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build();
            this.addRenderableWidget(cancelButton);
        }
        
        // Focus on first field
        if (!widthFields.isEmpty()) {
            // LEATHER is assumed to be one of the tiers created above. If that tier is absent,
            // get() returns null and no initial focus is set.
            this.setInitialFocus(widthFields.get(ShellTier.LEATHER));
        }
    }
    
    /**
     * Calculate responsive layout dimensions based on screen size
     */
    private void calculateLayout() {
        // Get screen dimensions
        int screenWidth = this.width;
        int screenHeight = this.height;
        
        // Reference resolution for scaling
        double baseWidth = 800.0;
        double baseHeight = 600.0;
        
        // Calculate scaling factor based on screen size
        double scaleX = screenWidth / baseWidth;
        double scaleY = screenHeight / baseHeight;
        double scale = Math.min(scaleX, scaleY);
        
        // Damp growth on very large screens
        if (scale > 1.5) {
            // Above 1.5 only 60% of the excess over 1.0 is kept. For example, a raw scale of 2.5
            // becomes 1.0 + 1.5 * 0.6 = 1.9, and the clamp below then caps it at 2.0.
            scale = 1.0 + (scale - 1.0) * 0.6;
        }
        
        // Limit scale to reasonable bounds
        scale = Math.max(0.7, Math.min(2.0, scale)); // Between 70% and 200%
        
        // Calculate responsive panel size
        this.panelWidth = Math.max(MIN_PANEL_WIDTH, (int)(BASE_PANEL_WIDTH * scale));
        // The minimum sizes win over the scale here. At the lower clamp of 0.7, a width of 500 *
        // 0.7 = 350 is raised to 400, and the screen-margin cap below can then shrink the panel
        // again.
        this.panelHeight = Math.max(MIN_PANEL_HEIGHT, (int)(BASE_PANEL_HEIGHT * scale));
        
        // Ensure panel doesn't exceed screen dimensions with some margin
        int marginX = Math.max(40, screenWidth / 20); // At least 40px, or 5% of screen width
        int marginY = Math.max(40, screenHeight / 15); // At least 40px, or 1/15 of screen height
        // The margin cap runs after the minimums, so on very small screens the panel can end up
        // smaller than MIN_PANEL_WIDTH / MIN_PANEL_HEIGHT. For example, an 800px-wide screen gives
        // 800 - 40 = 760, while a 420px-wide screen gives 420 - 40 = 380.
        this.panelWidth = Math.min(this.panelWidth, screenWidth - marginX);
        this.panelHeight = Math.min(this.panelHeight, screenHeight - marginY);
        
        // Calculate responsive field sizes
        this.fieldWidth = Math.max(45, Math.min(70, this.panelWidth / 10)); // Between 45-70px based on panel width
        
        // Calculate column spacing
        if (screenWidth >= 1920) {
            // For wide screens, spread much wider
            this.colSpacing = panelWidth / 2 - 20;
        } else {
            // Ideal spacing for normal screens
            this.colSpacing = (int)(panelWidth / 2.2);
        }
        
        // Determine if we should use compact layout based on screen size
        this.useCompactLayout = screenWidth < 700 || screenHeight < 450 || this.panelWidth < 500;
        
        if (useCompactLayout) {
            // For small screens, use single column layout with compact rows
            this.panelHeight = Math.max(panelHeight, 380); // Ensure enough height for all tiers
            // The 380 floor is capped again by the screen margin. A short screen can therefore
            // still get a panel lower than 380, and the row spacing in createSingleColumnLayout
            // shrinks to fit.
            this.panelHeight = Math.min(panelHeight, screenHeight - marginY);
        }
    }
    
    /**
     * Create single column layout for small screens
     */
    private void createSingleColumnLayout(int startX, int startY, ShellTier[] tiers) {
        int tiersPerColumn = tiers.length; // All tiers in one column
        // Rows are squeezed so that every tier fits inside the panel minus 100px for the title,
        // headers and buttons. For example, with panelHeight 380 and 8 tiers, (380 - 100) / 8 =
        // 35, which is capped at 30. If panelHeight falls below 100, the spacing goes negative and
        // the rows overlap upward.
        int tierSpacing = Math.min(ROW_HEIGHT, (panelHeight - 100) / tiersPerColumn);
        
        for (int i = 0; i < tiers.length; i++) {
            ShellTier tier = tiers[i];
            int x = startX + 10; // Add left margin for better centering
            int y = startY + i * tierSpacing;
            
            createTierFields(tier, x, y);
        }
    }
    
    /**
     * Create two column layout for normal/large screens
     */
    private void createTwoColumnLayout(int startX, int startY, ShellTier[] tiers) {
        // Four rows per column, matching the fixed value of 4 used in render(). Any tier past the
        // eighth would start a third column at 2 * colSpacing. Both values must change together or
        // the labels will drift away from their fields.
        int tiersPerColumn = 4;
        
        for (int i = 0; i < tiers.length; i++) {
            ShellTier tier = tiers[i];
            int col = i / tiersPerColumn;
            int row = i % tiersPerColumn;
            
            int x = startX + col * colSpacing;
            int y = startY + row * ROW_HEIGHT;
            
            createTierFields(tier, x, y);
        }
    }
    
    /**
     * Helper method to create width and height fields for a tier
     */
    private void createTierFields(ShellTier tier, int x, int y) {
        // Dynamic spacing based on layout mode and label widths
        int labelWidth = useCompactLayout ? 
            Math.max(60, panelWidth / 8) : // Compact mode: just enough for tier label
            Math.max(80, panelWidth / 7); // Normal mode: wider labels for "Diamond Blk", "Emerald"
        int fieldSpacing = useCompactLayout ? Math.max(10, fieldWidth / 5) : Math.max(12, fieldWidth / 4);
        
        // Width field - with bounds checking
        int widthFieldX = x + labelWidth;
        EditBox widthField = new EditBox(this.font, widthFieldX, y, fieldWidth, 18, Component.literal("Width"));
        // Five characters is enough for the largest value isValidNumber allows, 10000.
        widthField.setMaxLength(5); // At most five characters
        widthField.setValue(String.valueOf(ShellConfig.SERVER.getWidth(tier)));
        // The filter rejects any edit whose result is not empty and not in the range 1..10000.
        // This means leading zeros ("0" alone) and signs cannot be typed in.
        widthField.setFilter(this::isValidNumber);
        widthField.setBordered(true);
        this.addRenderableWidget(widthField);
        widthFields.put(tier, widthField);
        
        // Height field - with bounds checking
        int heightFieldX = widthFieldX + fieldWidth + fieldSpacing;
        EditBox heightField = new EditBox(this.font, heightFieldX, y, fieldWidth, 18, Component.literal("Height"));
        heightField.setMaxLength(5); // At most five characters
        heightField.setValue(String.valueOf(ShellConfig.SERVER.getHeight(tier)));
        heightField.setFilter(this::isValidNumber);
        heightField.setBordered(true);
        this.addRenderableWidget(heightField);
        heightFields.put(tier, heightField);
    }
    
    /**
     * Validate that the input is a valid number
     */
    private boolean isValidNumber(String text) {
        // An empty value is allowed so the user can clear a field while typing. saveConfig later
        // refuses to send while any field is empty.
        if (text.isEmpty()) return true; // Allow empty for editing
        try {
            int num = Integer.parseInt(text);
            // Integer.parseInt accepts a leading '+' or '-'. The range check is what keeps
            // negative values and zero out.
            return num > 0 && num <= 10000;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * Save the configuration by sending it to the server
     */
    private void saveConfig(Button button) {
        try {
            Map<ShellTier, ConfigUpdatePacket.ConfigData> tierConfigs = new HashMap<>();
            
            // Validate all fields first
            for (ShellTier tier : ShellTier.values()) {
                // Every tier must already have fields from init(). A tier missing from the maps
                // would throw a NullPointerException here.
                String widthText = widthFields.get(tier).getValue();
                String heightText = heightFields.get(tier).getValue();
                
                if (widthText.isEmpty() || heightText.isEmpty()) {
                    if (minecraft != null && minecraft.player != null) {
                    }
                    // Any empty field aborts the whole save. Nothing is sent, and the screen stays
                    // open so the user can correct it.
                    return;
                }
                
                int width = Integer.parseInt(widthText);
                int height = Integer.parseInt(heightText);
                
                // This check repeats the field filter. It also rejects any nonpositive value that
                // reached the field without going through the typing filter.
                if (width <= 0 || height <= 0) {
                    if (minecraft != null && minecraft.player != null) {
                    }
                    return;
                }
                
                tierConfigs.put(tier, new ConfigUpdatePacket.ConfigData(width, height));
            }
            
            // Send configuration to server
            PacketDistributor.sendToServer(new ConfigUpdatePacket(tierConfigs));
            
            
            if (minecraft != null && minecraft.player != null) {
            }
            
            // The screen closes only after a successful send. The early returns above keep it
            // open.
            this.onClose();
        } catch (NumberFormatException e) {
            if (minecraft != null && minecraft.player != null) {
            }
        }
    }
    
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Custom background - no blur, the panel is drawn in render()
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        
        // Draw background panel instead of blurred overlay
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int panelX = centerX - panelWidth / 2;
        int panelY = centerY - panelHeight / 2;
        
        // Outer border and inner panel
        guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, Theme.overlayDim());
        // The 1px inset leaves an outer frame in overlayDim() around the panelBg() interior.
        guiGraphics.fill(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, Theme.panelBg());
        
        // Title with better positioning
        guiGraphics.drawCenteredString(this.font, this.title, centerX, panelY + 10, 0xFFFFFF);
        
        // Draw tier labels and units with responsive layout
        int startX = centerX - panelWidth / 2 + 20; // Use current center
        int startY = centerY - panelHeight / 2 + 40;
        
        // Layout spacing values
        int labelWidth = useCompactLayout ? Math.max(60, panelWidth / 8) : Math.max(80, panelWidth / 7);
        int labelSpacing = useCompactLayout ? Math.max(10, fieldWidth / 5) : Math.max(12, fieldWidth / 4);
        
        // Draw headers - adapt to current layout mode
        if (useCompactLayout) {
            // Single column headers - with bounds checking
            int widthHeaderX = startX + labelWidth;
            int heightHeaderX = widthHeaderX + fieldWidth + labelSpacing;
            // Place slots header after Height column with spacing to avoid collision
            int slotsHeaderX = heightHeaderX + fieldWidth + labelSpacing + 15; // +15 gap after height
            
            guiGraphics.drawString(this.font, "Tier", startX, startY - 20, 0xFFFFFF);
            guiGraphics.drawString(this.font, "W", widthHeaderX, startY - 20, 0xFFFFFF); // Shorter label
            guiGraphics.drawString(this.font, "H", heightHeaderX, startY - 20, 0xFFFFFF); // Shorter label
            guiGraphics.drawString(this.font, "Slots", slotsHeaderX, startY - 20, 0xFFFFFF);
            
            // Draw tier data for single column - with responsive spacing
            ShellTier[] tiers = ShellTier.values();
            // Same spacing formula as createSingleColumnLayout, so each label row matches its
            // field row.
            int tierSpacing = Math.min(ROW_HEIGHT, (panelHeight - 100) / tiers.length);
            for (int i = 0; i < tiers.length; i++) {
                ShellTier tier = tiers[i];
                int y = startY + i * tierSpacing;
                
                renderTierData(guiGraphics, tier, startX, y);
            }
        } else {
            // Two column headers
            int widthHeaderX = startX + labelWidth;
            int heightHeaderX = widthHeaderX + fieldWidth + labelSpacing;
            int slotsHeaderX = heightHeaderX + fieldWidth + labelSpacing + 15; // Extra gap after height
            
            // Left column headers
            guiGraphics.drawString(this.font, "Tier", startX, startY - 20, 0xFFFFFF);
            guiGraphics.drawString(this.font, "Width", widthHeaderX, startY - 20, 0xFFFFFF);
            guiGraphics.drawString(this.font, "Height", heightHeaderX, startY - 20, 0xFFFFFF);
            guiGraphics.drawString(this.font, "Slots", slotsHeaderX, startY - 20, 0xFFFFFF);
            
            // Right column headers - with same spacing logic
            int col2X = startX + colSpacing;
            int widthHeaderX2 = col2X + labelWidth;
            int heightHeaderX2 = widthHeaderX2 + fieldWidth + labelSpacing;
            int slotsHeaderX2 = heightHeaderX2 + fieldWidth + labelSpacing + 15; // Extra gap after height
            
            guiGraphics.drawString(this.font, "Tier", col2X, startY - 20, 0xFFFFFF);
            guiGraphics.drawString(this.font, "Width", widthHeaderX2, startY - 20, 0xFFFFFF);
            guiGraphics.drawString(this.font, "Height", heightHeaderX2, startY - 20, 0xFFFFFF);
            guiGraphics.drawString(this.font, "Slots", slotsHeaderX2, startY - 20, 0xFFFFFF);
            
            // Draw tier data for two columns
            ShellTier[] tiers = ShellTier.values();
            int tiersPerColumn = 4;
            for (int i = 0; i < tiers.length; i++) {
                ShellTier tier = tiers[i];
                int col = i / tiersPerColumn;
                int row = i % tiersPerColumn;
                
                int x = startX + col * colSpacing;
                int y = startY + row * ROW_HEIGHT;
                
                renderTierData(guiGraphics, tier, x, y);
            }
        }
        
        // Render all widgets (buttons, edit boxes) on top of the custom background
        for (var widget : this.renderables) {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }
    
    /**
     * Helper method to render a tier's label, multiply sign and live slot total
     */
    private void renderTierData(GuiGraphics guiGraphics, ShellTier tier, int x, int y) {
        int labelWidth = useCompactLayout ? Math.max(60, panelWidth / 8) : Math.max(80, panelWidth / 7);
        int fieldSpacing = useCompactLayout ? Math.max(10, fieldWidth / 5) : Math.max(12, fieldWidth / 4);
        // Draw tier name with appropriate abbreviations
        String tierName = tier.getName().replace("_", " ");
        String displayName;
        if (useCompactLayout) {
            // Compact mode: use abbreviations
            displayName = switch (tier) {
                case LEATHER -> "Lthr";
                case COPPER -> "Cpr";
                case IRON -> "Iron";
                case GOLD -> "Gold";
                case EMERALD -> "Emrld";
                case DIAMOND -> "Dmnd";
                case DIAMOND_BLOCK -> "DBlk";
                case NETHERITE -> "Nthr";
            };
        } else {
            // Normal mode: only specific names need customization
            displayName = switch (tier) {
                case DIAMOND_BLOCK -> "Diamond Blk"; // Only this needs shorter name due to long length
                default -> tierName.substring(0, 1).toUpperCase() + tierName.substring(1).toLowerCase(); // Capitalize first letter
            };
        }
        // Tier name at the left of the label box
        guiGraphics.drawString(this.font, displayName, x, y + 5, 0xFFFFFF);
        
        // Draw multiply symbol
        int multiplyX = x + labelWidth + fieldWidth + fieldSpacing / 2;
        if (useCompactLayout) {
            multiplyX += 2; // Slight adjustment for compact mode
        }
        guiGraphics.drawString(this.font, "×", multiplyX, y + 5, 0xFFFFFF);
        
        // Live total slots preview after Height
        EditBox widthField = widthFields.get(tier);
        EditBox heightField = heightFields.get(tier);
        if (widthField != null && heightField != null) {
            String wText = widthField.getValue();
            String hText = heightField.getValue();
            // No total is shown while either field is empty. The catch below only runs for text
            // that cannot be parsed.
            if (!wText.isEmpty() && !hText.isEmpty()) {
                try {
                    int w = Integer.parseInt(wText);
                    int h = Integer.parseInt(hText);
                    // Each field accepts only 1..10000, so the product stays within int range; the
                    // largest value, 10000 * 10000 = 100,000,000, is still well under
                    // Integer.MAX_VALUE.
                    int total = w * h;
                    // color coding: green <= 256, orange <= 1000, else red
                    int color;
                    // The colour shows the live slot total, with thresholds 256 and 1000. For
                    // example, 16 x 16 = 256 is green, 20 x 50 = 1000 is orange, and 40 x 30 =
                    // 1200 is red.
                    if (total <= 256) color = 0x55FF55; else if (total <= 1000) color = 0xFFAA00; else color = 0xFF5555;
                    
                    // This matches slotsHeaderX in render(): width field, spacing, height field,
                    // spacing, plus a 15px gap.
                    int slotsLabelX = x + labelWidth + fieldWidth * 2 + fieldSpacing * 2 + 15; // Gap after height
                    guiGraphics.drawString(this.font, String.valueOf(total), slotsLabelX, y + 5, color);
                } catch (NumberFormatException ignored) {
                    int slotsLabelX = x + labelWidth + fieldWidth * 2 + fieldSpacing * 2 + 15; // Gap after height
                    guiGraphics.drawString(this.font, "Invalid", slotsLabelX, y + 5, 0xFF5555);
                }
            }
        }
    }
    
    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
    
    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }
}
