/*
 * Tracks one player's infection progress: the infection id, the 1-based current stage and when
 * that stage began, plus per-symptom timers. advance can move forward through several stages in
 * one call and clears the timers whenever the stage changes.
 */
package ru.bradedor.vinfectio.model;

import java.util.HashMap;
import java.util.Map;

public final class Patient {
    /**
     * Holds the Infection id, not the display name.
     */
    public String infection;
    public int stage;
    public long enteredAt;
    public long nextSneeze;
    public long flightUsed;
    public long flightCooldownUntil;
    public double flightOriginY;
    public String flightOriginWorld = "";
    /**
     * Both maps are cleared by resetSymptoms on every stage change.
     */
    public final Map<String, Long> nextCheck = new HashMap<>();
    public final Map<String, Long> activeUntil = new HashMap<>();

    public Patient(String infection, int stage, long enteredAt) {
        this.infection = infection;
        this.stage = stage;
        this.enteredAt = enteredAt;
    }

    // Stages are numbered from 1; a stage with a non-positive duration never ends
    public boolean advance(Infection definition, long now) {
        boolean changed = false;
        // Stops at the last stage, which never advances.
        while (stage < definition.stages.size()) {
            long duration = definition.stages.get(stage - 1).duration;
            if (duration <= 0L || now - enteredAt < duration) break;
            // Adds the stage duration to enteredAt instead of setting it to now, so any overshoot
            // carries forward. Example: entered at 0, stage 1 lasting 100 and stage 2 lasting 50,
            // with now at 170. Stage 2 starts at 100, then 70 is at least 50, so stage 3 starts at
            // 150.
            enteredAt += duration;
            stage++;
            changed = true;
        }
        if (changed) resetSymptoms();
        return changed;
    }

    public void resetSymptoms() {
        nextCheck.clear();
        activeUntil.clear();
        nextSneeze = 0L;
        flightUsed = 0L;
        flightCooldownUntil = 0L;
        flightOriginWorld = "";
        flightOriginY = 0.0;
    }
}
