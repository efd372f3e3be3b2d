/* Stand-in for Paper's PlayerToggleSprintEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleSprintEvent extends PlayerEvent {
    private final boolean state;
    public PlayerToggleSprintEvent(Player player, boolean state) { super(player); this.state = state; }
    public boolean isSprinting() { return state; }
}
