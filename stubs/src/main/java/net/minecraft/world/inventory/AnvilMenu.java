// Stand-in for the host (Minecraft): the anvil menu; renames and repairs, with an experience cost.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Repairs and renames like the game's anvil, but merges no enchantments from the second slot, and
 * it leaves the anvil block undamaged when a result is taken, while the game may chip or break it
 * outside creative mode.
 */
public class AnvilMenu extends ItemCombinerMenu {
    private int repairItemCountCost;
    /**
     * Nothing here assigns this field, unlike the game's setItemName, so it stays null and the
     * rename branch can only strip an existing custom name.
     */
    private String itemName;
    private final DataSlot cost = DataSlot.standalone();

    public AnvilMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId, playerInventory, access);
        addDataSlot(cost);
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return (player.hasInfiniteMaterials() || player.experienceLevel >= cost.get()) && cost.get() > 0;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        if (!player.getAbilities().instabuild) player.giveExperienceLevels(-cost.get());
        inputSlots.setItem(0, ItemStack.EMPTY);
        ItemStack material = inputSlots.getItem(1);
        if (repairItemCountCost > 0 && !material.isEmpty() && material.getCount() > repairItemCountCost) {
            material.shrink(repairItemCountCost);
            inputSlots.setItem(1, material);
        } else {
            inputSlots.setItem(1, ItemStack.EMPTY);
        }
        cost.set(0);
    }

    @Override
    public void createResult() {
        ItemStack input = inputSlots.getItem(0);
        cost.set(1);
        repairItemCountCost = 0;
        if (input.isEmpty()) {
            setResult(ItemStack.EMPTY, 0);
            return;
        }
        ItemStack result = input.copy();
        ItemStack material = inputSlots.getItem(1);
        int changes = 0;
        long baseCost = (long) input.getOrDefault(DataComponents.REPAIR_COST, 0) + material.getOrDefault(DataComponents.REPAIR_COST, 0);
        if (!material.isEmpty()) {
            if (result.isDamageableItem() && result.getItem().isValidRepairItem(input, material)) {
                int repair = Math.min(result.getDamageValue(), result.getMaxDamage() / 4);
                if (repair <= 0) {
                    setResult(ItemStack.EMPTY, 0);
                    return;
                }
                int used;
                for (used = 0; repair > 0 && used < material.getCount(); used++) {
                    result.setDamageValue(result.getDamageValue() - repair);
                    changes++;
                    repair = Math.min(result.getDamageValue(), result.getMaxDamage() / 4);
                }
                repairItemCountCost = used;
            } else if (result.isDamageableItem() && result.is(material.getItem())) {
                int left = input.getMaxDamage() - input.getDamageValue();
                int right = material.getMaxDamage() - material.getDamageValue() + result.getMaxDamage() * 12 / 100;
                int damage = Math.max(0, result.getMaxDamage() - (left + right));
                if (damage < result.getDamageValue()) {
                    result.setDamageValue(damage);
                    changes += 2;
                }
            } else {
                setResult(ItemStack.EMPTY, 0);
                return;
            }
        }
        int renameCost = 0;
        if (itemName != null && !itemName.isBlank()) {
            if (!itemName.equals(input.getHoverName().getString())) {
                renameCost = 1;
                changes += renameCost;
                result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
            }
        } else if (input.has(DataComponents.CUSTOM_NAME)) {
            renameCost = 1;
            changes += renameCost;
            result.remove(DataComponents.CUSTOM_NAME);
        }
        int total = (int) Math.min(baseCost + changes, Integer.MAX_VALUE);
        if (changes <= 0) result = ItemStack.EMPTY;
        if (renameCost == changes && renameCost > 0 && total >= 40) total = 39;
        if (total >= 40 && !player.getAbilities().instabuild) result = ItemStack.EMPTY;
        if (!result.isEmpty()) {
            int repairCost = Math.max(result.getOrDefault(DataComponents.REPAIR_COST, 0), material.getOrDefault(DataComponents.REPAIR_COST, 0));
            if (renameCost != changes || renameCost == 0) repairCost = calculateIncreasedRepairCost(repairCost);
            result.set(DataComponents.REPAIR_COST, repairCost);
        }
        setResult(result, total);
    }

    private void setResult(ItemStack result, int value) {
        resultSlots.setItem(0, result);
        cost.set(value);
        broadcastChanges();
    }

    public static int calculateIncreasedRepairCost(int oldRepairCost) {
        return (int) Math.min(oldRepairCost * 2L + 1L, Integer.MAX_VALUE);
    }

}
