/*
 * Decides whether a timed symptom rule is active for a patient at a given time. Per-rule timers
 * are kept in the patient's nextCheck and activeUntil maps, keyed by rule id, and these calls
 * change those maps.
 */
package ru.bradedor.vinfectio;

import java.util.function.DoublePredicate;

import ru.bradedor.vinfectio.model.Infection;
import ru.bradedor.vinfectio.model.Patient;

final class SymptomSchedule {
  private SymptomSchedule() {}

  static boolean active(
      Infection.Activation rule,
      String id,
      String playerName,
      Patient patient,
      long now,
      DoublePredicate rollPercent) {
    return rule.appliesTo(playerName)
        && active(rule, id, patient, now, rollPercent);
  }

  static boolean active(
      Infection.Effect rule,
      String playerName,
      Patient patient,
      long now,
      DoublePredicate rollPercent) {
    return rule.appliesTo(playerName) && active(rule, patient, now, rollPercent);
  }

  /**
   * The first call only schedules a check one interval ahead. For interval 30000, duration 10000
   * and a first call at 0, the check falls at 30000. A successful roll then sets activeUntil to
   * 40000 and moves the next check to 60000. The next check advances from the previous one, not
   * from now, so a late call catches up only one interval.
   */
  static boolean active(
      Infection.Activation rule,
      String id,
      Patient patient,
      long now,
      DoublePredicate rollPercent) {
    // A disabled rule leaves its timers untouched.
    if (!rule.enabled) return false;
    if (rule.permanent) return true;
    long next = patient.nextCheck.computeIfAbsent(id, ignored -> now + rule.interval);
    if (now >= next) {
      patient.nextCheck.put(id, next + rule.interval);
      if (rollPercent.test(rule.chance)) {
        patient.activeUntil.put(id, now + rule.duration);
      }
    }
    return patient.activeUntil.getOrDefault(id, 0L) > now;
  }

  static boolean active(
      Infection.Effect rule, Patient patient, long now, DoublePredicate rollPercent) {
    // Effects have no enabled flag, so only permanent short-circuits here.
    if (rule.permanent) return true;
    long next = patient.nextCheck.computeIfAbsent(rule.id, ignored -> now + rule.interval);
    if (now >= next) {
      patient.nextCheck.put(rule.id, next + rule.interval);
      if (rollPercent.test(rule.chance)) {
        patient.activeUntil.put(rule.id, now + rule.duration);
      }
    }
    return patient.activeUntil.getOrDefault(rule.id, 0L) > now;
  }
}
