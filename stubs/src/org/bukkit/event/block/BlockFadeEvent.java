/* Stand-in for Paper's BlockFadeEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFadeEvent extends BlockEvent {
    public BlockFadeEvent(Block block) { super(block); }
}
