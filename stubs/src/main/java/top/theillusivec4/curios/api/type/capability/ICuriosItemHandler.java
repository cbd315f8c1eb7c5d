// Stand-in for the host (Curios): an entity's curio slots.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;

public interface ICuriosItemHandler {
    /** The first equipped curio that matches the filter. */
    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);

    /** Puts a stack into the slot of the given type and index. */
    void setEquippedCurio(String identifier, int index, ItemStack stack);
}
