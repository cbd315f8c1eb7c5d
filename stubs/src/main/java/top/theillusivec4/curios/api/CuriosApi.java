// Stand-in for the host (Curios): each living entity's curio slots; here one "back" slot per entity.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosBackSlotHandler;

public final class CuriosApi {
    public static final String MODID = "curios";
    private static final Map<LivingEntity, CuriosBackSlotHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        if (livingEntity == null) return Optional.empty();
        return Optional.of(INVENTORIES.computeIfAbsent(livingEntity, CuriosBackSlotHandler::new));
    }
}
