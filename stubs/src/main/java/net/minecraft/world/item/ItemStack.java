// Stand-in for the host (Minecraft): a count of one item with its data components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            return fromTag(ByteBufCodecs.COMPOUND_TAG.decode(buf));
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            ByteBufCodecs.COMPOUND_TAG.encode(buf, stack.toTag());
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            return stack;
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Void unused) {
        this.item = null;
        this.components = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>();
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    // ---- item and count ----
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int amount) { setCount(getCount() + amount); }
    public void shrink(int amount) { grow(-amount); }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack part = copyWithCount(n);
        shrink(n);
        return part;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }

    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(Item item) { return getItem() == item; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && getItem().builtInRegistryHolder().is(tag); }
    public Stream<TagKey<Item>> getTags() { return isEmpty() ? Stream.empty() : getItem().builtInRegistryHolder().tags(); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    /** NeoForge: the item's crafting remainder for this stack. */
    public ItemStack getCraftingRemainingItem() { return getItem().getCraftingRemainingItem(this); }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, getItem().getDefaultMaxStackSize()); }

    // ---- data components ----
    @Nullable @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    /**
     * Only components set on this stack are visible, because a fresh stack starts with an empty
     * map. So get, has and getOrDefault report nothing for MAX_STACK_SIZE, MAX_DAMAGE or FOOD
     * unless they were set. In Minecraft, a stack also reports its item's default components.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        Object value = components.get(type);
        return value != null ? (T) value : defaultValue;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @Nullable @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @Nullable @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return this == EMPTY ? null : (T) components.remove(type); }

    public <T> T update(DataComponentType<T> type, T defaultValue, UnaryOperator<T> updater) {
        T value = updater.apply(getOrDefault(type, defaultValue));
        set(type, value);
        return value;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- damage, names, enchantments, food, fuel ----
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, getItem().getMaxDamage()); }
    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }
    /** NeoForge's IItemStackExtension: whether an anvil may repair this stack. */
    public boolean isRepairable() { return isDamageableItem(); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /** The lines shown when hovering the stack: its name, then what its item adds. */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, @Nullable net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        // Gives only the hover name and what the item appends. Minecraft's version also adds lines
        // from components such as enchantments and lore, and with advanced tooltips the item id
        // and durability.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }
    public void enchant(Holder<Enchantment> enchantment, int level) {
        // Writes to ENCHANTMENTS even for an enchanted book. In Minecraft, enchanting an enchanted
        // book updates its STORED_ENCHANTMENTS component instead.
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(getEnchantments());
        mutable.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, mutable.toImmutable());
    }

    /** NeoForge's IItemStackExtension. */
    @Nullable public FoodProperties getFoodProperties(@Nullable LivingEntity entity) {
        return isEmpty() ? null : getItem().getFoodProperties(this, entity);
    }

    /** NeoForge's IItemStackExtension: ticks this stack burns as furnace fuel, 0 if it is no fuel. */
    public int getBurnTime(@Nullable RecipeType<?> recipeType) {
        // Only the items in Fuel.TIMES burn, and recipeType is ignored. In NeoForge the value
        // comes from the item and the furnace_fuels data map, so other vanilla fuels such as logs
        // or wooden tools give 0 here but burn there.
        return isEmpty() ? 0 : Fuel.TIMES.getOrDefault(getItem(), 0);
    }

    /** The vanilla furnace fuel values (NeoForge serves them from its furnace_fuels data map). */
    private static final class Fuel {
        static final Map<Item, Integer> TIMES = Map.of(Items.LAVA_BUCKET, 20000, Items.COAL_BLOCK, 16000, Items.BLAZE_ROD, 2400,
                Items.COAL, 1600, Items.CHARCOAL, 1600, Items.OAK_PLANKS, 300, Items.STICK, 100);
    }

    // ---- saving ----
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return toTag();
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        ItemStack stack = tag instanceof CompoundTag c ? fromTag(c) : EMPTY;
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            Tag value = encodeComponent(e.getKey(), e.getValue());
            if (value != null) comps.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString(), value);
        }
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    private static ItemStack fromTag(CompoundTag tag) {
        if (!tag.contains("id")) return EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag comps = tag.getCompound("components");
        for (String key : comps.getAllKeys()) {
            ResourceLocation typeId = ResourceLocation.tryParse(key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null || type.codec() == null) continue;
            type.codec().parse(NbtOps.INSTANCE, comps.get(key)).result().ifPresent(v -> stack.components.put(type, v));
        }
        return stack;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static <T> Tag encodeComponent(DataComponentType<T> type, Object value) {
        Codec<T> codec = type.codec();
        return codec == null ? null : codec.encodeStart(NbtOps.INSTANCE, (T) value).result().orElse(null);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
