/*
 * Applies the special effects of an infection stage to players: sunlight burning, blocked or
 * inverted controls, extra damage from certain weapons, flight and temporary blocks. The plugin's
 * per-player tick records which of these symptoms are active for the current stage. The event
 * handlers and the movement tick then read that state through current(), which ignores it once the
 * player's stage or definition has changed. Movement changes made by this class are remembered so
 * that the listeners can tell them apart from knockback, teleports and other outside velocity.
 * Outside motion opens a short window during which inverted controls and movement correction
 * pause. release() and close() undo every per-player change.
 */
package ru.bradedor.vinfectio;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.HeightMap;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

import ru.bradedor.vinfectio.model.Infection;
import ru.bradedor.vinfectio.model.Patient;

final class StageFunctions implements Listener, AutoCloseable {
    /**
     * Snapshot taken at the last tick of which scheduled symptoms were on for a player; enteredAt
     * and the stage object let current() reject it after a stage change.
     */
    private record Active(Infection.Stage stage, long enteredAt, boolean sunlight, boolean controls,
                          boolean vulnerability) {
    }

    /**
     * previousUntil is the wall-clock time in milliseconds when fire the player already had would
     * have ended; ownTicks is the longest fire duration this class applied.
     */
    private record FireLease(long previousUntil, int ownTicks) {
    }

    private final VinfectioPlugin plugin;
    private final TemporaryBlocks blocks;
    private final FlightController flight;
    private final Map<UUID, Active> active = new HashMap<>();
    private final Map<UUID, FireLease> fires = new HashMap<>();
    /**
     * Player id to the millisecond time until which outside motion suspends inverted controls and
     * movement correction.
     */
    private final Map<UUID, Long> externalMotion = new HashMap<>();
    /**
     * Last location a move event was corrected to, kept so a teleport to that exact spot is not
     * taken for outside motion.
     */
    private final Map<UUID, Location> corrections = new HashMap<>();
    /**
     * Last velocity set by tickMovement, kept so velocity() can tell it apart from velocity from
     * other sources.
     */
    private final Map<UUID, VelocityImpulse> ownVelocity = new HashMap<>();

    /**
     * Creates the temporary block and flight helpers and registers each of them as its own
     * listener.
     */
    StageFunctions(VinfectioPlugin plugin) throws Exception {
        this.plugin = plugin;
        blocks = new TemporaryBlocks(plugin);
        Bukkit.getPluginManager().registerEvents(blocks, plugin);
        flight = new FlightController(plugin);
        Bukkit.getPluginManager().registerEvents(flight, plugin);
    }

    /**
     * Must run each tick for every infected player, because the handlers only act on the Active
     * record stored here. Each symptom is rolled separately through its schedule.
     */
    void tick(Player player, Patient patient, Infection.Stage stage, long now) {
        UUID id = player.getUniqueId();
        boolean sun = SymptomSchedule.active(stage.sunlight, "special-sunlight", player.getName(), patient, now, InfectionEngine::roll);
        boolean control = SymptomSchedule.active(stage.controls, "special-controls", player.getName(), patient, now, InfectionEngine::roll);
        boolean vulnerable = SymptomSchedule.active(stage.vulnerability, "special-vulnerability", player.getName(), patient, now, InfectionEngine::roll);
        active.put(id, new Active(stage, patient.enteredAt, sun, control, vulnerable));
        boolean flying = SymptomSchedule.active(stage.flight, "special-flight", player.getName(), patient, now, InfectionEngine::roll);
        flight.update(player, patient, stage.flight, flying, now);
        if (sun && exposed(player, stage.sunlight)) {
            int ticks = TimeSpan.ticks(stage.sunlight.fireDuration);
            FireLease lease = fires.get(id);
            // On the first sunlight burn, remembers when the fire the player already had would
            // have ended. Ticks are converted at 50 ms each, so 60 existing fire ticks give now +
            // 3000 ms.
            if (lease == null) lease = new FireLease(now + Math.max(0, player.getFireTicks()) * 50L, ticks);
            fires.put(id, new FireLease(lease.previousUntil, Math.max(lease.ownTicks, ticks)));
            // Never shortens a longer fire the player already has.
            player.setFireTicks(Math.max(player.getFireTicks(), ticks));
        } else if (!sun) releaseFire(player);
        if (control) {
            if (stage.controls.blocked.contains(Infection.ControlAction.SPRINT) && player.isSprinting())
                player.setSprinting(false);
            if (stage.controls.blocked.contains(Infection.ControlAction.SNEAK) && player.isSneaking())
                player.setSneaking(false);
            // Clearing the active item each tick stops an item use that is already in progress,
            // such as drawing a bow or eating.
            if (stage.controls.blocked.contains(Infection.ControlAction.USE)) player.clearActiveItem();
        }
        for (Infection.BlockRule rule : stage.blocks) {
            if (!rule.enabled || !rule.appliesTo(player.getName())) continue;
            // A rule seen for the first time is first due one interval from now, not at once.
            long due = patient.nextCheck.computeIfAbsent(rule.id, ignored -> now + rule.interval);
            if (now < due) continue;
            // The next time is counted from the due time, not from now, so the cadence stays
            // fixed; after a long gap the rule fires on several ticks in a row until it catches
            // up.
            patient.nextCheck.put(rule.id, due + rule.interval);
            if (InfectionEngine.roll(rule.chance)) blocks.spawn(player, rule, now);
        }
    }

    /**
     * Restores temporary blocks whose time has run out, for all players at once.
     */
    void tickGlobal(long now) {
        blocks.restoreDue(now);
    }

    /**
     * Handles inverted WASD by replacing the player's velocity with the reversed input. It only
     * acts on the ground and outside vehicles, fluids, gliding, flight and climbing, and not while
     * outside motion is still recent.
     */
    void tickMovement() {
        long now = System.currentTimeMillis();
        flight.tick(now);
        // Iterates over a snapshot of the keys, so the map can change while the loop runs.
        for (UUID id : Set.copyOf(active.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            Infection.Controls rule = controls(player);
            if (rule == null || !rule.invertWasd || externalMotion.getOrDefault(id, 0L) > now ||
                    !player.isOnGround() || player.isInsideVehicle() || player.isGliding() ||
                    player.isFlying() || player.isSwimming() || player.isInWaterOrBubbleColumn() ||
                    player.isInLava() || player.isClimbing()) continue;
            Input input = player.getCurrentInput();
            // Opposite keys cancel out, and a blocked direction counts as released. Forward plus
            // backward gives 0, and forward alone with FORWARD blocked also gives 0, so no impulse
            // is applied.
            double forward = (input.isForward() && !rule.blocked.contains(Infection.ControlAction.FORWARD) ? 1 : 0) -
                    (input.isBackward() && !rule.blocked.contains(Infection.ControlAction.BACKWARD) ? 1 : 0);
            double left = (input.isLeft() && !rule.blocked.contains(Infection.ControlAction.LEFT) ? 1 : 0) -
                    (input.isRight() && !rule.blocked.contains(Infection.ControlAction.RIGHT) ? 1 : 0);
            if (forward == 0 && left == 0) continue;
            AttributeInstance speedAttribute = player.getAttribute(Attribute.MOVEMENT_SPEED);
            // Falls back to 0.1 when the player has no movement speed attribute. Sneaking scales
            // the speed to 30 %.
            double speed = speedAttribute == null ? .1 : speedAttribute.getValue();
            if (player.isSneaking()) speed *= .3;
            Vector current = player.getVelocity();
            double[] impulse = SpecialMath.reverseImpulse(forward, left, player.getYaw(), speed, rule.movementScale, current.getY());
            // Recorded together with the current server tick before setVelocity, so velocity() can
            // recognise the event this call raises as this class's own.
            ownVelocity.put(id, new VelocityImpulse(impulse[0], impulse[1], impulse[2], Bukkit.getCurrentTick()));
            player.setVelocity(new Vector(impulse[0], impulse[1], impulse[2]));
        }
    }

    /**
     * True only when the world has sky light, it is within the rule's day window and the player is
     * out of water and lava. Rain and a helmet can also protect if the rule allows it. The eye
     * block must get at least the minimum sky light and be above the highest motion-blocking block
     * in its column.
     */
    private boolean exposed(Player player, Infection.Sunlight rule) {
        World world = player.getWorld();
        if (!world.hasSkyLight() || !SpecialMath.daytime(world.getTime(), rule.dayStart, rule.dayEnd) ||
                player.isInWaterOrBubbleColumn() || player.isInLava()) return false;
        if (rule.rainProtects && player.isInRain()) return false;
        ItemStack helmet = player.getInventory().getHelmet();
        if (rule.helmetProtects && helmet != null && !helmet.getType().isAir()) return false;
        Location eye = player.getEyeLocation();
        return eye.getBlock().getLightFromSky() >= rule.minimumSkyLight
                && world.getHighestBlockYAt(eye.getBlockX(), eye.getBlockZ(), HeightMap.MOTION_BLOCKING) < eye.getBlockY();
    }

    /**
     * Returns the stored state only if it still belongs to the player's current stage entry and
     * current definition. The stage is compared by reference at index stage - 1, so patient.stage
     * counts from 1. Dead players and spectators get null.
     */
    private Active current(Player player) {
        if (player.isDead() || player.getGameMode() == GameMode.SPECTATOR) return null;
        Active state = active.get(player.getUniqueId());
        Patient patient = plugin.patients().get(player.getUniqueId());
        if (state == null || patient == null || state.enteredAt != patient.enteredAt) return null;
        Infection infection = plugin.definitions().get(patient.infection);
        if (infection == null || infection.stages.get(patient.stage - 1) != state.stage) return null;
        return state;
    }

    /**
     * Null unless the controls symptom was active at the last tick and the stage's controls are
     * enabled.
     */
    private Infection.Controls controls(Player player) {
        Active state = current(player);
        return state == null || !state.controls || !state.stage.controls.enabled ? null : state.stage.controls;
    }

    private boolean blocked(Player player, Infection.ControlAction action) {
        Infection.Controls controls = controls(player);
        return controls != null && controls.blocked.contains(action);
    }

    /**
     * Cuts the horizontal part of a move that comes from a blocked direction key.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void movement(PlayerMoveEvent event) {
        // Teleport events are also move events and are left alone, as are moves with no
        // destination.
        if (event instanceof PlayerTeleportEvent || event.getTo() == null) return;
        Player player = event.getPlayer();
        Infection.Controls controls = controls(player);
        if (controls == null || player.isInsideVehicle() || player.isGliding()) return;
        if (!controls.blocked.contains(Infection.ControlAction.FORWARD) &&
                !controls.blocked.contains(Infection.ControlAction.BACKWARD) &&
                !controls.blocked.contains(Infection.ControlAction.LEFT) &&
                !controls.blocked.contains(Infection.ControlAction.RIGHT)) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (!from.getWorld().equals(to.getWorld())) return;
        Location adjusted = to.clone();
        boolean corrected = false;
        Input input = player.getCurrentInput();
        boolean direction = input.isForward() || input.isBackward() || input.isLeft() || input.isRight();
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Only moves with a direction key held and at most 3 blocks of horizontal travel are
        // corrected (dx² + dz² ≤ 9), and only outside the outside-motion window. Larger jumps are
        // not taken for walking.
        if (direction && dx * dx + dz * dz <= 9 &&
                externalMotion.getOrDefault(player.getUniqueId(), 0L) <= System.currentTimeMillis()) {
            double[] movement = SpecialMath.movement(dx, dz, from.getYaw(),
                    blocked(player, Infection.ControlAction.FORWARD) && input.isForward(),
                    blocked(player, Infection.ControlAction.BACKWARD) && input.isBackward(),
                    blocked(player, Infection.ControlAction.LEFT) && input.isLeft(),
                    blocked(player, Infection.ControlAction.RIGHT) && input.isRight());
            // A tolerance of 1.0e-6 stops rounding differences from causing needless corrections.
            if (Math.abs(movement[0] - dx) > 1.0e-6 || Math.abs(movement[1] - dz) > 1.0e-6) {
                Location target = adjusted.clone();
                target.setX(from.getX() + movement[0]);
                target.setZ(from.getZ() + movement[1]);
                // If the reduced move would collide or leave loaded terrain, the player is held at
                // the old X and Z, while Y still follows the original move.
                if (safeMovement(player, from, target)) {
                    adjusted.setX(target.getX());
                    adjusted.setZ(target.getZ());
                } else {
                    adjusted.setX(from.getX());
                    adjusted.setZ(from.getZ());
                }
                corrected = true;
            }
        }
        if (corrected) {
            corrections.put(player.getUniqueId(), adjusted.clone());
            event.setTo(adjusted);
        }
    }

    /**
     * Checks that the target chunk is loaded (block coordinates shifted right by 4 give chunk
     * coordinates) and that the target is inside the world border. It then sweeps the player's box
     * from 'from' to 'target' in steps of at most 0.2 blocks.
     */
    private boolean safeMovement(Player player, Location from, Location target) {
        World world = target.getWorld();
        if (!world.isChunkLoaded(target.getBlockX() >> 4, target.getBlockZ() >> 4) ||
                !world.getWorldBorder().isInside(target)) return false;
        Location actual = player.getLocation();
        BoundingBox box = player.getBoundingBox();
        // For example, a distance of 0.5 gives ceil(2.5) = 3 samples, at 1/3, 2/3 and the target.
        // A zero distance still checks the target once.
        int steps = Math.max(1, (int) Math.ceil(from.distance(target) / .2));
        for (int step = 1; step <= steps; step++) {
            double fraction = (double) step / steps;
            double x = from.getX() + (target.getX() - from.getX()) * fraction;
            double y = from.getY() + (target.getY() - from.getY()) * fraction;
            double z = from.getZ() + (target.getZ() - from.getZ()) * fraction;
            // The box is at the player's actual position, so it is shifted by the offset from that
            // position to each sample point.
            if (player.wouldCollideUsing(box.clone().shift(x - actual.getX(), y - actual.getY(), z - actual.getZ())))
                return false;
        }
        return true;
    }

    /**
     * Lets other code tell whether a teleport is just the correction made by movement(); the
     * stored entry is left in place.
     */
    boolean isMovementCorrection(PlayerTeleportEvent event) {
        Location expected = corrections.get(event.getPlayer().getUniqueId());
        return expected != null && expected.equals(event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleported(PlayerTeleportEvent event) {
        // The entry is removed in every case, so each correction excuses one teleport at most.
        Location expected = corrections.remove(event.getPlayer().getUniqueId());
        if (expected != null && event.getTo() != null && expected.equals(event.getTo())) return;
        ownVelocity.remove(event.getPlayer().getUniqueId());
        // Any other teleport stops inverted movement and correction for 300 ms, and drops the
        // recorded own impulse.
        externalMotion.put(event.getPlayer().getUniqueId(), System.currentTimeMillis() + 300L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void velocity(PlayerVelocityEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // The recorded impulse is used up by the first velocity event. It counts only if the
        // vector and the server tick both match.
        VelocityImpulse own = ownVelocity.remove(id);
        Vector velocity = event.getVelocity();
        if (own != null && own.matches(velocity.getX(), velocity.getY(), velocity.getZ(), Bukkit.getCurrentTick())) return;
        externalMotion.put(event.getPlayer().getUniqueId(), System.currentTimeMillis() + 350L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void knockbackDamage(EntityDamageEvent event) {
        // Hits and explosions that usually knock players back open a 500 ms outside-motion window.
        if (!(event.getEntity() instanceof Player player)) return;
        switch (event.getCause()) {
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, BLOCK_EXPLOSION, ENTITY_EXPLOSION -> {
                ownVelocity.remove(player.getUniqueId());
                externalMotion.put(player.getUniqueId(), System.currentTimeMillis() + 500L);
            }
            default -> {
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void jump(PlayerJumpEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.JUMP)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void sprint(PlayerToggleSprintEvent event) {
        if (event.isSprinting() && blocked(event.getPlayer(), Infection.ControlAction.SPRINT)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void sneak(PlayerToggleSneakEvent event) {
        if (event.isSneaking() && blocked(event.getPlayer(), Infection.ControlAction.SNEAK)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void drop(PlayerDropItemEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.DROP)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void swap(PlayerSwapHandItemsEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.SWAP_HANDS)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void held(PlayerItemHeldEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.HOTBAR)) event.setCancelled(true);
    }

    /**
     * Runs even for events that are already cancelled. It denies both block use and item use
     * rather than cancelling. Because && binds tighter than ||, right clicks are checked against
     * USE and left clicks against ATTACK.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void interact(PlayerInteractEvent event) {
        Action action = event.getAction();
        if ((action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) &&
                blocked(event.getPlayer(), Infection.ControlAction.USE) ||
                (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) &&
                        blocked(event.getPlayer(), Infection.ControlAction.ATTACK)) {
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void interactEntity(PlayerInteractEntityEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.USE)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void interactAtEntity(PlayerInteractAtEntityEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.USE)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void consume(PlayerItemConsumeEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.USE)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void bucketFill(PlayerBucketFillEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.USE)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void bucketEmpty(PlayerBucketEmptyEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.USE)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void fish(PlayerFishEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.USE)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void bow(EntityShootBowEvent event) {
        if (event.getEntity() instanceof Player player && blocked(player, Infection.ControlAction.USE))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void breaking(BlockBreakEvent event) {
        if (blocked(event.getPlayer(), Infection.ControlAction.ATTACK)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void inventoryClick(InventoryClickEvent event) {
        // Inventories held by the plugin's admin menu are exempt, so those menus keep working.
        if (event.getView().getTopInventory().getHolder() instanceof AdminMenus.Menu) return;
        if (event.getWhoClicked() instanceof Player player && blocked(player, Infection.ControlAction.INVENTORY))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void inventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof AdminMenus.Menu) return;
        if (event.getWhoClicked() instanceof Player player && blocked(player, Infection.ControlAction.INVENTORY))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void attack(EntityDamageByEntityEvent event) {
        // An attacker whose ATTACK is blocked deals no damage at all, whatever the victim's state.
        if (event.getDamager() instanceof Player attacker &&
                blocked(attacker, Infection.ControlAction.ATTACK)) {
            event.setCancelled(true);
            return;
        }
        // The vulnerability bonus applies only to melee hits from a living entity on a player.
        if (!(event.getEntity() instanceof Player victim) || !(event.getDamager() instanceof LivingEntity livingAttacker) ||
                event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK &&
                        event.getCause() != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        Active state = current(victim);
        if (state == null || !state.vulnerability || !state.stage.vulnerability.enabled ||
                livingAttacker.getEquipment() == null) return;
        var weapon = livingAttacker.getEquipment().getItemInMainHand();
        // Smite and Bane of Arthropods levels on the main-hand item are turned into flat extra
        // damage by the stage's vulnerability settings; a result of 0 or less changes nothing.
        double bonus = SpecialMath.enchantmentBonus(weapon.getEnchantmentLevel(Enchantment.SMITE),
                weapon.getEnchantmentLevel(Enchantment.BANE_OF_ARTHROPODS), state.stage.vulnerability);
        if (bonus > 0) event.setDamage(event.getDamage() + bonus);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void fireDamage(EntityDamageEvent event) {
        // Only players who currently hold a sunlight fire lease take scaled fire damage, and only
        // while their stage state is still current.
        if (!(event.getEntity() instanceof Player player) || !fires.containsKey(player.getUniqueId()) ||
                event.getCause() != EntityDamageEvent.DamageCause.FIRE &&
                        event.getCause() != EntityDamageEvent.DamageCause.FIRE_TICK) return;
        Active state = current(player);
        if (state != null) event.setDamage(event.getDamage() * state.stage.sunlight.damageMultiplier);
    }

    /**
     * Gives back the fire the player had before the sunlight burn. It leaves the fire as it is
     * when the player is in lava, standing in fire, or burning longer than this class ever set,
     * since that fire has another source.
     */
    private void releaseFire(Player player) {
        FireLease lease = fires.remove(player.getUniqueId());
        if (lease == null || player.isInLava() || player.getFireTicks() > lease.ownTicks) return;
        Material feet = player.getLocation().getBlock().getType();
        if (feet == Material.FIRE || feet == Material.SOUL_FIRE) return;
        long remaining = lease.previousUntil - System.currentTimeMillis();
        // If the earlier fire would already have ended, the fire is put out; otherwise the
        // remaining milliseconds are set as fire again.
        player.setFireTicks(remaining <= 0 ? 0 : TimeSpan.ticks(remaining));
    }

    /**
     * Removes every per-player record and undoes flight, fire and temporary blocks for the player.
     */
    void release(Player player) {
        UUID id = player.getUniqueId();
        active.remove(id);
        externalMotion.remove(id);
        corrections.remove(id);
        ownVelocity.remove(id);
        flight.release(player);
        releaseFire(player);
        blocks.release(id);
    }

    @Override
    public void close() {
        Bukkit.getOnlinePlayers().forEach(this::release);
        blocks.close();
    }
}
