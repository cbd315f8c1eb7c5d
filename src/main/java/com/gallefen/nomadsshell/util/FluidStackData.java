/*
 * Pairs a registry fluid with an integer amount. CODEC stores the fluid by registry name, and
 * STREAM_CODEC sends its registry id followed by a VarInt amount. EMPTY and isEmpty both use the
 * registry's minecraft:empty fluid as the marker for no fluid.
 */
package com.gallefen.nomadsshell.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/**
 * Simplified fluid data for serialization
 */
public record FluidStackData(Fluid fluid, int amount) {

    /**
     * Resolved from the fluid registry once, when the class loads, with amount 0.
     */
    public static final FluidStackData EMPTY = new FluidStackData(
            BuiltInRegistries.FLUID.get(ResourceLocation.withDefaultNamespace("empty")), 0);

    public static final Codec<FluidStackData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("fluid").forGetter(FluidStackData::fluid),
            Codec.INT.fieldOf("amount").forGetter(FluidStackData::amount)).apply(instance, FluidStackData::new));

    /**
     * Fluid is encoded before amount and decoded in that same order by composite.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStackData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.registry(BuiltInRegistries.FLUID.key()),
            FluidStackData::fluid,
            ByteBufCodecs.VAR_INT,
            FluidStackData::amount,
            FluidStackData::new);

    /**
     * Empty covers three cases: a null fluid, any amount of 0 or below (for example -5 water), and
     * the empty fluid at any amount.
     */
    public boolean isEmpty() {
        return fluid == null || amount <= 0 ||
                fluid == BuiltInRegistries.FLUID.get(ResourceLocation.withDefaultNamespace("empty"));
    }
}
