/* Stand-in for Paper's PlayerFishEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerFishEvent extends PlayerEvent {
    public PlayerFishEvent(Player player) { super(player); }
}
