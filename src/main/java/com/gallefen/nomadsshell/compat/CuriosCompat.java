/*
 * Finds a player's worn shell item, first in the vanilla chest slot and then among Curios slots,
 * and forwards renderer, predicate and capability registration to Curios. All of it goes through
 * reflection, so the class loads and runs without Curios on the classpath. Every Curios entry
 * point first calls isCuriosAvailable, which repeats its reflective checks on each call instead of
 * caching the answer. Reflective failures are swallowed: lookups fall back to ItemStack.EMPTY,
 * false or Optional.empty(), and registrations simply do not happen.
 */
package com.gallefen.nomadsshell.compat;

import com.gallefen.nomadsshell.item.ShellItem;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.capabilities.ICapabilityProvider;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Curios API için isteğe bağlı, reflection tabanlı uyumluluk katmanı.
 */
public class CuriosCompat {

    /** Curios API merkezi kontrolü */
    public static boolean isCuriosAvailable() {
        // Any Throwable from the ModList lookup is ignored and the check falls through to the
        // class probe; only a successful lookup reporting "curios" as not loaded returns false
        // here.
        try {
            // Mod list kontrolü
            Class<?> modListClass = Class.forName("net.neoforged.fml.ModList");
            Object modList = modListClass.getMethod("get").invoke(null);
            boolean loaded = (boolean) modList.getClass().getMethod("isLoaded", String.class).invoke(modList, "curios");
            if (!loaded) return false;
        } catch (Throwable ignored) {}

        // Loading CuriosApi by name confirms the API classes are really present; only
        // ClassNotFoundException is turned into false.
        try {
            Class.forName("top.theillusivec4.curios.api.CuriosApi");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Giyilmiş shell'ı bul */
    public static ItemStack findWornShell(Player player) {
        // 1) Eski sistem: CHEST slot kontrolü
        ItemStack worn = player.getItemBySlot(EquipmentSlot.CHEST);
        // The chest slot is checked first, so a shell worn there wins over any shell in a Curios
        // slot and Curios is not queried at all.
        if (worn.getItem() instanceof ShellItem) return worn;

        // 2) Curios API entegrasyonu
        if (isCuriosAvailable()) {
            return findShellInCurios(player);
        }

        // Callers get ItemStack.EMPTY, never null, when no shell is found, with or without Curios.
        return ItemStack.EMPTY;
    }

    /** Reflection ile Curios API çağrısı */
    private static ItemStack findShellInCurios(Player player) {
        try {
            // Curios API classlarını reflection ile yükle
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Class<?> livingEntityClass = Class.forName("net.minecraft.world.entity.LivingEntity");
            Method getCuriosInventoryMethod = curiosApiClass.getMethod("getCuriosInventory", livingEntityClass);

            // Curios inventory'yi al
            Object optionalHandler = getCuriosInventoryMethod.invoke(null, player);
            // Class.forName on java.util.Optional resolves the same class as Optional.class;
            // isPresent and get are then called on it reflectively.
            Class<?> optionalClass = Class.forName("java.util.Optional");
            Object handler = null;

            // If getCuriosInventory returns something other than an Optional, or an empty one,
            // handler stays null and the method ends with ItemStack.EMPTY.
            if (optionalClass.isInstance(optionalHandler)) {
                boolean isPresent = (boolean) optionalClass.getMethod("isPresent").invoke(optionalHandler);
                if (isPresent) {
                    handler = optionalClass.getMethod("get").invoke(optionalHandler);
                }
            }

            if (handler != null) {
                // ICuriosItemHandler'da findFirstCurio metodunu çağır
                Method findFirstCurioMethod = handler.getClass().getMethod("findFirstCurio", Predicate.class);

                // Shell predicate
                Predicate<ItemStack> shellPredicate = stack -> stack.getItem() instanceof ShellItem;

                // İlk shell curio'yu bul
                Object result = findFirstCurioMethod.invoke(handler, shellPredicate);
                Object slotResult = null;

                // The findFirstCurio result is unwrapped the same way as the inventory; an empty
                // or non-Optional result leaves slotResult null, meaning no Curios slot holds a
                // shell.
                if (optionalClass.isInstance(result)) {
                    boolean isPresent = (boolean) optionalClass.getMethod("isPresent").invoke(result);
                    if (isPresent) {
                        slotResult = optionalClass.getMethod("get").invoke(result);
                    }
                }

                if (slotResult != null) {
                    // SlotResult'tan ItemStack'ı al
                    Method getStackMethod = slotResult.getClass().getMethod("stack");
                    return (ItemStack) getStackMethod.invoke(slotResult);
                }
            }

        } catch (Exception e) {
            // Curios API hatası durumunda sessizce devam et
        }

        // This is reached when there is no handler, no matching slot, or any caught exception,
        // including an InvocationTargetException wrapping an error thrown inside Curios.
        return ItemStack.EMPTY;
    }

    /** Curios inventory kontrolü */
    public static boolean hasCuriosInventory(Player player) {
        // True only when Curios is available and getCuriosInventory yields a present Optional for
        // this player; any exception counts as false.
        if (!isCuriosAvailable()) return false;

        try {
            // Curios inventory varlığını kontrol et
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Class<?> livingEntityClass = Class.forName("net.minecraft.world.entity.LivingEntity");
            Method getCuriosInventoryMethod = curiosApiClass.getMethod("getCuriosInventory", livingEntityClass);
            Object optionalHandler = getCuriosInventoryMethod.invoke(null, player);
            Class<?> optionalClass = Class.forName("java.util.Optional");
            if (optionalClass.isInstance(optionalHandler)) {
                return (boolean) optionalClass.getMethod("isPresent").invoke(optionalHandler);
            }
            return false;

        } catch (Exception e) {
            return false;
        }
    }

    /** Curios inventory'yi al */
    public static Optional<Object> getCuriosInventory(Player player) {
        // The handler comes back as a plain Object inside a new java.util.Optional, so callers
        // must use reflection on it too; ofNullable turns a null from get() into empty.
        if (!isCuriosAvailable()) return Optional.empty();

        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Class<?> livingEntityClass = Class.forName("net.minecraft.world.entity.LivingEntity");
            Method getCuriosInventoryMethod = curiosApiClass.getMethod("getCuriosInventory", livingEntityClass);
            Object optionalHandler = getCuriosInventoryMethod.invoke(null, player);
            Class<?> optionalClass = Class.forName("java.util.Optional");
            if (optionalClass.isInstance(optionalHandler)) {
                boolean isPresent = (boolean) optionalClass.getMethod("isPresent").invoke(optionalHandler);
                if (isPresent) {
                    Object value = optionalClass.getMethod("get").invoke(optionalHandler);
                    return Optional.ofNullable(value);
                }
            }
            return Optional.empty();

        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /** Curios renderer registration */
    public static void registerCuriosRenderer(Item item, Supplier<Object> rendererSupplier) {
        // Uses the static register(Item, Supplier) method; without Curios, or if that method
        // cannot be found or invoked, the item gets no Curios renderer and nothing is reported.
        if (!isCuriosAvailable()) return;

        try {
            Class<?> curiosRendererRegistryClass = Class.forName("top.theillusivec4.curios.api.client.CuriosRendererRegistry");
            Method registerMethod = curiosRendererRegistryClass.getMethod("register", Item.class, Supplier.class);
            registerMethod.invoke(null, item, rendererSupplier);

        } catch (Exception e) {
            // Registration error durumunda sessizce devam et
        }
    }

    /** Curios predicate registration */
    public static void registerCurioPredicate(
        ResourceLocation predicateId,
        Function<Object, Boolean> predicate
    ) {
        // registerCurioPredicate is looked up as a static CuriosApi method taking exactly
        // ResourceLocation and Function; any other signature makes getMethod throw, and the
        // predicate is silently not registered.
        if (!isCuriosAvailable()) return;

        try {
            Class<?> curiosApiClass = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method registerCurioPredicateMethod = curiosApiClass.getMethod("registerCurioPredicate", ResourceLocation.class, Function.class);
            registerCurioPredicateMethod.invoke(null, predicateId, predicate);

        } catch (Exception e) {
            // Predicate registration hatası durumunda sessizce devam et
        }
    }

    /** Curios capability registration */
    public static void registerCuriosCapability(
        RegisterCapabilitiesEvent event,
        Item item,
        BiFunction<ItemStack, Object, Object> capabilityProvider
    ) {
        if (!isCuriosAvailable()) return;

        try {
            Class<?> curiosCapabilityClass = Class.forName("top.theillusivec4.curios.api.CuriosCapability");
            // ITEM is read as a static field, hence get(null), and passed on untyped as the
            // capability argument.
            Object curiosCapabilityItem = curiosCapabilityClass.getField("ITEM").get(null);
            // The BiFunction is adapted to an ICapabilityProvider and the item is passed as the
            // varargs array that registerItem declares.
            ICapabilityProvider<ItemStack, Object, Object> provider = capabilityProvider::apply;
            // getMethod matches exact declared parameter types, so the varargs parameter has to be
            // named as ItemLike[].
            Method registerItemMethod = event.getClass().getMethod("registerItem", ItemCapability.class, ICapabilityProvider.class, ItemLike[].class);
            registerItemMethod.invoke(event, curiosCapabilityItem, provider, new ItemLike[] { item });

        } catch (Exception e) {
            // Capability registration hatası durumunda sessizce devam et
        }
    }
}
