/*
 * Grants and revokes Special Flight through one Lease per player, which pins the patient, rule,
 * stage and stage entry time the grant was made for. update, called per patient, and tick, called
 * periodically, both funnel into reconcile, which charges flight time through FlightBudget and
 * sets allow-flight. Toggle handlers gate and time flight starts, the move handler caps height,
 * teleports re-anchor the origin, and game mode changes release the lease. The persistent owned
 * marker lets recover strip flight this class granted when no in-memory lease exists. The landing
 * key holds a deadline before which a fall is forgiven.
 */
package ru.bradedor.vinfectio;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.persistence.PersistentDataType;

import ru.bradedor.vinfectio.model.Infection;
import ru.bradedor.vinfectio.model.Patient;

/**
 * Enforces Special Flight through Bukkit's allow-flight state. Ownership of the
 * granted flight is marked on the player so it can be taken back later, falls
 * after flight ends are protected for a while, and the flight height is capped.
 */
final class FlightController implements Listener {
    private final VinfectioPlugin plugin;
    private final NamespacedKey ownedKey;
    private final NamespacedKey landingKey;
    private final Map<UUID, Lease> leases = new HashMap<>();
    /**
     * Holds locations that the ceiling handler set as move targets, so the teleport handler can
     * ignore them; the map is cleared every tick.
     */
    private final Map<UUID, Location> corrections
            = new HashMap<>();

    /**
     * stage and enteredAt identify the exact stage occupancy the grant belongs to. accountedAt is
     * when flight time was last charged, and running says whether flight is being charged.
     */
    private static final class Lease {
        final Patient patient;
        final Infection.Flight rule;
        final int stage;
        final long enteredAt;
        long accountedAt;
        boolean running;

        Lease(Patient patient, Infection.Flight rule, long now) {
            this.patient = patient;
            this.rule = rule;
            stage = patient.stage;
            enteredAt = patient.enteredAt;
            accountedAt = now;
        }
    }

    FlightController(VinfectioPlugin plugin) {
        this.plugin = plugin;
        ownedKey = new NamespacedKey(plugin, "owned-flight");
        landingKey = new NamespacedKey(plugin, "flight-landing-until");
    }

    /**
     * Creative and spectator fly on their own, so leases are released there and allow-flight is
     * left alone.
     */
    private static boolean nativeFlight(Player player) {
        return player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR;
    }

    /**
     * An existing lease is replaced when the patient object, rule, stage or stage entry time
     * differs, so time is never charged to a stale grant.
     */
    void update(Player player, Patient patient, Infection.Flight rule, boolean active, long now) {
        recover(player);
        if (!active || player.isDead() || nativeFlight(player)) {
            release(player);
            return;
        }
        Lease lease = leases.get(player.getUniqueId());
        if (lease != null && (lease.patient != patient || lease.rule != rule
                || lease.stage != patient.stage || lease.enteredAt != patient.enteredAt)) {
            release(player);
            lease = null;
        }
        if (lease == null) {
            // Flight already allowed without a lease came from elsewhere, so no lease is taken and
            // it is left untouched.
            if (player.getAllowFlight()) return;
            lease = new Lease(patient, rule, now);
            leases.put(player.getUniqueId(), lease);
            player.getPersistentDataContainer().set(ownedKey, PersistentDataType.BYTE, (byte) 1);
        }
        reconcile(player, lease, now);
    }

    private boolean valid(Player player, Lease lease, long now) {
        if (player.isDead() || nativeFlight(player) || !lease.rule.enabled
                || !lease.rule.appliesTo(player.getName())) return false;
        // A missing patient makes current differ from lease.patient, so that case returns false
        // before current is dereferenced.
        Patient current = plugin.patients().get(player.getUniqueId());
        if (current != lease.patient || current.stage != lease.stage
                || current.enteredAt != lease.enteredAt) return false;
        Infection infection = plugin.definitions().get(current.infection);
        // Stages are 1-based, so index stage - 1. The current stage must still carry this very
        // rule object.
        if (infection == null || infection.stages.get(current.stage - 1).flight != lease.rule) return false;
        return lease.rule.permanent
                || current.activeUntil.getOrDefault("special-flight", 0L) > now;
    }

    /** Clears expired landing protection and revalidates every active lease. */
    void tick(long now) {
        // Clearing corrections each tick stops stale expected locations from hiding later real
        // teleports.
        corrections.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            recover(player);
            Long until = player.getPersistentDataContainer().get(
                    landingKey, PersistentDataType.LONG);
            // Landing protection ends at its deadline, on death, or once the player stands on the
            // ground without flying.
            if (until != null && (until <= now || player.isDead()
                    || (player.isOnGround() && !player.isFlying()))) {
                player.getPersistentDataContainer().remove(landingKey);
            }
        }
        // The keys are copied because release removes entries during the loop.
        for (UUID id : Set.copyOf(leases.keySet())) {
            Player player = Bukkit.getPlayer(id);
            // Leases of offline players are dropped without touching the player.
            if (player == null) {
                leases.remove(id);
                continue;
            }
            Lease lease = leases.get(id);
            if (!valid(player, lease, now)) {
                release(player);
                continue;
            }
            reconcile(player, lease, now);
        }
    }

    /** Accounts elapsed time while running and returns whether the budget ended. */
    private boolean account(Lease lease, long now) {
        // Time is charged only while running and while the stage is unchanged. accountedAt always
        // moves forward, so idle time is never charged later; for example, accountedAt 1000 and
        // now 1500 charge 500 ms.
        boolean exhausted = lease.running && lease.stage == lease.patient.stage
                && lease.enteredAt == lease.patient.enteredAt
                && FlightBudget.consume(lease.rule, lease.patient,
                Math.max(0, now - lease.accountedAt), now);
        lease.accountedAt = now;
        return exhausted;
    }

    private void reconcile(Player player, Lease lease, long now) {
        boolean exhausted = account(lease, now);
        // On exhaustion or cooldown, flight is stopped with landing protection and allow-flight is
        // removed.
        if (exhausted || !FlightBudget.available(lease.rule, lease.patient, now)) {
            stop(player, lease, now);
            if (player.getAllowFlight()) player.setAllowFlight(false);
            return;
        }
        if (!player.getAllowFlight()) player.setAllowFlight(true);
        if (player.isOnGround() && !player.isFlying()) {
            // Touching the ground clears the origin, so the next flight anchors at its new
            // starting height.
            lease.patient.flightOriginWorld = "";
        }
        // While flying, the height is anchored and fall distance is reset. A flight that just
        // ended gets landing protection instead.
        if (player.isFlying()) {
            anchor(player, lease.patient);
            player.setFallDistance(0);
        } else if (lease.running) {
            protectLanding(player, now);
        }
        lease.running = player.isFlying();
    }

    /**
     * The origin is set only on entering a new world, so the cap stays relative to where flight
     * began. For example, starting at Y 64 with maxHeight 30 gives a ceiling of 94.
     */
    private void anchor(Player player, Patient patient) {
        String world = player.getWorld().getUID().toString();
        if (!patient.flightOriginWorld.equals(world)) {
            patient.flightOriginWorld = world;
            patient.flightOriginY = player.getY();
        }
    }

    private void stop(Player player, Lease lease, long now) {
        // Landing protection is set before flight is forced off, covering both actual flying and a
        // flight still counted as running.
        if (player.isFlying() || lease.running) protectLanding(player, now);
        if (player.isFlying()) player.setFlying(false);
        lease.running = false;
    }

    private void protectLanding(Player player, long now) {
        // The deadline is 120000 ms ahead. Nothing is set for dead or grounded players.
        if (player.isDead() || player.isOnGround()) return;
        player.getPersistentDataContainer().set(landingKey,
                PersistentDataType.LONG, now + 120_000L);
        player.setFallDistance(0);
    }

    /**
     * A player with the owned marker but no lease loses flight unless a native mode provides it.
     * The marker is removed either way.
     */
    private void recover(Player player) {
        if (leases.containsKey(player.getUniqueId())) return;
        if (!player.getPersistentDataContainer().has(ownedKey, PersistentDataType.BYTE)) return;
        if (!nativeFlight(player)) {
            if (player.isFlying()) protectLanding(player, System.currentTimeMillis());
            player.setFlying(false);
            player.setAllowFlight(false);
        }
        player.getPersistentDataContainer().remove(ownedKey);
    }

    /**
     * A final accounting charges flight time up to now before the lease ends.
     */
    void release(Player player) {
        corrections.remove(player.getUniqueId());
        Lease lease = leases.remove(player.getUniqueId());
        if (lease == null) {
            recover(player);
            return;
        }
        long now = System.currentTimeMillis();
        account(lease, now);
        if (!nativeFlight(player)) {
            stop(player, lease, now);
            player.setAllowFlight(false);
        }
        player.getPersistentDataContainer().remove(ownedKey);
    }

    /**
     * Starting to fly is cancelled when the budget just ran out, the lease is invalid, or a
     * cooldown is running. Stopping is never blocked.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void beforeToggle(PlayerToggleFlightEvent event) {
        Lease lease = leases.get(event.getPlayer().getUniqueId());
        if (lease == null || nativeFlight(event.getPlayer())) return;
        long now = System.currentTimeMillis();
        boolean exhausted = account(lease, now);
        if (event.isFlying() && (exhausted || !valid(event.getPlayer(), lease, now)
                || !FlightBudget.available(lease.rule, lease.patient, now))) {
            event.setCancelled(true);
        }
    }

    /**
     * At MONITOR with ignoreCancelled, only toggles that went through are seen. The accounting
     * clock restarts at the toggle, a start anchors the origin, and a stop protects the landing.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void afterToggle(PlayerToggleFlightEvent event) {
        Lease lease = leases.get(event.getPlayer().getUniqueId());
        if (lease == null || nativeFlight(event.getPlayer())) return;
        lease.running = event.isFlying();
        lease.accountedAt = System.currentTimeMillis();
        if (lease.running) anchor(event.getPlayer(), lease.patient);
        else protectLanding(event.getPlayer(), lease.accountedAt);
    }

    /**
     * Teleports, which arrive here as PlayerMoveEvent subclasses, are ignored, and so are level or
     * downward moves.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void ceiling(PlayerMoveEvent event) {
        if (event instanceof PlayerTeleportEvent || event.getTo() == null) return;
        Player player = event.getPlayer();
        Lease lease = leases.get(player.getUniqueId());
        if (lease == null || nativeFlight(player) || !player.isFlying()) return;
        double ceiling = FlightBudget.ceiling(lease.rule, lease.patient,
                player.getWorld().getUID().toString());
        if (event.getTo().getY() <= ceiling || event.getTo().getY() <= event.getFrom().getY()) return;
        Location adjusted = event.getTo().clone();
        // Taking the higher of the previous Y and the ceiling holds a player already above the cap
        // at their height instead of pulling them down. For example, with a ceiling of 94, a move
        // from 93.5 to 94.4 becomes 94.
        adjusted.setY(Math.max(event.getFrom().getY(), ceiling));
        Location actual = player.getLocation();
        // Fall back to the previous position when the capped one is unsafe to move into.
        if (!player.getWorld().isChunkLoaded(adjusted.getBlockX() >> 4, adjusted.getBlockZ() >> 4)
                || !player.getWorld().getWorldBorder().isInside(adjusted)
                || player.wouldCollideUsing(player.getBoundingBox().clone().shift(
                adjusted.getX() - actual.getX(), adjusted.getY() - actual.getY(),
                adjusted.getZ() - actual.getZ()))) {
            float yaw = adjusted.getYaw(), pitch = adjusted.getPitch();
            adjusted = event.getFrom().clone();
            adjusted.setYaw(yaw);
            adjusted.setPitch(pitch);
        }
        // The target is recorded so the teleport handler recognises it and does not re-anchor.
        corrections.put(player.getUniqueId(), adjusted.clone());
        event.setTo(adjusted);
        // Upward velocity is zeroed so the player does not keep pushing into the cap.
        if (player.getVelocity().getY() > 0.0) {
            player.setVelocity(player.getVelocity().setY(0));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleport(PlayerTeleportEvent event) {
        // Matching corrections and movement corrections from the functions hook are skipped. A
        // real teleport re-anchors the cap at the destination.
        Location expected = corrections.remove(event.getPlayer().getUniqueId());
        if (expected != null && expected.equals(event.getTo())) return;
        if (plugin.functions() != null && plugin.functions().isMovementCorrection(event)) return;
        Lease lease = leases.get(event.getPlayer().getUniqueId());
        if (lease == null || event.getTo() == null) return;
        lease.patient.flightOriginWorld = event.getTo().getWorld().getUID().toString();
        lease.patient.flightOriginY = event.getTo().getY();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void gameMode(PlayerGameModeChangeEvent event) {
        // Every game mode change drops the lease; a later update call takes a new one if the
        // player still qualifies.
        release(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void landing(EntityDamageEvent event) {
        // Only fall damage is considered. The marker is consumed by the first fall, and damage is
        // cancelled only before the deadline.
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL
                || !(event.getEntity() instanceof Player player)) return;
        Long until = player.getPersistentDataContainer().get(
                landingKey, PersistentDataType.LONG);
        if (until == null) return;
        player.getPersistentDataContainer().remove(landingKey);
        if (until > System.currentTimeMillis()) event.setCancelled(true);
    }
}
