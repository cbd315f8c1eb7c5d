// Stand-in for the host (Minecraft): the player this client controls.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    private int permissionLevel;
    /** Host side: the messages shown to this player (chat or action bar), oldest first. */
    public final List<Component> messages = new ArrayList<>();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.minecraft = minecraft;
    }

    @Override
    public void closeContainer() {
        MultiPlayerGameMode.server.containerClosed(containerMenu.containerId);
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        minecraft.setScreen(null);
    }

    /** Host side: the server moved this player to another dimension (the respawn packet). */
    public void changeLevel(ClientLevel level) {
        setLevel(level);
        minecraft.level = level;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }

    public void setPermissionLevel(int permissionLevel) { this.permissionLevel = permissionLevel; }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }
}
