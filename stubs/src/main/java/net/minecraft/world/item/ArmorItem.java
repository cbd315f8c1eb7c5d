// Stand-in for the host (Minecraft): an item worn in an armour slot.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() { return type; }
    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }
    @Override public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) {
        return material.value().repairIngredient().get().test(repairCandidate);
    }
    public Holder<ArmorMaterial> getMaterial() { return material; }
    public int getDefense() { return material.value().getDefense(type); }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet", 11), CHESTPLATE(EquipmentSlot.CHEST, "chestplate", 16), LEGGINGS(EquipmentSlot.LEGS, "leggings", 15),
        BOOTS(EquipmentSlot.FEET, "boots", 13), BODY(EquipmentSlot.BODY, "body", 16);

        private final EquipmentSlot slot;
        private final String name;
        private final int durability;

        Type(EquipmentSlot slot, String name, int durability) { this.slot = slot; this.name = name; this.durability = durability; }

        public EquipmentSlot getSlot() { return slot; }
        public int getDurability(int factor) { return durability * factor; }
        public String getName() { return name; }
    }
}
