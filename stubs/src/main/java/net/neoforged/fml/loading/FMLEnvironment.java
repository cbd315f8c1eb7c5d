// Stand-in for the host (NeoForge FML): facts about the running environment; the launcher sets them.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side; the launcher sets it before the mod is constructed. */
    public static Dist dist = Dist.CLIENT;
}
