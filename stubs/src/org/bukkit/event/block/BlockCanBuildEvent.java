/* Stand-in for Paper's BlockCanBuildEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class BlockCanBuildEvent extends BlockEvent {
    private final boolean buildable;
    public BlockCanBuildEvent(Block block, Player player, BlockData data, boolean canBuild, EquipmentSlot hand) { super(block); buildable = canBuild; }
    public boolean isBuildable() { return buildable; }
}
