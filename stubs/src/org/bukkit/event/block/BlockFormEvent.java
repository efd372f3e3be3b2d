/* Stand-in for Paper's BlockFormEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFormEvent extends BlockEvent {
    public BlockFormEvent(Block block) { super(block); }
}
