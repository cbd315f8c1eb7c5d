/*
 * Lists the shell tiers in upgrade order, where declaration order (ordinal) is the upgrade chain.
 * Rows, columns and total slots are not stored; each call reads them from the server config. The
 * serialized name is the lower-case name given to each constant.
 */
package com.gallefen.nomadsshell.item;

import com.gallefen.nomadsshell.config.ShellConfig;

import net.minecraft.util.StringRepresentable;

public enum ShellTier implements StringRepresentable {
    LEATHER("leather"),
    COPPER("copper"),
    IRON("iron"),
    GOLD("gold"),
    EMERALD("emerald"),
    DIAMOND("diamond"),
    DIAMOND_BLOCK("diamond_block"),
    NETHERITE("netherite");
    
    private final String name;
    
    ShellTier(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public int getRows() {
        return ShellConfig.SERVER.getHeight(this);
    }
    
    public int getColumns() {
        return ShellConfig.SERVER.getWidth(this);
    }
    
    public int getTotalSlots() {
        return ShellConfig.SERVER.getTotalSlots(this);
    }
    
    @Override
    public String getSerializedName() {
        return name;
    }
    
    /**
     * A name matching no tier, including null, falls back to LEATHER.
     */
    public static ShellTier fromString(String name) {
        for (ShellTier tier : values()) {
            if (tier.name.equals(name)) {
                return tier;
            }
        }
        return LEATHER; // Default fallback
    }
    
    public ShellTier getNextTier() {
        int currentIndex = this.ordinal();
        // IRON (ordinal 2) gives GOLD; NETHERITE, the last constant, returns itself.
        if (currentIndex < values().length - 1) {
            return values()[currentIndex + 1];
        }
        return this; // Already at max tier
    }
    
    public boolean hasNextTier() {
        // False only for the last constant.
        return this.ordinal() < values().length - 1;
    }
}
