package com.gallefen.nomadsshell.client.screen.overlay;

/**
 * Configuration constants for the upgrade grid system.
 */
public class UpgradeGridConfig {
    
    // Grid Coordinate System
    public static final int GRID_UNIT = 30;              // Pixels per grid unit
    /**
     * Smaller than GRID_UNIT (30), which leaves 6px between adjacent nodes at zoom 1.
     */
    public static final int NODE_SIZE = 24;              // Node button size in pixels
    public static final int NODE_ICON_SIZE = 16;         // Item icon size (matches vanilla)
    public static final int START_NODE_SCALE = 2;        // Central node is 2x larger
    
    // Zoom/Pan Configuration
    public static final float MIN_ZOOM = 0.25f;          // Minimum zoom level
    public static final float MAX_ZOOM = 3.0f;           // Maximum zoom level
    public static final float DEFAULT_ZOOM = 1.0f;       // Default zoom on open
    public static final float ZOOM_STEP = 0.1f;          // Scroll wheel zoom increments
    
    // Connection Lines
    public static final int CONNECTION_LINE_WIDTH = 2;   // Pixel width of lines
    public static final int HOVER_GLOW_SIZE = 4;         // Glow effect size on hover
    
    // UI Colors (ARGB format)
    public static final int COLOR_BACKGROUND = 0xFF1A1A1A;           // Dark background
    /**
     * Alpha 0x1A gives a faint white dot.
     */
    public static final int COLOR_GRID_DOT = 0x1AFFFFFF;             // Subtle grid dots
    
    // Node State Colors
    public static final int COLOR_NODE_LOCKED = 0xFF3A3A3A;          // Locked node (gray)
    public static final int COLOR_NODE_CANNOT_AFFORD = 0xFFCC3333;   // Cannot afford (red)
    public static final int COLOR_NODE_CAN_AFFORD = 0xFFFF8833;      // Can afford (orange)
    /**
     * Purchased and start nodes share the same gold fill and border.
     */
    public static final int COLOR_NODE_PURCHASED = 0xFFFCAD03;       // Purchased (gold)
    public static final int COLOR_NODE_START = 0xFFFCAD03;           // Start node (gold)
    public static final int COLOR_NODE_HOVER = 0xFF6AB6FF;           // Hover glow
    
    // Node Border Colors
    public static final int COLOR_NODE_BORDER_LOCKED = 0xFF2A2A2A;
    public static final int COLOR_NODE_BORDER_CANNOT_AFFORD = 0xFFAA2222;
    public static final int COLOR_NODE_BORDER_CAN_AFFORD = 0xFFDD7722;
    public static final int COLOR_NODE_BORDER_PURCHASED = 0xFFDB9302;
    public static final int COLOR_NODE_BORDER_START = 0xFFDB9302;
    
    // Connection Line Colors
    public static final int COLOR_LINE_LOCKED = 0xFF404040;          // Dark/faint
    public static final int COLOR_LINE_AVAILABLE = 0xFF606060;       // Dimmed gray (upcoming upgrades)
    public static final int COLOR_LINE_UNLOCKED = 0xFFDB9302;        // Bright gold (purchased upgrades)
    public static final int COLOR_LINE_CAN_AFFORD = 0xFFFF8833;      // Can afford
    public static final int COLOR_LINE_CANNOT_AFFORD = 0xFFCC3333;   // Cannot afford
    
    // UI Panel
    public static final int DETAILS_PANEL_WIDTH = 280;               // Right side panel
    public static final int DETAILS_PANEL_BG = 0xE0202020;
    public static final int DETAILS_PANEL_BORDER = 0xFF404040;
    
    // UI Buttons / Confirm colors
    public static final int COLOR_BUTTON_ENABLED = 0xFF4A9EFF;
    public static final int COLOR_BUTTON_HOVER = 0xFF6AB6FF;
    public static final int COLOR_BUTTON_DISABLED = 0xFF404040;
    public static final int COLOR_BUTTON_UNLOCKED = 0xFF2D8A2D;
    
    // Grid Background Pattern
    public static final int GRID_DOT_SPACING = 40;        // Pixels between grid dots
    
    /**
     * Convert grid coordinate to pixel coordinate.
     * Grid (0, 0) maps to pixel (0, 0) with zoom=1.
     */
    public static int gridToPixel(int gridCoord) {
        // Example: grid 3 gives 90px.
        return gridCoord * GRID_UNIT;
    }
    
    /**
     * Convert grid Y to pixel Y (inverted, upward is negative).
     */
    public static int gridToPixelY(int gridY) {
        // Grid Y points up and screen Y points down. Example: grid Y 2 gives -60px.
        return -gridY * GRID_UNIT;
    }

    /**
     * Convert pixel coordinate to grid coordinate.
     */
    public static int pixelToGrid(int pixelCoord) {
        // Rounds to the nearest unit, so 44px gives 1 and 45px gives 2. This is not the inverse of
        // gridToPixelY, because the sign is not flipped.
        return Math.round((float) pixelCoord / GRID_UNIT);
    }
    
    /**
     * Get zoom level clamped to valid range.
     */
    public static float clampZoom(float zoom) {
        // MIN_ZOOM is applied last, so any value outside 0.25 to 3.0 is pulled to the nearer
        // bound.
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
