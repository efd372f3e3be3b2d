/* Stand-in for Paper's BlockGrowEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockGrowEvent extends BlockEvent {
    public BlockGrowEvent(Block block) { super(block); }
}
