// Stand-in for the host (NeoForge): the registered payload types with their codec, handler and allowed directions.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class NetworkRegistry {
    private static final Map<ResourceLocation, PayloadRegistration<?>> PAYLOADS = new HashMap<>();

    public record PayloadRegistration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, boolean toServer, boolean toClient, String version) {
    }

    static void register(PayloadRegistration<?> registration) {
        ResourceLocation id = registration.type().id();
        if (PAYLOADS.putIfAbsent(id, registration) != null)
            throw new IllegalStateException("Payload " + id + " is already registered");
    }

    /** How many payload types are registered. */
    public static int size() {
        return PAYLOADS.size();
    }

    /** The registration of the payload type with this id, or null. */
    public static PayloadRegistration<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }
}
