package com.gallefen.nomadsshell.util;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Registry access for saving and loading item stacks on either side.
 */
public class RegistryHelper {

    /**
     * The running server's registry access, else the client level's, else null.
     */
    public static HolderLookup.Provider getRegistryAccess() {
        // Checked first, so on an integrated server both sides use the server's registry access.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            return server.registryAccess();
        }
        // The side check keeps ClientAccess from ever loading on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            return ClientAccess.registryAccess();
        }
        return null;
    }

    /**
     * Only loaded on the client, so a dedicated server never resolves Minecraft.
     */
    private static class ClientAccess {
        static HolderLookup.Provider registryAccess() {
            Minecraft mc = Minecraft.getInstance();
            // Null on the title screen or between worlds, when there is no level yet. Callers must
            // handle a null result.
            return mc != null && mc.level != null ? mc.level.registryAccess() : null;
        }
    }
}
