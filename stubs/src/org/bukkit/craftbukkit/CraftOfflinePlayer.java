/* Stand-in for Paper's offline player: one who has joined this server before and is not online now. */
package org.bukkit.craftbukkit;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

public record CraftOfflinePlayer(String getName) implements OfflinePlayer {
    /**
     * Always the offline-mode UUID, unlike an online-mode Paper server.
     */
    @Override public UUID getUniqueId() { return CraftPlayer.offlineId(getName); }
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public boolean isOnline() { return false; }
}
