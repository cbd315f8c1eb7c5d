// Stand-in for the host (Curios): the item capability that makes a stack a curio.
package top.theillusivec4.curios.api;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.ItemCapability;
import top.theillusivec4.curios.api.type.capability.ICurio;

public class CuriosCapability {
    public static final ItemCapability<ICurio, Void> ITEM =
            ItemCapability.create(ResourceLocation.fromNamespaceAndPath(CuriosApi.MODID, "item"), ICurio.class, Void.class);
}
