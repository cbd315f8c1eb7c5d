// Stand-in for the host (Curios): each living entity's curio inventory, with the slot types the entities data files give its type.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosItemHandler;
import top.theillusivec4.curios.common.data.CuriosEntityManager;

public final class CuriosApi {
    public static final String MODID = "curios";
    private static final Map<LivingEntity, CuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        if (livingEntity == null) return Optional.empty();
        Set<String> slotTypes = CuriosEntityManager.getSlots(livingEntity.getType());
        if (slotTypes.isEmpty()) return Optional.empty();
        return Optional.of(INVENTORIES.computeIfAbsent(livingEntity, entity -> new CuriosItemHandler(entity, slotTypes)));
    }
}
