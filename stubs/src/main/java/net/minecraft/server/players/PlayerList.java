// Stand-in for the host (Minecraft): the players on the server.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public void placeNewPlayer(ServerPlayer player) {
        // Only lists and places the player; the host also sends the join packets.
        players.add(player);
        player.serverLevel().addNewPlayer(player);
    }
}
