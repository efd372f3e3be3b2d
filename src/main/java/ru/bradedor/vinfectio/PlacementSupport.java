/*
 * Decides whether a block may be used when solid support is needed.
 */
package ru.bradedor.vinfectio;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;

final class PlacementSupport {
    private PlacementSupport() {
    }

    static boolean allows(Block block, boolean requireSupport) {
        if (!requireSupport) return true;
        // A block at or below the world's minimum height has nothing under it to check, so it is
        // refused.
        if (block.getY() <= block.getWorld().getMinHeight()) return false;
        Block support = block.getRelative(BlockFace.DOWN);
        return !support.isEmpty() && !support.isLiquid() && !support.isPassable()
            && support.getBlockData().isFaceSturdy(BlockFace.UP, BlockSupport.FULL);
    }
}
