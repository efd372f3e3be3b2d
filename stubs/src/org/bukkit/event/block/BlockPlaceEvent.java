/* Stand-in for Paper's BlockPlaceEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent {
    private final Player player;
    private final boolean canBuild;
    /**
     * Drops the replaced state, against-block, item and hand, which Paper's event keeps.
     */
    public BlockPlaceEvent(Block placed, BlockState replaced, Block against, ItemStack item, Player player, boolean canBuild, EquipmentSlot hand) {
        super(placed); this.player = player; this.canBuild = canBuild;
    }
    public Player getPlayer() { return player; }
    public boolean canBuild() { return canBuild; }
}
