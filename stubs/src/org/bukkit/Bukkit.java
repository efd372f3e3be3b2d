/* Stand-in for Paper's Bukkit: only what vinfectio and the stand-in console call. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The static front of the running stand-in server. */
public final class Bukkit {
    private static volatile CraftServer server;

    private Bukkit() {}

    /**
     * Can be called again to replace the server, unlike Bukkit, which throws once a server is set.
     */
    public static void setServer(CraftServer running) { server = running; }
    public static CraftServer getServer() { return server; }
    public static PluginManager getPluginManager() { return server.pluginManager; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.onlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.onlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null); }
    public static Player getPlayerExact(String name) { return server.onlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.offlinePlayer(name); }
    /**
     * Only the one world is known; any other UUID gives null.
     */
    public static World getWorld(UUID id) { return server.world.getUID().equals(id) ? server.world : null; }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, size, title); }
    public static BlockData createBlockData(String data) { return BlockData.parse(data); }
    /** Spawn protection is off on the stand-in server. */
    public static int getSpawnRadius() { return 0; }
    /** The stand-in server runs in offline mode. */
    public static boolean getOnlineMode() { return false; }
    public static int getCurrentTick() { return server.scheduler.getCurrentTick(); }
}
