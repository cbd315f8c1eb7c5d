// Stand-in for the host (Minecraft): an item worn in an armour slot.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;

    /**
     * Builds no attribute modifiers from the material, unlike the game's armour, which grants its
     * defence, toughness and knockback resistance this way.
     */
    public ArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
    @Override public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) {
        return material.value().repairIngredient().get().test(repairCandidate);
    }
    public Holder<ArmorMaterial> getMaterial() { return material; }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11), CHESTPLATE(EquipmentSlot.CHEST, 16), LEGGINGS(EquipmentSlot.LEGS, 15),
        BOOTS(EquipmentSlot.FEET, 13), BODY(EquipmentSlot.BODY, 16);

        private final EquipmentSlot slot;
        private final int durability;

        Type(EquipmentSlot slot, int durability) { this.slot = slot; this.durability = durability; }

        public EquipmentSlot getSlot() { return slot; }
        public int getDurability(int factor) { return durability * factor; }
    }
}
