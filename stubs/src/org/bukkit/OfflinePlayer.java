/* Stand-in for Paper's OfflinePlayer: only what vinfectio and the stand-in console call. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPlayedBefore();
    boolean isOnline();
}
