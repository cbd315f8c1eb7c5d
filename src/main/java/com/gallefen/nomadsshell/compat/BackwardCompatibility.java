package com.gallefen.nomadsshell.compat;

import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.item.ShellTier;

import net.minecraft.world.item.ItemStack;

/**
 * Eski sistemle geriye uyumluluk sağlar
 */
public class BackwardCompatibility {

    /**
     * Eski shell yığınını kontrol eder; şu an her durumda yığını
     * değiştirmeden döndürür
     */
    public static ItemStack convertOldshell(ItemStack oldshell) {
        // Every path returns the same stack unchanged; the tier check has no effect on the result.
        if (oldshell.getItem() instanceof ShellItem shellItem) {
            // Item zaten yeni sistem için
            ShellTier tier = shellItem.getTier();
            if (tier == ShellTier.LEATHER) {
                // Varsayılan leather shell
                return oldshell;
            }
        }

        return oldshell;
    }

    /**
     * Shell geçerli bir tier'a sahip mi kontrol et
     */
    public static boolean isValidTieredshell(ItemStack stack) {
        // Non-shell items, including an empty stack, give false; a shell only counts when getTier
        // is non-null.
        return stack.getItem() instanceof ShellItem shellItem &&
               shellItem.getTier() != null;
    }
}
