/* Stand-in for Paper's BlockSpreadEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockSpreadEvent extends BlockEvent {
    private final Block source;
    public BlockSpreadEvent(Block block, Block source) { super(block); this.source = source; }
    public Block getSource() { return source; }
}
