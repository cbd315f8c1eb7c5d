// Stand-in for the host (NeoForge FML): which mods are loaded; the launcher names them.
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Stand-in: the launcher replaces the set of loaded mod ids. */
    public void setLoadedMods(Collection<String> modIds) {
        loaded.clear();
        loaded.addAll(modIds);
    }
}
