/* Stand-in for Paper's World: only what vinfectio and the stand-in console call. */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/** One flat world: stone below y 64, air above, every chunk loaded; its block changes are kept in memory. */
public final class World {
    public enum Environment { NORMAL }

    private static final BlockData STONE = BlockData.parse("minecraft:stone"), AIR = BlockData.parse("minecraft:air");
    private final UUID uid;
    private final Map<String, BlockData> changes = new HashMap<>();
    private final WorldBorder border = new WorldBorder();
    private long time = 6000;
    private boolean storm;

    public World(String name) {
        uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return Environment.NORMAL; }
    public boolean hasSkyLight() { return true; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    /**
     * Every chunk counts as loaded here, whereas on a server this is false for chunks not in
     * memory.
     */
    public boolean isChunkLoaded(int x, int z) { return true; }
    public WorldBorder getWorldBorder() { return border; }
    public Location getSpawnLocation() { return new Location(this, .5, 64, .5); }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = Math.floorMod(time, 24000L); }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public BlockData blockData(int x, int y, int z) {
        return changes.getOrDefault(x + " " + y + " " + z, y < 64 && y >= getMinHeight() ? STONE : AIR);
    }

    public void setBlockData(int x, int y, int z, BlockData data) { changes.put(x + " " + y + " " + z, data); }

    /**
     * The HeightMap argument is ignored: the topmost non-air block comes back whatever map is
     * asked for, where the server picks the block by that map's rules.
     */
    public int getHighestBlockYAt(int x, int z, HeightMap map) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) if (!blockData(x, y, z).getMaterial().isAir()) return y;
        return getMinHeight();
    }

    public Collection<Player> getNearbyPlayers(Location location, double radius) {
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getWorld() == this
                && player.getLocation().distance(location) <= radius).map(Player.class::cast).toList();
    }

    /**
     * Only online players are searched here, not every entity of the world as on the server.
     */
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<Entity> filter) {
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getWorld() == this
                && player.getBoundingBox().overlaps(box)).map(Entity.class::cast).filter(filter).toList();
    }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double speed) {
        spawnParticle(particle, location, count, dx, dy, dz, speed, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double speed, T data) {
        Bukkit.getServer().print(String.format(Locale.ROOT, "particles %s x%d at %s spread %.2f %.2f %.2f speed %.2f%s",
                particle, count, location, dx, dy, dz, speed, data == null ? "" : " data " + data));
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        Bukkit.getServer().print("sound " + sound + " at " + location);
    }
}
