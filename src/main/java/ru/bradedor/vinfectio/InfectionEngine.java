/*
 * Runs infections on players: infect and cure change a patient record and save it, joined restarts
 * a returning player's timers, and tick, called repeatedly, advances stages, reapplies symptoms,
 * spawns particles and rolls sneezes that can infect nearby players. Potion symptoms are applied
 * as short leases renewed on each symptoms pass. The leases map remembers the effect a player had
 * before, so release can restore it. Patient records live in the plugin's patient map, while
 * leases are kept only in memory here.
 */
package ru.bradedor.vinfectio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import ru.bradedor.vinfectio.model.Infection;
import ru.bradedor.vinfectio.model.Patient;

public final class InfectionEngine {
    /**
     * Duration in ticks of each applied symptom effect. At the usual 20 ticks per second this is 3
     * seconds, so an effect fades soon after symptoms stop renewing it. matches also uses it to
     * recognise an engine-applied effect by its short remaining time.
     */
    private static final int LEASE_TICKS = 60;
    private final VinfectioPlugin plugin;
    /**
     * Per player and per effect type, holds the effect this engine applied and the effect it
     * covered up. symptoms adds entries, and release and milk drop a player's whole map.
     */
    private final Map<UUID, Map<PotionEffectType, Lease>> leases = new HashMap<>();

    public InfectionEngine(VinfectioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Stage is 1-based: with three stages, 1 to 3 are accepted and index stage - 1 picks the
     * stage. Old leases are released before the new record replaces any existing one, so effects
     * from a previous infection are undone first.
     */
    public void infect(UUID id, Infection definition, int stage) {
        if (stage < 1 || stage > definition.stages.size()) throw new IllegalArgumentException(Messages.text("infection-engine-this-stage-does-not-exist"));
        Player player = Bukkit.getPlayer(id);
        if (player != null) release(player, true);
        Patient patient = new Patient(definition.id, stage, System.currentTimeMillis());
        plugin.patients().put(id, patient);
        plugin.savePatients();
        if (player != null) {
            tell(player, Messages.text("infection-engine-you-are-infected") + definition.name + Messages.text("admin-commands-stage") + stage + ".");
            plugin.skins().refresh(player, definition.stages.get(stage - 1));
            symptoms(player, patient, definition.stages.get(stage - 1), System.currentTimeMillis());
        }
    }

    /**
     * Returns false when the player had no record. The record is removed before effects are
     * released, the skin is refreshed with a null stage, and the save happens whether or not the
     * player is online.
     */
    public boolean cure(UUID id) {
        Patient patient = plugin.patients().remove(id);
        if (patient == null) return false;
        Player player = Bukkit.getPlayer(id);
        if (player != null) {
            release(player, true);
            plugin.skins().refresh(player, null);
            tell(player, Messages.text("infection-engine-you-have-been-cured-of-the-infection"));
        }
        plugin.savePatients();
        return true;
    }

    public void joined(Player player) {
        Patient patient = plugin.patients().get(player.getUniqueId());
        if (patient == null) return;
        Infection infection = plugin.definitions().get(patient.infection);
        if (infection == null) return;
        // Catches up stages that came due while the player was offline, saving only if the stage
        // changed.
        if (patient.advance(infection, System.currentTimeMillis())) plugin.savePatients();
        long now = System.currentTimeMillis();
        // Every timer restarts one interval from join, so no rule or sneeze fires at once for time
        // spent offline. The fixed special- keys cover the stage's sunlight, controls,
        // vulnerability and flight rules.
        patient.nextSneeze = now + infection.sneezeInterval;
        Infection.Stage stage = infection.stages.get(patient.stage - 1);
        for (Infection.Effect effect : stage.effects) patient.nextCheck.put(effect.id, now + effect.interval);
        for (Infection.Particles rule : stage.particles) patient.nextCheck.put(rule.id, now + rule.interval);
        for (Infection.BlockRule rule : stage.blocks) patient.nextCheck.put(rule.id, now + rule.interval);
        patient.nextCheck.put("special-sunlight", now + stage.sunlight.interval);
        patient.nextCheck.put("special-controls", now + stage.controls.interval);
        patient.nextCheck.put("special-vulnerability", now + stage.vulnerability.interval);
        patient.nextCheck.put("special-flight", now + stage.flight.interval);
        plugin.skins().refresh(player, stage);
        symptoms(player, patient, stage, now);
    }

    public void tick() {
        long now = System.currentTimeMillis();
        // Iterates a snapshot because sneeze can call infect, which adds patients during the loop.
        // Those new patients are first handled on the next call.
        for (UUID id : Set.copyOf(plugin.patients().keySet())) {
            Player player = Bukkit.getPlayer(id);
            // Offline and dead players are skipped, so none of their timers or stages move on this
            // pass.
            if (player == null || player.isDead()) continue;
            Patient patient = plugin.patients().get(id);
            Infection infection = plugin.definitions().get(patient.infection);
            if (infection == null) continue;
            // On a stage change, leases are released with restore before the new stage's skin and
            // effects apply.
            if (patient.advance(infection, now)) {
                release(player, true);
                plugin.skins().refresh(player, infection.stages.get(patient.stage - 1));
                tell(player, infection.name + Messages.text("infection-engine-stage") + patient.stage + ".");
                plugin.savePatients();
            }
            Infection.Stage stage = infection.stages.get(patient.stage - 1);
            symptoms(player, patient, stage, now);
            for (Infection.Particles rule : stage.particles) {
                if (!rule.appliesTo(player.getName())) continue;
                // A rule seen for the first time is scheduled one interval ahead. Later due times
                // step from the old due time, not from now, so the cadence does not drift: with
                // interval 2000, due 10000 and now 10500, the next due is 12000. When far behind,
                // it fires once per call until caught up.
                long due = patient.nextCheck.computeIfAbsent(rule.id, ignored -> now + rule.interval);
                if (now >= due) {
                    patient.nextCheck.put(rule.id, due + rule.interval);
                    ParticleSupport.spawn(player, rule);
                }
            }
            // Zero marks an unscheduled sneeze timer. The timer advances whenever it is due, even
            // if sneezing is disabled or the roll fails.
            if (patient.nextSneeze == 0) patient.nextSneeze = now + infection.sneezeInterval;
            if (now >= patient.nextSneeze) {
                patient.nextSneeze += infection.sneezeInterval;
                if (infection.sneezeEnabled && roll(infection.sneezeChance)) sneeze(player, infection);
            }
            plugin.skins().retryIfNeeded(player, stage, now);
        }
    }

    private void symptoms(Player player, Patient patient, Infection.Stage stage, long now) {
        // Keeps one rule per effect type among the active rules, the higher level winning. On
        // equal levels the rule met first stays.
        Map<PotionEffectType, Infection.Effect> desired = new HashMap<>();
        for (Infection.Effect rule : stage.effects) {
            if (!SymptomSchedule.active(rule, player.getName(), patient, now, InfectionEngine::roll)) continue;
            PotionEffectType type = Validation.effectType(rule.type);
            desired.merge(type, rule, (left, right) -> left.level >= right.level ? left : right);
        }
        Map<PotionEffectType, Lease> owned = leases.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>());
        for (PotionEffectType type : new HashSet<>(owned.keySet())) {
            // Types no longer wanted are released, and the player's earlier effect is restored.
            if (!desired.containsKey(type)) releaseOne(player, type, owned.remove(type), true, now);
        }
        desired.forEach((type, rule) -> {
            PotionEffect current = player.getPotionEffect(type);
            Lease old = owned.get(type);
            // An effect the engine did not apply (no lease, or one not matching the lease) that is
            // at least as strong is left alone, and the lease is dropped. Level is 1-based and
            // amplifier 0-based: rule level 2 gives amplifier 1, so a foreign amplifier of 1 or
            // more wins.
            if (current != null && (old == null || !matches(current, old.applied))) {
                if (current.getAmplifier() >= rule.level - 1) {
                    owned.remove(type);
                    return;
                }
            }
            // The covered effect is captured once, at the first lease, with its end in wall-clock
            // milliseconds: 200 ticks left at 50 ms per tick ends at now + 10000. An infinite
            // effect becomes Long.MAX_VALUE, and no effect becomes 0.
            PotionEffect previous = old == null ? current : old.previous;
            long until = old == null
                    ? (current == null ? 0 : (current.isInfinite() ? Long.MAX_VALUE : now + current.getDuration() * 50L))
                    : old.previousUntil;
            PotionEffect effect = new PotionEffect(type, LEASE_TICKS, rule.level - 1, false, rule.particles, rule.icon);
            // A lease is stored only when addPotionEffect reports that the effect was applied.
            if (player.addPotionEffect(effect)) owned.put(type, new Lease(effect, previous, until));
        });
        plugin.functions().tick(player, patient, stage, now);
    }

    /**
     * Recognises an effect as the engine's own: same amplifier and flags, finite, and no more than
     * LEASE_TICKS left.
     */
    private static boolean matches(PotionEffect current, PotionEffect applied) {
        return current.getAmplifier() == applied.getAmplifier()
                && !current.isInfinite()
                && current.getDuration() <= LEASE_TICKS
                && current.hasParticles() == applied.hasParticles()
                && current.hasIcon() == applied.hasIcon()
                && current.isAmbient() == applied.isAmbient();
    }

    private void releaseOne(Player player, PotionEffectType type, Lease lease, boolean restore, long now) {
        PotionEffect current = player.getPotionEffect(type);
        // An effect that no longer matches the lease was replaced by something else, so it is kept
        // as is and nothing is restored.
        if (current != null && !matches(current, lease.applied)) return;
        if (current != null) player.removePotionEffect(type);
        // The earlier effect is restored only if it has not already run out. -1 is the infinite
        // duration; otherwise TimeSpan.ticks converts the remaining milliseconds.
        if (restore && lease.previous != null && lease.previousUntil > now) {
            int ticks = lease.previousUntil == Long.MAX_VALUE ? -1 : TimeSpan.ticks(lease.previousUntil - now);
            PotionEffect p = lease.previous;
            player.addPotionEffect(new PotionEffect(type, ticks, p.getAmplifier(), p.isAmbient(), p.hasParticles(), p.hasIcon()));
        }
    }

    public void release(Player player, boolean restore) {
        // Function state is released before the leases, and the null check lets release run when
        // functions() returns null.
        if (plugin.functions() != null) plugin.functions().release(player);
        Map<PotionEffectType, Lease> owned = leases.remove(player.getUniqueId());
        if (owned != null) owned.forEach((type, lease) -> releaseOne(player, type, lease, restore, System.currentTimeMillis()));
    }

    /**
     * Forgets the player's leases without removing or restoring any effect. The next symptoms pass
     * starts fresh, and the earlier effects held in those leases are never restored.
     */
    public void milk(Player player) {
        leases.remove(player.getUniqueId());
    }

    private void sneeze(Player source, Infection infection) {
        // Particles and sound play on every sneeze. Spreading also needs a contagious infection
        // and transmission-enabled, which defaults to true.
        source.getWorld().spawnParticle(Particle.SNEEZE, source.getEyeLocation(), 12, .2, .1, .2, .05);
        source.getWorld().playSound(source.getLocation(), "minecraft:entity.panda.sneeze", .8f, 1.1f);
        if (!infection.contagious || !plugin.getConfig().getBoolean("transmission-enabled", true)) return;
        for (Player target : source.getWorld().getNearbyPlayers(source.getLocation(), infection.radius)) {
            // A candidate must be alive, not a spectator, not already a patient, without
            // vinfectio.immune and in line of sight. Each one passes its own transmission roll
            // before being infected at stage 1.
            if (target.equals(source) || target.isDead() || target.getGameMode() == GameMode.SPECTATOR
                    || target.hasPermission("vinfectio.immune") || plugin.patients().containsKey(target.getUniqueId())
                    || !source.hasLineOfSight(target) || !roll(infection.transmissionChance)) continue;
            infect(target.getUniqueId(), infection, 1);
        }
    }

    public void changed(String infectionId) {
        for (Map.Entry<UUID, Patient> entry : plugin.patients().entrySet()) {
            Patient patient = entry.getValue();
            if (!patient.infection.equals(infectionId)) continue;
            Infection infection = plugin.definitions().get(infectionId);
            // Clamps the stage when the definition shrank: a patient at stage 4 of an infection
            // that now has 3 stages moves to 3.
            patient.stage = Math.min(patient.stage, infection.stages.size());
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                release(player, true);
                plugin.skins().refresh(player, infection.stages.get(patient.stage - 1));
            }
            patient.resetSymptoms();
        }
        // Saves once after all matching patients, even when none matched.
        plugin.savePatients();
    }

    public void tell(Player player, String message) {
        // Sends a message only when notify-player is true, which defaults to false.
        if (plugin.getConfig().getBoolean("notify-player", false)) player.sendMessage("§6[vinfectio] §f" + message);
    }

    /**
     * chance is a percentage: nextDouble(100) lies in [0, 100), so 25 succeeds about a quarter of
     * the time, 0 or less never, and 100 or more always.
     */
    static boolean roll(double chance) {
        return ThreadLocalRandom.current().nextDouble(100) < chance;
    }

    /**
     * previousUntil is the epoch millisecond at which the covered effect would end. It is
     * Long.MAX_VALUE for an infinite effect and 0 when there was none.
     */
    private record Lease(PotionEffect applied, PotionEffect previous, long previousUntil) {}
}
