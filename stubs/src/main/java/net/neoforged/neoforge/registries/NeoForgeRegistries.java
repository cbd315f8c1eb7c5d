// Stand-in for the host (NeoForge): NeoForge's own registries, opened for registration with the built-in ones.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Only fluid types, added to the root registry on class load; NeoForge has many more.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class NeoForgeRegistries {
    public static final Registry<FluidType> FLUID_TYPES = new MappedRegistry<>(Keys.FLUID_TYPES);

    static {
        Registry.register((Registry) BuiltInRegistries.REGISTRY, (ResourceKey) ResourceKey.create((ResourceKey) BuiltInRegistries.REGISTRY.key(), Keys.FLUID_TYPES.location()), FLUID_TYPES);
    }

    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_type"));
    }
}
