/* Stand-in for Paper's PlayerDropItemEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerDropItemEvent extends PlayerEvent {
    public PlayerDropItemEvent(Player player) { super(player); }
}
