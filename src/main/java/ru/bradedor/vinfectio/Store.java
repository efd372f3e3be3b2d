/*
 * Loads infection definitions and patient records from two YAML files in a data folder, and writes
 * them back on one background thread. Each loader reads its file, checks the schema version and
 * root section with checkRoot, fills model objects with defaults for absent keys, and throws on a
 * malformed entry. Each save builds the YAML text on the caller's thread and then queues it for
 * AtomicFiles.write, so writes run one at a time in the order they were submitted. flush waits for
 * queued writes; close stops new ones and waits up to 30 seconds.
 */
package ru.bradedor.vinfectio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import ru.bradedor.vinfectio.model.Infection;
import ru.bradedor.vinfectio.model.Patient;

public final class Store implements AutoCloseable {
  private final Path folder;
  private final Logger logger;
  /**
   * A single worker means two saves of the same file always land in submission order. The thread
   * is a daemon, so close is what waits for pending writes.
   */
  private final ExecutorService writer =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "vinfectio-save");
            t.setDaemon(true);
            return t;
          });

  public Store(Path folder, Logger logger) {
    this.folder = folder;
    this.logger = logger;
  }

  /**
   * A missing file yields an empty configuration. checkRoot accepts it, and each loader then
   * returns an empty map.
   */
  private YamlConfiguration read(String file) throws Exception {
    YamlConfiguration y = new YamlConfiguration();
    Path p = folder.resolve(file);
    if (Files.exists(p)) y.load(p.toFile());
    return y;
  }

  /**
   * Entries keep file order through the LinkedHashMap and are keyed by their section name. An
   * infection's display name falls back to that key.
   */
  public Map<String, Infection> loadDefinitions() throws Exception {
    Map<String, Infection> out = new LinkedHashMap<>();
    YamlConfiguration y = read("infections.yml");
    checkRoot(y, "infections");
    ConfigurationSection root = y.getConfigurationSection("infections");
    if (root == null) return out;
    for (String id : root.getKeys(false)) {
      ConfigurationSection c = root.getConfigurationSection(id);
      if (c == null) throw new IOException(Messages.text("store-invalid-infection") + id);
      Infection i = new Infection(id, c.getString("name", id));
      i.contagious = c.getBoolean("contagious", true);
      i.sneezeEnabled = c.getBoolean("sneeze.enabled", true);
      i.sneezeInterval = c.getLong("sneeze.interval-ms", 30000L);
      i.sneezeChance = c.getDouble("sneeze.chance", 25.0);
      i.transmissionChance = c.getDouble("sneeze.transmission-chance", 30.0);
      i.radius = c.getDouble("sneeze.radius", 4.0);
      ConfigurationSection sc = c.getConfigurationSection("stages");
      // Each infection needs between 1 and 10 stage keys.
      if (sc == null || sc.getKeys(false).isEmpty() || sc.getKeys(false).size() > 10)
        throw new IOException(Messages.text("store-infection") + i.name + Messages.text("store-must-have-1-10-stages"));
      // Stages are looked up as "1" to N, where N is the key count, so any gap fails. For example,
      // keys 1, 2 and 4 give N = 3, and the missing "3" throws.
      for (int n = 1; n <= sc.getKeys(false).size(); n++) {
        ConfigurationSection s = sc.getConfigurationSection(String.valueOf(n));
        if (s == null)
          throw new IOException(
              Messages.text("store-stages-must-be-numbered-consecutively-from-1")
                  + i.name);
        Infection.Stage st = new Infection.Stage();
        st.name = s.getString("name", Messages.text("store-stage") + n);
        st.duration = s.getLong("duration-ms", 0L);
        st.overlay = s.getString("overlay", "");
        st.slimOverlay = s.getString("slim-overlay", "");
        // StageExtras reads further per-stage keys; definitionsYaml writes them back with
        // StageExtras.write.
        StageExtras.read(s, st);
        ConfigurationSection ef = s.getConfigurationSection("effects");
        if (ef != null)
          for (String k : ef.getKeys(false)) {
            ConfigurationSection e = ef.getConfigurationSection(k);
            if (e == null) throw new IOException(Messages.text("store-invalid-effect") + k);
            Infection.Effect effect = new Infection.Effect(k, e.getString("type", "minecraft:slowness"));
            effect.targetPlayer = Validation.targetPlayer(e.getString("target-player", ""));
            effect.level = e.getInt("level", 1);
            effect.permanent = e.getBoolean("permanent", true);
            effect.chance = e.getDouble("chance", 100.0);
            effect.interval = e.getLong("interval-ms", 30000L);
            effect.duration = e.getLong("duration-ms", 10000L);
            effect.particles = e.getBoolean("particles", false);
            effect.icon = e.getBoolean("icon", true);
            st.effects.add(effect);
          }
        ConfigurationSection pr = s.getConfigurationSection("particles");
        if (pr != null)
          for (String k : pr.getKeys(false)) {
            ConfigurationSection p = pr.getConfigurationSection(k);
            if (p == null) throw new IOException(Messages.text("store-invalid-particle-rule") + k);
            Infection.Particles particle = new Infection.Particles(k);
            particle.targetPlayer = Validation.targetPlayer(p.getString("target-player", ""));
            particle.type = p.getString("type", "SNEEZE");
            particle.interval = p.getLong("interval-ms", 3000L);
            particle.count = p.getInt("count", 8);
            particle.spread = p.getDouble("spread", 0.3);
            particle.speed = p.getDouble("speed", 0.01);
            particle.data = p.getString("data", "default");
            st.particles.add(particle);
          }
        i.stages.add(st);
      }
      Validation.definition(i);
      // This compares only with infections accepted so far, so the second of "Flu" and "flu" is
      // rejected.
      if (out.values().stream().anyMatch(v -> v.name.equalsIgnoreCase(i.name)))
        throw new IOException(Messages.text("store-duplicate-infection-name") + i.name);
      out.put(id, i);
    }
    return out;
  }

  /**
   * Needs the definitions from loadDefinitions, because each record's infection id must be a key
   * there.
   */
  public Map<UUID, Patient> loadPatients(Map<String, Infection> defs) throws Exception {
    Map<UUID, Patient> out = new LinkedHashMap<>();
    YamlConfiguration y = read("players.yml");
    checkRoot(y, "players");
    ConfigurationSection root = y.getConfigurationSection("players");
    if (root == null) {
      return out;
    }
    for (String id : root.getKeys(false)) {
      ConfigurationSection c = root.getConfigurationSection(id);
      if (c == null) throw new IOException(Messages.text("store-invalid-player-record") + id);
      String inf = c.getString("infection", "");
      Infection def = defs.get(inf);
      // An absent stage reads as 0, so the check below rejects it.
      int stage = c.getInt("stage");
      if (def == null || stage < 1) throw new IOException(Messages.text("store-unknown-infection-or-stage-for-player") + id);
      // A stage past the definition's current count is clamped with a warning, so stage 5 of a
      // 3-stage infection becomes 3.
      if (stage > def.stages.size()) {
        logger.warning(Messages.text("store-the-stage-for-player") + id + Messages.text("store-was-deleted-selected-the-last-existing-stage"));
        stage = def.stages.size();
      }
      Patient p = new Patient(inf, stage, c.getLong("entered-at"));
      p.nextSneeze = c.getLong("next-sneeze");
      p.flightUsed = c.getLong("flight.used-ms", 0L);
      p.flightCooldownUntil = c.getLong("flight.cooldown-until", 0L);
      p.flightOriginY = c.getDouble("flight.origin-y", 0.0);
      p.flightOriginWorld = c.getString("flight.origin-world", "");
      Validation.range(p.flightUsed, 0.0, TimeSpan.MAX);
      if (p.flightCooldownUntil < 0 || !Double.isFinite(p.flightOriginY))
        throw new IOException(Messages.text("store-invalid-flight-timers-for-player") + id);
      // The parsed UUID is discarded; the call only makes a malformed world id throw. An empty
      // string passes.
      if (!p.flightOriginWorld.isEmpty()) UUID.fromString(p.flightOriginWorld);
      readTimes(c.getConfigurationSection("next-check"), p.nextCheck);
      readTimes(c.getConfigurationSection("active-until"), p.activeUntil);
      // A player key that is not a UUID throws here, after the rest of the record was parsed.
      out.put(UUID.fromString(id), p);
    }
    return out;
  }

  /**
   * Fills the patient's own map in place, with each key mapped to its long value. An absent
   * section leaves it untouched.
   */
  private void readTimes(ConfigurationSection c, Map<String, Long> target) {
    if (c != null) for (String k : c.getKeys(false)) target.put(k, c.getLong(k));
  }

  private static void checkRoot(YamlConfiguration y, String section) throws IOException {
    // A file without schema-version counts as version 1.
    if (y.getInt("schema-version", 1) != 1) throw new IOException(Messages.text("store-unsupported-data-format-version"));
    // An empty file passes. A non-empty one must hold the named root as a section.
    if (!y.getKeys(false).isEmpty() && !y.isConfigurationSection(section)) throw new IOException(Messages.text("store-expected-section") + section + Messages.text("store-in-the-yaml-file"));
  }

  public void saveDefinitions(Map<String, Infection> v) {
    // The text is built before enqueue, so changes made to the map after this returns do not reach
    // the file.
    enqueue("infections.yml", definitionsYaml(v).saveToString());
  }

  /**
   * Stage keys are written as list index plus one, which matches the consecutive numbering that
   * loadDefinitions demands.
   */
  static YamlConfiguration definitionsYaml(Map<String, Infection> v) {
    YamlConfiguration y = new YamlConfiguration();
    y.set("schema-version", 1);
    y.createSection("infections");
    for (Infection i : v.values()) {
      ConfigurationSection c = y.createSection("infections." + i.id);
      c.set("name", i.name);
      c.set("contagious", i.contagious);
      c.set("sneeze.enabled", i.sneezeEnabled);
      c.set("sneeze.interval-ms", i.sneezeInterval);
      c.set("sneeze.chance", i.sneezeChance);
      c.set("sneeze.transmission-chance", i.transmissionChance);
      c.set("sneeze.radius", i.radius);
      for (int n = 0; n < i.stages.size(); n++) {
        Infection.Stage s = i.stages.get(n);
        ConfigurationSection sc = c.createSection("stages." + (n + 1));
        sc.set("name", s.name);
        sc.set("duration-ms", s.duration);
        sc.set("overlay", s.overlay);
        sc.set("slim-overlay", s.slimOverlay);
        StageExtras.write(sc, s);
        for (Infection.Effect e : s.effects) {
          ConfigurationSection ec = sc.createSection("effects." + e.id);
          ec.set("target-player", e.targetPlayer);
          ec.set("type", e.type);
          ec.set("level", e.level);
          ec.set("permanent", e.permanent);
          ec.set("chance", e.chance);
          ec.set("interval-ms", e.interval);
          ec.set("duration-ms", e.duration);
          ec.set("particles", e.particles);
          ec.set("icon", e.icon);
        }
        for (Infection.Particles p : s.particles) {
          ConfigurationSection pc = sc.createSection("particles." + p.id);
          pc.set("target-player", p.targetPlayer);
          pc.set("type", p.type);
          pc.set("interval-ms", p.interval);
          pc.set("count", p.count);
          pc.set("spread", p.spread);
          pc.set("speed", p.speed);
          pc.set("data", p.data);
        }
      }
    }
    return y;
  }

  public void savePatients(Map<UUID, Patient> v) {
    YamlConfiguration y = new YamlConfiguration();
    y.set("schema-version", 1);
    y.createSection("players");
    v.forEach(
        (id, p) -> {
          ConfigurationSection c = y.createSection("players." + id);
          c.set("infection", p.infection);
          c.set("stage", p.stage);
          c.set("entered-at", p.enteredAt);
          c.set("next-sneeze", p.nextSneeze);
          c.set("flight.used-ms", p.flightUsed);
          c.set("flight.cooldown-until", p.flightCooldownUntil);
          c.set("flight.origin-y", p.flightOriginY);
          c.set("flight.origin-world", p.flightOriginWorld);
          // Each timer map entry becomes a key with a long value, the same shape readTimes reads
          // back.
          c.createSection("next-check", p.nextCheck);
          c.createSection("active-until", p.activeUntil);
        });
    // As with definitions, the text is fixed before the write is queued.
    enqueue("players.yml", y.saveToString());
  }

  /**
   * A failed write is only logged. The save call has already returned, and the file keeps whatever
   * state AtomicFiles.write left.
   */
  private void enqueue(String file, String content) {
    writer.execute(
        () -> {
          try {
            AtomicFiles.write(folder.resolve(file), content);
          } catch (IOException e) {
            logger.log(Level.SEVERE, Messages.text("store-could-not-save") + file, e);
          }
        });
  }

  public void flush() throws Exception {
    // The empty task runs after every earlier write on the single worker, so its completion means
    // those writes are done. Waiting longer than 30 seconds throws TimeoutException.
    writer.submit(() -> {}).get(30, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    // Already-queued writes still run, but later saves are rejected by the executor.
    writer.shutdown();
    try {
      if (!writer.awaitTermination(30, TimeUnit.SECONDS)) logger.severe(Messages.text("store-data-saving-has-not-finished-yet"));
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }
}
