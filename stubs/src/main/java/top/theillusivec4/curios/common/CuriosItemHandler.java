// Stand-in for the host (Curios): an entity's curio inventory: one stack for each slot type its entity type is given.
package top.theillusivec4.curios.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Gives each slot type one stack and no cosmetic stacks, and reports every found slot as visible
 * and not cosmetic; Curios sizes slot types from its slot data.
 */
public class CuriosItemHandler implements ICuriosItemHandler {
    private final LivingEntity entity;
    private final Map<String, SimpleContainer> curios = new LinkedHashMap<>();

    public CuriosItemHandler(LivingEntity entity, Collection<String> slotTypes) {
        this.entity = entity;
        for (String identifier : slotTypes) curios.put(identifier, new SimpleContainer(1));
    }

    /** The stacks of each slot type, by its identifier. */
    public Map<String, SimpleContainer> getCurios() {
        return curios;
    }

    @Override
    public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
        for (Map.Entry<String, SimpleContainer> type : curios.entrySet()) {
            for (int i = 0; i < type.getValue().getContainerSize(); i++) {
                ItemStack stack = type.getValue().getItem(i);
                if (!stack.isEmpty() && filter.test(stack)) return Optional.of(new SlotResult(new SlotContext(type.getKey(), entity, i, false, true), stack));
            }
        }
        return Optional.empty();
    }

    @Override
    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        SimpleContainer stacks = curios.get(identifier);
        if (stacks == null || index < 0 || index >= stacks.getContainerSize()) throw new IllegalArgumentException("No curio slot " + identifier + "#" + index);
        stacks.setItem(index, stack);
    }
}
