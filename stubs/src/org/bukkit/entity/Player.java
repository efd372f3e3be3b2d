/* Stand-in for Paper's Player: only what vinfectio and the stand-in console call. */
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Player extends OfflinePlayer, CommandSender, LivingEntity {
    boolean isDead();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    Location getEyeLocation();
    double getX();
    double getY();
    double getZ();
    float getYaw();
    boolean isOnGround();
    boolean isInRain();
    boolean isInWaterOrBubbleColumn();
    boolean isInLava();
    boolean isClimbing();
    boolean isSwimming();
    boolean isGliding();
    boolean isInsideVehicle();
    boolean hasLineOfSight(Entity other);
    boolean wouldCollideUsing(BoundingBox box);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    Input getCurrentInput();
    AttributeInstance getAttribute(Attribute attribute);
    int getFireTicks();
    void setFireTicks(int ticks);
    void setFallDistance(float distance);
    boolean getAllowFlight();
    void setAllowFlight(boolean allow);
    boolean isFlying();
    void setFlying(boolean flying);
    boolean isSneaking();
    void setSneaking(boolean sneaking);
    boolean isSprinting();
    void setSprinting(boolean sprinting);
    void clearActiveItem();
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    PlayerInventory getInventory();
    InventoryView getOpenInventory();
    void openInventory(Inventory inventory);
    void closeInventory();
    PersistentDataContainer getPersistentDataContainer();
    PlayerProfile getPlayerProfile();
}
