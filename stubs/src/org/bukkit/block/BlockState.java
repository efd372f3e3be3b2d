/* Stand-in for Paper's BlockState: only what vinfectio and the stand-in console call. */
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public class BlockState {
    private final BlockData data;
    public BlockState(BlockData data) { this.data = data; }
    public BlockData getBlockData() { return data; }
}
