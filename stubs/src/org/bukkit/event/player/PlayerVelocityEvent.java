/* Stand-in for Paper's PlayerVelocityEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class PlayerVelocityEvent extends PlayerEvent {
    private Vector velocity;
    public PlayerVelocityEvent(Player player, Vector velocity) { super(player); this.velocity = velocity; }
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
}
