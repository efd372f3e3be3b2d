/* Stand-in for Paper's player: its state is kept here and read from the flat world; what the game would compute
   (ground, rain, sky, collisions, line of sight) is worked out from the world's blocks. */
package org.bukkit.craftbukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Keeps the player's state in fields and works out ground, rain, collisions and line of sight from
 * the world's blocks, where Paper takes much of this from the client and the game's physics.
 */
public final class CraftPlayer implements Player, InventoryHolder {
    private final CraftServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    final Set<String> permissions;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online = true, allowFlight, flying, sneaking, sprinting, dead;
    private int fireTicks;
    double health = 20;
    private Vector velocity = new Vector(0, 0, 0);
    private Input input = new Input(false, false, false, false);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, null);
    private Inventory open;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final PlayerProfile profile = new PlayerProfile();

    CraftPlayer(CraftServer server, String name, boolean op, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.permissions = permissions;
        id = offlineId(name);
        location = server.world.getSpawnLocation();
    }

    /** The UUID an offline-mode server gives a name. */
    static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    /**
     * Always true here, even on a first join, where Paper gives false until the player has played
     * before.
     */
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public boolean isOnline() { return online; }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + CraftServer.plain(message)); }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    @Override public boolean isOp() { return op; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    /**
     * Eye height is fixed at 1.62 here, where Paper lowers it while sneaking or swimming.
     */
    @Override public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    @Override public double getX() { return location.getX(); }
    @Override public double getY() { return location.getY(); }
    @Override public double getZ() { return location.getZ(); }
    @Override public float getYaw() { return location.getYaw(); }
    @Override public boolean isDead() { return dead; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public PlayerInventory getEquipment() { return inventory; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public PlayerProfile getPlayerProfile() { return profile; }
    @Override public Input getCurrentInput() { return input; }
    /**
     * Any attribute gives a new instance built from 0.1 here, where Paper returns the player's own
     * instance of that attribute.
     */
    @Override public AttributeInstance getAttribute(Attribute attribute) { return new AttributeInstance(0.1); }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    /**
     * The fall distance is dropped here; Paper stores it.
     */
    @Override public void setFallDistance(float distance) {}
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public boolean isFlying() { return flying; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    @Override public void clearActiveItem() {}
    /**
     * Swimming, gliding and riding are always false here, whatever blocks or state the player has.
     */
    @Override public boolean isSwimming() { return false; }
    @Override public boolean isGliding() { return false; }
    @Override public boolean isInsideVehicle() { return false; }
    /**
     * Only a water block at the feet counts here; Paper also counts bubble columns and partial
     * overlap.
     */
    @Override public boolean isInWaterOrBubbleColumn() { return location.getBlock().getType() == Material.WATER; }
    @Override public boolean isInLava() { return location.getBlock().getType() == Material.LAVA; }
    @Override public boolean isClimbing() { return location.getBlock().getType() == Material.LADDER; }
    @Override public Vector getVelocity() { return new Vector(velocity.getX(), velocity.getY(), velocity.getZ()); }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public InventoryView getOpenInventory() { return new InventoryView(open == null ? crafting : open); }
    @Override public void closeInventory() { open = null; }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void setGameMode(GameMode mode) {
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR;
    }

    @Override
    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) flying = false;
    }

    @Override
    public void setFlying(boolean flying) {
        if (flying && !allowFlight) throw new IllegalArgumentException("Player is not allowed to fly");
        this.flying = flying;
    }

    /** Fires PlayerVelocityEvent as the server does, then takes the velocity the plug-ins left. */
    @Override
    public void setVelocity(Vector velocity) {
        PlayerVelocityEvent event = new PlayerVelocityEvent(this, velocity);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) this.velocity = event.getVelocity();
    }

    @Override
    public boolean isOnGround() {
        return !flying && location.getY() == Math.floor(location.getY())
                && getWorld().blockData(location.getBlockX(), location.getBlockY() - 1, location.getBlockZ()).getMaterial().isSolid();
    }

    @Override
    public boolean isInRain() {
        return getWorld().hasStorm() && getWorld().getHighestBlockYAt(location.getBlockX(), location.getBlockZ(), null) < location.getBlockY();
    }

    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(getX() - .3, getY(), getZ() - .3, getX() + .3, getY() + 1.8, getZ() + .3);
    }

    @Override
    public boolean wouldCollideUsing(BoundingBox box) {
        for (int x = (int) Math.floor(box.getMinX()); x < Math.ceil(box.getMaxX()); x++)
            for (int y = (int) Math.floor(box.getMinY()); y < Math.ceil(box.getMaxY()); y++)
                for (int z = (int) Math.floor(box.getMinZ()); z < Math.ceil(box.getMaxZ()); z++)
                    if (getWorld().blockData(x, y, z).getMaterial().isSolid()) return true;
        return false;
    }

    /** Looks for a solid block on the line between the two players' eyes. */
    @Override
    public boolean hasLineOfSight(Entity other) {
        // The other entity is cast to Player, so a non-player entity throws ClassCastException
        // here, where Paper accepts any entity.
        Location from = getEyeLocation(), to = ((Player) other).getEyeLocation();
        if (from.getWorld() != to.getWorld()) return false;
        int steps = (int) Math.ceil(from.distance(to) * 10);
        for (int step = 1; step < steps; step++) {
            double part = (double) step / steps;
            Location point = new Location(from.getWorld(), from.getX() + (to.getX() - from.getX()) * part,
                    from.getY() + (to.getY() - from.getY()) * part, from.getZ() + (to.getZ() - from.getZ()) * part);
            if (point.getBlock().getType().isSolid()) return false;
        }
        return true;
    }

    @Override
    public void openInventory(Inventory inventory) {
        open = inventory;
        // Prints the title and every filled slot's name and lore to the server output, which Paper
        // does not do.
        server.print("[" + name + "] menu " + plain(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            var meta = item.getItemMeta();
            String lore = meta.lore().stream().map(CraftPlayer::plain).collect(Collectors.joining(" | "));
            server.print(String.format("  %2d %s%s", slot, plain(meta.displayName()), lore.isEmpty() ? "" : " | " + lore));
        }
    }

    static String plain(Component component) { return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component); }

    void place(Location to) { location = to.clone(); }
    void press(Input keys) { input = keys; }
    void leave() { online = false; open = null; }
    Map<PotionEffectType, PotionEffect> effects() { return effects; }

    void die() {
        dead = true;
        health = 0;
    }

    /** What the death takes once the plug-ins have seen it: potion effects and fire. */
    void afterDeath() {
        effects.clear();
        fireTicks = 0;
    }

    void respawn() {
        dead = false;
        health = 20;
        location = server.world.getSpawnLocation();
    }

    /** One game tick: burning and potion effects run down. */
    void tick() {
        if (fireTicks > 0) fireTicks--;
        effects.replaceAll((type, effect) -> effect.isInfinite() ? effect : new PotionEffect(type, effect.getDuration() - 1,
                effect.getAmplifier(), effect.isAmbient(), effect.hasParticles(), effect.hasIcon()));
        effects.values().removeIf(effect -> !effect.isInfinite() && effect.getDuration() <= 0);
    }

    String describe() {
        return String.format(Locale.ROOT, "%s at %s yaw %.0f, %s, %s, %shealth %.1f, fire %d ticks, allow-flight %s, flying %s, velocity %s, effects %s",
                name, location, location.getYaw(), gameMode, isOnGround() ? "on ground" : "in the air", dead ? "dead, " : "", health, fireTicks, allowFlight, flying,
                velocity, effects.values());
    }
}
