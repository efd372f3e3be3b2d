/* Stand-in for Paper's Entity: only what vinfectio and the stand-in console call. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public interface Entity {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    BoundingBox getBoundingBox();
}
