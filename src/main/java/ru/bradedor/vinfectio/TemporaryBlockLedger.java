/*
 * Tracks blocks that were replaced for a time. Each position holds the original and applied block
 * strings and a map of owners to expiry times. A position becomes releasable once every owner has
 * expired or been released. canRestore lets a caller check that the block still matches what was
 * applied before the original goes back. The ledger round-trips through a "blocks" YAML section.
 */
package ru.bradedor.vinfectio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class TemporaryBlockLedger {
  record Position(UUID world, int x, int y, int z) {
    /**
     * Used only as the YAML section name. load ignores it and reads the world and coordinate
     * fields.
     */
    String key() {
      return world + "_" + x + "_" + y + "_" + z;
    }
  }

  static final class Change {
    final String original;
    final String applied;
    /**
     * Each owner's value is the time at which expire drops that owner.
     */
    final Map<UUID, Long> owners = new HashMap<>();

    Change(String original, String applied) {
      this.original = original;
      this.applied = applied;
    }

    /**
     * Gives the copy its own owners map, so changing owners on one leaves the other alone.
     */
    Change copy() {
      Change clone = new Change(original, applied);
      clone.owners.putAll(owners);
      return clone;
    }

    boolean canRestore(String currentBlock) {
      return applied.equals(currentBlock);
    }
  }

  final Map<Position, Change> changes = new LinkedHashMap<>();

  /**
   * Positions are immutable records and are shared; each Change is copied.
   */
  Map<Position, Change> copy() {
    Map<Position, Change> clone = new LinkedHashMap<>();
    changes.forEach((position, change) -> clone.put(position, change.copy()));
    return clone;
  }

  /**
   * Entries stay in the ledger even when left with no owners; the next expire reports them.
   */
  void release(UUID owner) {
    changes.values().forEach(change -> change.owners.remove(owner));
  }

  /**
   * Removes owners whose time is at or before now and returns positions with no owners left, while
   * leaving them in changes. With owners A at 100 and B at 200, a call at 150 drops A and returns
   * nothing; a call at 200 drops B and returns the position.
   */
  List<Position> expire(long now) {
    List<Position> releasable = new ArrayList<>();
    changes.forEach(
        (position, change) -> {
          change.owners.values().removeIf(until -> until <= now);
          if (change.owners.isEmpty()) {
            releasable.add(position);
          }
        });
    return releasable;
  }

  /**
   * Adds to existing entries without clearing them. A missing or empty file is a no-op, but other
   * content without a blocks section throws.
   */
  void load(Path path) throws Exception {
    if (!Files.exists(path)) {
      return;
    }
    YamlConfiguration data = new YamlConfiguration();
    data.load(path.toFile());
    ConfigurationSection section = data.getConfigurationSection("blocks");
    if (section == null) {
      if (!data.getKeys(false).isEmpty()) {
        throw new IllegalArgumentException(
            Messages.text("temporary-block-ledger-the-temporary-block-ledger-is-corrupted"));
      }
      return;
    }
    for (String key : section.getKeys(false)) {
      ConfigurationSection entry = section.getConfigurationSection(key);
      if (entry == null) {
        throw new IllegalArgumentException(
            Messages.text("temporary-block-ledger-the-temporary-block-ledger-is-corrupted-373") + key);
      }
      // A missing world fails in UUID.fromString, while missing coordinates read as 0.
      Position position =
          new Position(
              UUID.fromString(entry.getString("world", "")),
              entry.getInt("x"),
              entry.getInt("y"),
              entry.getInt("z"));
      String original = entry.getString("original");
      String applied = entry.getString("applied");
      if (original == null || applied == null) {
        throw new IllegalArgumentException(
            Messages.text("temporary-block-ledger-original-block-missing-from-the-ledger") + key);
      }
      Change change = new Change(original, applied);
      ConfigurationSection owners = entry.getConfigurationSection("owners");
      if (owners != null) {
        for (String owner : owners.getKeys(false)) {
          // A non-numeric expiry reads as 0, which expire treats as already past.
          change.owners.put(UUID.fromString(owner), owners.getLong(owner));
        }
      }
      changes.put(position, change);
    }
  }

  String serialize() {
    YamlConfiguration data = new YamlConfiguration();
    // Created even when empty, so an empty ledger still writes a blocks section that load accepts.
    data.createSection("blocks");
    changes.forEach(
        (position, change) -> {
          ConfigurationSection entry = data.createSection("blocks." + position.key());
          entry.set("world", position.world.toString());
          entry.set("x", position.x);
          entry.set("y", position.y);
          entry.set("z", position.z);
          entry.set("original", change.original);
          entry.set("applied", change.applied);
          ConfigurationSection owners = entry.createSection("owners");
          change.owners.forEach((owner, until) -> owners.set(owner.toString(), until));
        });
    return data.saveToString();
  }
}
