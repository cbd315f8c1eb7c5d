// Stand-in for the host (Curios): an entity's curio inventory with the single "back" slot.
package top.theillusivec4.curios.common;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class CuriosBackSlotHandler implements ICuriosItemHandler {
    public static final String BACK = "back";
    private final LivingEntity entity;
    private ItemStack back = ItemStack.EMPTY;

    public CuriosBackSlotHandler(LivingEntity entity) {
        this.entity = entity;
    }

    @Override
    public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
        if (back.isEmpty() || !filter.test(back)) return Optional.empty();
        return Optional.of(new SlotResult(new SlotContext(BACK, entity, 0, false, true), back));
    }

    @Override
    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        if (!BACK.equals(identifier) || index != 0) throw new IllegalArgumentException("No curio slot " + identifier + "#" + index);
        back = stack;
    }
}
