/* Stand-in for Paper's EntityChangeBlockEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.event.block.BlockEvent;

public class EntityChangeBlockEvent extends BlockEvent {
    public EntityChangeBlockEvent(Block block) { super(block); }
}
