/* Stand-in for Paper's AsyncChatEvent: only what vinfectio and the stand-in console call. */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent {
    private final Component message;
    public AsyncChatEvent(Player player, Component message) { super(player); this.message = message; }
    public Component message() { return message; }
}
