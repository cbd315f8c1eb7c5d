/*
 * Pushes the server's plant list for the worn shell to the client and stores it on the client's
 * copy of that shell. Each plant is a CompoundTag; the codec writes a count followed by the tags.
 * The handler replaces the TG_PLANTS data component on the stack returned by
 * ShellItem.findWornshell with the decoded list.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UpdatePlantProgressPacket(List<CompoundTag> plants) implements CustomPacketPayload {
    public static final Type<UpdatePlantProgressPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("nomadsshell", "update_plant_progress"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UpdatePlantProgressPacket> STREAM_CODEC = StreamCodec.composite(
        StreamCodec.of(
            // Encoder
            (buf, plants) -> {
                // A fixed 4-byte int count comes before the tags, and decode reads it back with
                // readInt, so the two must stay paired.
                buf.writeInt(plants.size());
                for (CompoundTag plant : plants) {
                    buf.writeNbt(plant);
                }
            },
            // Decoder
            buf -> {
                int size = buf.readInt();
                List<CompoundTag> plants = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    CompoundTag plant = buf.readNbt();
                    // Null tags are skipped, so the decoded list can be shorter than the written
                    // count. For example, a count of 3 with one null tag yields 2 plants.
                    if (plant != null) {
                        plants.add(plant);
                    }
                }
                return plants;
            }
        ),
        UpdatePlantProgressPacket::plants,
        UpdatePlantProgressPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final UpdatePlantProgressPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // If there is no local player, or no worn shell below, the update is dropped silently
            // and nothing keeps it for later.
            if (mc.player == null) return;
            
            ItemStack shellStack = ShellItem.findWornshell(mc.player);
            if (shellStack.isEmpty()) return;
            
            // Update client-side item stack with the latest plant data from server
            shellStack.set(ModDataComponents.TG_PLANTS.get(), packet.plants);
        });
    }
}
