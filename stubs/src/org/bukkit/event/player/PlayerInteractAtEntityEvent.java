/* Stand-in for Paper's PlayerInteractAtEntityEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    public PlayerInteractAtEntityEvent(Player player) { super(player); }
}
