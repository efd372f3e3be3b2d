/* Stand-in for Paper's BlockBurnEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockBurnEvent extends BlockEvent {
    public BlockBurnEvent(Block block) { super(block); }
}
