package com.gallefen.nomadsshell.client.screen.overlay;

import java.util.List;

/**
 * Layout strategies for upgrade node positioning.
 * Provides auto-calculation of positions for different layout patterns.
 */
public class UpgradeLayoutEngine {
    
    /**
     * Calculate positions for a list of nodes based on layout type and spacing.
     * Modifies the node objects in-place.
     */
    public static void calculatePositions(List<UpgradeNodeConfig> nodes, String layoutType) {
        // Every layout anchors on the first node's current position, so an empty list returns
        // early; a null layoutType would throw.
        if (nodes.isEmpty()) return;
        
        switch (layoutType.toLowerCase()) {
            case "vertical" -> calculateVerticalLayout(nodes);
            case "diagonal" -> calculateDiagonalLayout(nodes);
            case "horizontal" -> calculateHorizontalLayout(nodes);
            case "radial" -> calculateRadialLayout(nodes);
            // Unknown layout names fall back to vertical without any error.
            default -> calculateVerticalLayout(nodes); // Default to vertical
        }
    }
    
    /**
     * VERTICAL Layout: All nodes at same X, progressively increasing Y.
     * Use case: Linear upgrade progressions
     */
    private static void calculateVerticalLayout(List<UpgradeNodeConfig> nodes) {
        int baseX = nodes.get(0).x;
        int baseY = nodes.get(0).y;
        // 32 matches getSpacingForLayout("vertical"); keep the two in sync.
        int spacing = 32; // Spacing between nodes (Y increments)
        
        for (int i = 0; i < nodes.size(); i++) {
            UpgradeNodeConfig node = nodes.get(i);
            node.x = baseX;
            node.y = baseY + (i * spacing);
        }
    }
    
    /**
     * HORIZONTAL Layout: All nodes at same Y, progressively increasing X.
     * Use case: Parallel upgrades on same tier
     */
    private static void calculateHorizontalLayout(List<UpgradeNodeConfig> nodes) {
        int baseX = nodes.get(0).x;
        int baseY = nodes.get(0).y;
        int spacing = 32; // Spacing between nodes (X increments)
        
        for (int i = 0; i < nodes.size(); i++) {
            UpgradeNodeConfig node = nodes.get(i);
            node.x = baseX + (i * spacing);
            node.y = baseY;
        }
    }
    
    /**
     * DIAGONAL Layout: Nodes progress diagonally (45° angle).
     * Use case: Offset lined upgrades
     */
    private static void calculateDiagonalLayout(List<UpgradeNodeConfig> nodes) {
        int baseX = nodes.get(0).x;
        int baseY = nodes.get(0).y;
        // Both x and y decrease, so nodes run up and to the left. Example: i=2 sits 52px left of
        // and above the base.
        int spacing = 26; // Diagonal spacing
        
        for (int i = 0; i < nodes.size(); i++) {
            UpgradeNodeConfig node = nodes.get(i);
            node.x = baseX - (i * spacing);
            node.y = baseY - (i * spacing);
        }
    }
    
    /**
     * RADIAL Layout: Nodes arranged in circle around base.
     * Use case: Multi-branch expansions
     */
    private static void calculateRadialLayout(List<UpgradeNodeConfig> nodes) {
        // Node 0 sits at angle 0, at centerX+radius, so the centre is derived from its position and
        // repeated calls keep the ring in place.
        int radius = 64;
        int centerX = nodes.get(0).x - radius;
        int centerY = nodes.get(0).y;
        
        // Nodes are evenly spaced. Example: 4 nodes sit 90 degrees apart; casting to int truncates
        // toward zero.
        double angleStep = (2 * Math.PI) / nodes.size();
        
        for (int i = 0; i < nodes.size(); i++) {
            UpgradeNodeConfig node = nodes.get(i);
            double angle = i * angleStep;
            node.x = (int) (centerX + radius * Math.cos(angle));
            node.y = (int) (centerY + radius * Math.sin(angle));
        }
    }
    
    /**
     * Insert a node at the given index and recalculate positions.
     */
    public static void insertNodeBetween(List<UpgradeNodeConfig> nodes, int insertIndex, 
                                          UpgradeNodeConfig newNode, String layoutType) {
        // insertIndex may equal size, which appends at the end.
        if (insertIndex < 0 || insertIndex > nodes.size()) {
            throw new IllegalArgumentException("Insert index out of bounds");
        }
        
        // Add node at position
        nodes.add(insertIndex, newNode);
        
        // Recalculate all positions for current layout type
        calculatePositions(nodes, layoutType);
    }
    
    /**
     * Remove a node and recalculate positions to close gaps.
     */
    public static void removeNode(List<UpgradeNodeConfig> nodes, int removeIndex, String layoutType) {
        if (removeIndex < 0 || removeIndex >= nodes.size()) {
            throw new IllegalArgumentException("Remove index out of bounds");
        }
        
        // Removing index 0 makes the next node the new anchor for the layout.
        nodes.remove(removeIndex);
        calculatePositions(nodes, layoutType);
    }
    
    /**
     * Get recommended spacing for a layout type.
     */
    public static int getSpacingForLayout(String layoutType) {
        return switch (layoutType.toLowerCase()) {
            case "vertical" -> 32;
            case "horizontal" -> 32;
            case "diagonal" -> 26;
            case "radial" -> 64;
            default -> 32;
        };
    }
}
