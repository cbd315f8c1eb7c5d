package com.gallefen.nomadsshell.client.screen.overlay;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Configuration for a single upgrade node.
 */
public class UpgradeNodeConfig {
    /**
     * x and y are mutable because the layout engine rewrites them in place; all other fields are
     * final.
     */
    public final String id;                          // Unique identifier
    public final WidgetUnlockSystem.WidgetType widgetType; // Which widget this controls
    public final int tier;                           // Tier level
    
    // Positioning
    public int x;
    public int y;
    
    // Progression (Prerequisites)
    public final List<String> prerequisites;         // IDs of nodes that must be unlocked first
    
    // Visuals
    public final ItemStack icon;                     // 16x16 item representation
    public final String displayName;                 // Display name
    public final String layoutType;                  // Layout type: "vertical", "horizontal", "diagonal", "radial"
    
    public UpgradeNodeConfig(String id, WidgetUnlockSystem.WidgetType widgetType, int tier,
                             int x, int y,
                             List<String> prerequisites, ItemStack icon, String displayName, String layoutType) {
        this.id = id;
        this.widgetType = widgetType;
        this.tier = tier;
        this.x = x;
        this.y = y;
        // The list is stored as given, so later changes to the caller's list show through this
        // node.
        this.prerequisites = prerequisites;
        this.icon = icon;
        this.displayName = displayName;
        this.layoutType = layoutType;
    }
    
    /**
     * Returns a copy of this node at the given position.
     */
    public UpgradeNodeConfig withPosition(int x, int y) {
        return new UpgradeNodeConfig(id, widgetType, tier, x, y,
                                    prerequisites, icon, displayName, layoutType);
    }
}
