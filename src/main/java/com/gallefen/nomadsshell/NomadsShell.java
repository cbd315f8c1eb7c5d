/*
 * Sets up the mod. The constructor attaches lifecycle listeners to the mod event bus, hands that
 * bus to each deferred registry, and registers a server config spec and a client config spec.
 * Common setup queues packet handler registration. When Curios is present, client setup loads a
 * layer class by name and registers one instance-making supplier as the Curios renderer for the
 * base shell and its seven tiered variants. Capability registration gives those same eight items
 * an ICurio proxy built by reflection, and primitiveDefault answers the proxy calls that its
 * switch leaves unhandled.
 */
package com.gallefen.nomadsshell;

import com.gallefen.nomadsshell.compat.CuriosCompat;
import com.gallefen.nomadsshell.config.OverlayConfig;
import com.gallefen.nomadsshell.config.ShellConfig;
import com.gallefen.nomadsshell.init.ModArmorMaterials;
import com.gallefen.nomadsshell.init.ModCreativeTabs;
import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.init.ModFluids;
import com.gallefen.nomadsshell.init.ModItems;
import com.gallefen.nomadsshell.init.ModMenuTypes;
import com.gallefen.nomadsshell.network.ModPacketHandler;
import com.mojang.logging.LogUtils;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

@Mod(NomadsShell.MODID)
public class NomadsShell {
    public static final String MODID = "nomadsshell";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The loader injects the mod's own event bus and container here. Listeners and deferred
     * registers must be attached to this bus before the loader fires the matching registration and
     * setup events, so all of this wiring happens in the constructor.
     */
    public NomadsShell(IEventBus modEventBus, ModContainer modContainer) {
        // Register mod lifecycle event listeners
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::clientSetup);
        modEventBus.addListener(this::registerPayloads);
        // addListener infers the event type from the method reference's parameter, so
        // registerCapabilities is subscribed by this line and not by its @SubscribeEvent
        // annotation.
        modEventBus.addListener(this::registerCapabilities);

        // Register deferred registries
        ModItems.register(modEventBus);
        ModMenuTypes.register(modEventBus);
        ModFluids.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        ModDataComponents.register(modEventBus);
        ModArmorMaterials.register(modEventBus);

        // Register server configuration
        modContainer.registerConfig(ModConfig.Type.SERVER, ShellConfig.SERVER_SPEC);
        // Register client configuration
        modContainer.registerConfig(ModConfig.Type.CLIENT, OverlayConfig.SPEC);
    }

    /**
     * Common setup phase (runs on both client and server).
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork runs the lambda on the main thread after parallel setup. This calls the
        // no-argument register overload, while registerPayloads separately calls register(event)
        // for payload registration.
        event.enqueueWork(() -> {
            // Register networking payloads and handlers
            ModPacketHandler.register();
        });
    }

    /**
     * Client setup phase (runs only on client).
     */
    private void clientSetup(final FMLClientSetupEvent event) {
        // Queued so the renderer registrations run on the main thread rather than during parallel
        // client setup.
        event.enqueueWork(() -> {
            // Register Curios renderer if available
            if (CuriosCompat.isCuriosAvailable()) {
                // Register the ShellLayer renderer for every shell item
                try {
                    // ShellLayer is looked up by name, so this class does not reference it
                    // directly. A missing class ends up in the ClassNotFoundException handler
                    // below.
                    Class<?> shellLayerClass = Class.forName("com.gallefen.nomadsshell.client.curios.ShellLayer");
                    // One supplier is shared by all eight items. Each get() builds a fresh
                    // ShellLayer through its no-argument constructor.
                    java.util.function.Supplier<Object> shellLayerSupplier = () -> {
                        try {
                            // getDeclaredConstructor finds a no-argument constructor of any
                            // visibility, but newInstance throws IllegalAccessException if that
                            // constructor is inaccessible. That exception is caught just below.
                            return shellLayerClass.getDeclaredConstructor().newInstance();
                        } catch (Exception e) {
                            LOGGER.error("Failed to create ShellLayer instance", e);
                            // The caller of get() receives null rather than an exception, so the
                            // failure only shows in the log.
                            return null;
                        }
                    };
                    
                    // Register for original shell item
                    com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosRenderer(
                        ModItems.shell.get(), 
                        shellLayerSupplier
                    );
                    
                    // Register for the tiered shells
                    com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosRenderer(
                        ModItems.COPPER_shell.get(),
                        shellLayerSupplier
                    );
                    com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosRenderer(
                        ModItems.IRON_shell.get(),
                        shellLayerSupplier
                    );
                    com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosRenderer(
                        ModItems.GOLD_shell.get(),
                        shellLayerSupplier
                    );
                    com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosRenderer(
                        ModItems.EMERALD_shell.get(),
                        shellLayerSupplier
                    );
                    com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosRenderer(
                        ModItems.DIAMOND_shell.get(),
                        shellLayerSupplier
                    );
                    com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosRenderer(
                        ModItems.DIAMOND_BLOCK_shell.get(),
                        shellLayerSupplier
                    );
                    // Adding a shell tier needs a registration here and a matching one in
                    // registerCapabilities, or the new item gets neither the renderer nor the
                    // curio capability.
                    com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosRenderer(
                        ModItems.NETHERITE_shell.get(),
                        shellLayerSupplier
                    );
                    
                } catch (ClassNotFoundException e) {
                    // Only a missing class is caught here. An exception thrown by
                    // registerCuriosRenderer escapes the enqueued work.
                    LOGGER.error("Failed to load ShellLayer class even though Curios is available", e);
                }
            }
        });
    }

    /**
     * Register custom network payloads.
     */
    private void registerPayloads(final net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent event) {
        // Register all custom payloads and their handlers
        ModPacketHandler.register(event);
    }

    /**
     * Register capabilities.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public void registerCapabilities(final net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) {
        // Register curio capability for the base shell item
        com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosCapability(
            event,
            ModItems.shell.get(),
            (stack, context) -> {
                // Return a simple ICurio implementation
                try {
                    // The lambda runs on every capability query for a stack, so each query repeats
                    // this lookup and builds a new proxy.
                    Class<?> iCurioClass = Class.forName("top.theillusivec4.curios.api.type.capability.ICurio");
                    // The proxy implements only ICurio and dispatches by method name alone, so
                    // overloads that share a name get the same answer.
                    return java.lang.reflect.Proxy.newProxyInstance(
                        iCurioClass.getClassLoader(),
                        new Class[]{iCurioClass},
                        (proxy, method, args) -> {
                            // Default implementations for ICurio methods
                            switch (method.getName()) {
                                // Returns EMPTY rather than the stack passed to the provider.
                                case "getStack": return ItemStack.EMPTY;
                                case "canEquipFromUse": return true;
                                // Every other ICurio method returns null, except ones declared with
                                // primitive return types, which get a primitive value instead.
                                default: return primitiveDefault(proxy, method, args);
                            }
                        }
                    );
                } catch (Exception e) {
                    // Any failure, such as Curios classes being absent, yields null, which the
                    // capability system treats as the item having no curio capability.
                    return null;
                }
            }
        );

        // Register curio capability for the tiered shells
        // Create a reusable capability provider function
        java.util.function.BiFunction<ItemStack, Object, Object> createCurioCapability = (stack, context) -> {
            // Builds the same proxy as the inline lambda for the base shell above. The two copies
            // are separate, so a change to one must be made in the other.
            try {
                Class<?> iCurioClass = Class.forName("top.theillusivec4.curios.api.type.capability.ICurio");
                return java.lang.reflect.Proxy.newProxyInstance(
                    iCurioClass.getClassLoader(),
                    new Class[]{iCurioClass},
                    (proxy, method, args) -> {
                        // Default implementations for ICurio methods
                        switch (method.getName()) {
                            case "getStack": return ItemStack.EMPTY;
                            case "canEquipFromUse": return true;
                            default: return primitiveDefault(proxy, method, args);
                        }
                    }
                );
            } catch (Exception e) {
                return null;
            }
        };

        // Each tier shares createCurioCapability, so all tiered shells answer ICurio calls
        // identically.
        com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosCapability(
            event,
            ModItems.COPPER_shell.get(),
            createCurioCapability
        );
        com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosCapability(
            event,
            ModItems.IRON_shell.get(),
            createCurioCapability
        );
        com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosCapability(
            event,
            ModItems.GOLD_shell.get(),
            createCurioCapability
        );
        com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosCapability(
            event,
            ModItems.EMERALD_shell.get(),
            createCurioCapability
        );
        com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosCapability(
            event,
            ModItems.DIAMOND_shell.get(),
            createCurioCapability
        );
        com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosCapability(
            event,
            ModItems.DIAMOND_BLOCK_shell.get(),
            createCurioCapability
        );
        com.gallefen.nomadsshell.compat.CuriosCompat.registerCuriosCapability(
            event,
            ModItems.NETHERITE_shell.get(),
            createCurioCapability
        );
    }

    /**
     * Proxy also routes hashCode, equals and toString through the handler. toString returns a
     * String, not a primitive, so it yields null. For example, a non-default method returning int
     * yields 0 and one returning boolean yields false.
     */
    private static Object primitiveDefault(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
        Class<?> type = method.getReturnType();
        // Object and void returns may be null, but returning null for a primitive return type
        // would make the proxy throw NullPointerException on unboxing, which is why the remaining
        // branches return boxed zeros.
        if (!type.isPrimitive() || type == void.class) return null;
        // Default interface methods run their own body through invokeDefault. This is reached only
        // for defaults with primitive returns; defaults returning objects got null at the previous
        // check.
        if (method.isDefault()) return java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args);
        // Identity-based hashCode stays consistent with the identity equals below.
        if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
        // args[0] is the other object, so two proxies are equal only if they are the same
        // instance.
        if (method.getName().equals("equals")) return proxy == args[0];
        if (type == boolean.class) return false;
        if (type == long.class) return 0L;
        if (type == float.class) return 0F;
        if (type == double.class) return 0D;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return '\0';
        // By this point int is the only primitive type left.
        return 0;
    }
}
