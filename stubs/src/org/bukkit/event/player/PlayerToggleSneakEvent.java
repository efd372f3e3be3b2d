/* Stand-in for Paper's PlayerToggleSneakEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleSneakEvent extends PlayerEvent {
    private final boolean state;
    public PlayerToggleSneakEvent(Player player, boolean state) { super(player); this.state = state; }
    public boolean isSneaking() { return state; }
}
