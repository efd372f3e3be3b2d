/*
 * Meters Special Flight time stored on the Patient. available resets an expired cooldown and
 * starts one when the allowance is already spent, consume charges elapsed time and starts the
 * cooldown on exhaustion, and ceiling gives the height cap. Classic rules, or a flightTime of 0,
 * are never limited.
 */
package ru.bradedor.vinfectio;

import ru.bradedor.vinfectio.model.Infection;
import ru.bradedor.vinfectio.model.Patient;

/**
 * Tracks the Special Flight time allowance of a patient. Exhaustion starts the
 * cooldown; the used time is reset once the cooldown has passed.
 */
final class FlightBudget {
    private FlightBudget() {}

    static boolean available(Infection.Flight rule, Patient patient, long now) {
        if (rule.classic || rule.flightTime == 0) return true;
        if (patient.flightCooldownUntil > 0) {
            if (now < patient.flightCooldownUntil) return false;
            patient.flightCooldownUntil = 0;
            patient.flightUsed = 0;
        }
        if (patient.flightUsed < rule.flightTime) return true;
        patient.flightCooldownUntil = now + rule.cooldown;
        return false;
    }

    static boolean consume(Infection.Flight rule, Patient patient, long elapsed, long now) {
        if (rule.classic || rule.flightTime == 0 || elapsed <= 0
                || patient.flightCooldownUntil > 0) return false;
        // used never passes flightTime. For example, with flightTime 10000, used 9000 and elapsed
        // 2500, only 1000 is added, so the cooldown starts and true is returned.
        long remaining = Math.max(0, rule.flightTime - patient.flightUsed);
        patient.flightUsed += Math.min(remaining, elapsed);
        if (patient.flightUsed < rule.flightTime) return false;
        patient.flightCooldownUntil = now + rule.cooldown;
        return true;
    }

    /**
     * The cap applies only in the world whose UID is recorded as the flight origin; any other
     * world is uncapped.
     */
    static double ceiling(Infection.Flight rule, Patient patient, String world) {
        return !rule.classic && rule.maxHeight != 0
                && patient.flightOriginWorld.equals(world)
                ? patient.flightOriginY + rule.maxHeight
                : Double.POSITIVE_INFINITY;
    }
}
