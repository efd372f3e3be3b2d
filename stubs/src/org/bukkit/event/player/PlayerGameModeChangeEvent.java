/* Stand-in for Paper's PlayerGameModeChangeEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class PlayerGameModeChangeEvent extends PlayerEvent {
    public PlayerGameModeChangeEvent(Player player, GameMode mode) { super(player); }
}
