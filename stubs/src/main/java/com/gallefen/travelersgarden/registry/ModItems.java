// Stand-in for the host (companion mod Traveler's Garden): its "_farm" items and the vanilla crop each one yields.
package com.gallefen.travelersgarden.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ModItems {
    /** Farm item id (e.g. "travelersgarden:wheat_farm") to the id of the crop it yields ("minecraft:wheat"). */
    public static final Map<String, String> SEED_TO_CROP_MAP = new LinkedHashMap<>();

    static {
        for (String crop : List.of("wheat", "carrot", "potato", "beetroot", "nether_wart", "red_mushroom", "brown_mushroom",
                "sweet_berries", "torchflower", "pitcher_plant")) {
            SEED_TO_CROP_MAP.put("travelersgarden:" + crop + "_farm", "minecraft:" + crop);
        }
    }

    /** Registers each farm item into the item registry, as the mod does when items register. */
    public static void register() {
        for (String id : SEED_TO_CROP_MAP.keySet()) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id), new Item(new Item.Properties()));
        }
    }
}
