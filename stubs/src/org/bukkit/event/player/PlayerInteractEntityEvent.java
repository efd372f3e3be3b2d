/* Stand-in for Paper's PlayerInteractEntityEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEntityEvent extends PlayerEvent {
    public PlayerInteractEntityEvent(Player player) { super(player); }
}
