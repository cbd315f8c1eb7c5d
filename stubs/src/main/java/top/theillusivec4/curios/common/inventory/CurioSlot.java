// Stand-in for the host (Curios): a menu slot over one curio stack; it takes only the items in its slot type's tag, curios:<identifier>.
package top.theillusivec4.curios.common.inventory;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;

public class CurioSlot extends Slot {
    private final String identifier;

    public CurioSlot(Container stacks, String identifier, int index, int x, int y) {
        super(stacks, index, x, y);
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Only the tag is checked here; Curios also applies slot validators.
        return stack.is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(CuriosApi.MODID, identifier)));
    }
}
