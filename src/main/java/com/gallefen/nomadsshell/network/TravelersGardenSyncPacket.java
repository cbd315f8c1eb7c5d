/*
 * Carries the full garden state of the worn shell from the server to the client: slot counts,
 * speed bonus, plant tags, harvest buffer and the auto push flag. On the server, sendTo builds the
 * packet from the shell's components through fromServerPlayer, using the defaults 5, 5, 0 and
 * false. On the client, the handler writes every field back onto the locally worn shell, replacing
 * each component wholesale. The list codecs write a length prefix followed by the entries, so
 * entry order and slot positions arrive intact.
 */
package com.gallefen.nomadsshell.network;

import com.gallefen.nomadsshell.init.ModDataComponents;
import com.gallefen.nomadsshell.item.ShellItem;
import com.gallefen.nomadsshell.util.ItemStackData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TravelersGardenSyncPacket(
        int plantSlots,
        int harvestSlots,
        int speedBonus,
        List<CompoundTag> plants,
        List<ItemStackData> buffer,
        boolean autoPushEnabled) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TravelersGardenSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nomadsshell", "travelers_garden_sync"));

    private static final StreamCodec<RegistryFriendlyByteBuf, List<CompoundTag>> PLANTS_CODEC =
            StreamCodec.of((buf, list) -> {
                buf.writeVarInt(list.size());
                for (CompoundTag tag : list)
                    buf.writeNbt(tag);
            }, buf -> {
                int size = buf.readVarInt();
                // Because the size comes from the buffer, the list is allocated to the announced
                // length before any entry is read.
                List<CompoundTag> out = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    CompoundTag t = buf.readNbt();
                    // A missing tag is replaced with an empty tag rather than skipped, so the list
                    // keeps its length and later plants keep their slot indices.
                    if (t == null)
                        t = new CompoundTag();
                    out.add(t);
                }
                return out;
            });

    private static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStackData>> BUFFER_CODEC =
            StreamCodec.of((buf, list) -> {
                buf.writeVarInt(list.size());
                for (ItemStackData d : list)
                    ItemStackData.STREAM_CODEC.encode(buf, d);
            }, buf -> {
                int size = buf.readVarInt();
                List<ItemStackData> out = new ArrayList<>(size);
                for (int i = 0; i < size; i++)
                    out.add(ItemStackData.STREAM_CODEC.decode(buf));
                return out;
            });

    /**
     * The field order here is the wire order, and it is the same on both sides because the codec
     * both writes and reads it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TravelersGardenSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TravelersGardenSyncPacket::plantSlots,
                    ByteBufCodecs.VAR_INT, TravelersGardenSyncPacket::harvestSlots,
                    ByteBufCodecs.VAR_INT, TravelersGardenSyncPacket::speedBonus,
                    PLANTS_CODEC, TravelersGardenSyncPacket::plants,
                    BUFFER_CODEC, TravelersGardenSyncPacket::buffer,
                    ByteBufCodecs.BOOL, TravelersGardenSyncPacket::autoPushEnabled,
                    TravelersGardenSyncPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TravelersGardenSyncPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Uses the client game instance, so this handler is meant for packets received on the
            // client side.
            var mc = Minecraft.getInstance();
            if (mc.player == null)
                return;
            ItemStack shell = ShellItem.findWornshell(mc.player);
            // If no shell is worn when the packet arrives, the state is dropped; the client keeps
            // its older values until another sync reaches a worn shell.
            if (shell.isEmpty())
                return;
            shell.set(ModDataComponents.TG_PLANT_SLOTS.get(), packet.plantSlots);
            shell.set(ModDataComponents.TG_HARVEST_SLOTS.get(), packet.harvestSlots);
            shell.set(ModDataComponents.TG_SPEED_BONUS.get(), packet.speedBonus);
            // The lists from the decoded packet are stored directly as the component values.
            shell.set(ModDataComponents.TG_PLANTS.get(), packet.plants);
            shell.set(ModDataComponents.TG_HARVEST_BUFFER.get(), packet.buffer);
            shell.set(ModDataComponents.TG_AUTO_PUSH_ENABLED.get(), packet.autoPushEnabled);
        });
    }

    public static TravelersGardenSyncPacket fromServerPlayer(ServerPlayer sp) {
        ItemStack shell = ShellItem.findWornshell(sp);
        int plantSlots = shell.getOrDefault(ModDataComponents.TG_PLANT_SLOTS.get(), 5);
        int harvestSlots = shell.getOrDefault(ModDataComponents.TG_HARVEST_SLOTS.get(), 5);
        int speedBonus = shell.getOrDefault(ModDataComponents.TG_SPEED_BONUS.get(), 0);
        // Copies the stored lists into new ArrayLists, so the packet holds its own lists. The tags
        // and entries inside them are shared with the shell, not copied.
        List<CompoundTag> plants = new ArrayList<>(shell.getOrDefault(ModDataComponents.TG_PLANTS.get(), new ArrayList<>()));
        List<ItemStackData> buffer = new ArrayList<>(shell.getOrDefault(ModDataComponents.TG_HARVEST_BUFFER.get(), new ArrayList<>()));
        boolean autoPush = shell.getOrDefault(ModDataComponents.TG_AUTO_PUSH_ENABLED.get(), false);
        return new TravelersGardenSyncPacket(plantSlots, harvestSlots, speedBonus, plants, buffer, autoPush);
    }

    public static void sendTo(ServerPlayer sp) {
        // Builds the packet from the server's current shell state at call time, so it should be
        // called after the action's changes are stored.
        PacketDistributor.sendToPlayer(sp, fromServerPlayer(sp));
    }
}
