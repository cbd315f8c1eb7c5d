// Stand-in for the host (Curios): the behaviour of an item worn in a curio slot.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

public interface ICurio {
    ItemStack getStack();

    default boolean canEquipFromUse(SlotContext slotContext) {
        return false;
    }
}
