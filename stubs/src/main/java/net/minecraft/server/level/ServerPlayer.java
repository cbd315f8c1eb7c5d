// Stand-in for the host (Minecraft): a player on the server (no network connection of its own).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

import java.util.OptionalInt;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ServerPlayer extends Player {
    /** Host hook: opens the client side of a menu the server just opened (set by the launcher). */
    public static MenuOpener menuOpener = (player, menu, title, extraData) -> { };
    /** Host hook: where chat messages to the player go. */
    public static BiConsumer<ServerPlayer, Component> messageSink = (player, message) -> System.out.println(message.getString());

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private float respawnAngle;
    private boolean respawnForced;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, level.getSharedSpawnPos(), 0, gameProfile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl();
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yaw, float pitch) {
        ServerLevel old = serverLevel();
        // Changing level here only moves the player from one level's player list to the other's,
        // with none of the packets the host sends the client.
        if (newLevel != old) {
            old.removePlayerImmediately(this, Entity.RemovalReason.CHANGED_DIMENSION);
            setLevel(newLevel);
            newLevel.addNewPlayer(this);
        }
        moveTo(x, y, z, yaw, pitch);
        fallDistance = 0;
    }

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, getPermissionLevel());
    }

    @Override
    public void sendSystemMessage(Component message) {
        // The message goes to messageSink instead of being sent as a chat packet over the
        // connection.
        messageSink.accept(this, message);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // The client side opens through the menuOpener hook instead of an open-screen packet, and
        // the menu gets none of the host's slot synchronisation.
        menuOpener.open(this, menu, provider.getDisplayName(), extraDataWriter);
        return OptionalInt.of(menu.containerId);
    }

    @FunctionalInterface
    public interface MenuOpener {
        void open(ServerPlayer player, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extraData);
    }
}
