// Stand-in for the host (Minecraft): the type of one data component, with its save codec (stacks cross the network in their saved form).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    /** Null for a transient component (not saved). */
    Codec<T> codec();

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
        /**
         * The stream codec is ignored here; the host keeps it to sync the component over the
         * network.
         */
        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { return this; }

        public DataComponentType<T> build() {
            Codec<T> c = codec;
            return new DataComponentType<>() {
                @Override public Codec<T> codec() { return c; }
                @Override public String toString() {
                    var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
                    return id == null ? "[unregistered]" : id.toString();
                }
            };
        }
    }
}
