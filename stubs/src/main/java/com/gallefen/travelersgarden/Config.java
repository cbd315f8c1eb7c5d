// Stand-in for the host (companion mod Traveler's Garden): the growth time of each of its farm crops.
package com.gallefen.travelersgarden;

import java.util.HashMap;
import java.util.Map;

public class Config {
    /** Growth time, in ticks, of a crop that has no time of its own. */
    private static final int DEFAULT_GROWTH_TICKS = 14880;
    /** Growth times, in ticks, by crop id (e.g. "travelersgarden:wheat_farm"). */
    public static final Map<String, Integer> GROWTH_TICKS = new HashMap<>();

    /** Ticks a crop needs to grow once; only the garden's own "_farm" crops grow. */
    public static int calculateGrowthTime(String cropId) {
        if (cropId == null || !cropId.startsWith("travelersgarden:") || !cropId.endsWith("_farm"))
            throw new IllegalArgumentException("Not a Traveler's Garden crop: " + cropId);
        return GROWTH_TICKS.getOrDefault(cropId, DEFAULT_GROWTH_TICKS);
    }
}
