/* Stand-in for Paper's Block: only what vinfectio and the stand-in console call. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public final class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public BlockData getBlockData() { return world.blockData(x, y, z); }
    public Material getType() { return getBlockData().getMaterial(); }
    /**
     * applyPhysics is ignored, so no neighbour updates follow the change.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data); }
    public BlockState getState() { return getBlockData().createBlockState(); }
    public BlockState getState(boolean useSnapshot) { return getState(); }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.x, y + face.y, z + face.z); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { return !getType().isSolid(); }
    /**
     * Only 15 or 0 here, never the server's values in between.
     */
    public byte getLightFromSky() { return (byte) (y > world.getHighestBlockYAt(x, z, null) ? 15 : 0); }
}
