/* Stand-in for Paper's MoistureChangeEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class MoistureChangeEvent extends BlockEvent {
    public MoistureChangeEvent(Block block) { super(block); }
}
