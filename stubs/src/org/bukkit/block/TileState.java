/* Stand-in for Paper's TileState: only what vinfectio and the stand-in console call. */
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

/** The state of a block with an inventory. */
public class TileState extends BlockState {
    public TileState(BlockData data) { super(data); }
}
