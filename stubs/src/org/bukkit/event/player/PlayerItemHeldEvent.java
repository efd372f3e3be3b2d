/* Stand-in for Paper's PlayerItemHeldEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {
    public PlayerItemHeldEvent(Player player, int previous, int current) { super(player); }
}
