package com.gallefen.nomadsshell.init;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModArmorMaterials {
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS = DeferredRegister.create(BuiltInRegistries.ARMOR_MATERIAL, "nomadsshell");

    /**
     * Low defence, since the Guardian widget adds armour itself; no texture layers, since
     * ShellArmorLayer draws the shell.
     */
    public static final Holder<ArmorMaterial> shell = ARMOR_MATERIALS.register("shell", () -> {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            defense.put(type, 1);
        }
        // Every slot gets 1 defence and no enchantability, repair ingredient, texture layers,
        // toughness or knockback resistance. ShellArmorLayer draws the look and the Guardian
        // widget adds the armour.
        return new ArmorMaterial(defense, 0, SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.EMPTY, List.of(), 0.0F, 0.0F);
    });

    /**
     * Must run on the mod event bus before the items are built.
     */
    public static void register(IEventBus eventBus) {
        // The holder resolves only after this registry has fired, so shell must not be read before
        // that.
        ARMOR_MATERIALS.register(eventBus);
    }
}
