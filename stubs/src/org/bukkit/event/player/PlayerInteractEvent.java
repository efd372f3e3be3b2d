/* Stand-in for Paper's PlayerInteractEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final Block clicked;
    private Result useBlock = Result.DEFAULT, useItem = Result.DEFAULT;
    public PlayerInteractEvent(Player player, Action action, Block clicked) { super(player); this.action = action; this.clicked = clicked; }
    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
    /**
     * Paper ties cancellation to this block result; here the two stay independent.
     */
    public void setUseInteractedBlock(Result result) { useBlock = result; }
    public void setUseItemInHand(Result result) { useItem = result; }
    public Result useItemInHand() { return useItem; }
}
