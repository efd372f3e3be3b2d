/* Stand-in for Paper's PlayerBucketEmptyEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBucketEmptyEvent extends PlayerEvent {
    private final Block block;
    public PlayerBucketEmptyEvent(Player player, Block block) { super(player); this.block = block; }
    public Block getBlock() { return block; }
}
