/* Stand-in for Paper's PlayerToggleFlightEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleFlightEvent extends PlayerEvent {
    private final boolean state;
    public PlayerToggleFlightEvent(Player player, boolean state) { super(player); this.state = state; }
    public boolean isFlying() { return state; }
}
