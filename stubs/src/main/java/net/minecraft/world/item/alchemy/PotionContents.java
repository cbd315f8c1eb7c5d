// Stand-in for the host (Minecraft): the potion component of a potion-like stack.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());

    /**
     * Encodes through a compound tag for both codecs. Unlike the host, whose codec also accepts a
     * bare potion id and fails on an unknown id, fromTag drops an unknown potion or effect id and
     * decodes the rest.
     */
    public static final Codec<PotionContents> CODEC = CompoundTag.CODEC.xmap(PotionContents::fromTag, PotionContents::toTag);
    public static final StreamCodec<RegistryFriendlyByteBuf, PotionContents> STREAM_CODEC = new StreamCodec<>() {
        @Override public PotionContents decode(RegistryFriendlyByteBuf buf) { return fromTag(ByteBufCodecs.COMPOUND_TAG.decode(buf)); }
        @Override public void encode(RegistryFriendlyByteBuf buf, PotionContents value) { ByteBufCodecs.COMPOUND_TAG.encode(buf, value.toTag()); }
    };

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), Optional.empty(), List.of()); }

    public boolean is(Holder<Potion> potion) { return this.potion.isPresent() && this.potion.get().value() == potion.value(); }

    private CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        potion.ifPresent(p -> tag.putString("potion", BuiltInRegistries.POTION.getKey(p.value()).toString()));
        customColor.ifPresent(c -> tag.putInt("custom_color", c));
        if (!customEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : customEffects) {
                CompoundTag et = new CompoundTag();
                et.putString("id", BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()).toString());
                et.putInt("amplifier", e.getAmplifier());
                et.putInt("duration", e.getDuration());
                et.putBoolean("ambient", e.isAmbient());
                et.putBoolean("show_particles", e.isVisible());
                et.putBoolean("show_icon", e.showIcon());
                list.add(et);
            }
            tag.put("custom_effects", list);
        }
        return tag;
    }

    private static PotionContents fromTag(CompoundTag tag) {
        Optional<Holder<Potion>> potion = tag.contains("potion")
                ? BuiltInRegistries.POTION.getHolder(ResourceLocation.parse(tag.getString("potion"))).map(h -> (Holder<Potion>) h)
                : Optional.empty();
        Optional<Integer> color = tag.contains("custom_color") ? Optional.of(tag.getInt("custom_color")) : Optional.empty();
        List<MobEffectInstance> effects = new ArrayList<>();
        ListTag list = tag.getList("custom_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag et = list.getCompound(i);
            Optional<Holder<MobEffect>> effect = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(et.getString("id"))).map(h -> (Holder<MobEffect>) h);
            effect.ifPresent(e -> effects.add(new MobEffectInstance(e, et.getInt("duration"), et.getInt("amplifier"),
                    et.getBoolean("ambient"), et.getBoolean("show_particles"), et.getBoolean("show_icon"))));
        }
        return new PotionContents(potion, color, List.copyOf(effects));
    }
}
