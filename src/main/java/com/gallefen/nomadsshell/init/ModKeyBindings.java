/*
 * Declares six client-only key mappings: opening the shell, raising or lowering its height and
 * width, and an admin config key. Each mapping takes a translation key, a default key code and a
 * category key. All six share one category, so they are grouped together in the controls screen.
 */
package com.gallefen.nomadsshell.init;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ModKeyBindings {

    public static final KeyMapping OPEN_shell = new KeyMapping(
            "key.nomadsshell.open_shell",
            InputConstants.KEY_B,
            "key.categories.NomadsShell"
    );

    /**
     * The arrow keys are the defaults: up and down for height, right and left for width.
     */
    public static final KeyMapping INCREASE_HEIGHT = new KeyMapping(
            "key.nomadsshell.increase_height",
            InputConstants.KEY_UP,
            "key.categories.NomadsShell"
    );

    public static final KeyMapping DECREASE_HEIGHT = new KeyMapping(
            "key.nomadsshell.decrease_height",
            InputConstants.KEY_DOWN,
            "key.categories.NomadsShell"
    );

    public static final KeyMapping INCREASE_WIDTH = new KeyMapping(
            "key.nomadsshell.increase_width",
            InputConstants.KEY_RIGHT,
            "key.categories.NomadsShell"
    );

    public static final KeyMapping DECREASE_WIDTH = new KeyMapping(
            "key.nomadsshell.decrease_width",
            InputConstants.KEY_LEFT,
            "key.categories.NomadsShell"
    );

    /**
     * Defaults to F8.
     */
    public static final KeyMapping ADMIN_CONFIG = new KeyMapping(
            "key.nomadsshell.admin_config",
            InputConstants.KEY_F8,
            "key.categories.NomadsShell"
    );
}
